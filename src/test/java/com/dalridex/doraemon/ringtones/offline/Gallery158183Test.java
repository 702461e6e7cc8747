/*
 * Runs the shared gallery tests on gallery 158183 with its title, photos and colours.
 */
package com.dalridex.doraemon.ringtones.offline;

public class Gallery158183Test extends GalleryJobsTest {
    public Gallery158183Test() {
        super("158183", "Wallpapers 6", new String[]{"Brown", "Grey", "Gold"}, new int[]{0xFF5D4037, 0xFF9E9E9E, 0xFFFFB300});
    }
}
