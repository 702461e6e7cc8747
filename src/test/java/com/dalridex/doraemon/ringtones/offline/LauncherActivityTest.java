/*
 * Starts the launcher activity under Robolectric and reads the adapter of its list, expecting
 * eight titles: Ringtones, then Wallpapers 1 to 7.
 */
package com.dalridex.doraemon.ringtones.offline;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * The activity's content view must be the list itself, as the first child of the content
     * frame; any other root makes the cast fail.
     */
    static ListView screenList(LauncherActivity launcher) {
        return (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void listsTheEightScreensByTitle() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListAdapter titles = screenList(launcher).getAdapter();

        assertEquals(8, titles.getCount());
        assertEquals("Ringtones", titles.getItem(0));
        for (int i = 1; i < 8; i++) {
            assertEquals("Wallpapers " + i, titles.getItem(i));
        }
    }
}
