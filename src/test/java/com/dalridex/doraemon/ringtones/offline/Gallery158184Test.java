/*
 * Runs the shared gallery tests on gallery 158184, passing its title, photos and colours.
 */
package com.dalridex.doraemon.ringtones.offline;

public class Gallery158184Test extends GalleryJobsTest {
    public Gallery158184Test() {
        super("158184", "Wallpapers 7", new String[]{"Violet", "Mint", "Coral"}, new int[]{0xFF7C4DFF, 0xFF69F0AE, 0xFFFF7043});
    }
}
