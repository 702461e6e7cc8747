/*
 * Runs the shared gallery tests on gallery 158181 with its title, photos and colours.
 */
package com.dalridex.doraemon.ringtones.offline;

public class Gallery158181Test extends GalleryJobsTest {
    public Gallery158181Test() {
        super("158181", "Wallpapers 4", new String[]{"Pink", "Navy", "Olive"}, new int[]{0xFFF06292, 0xFF1A237E, 0xFF827717});
    }
}
