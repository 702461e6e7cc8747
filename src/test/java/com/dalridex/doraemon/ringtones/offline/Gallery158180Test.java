/*
 * Runs the shared gallery tests on gallery 158180, passing its title, photos and colours.
 */
package com.dalridex.doraemon.ringtones.offline;

public class Gallery158180Test extends GalleryJobsTest {
    public Gallery158180Test() {
        super("158180", "Wallpapers 3", new String[]{"Orange", "Purple", "Teal"}, new int[]{0xFFFF6D00, 0xFF6A1B9A, 0xFF00897B});
    }
}
