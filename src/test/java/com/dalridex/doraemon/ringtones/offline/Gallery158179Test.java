/*
 * Runs the shared gallery tests on gallery 158179, passing its title, photos and colours.
 */
package com.dalridex.doraemon.ringtones.offline;

public class Gallery158179Test extends GalleryJobsTest {
    public Gallery158179Test() {
        super("158179", "Wallpapers 2", new String[]{"Yellow", "Cyan", "Magenta"}, new int[]{0xFFFFD600, 0xFF00B8D4, 0xFFD500F9});
    }
}
