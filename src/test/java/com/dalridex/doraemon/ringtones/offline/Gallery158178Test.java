/*
 * Runs the shared gallery tests on gallery 158178 with its title, photos and colours.
 */
package com.dalridex.doraemon.ringtones.offline;

public class Gallery158178Test extends GalleryJobsTest {
    public Gallery158178Test() {
        super("158178", "Wallpapers 1", new String[]{"Red", "Green", "Blue"}, new int[]{0xFFD32F2E, 0xFF398E3D, 0xFF1976D3});
    }
}
