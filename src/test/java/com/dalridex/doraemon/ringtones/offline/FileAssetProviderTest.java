/*
 * Tests the content provider that serves app assets by content URI, where the path after the
 * provider's authority is the asset path. It checks the single row that query returns, the MIME
 * type taken from the file extension, opening the asset plain and typed, and the exception raised
 * for a missing asset.
 */
package com.dalridex.doraemon.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class FileAssetProviderTest {

    /**
     * Asset path of a test photo; the same string is opened directly with AssetManager to get its
     * true length.
     */
    static final String PHOTO = "Gallery158178/gallery_821210_671848_158178/photo_1.jpg";
    private static final String BASE = "content://com.dalridex.doraemon.ringtones.offline.provider.FileAssetProvider/";

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void queryGivesOneRowWithNameSizeTypeAndData() throws Exception {
        long size;
        // The provider's SIZE column is compared to the length AssetManager reports for the same
        // asset.
        try (AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd(PHOTO)) {
            size = asset.getLength();
        }
        // A null projection returns the provider's default columns.
        try (Cursor row = resolver.query(Uri.parse(BASE + PHOTO), null, null, null, null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals("photo_1.jpg", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(size, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
            assertEquals("image/jpeg", row.getString(row.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
            // DATA holds only the file name, like DISPLAY_NAME, and not the full asset path.
            assertEquals("photo_1.jpg", row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA)));
        }
        assertEquals("image/jpeg", resolver.getType(Uri.parse(BASE + PHOTO)));

        // An audio asset is typed by its extension, in the row and by getType.
        Uri tone = Uri.parse(BASE + "Audio347156/playlist_821210_671848_347156/bell.wav");
        try (Cursor row = resolver.query(tone, null, null, null, null)) {
            row.moveToFirst();
            assertEquals("audio/x-wav", row.getString(row.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
        }
        assertEquals("audio/x-wav", resolver.getType(tone));
    }

    @Test
    public void opensTheAsset() throws Exception {
        try (AssetFileDescriptor file = resolver.openAssetFileDescriptor(Uri.parse(BASE + PHOTO), "r");
             AssetFileDescriptor typed = resolver.openTypedAssetFileDescriptor(Uri.parse(BASE + PHOTO), "image/*", null)) {
            assertTrue(file.getLength() > 0);
            assertEquals(file.getLength(), typed.getLength());
        }
    }

    @Test
    public void missingAssetRaisesFileNotFoundWithTheMessage() {
        Uri missing = Uri.parse(BASE + "Gallery158178/none.jpg");
        try {
            resolver.openAssetFileDescriptor(missing, "r");
            fail();
        } catch (FileNotFoundException e) {
            // The message carries the whole requested URI.
            assertEquals("Unable to open file: " + missing, e.getMessage());
        }
    }
}
