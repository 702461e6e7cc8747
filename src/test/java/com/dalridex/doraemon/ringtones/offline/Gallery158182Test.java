/*
 * Runs the shared gallery tests on gallery 158182 with its title, photos and colours.
 */
package com.dalridex.doraemon.ringtones.offline;

public class Gallery158182Test extends GalleryJobsTest {
    public Gallery158182Test() {
        super("158182", "Wallpapers 5", new String[]{"Maroon", "Lime", "Sky"}, new int[]{0xFF880E4F, 0xFFAEEA00, 0xFF81D4FA});
    }
}
