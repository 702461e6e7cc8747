/*
 * Serves files packed in the app's assets through content URIs whose path, minus its leading
 * slash, is the asset path. The AssetManager taken in onCreate is shared by query and by the open
 * methods. Query builds a one-row cursor with name, optional size, type and data, taking the type
 * from getType. The open methods hand back the asset's own file descriptor. Insert, delete and
 * update change nothing.
 */
package com.dalridex.doraemon.ringtones.offline;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

// Content provider that exposes files from the app's assets through content URIs.

public class FileAssetProvider extends ContentProvider {

    /**
     * Gets the text through the application singleton and puts the URI into it, so the error names
     * the requested URI.
     */
    private static String createErrorMessage(Uri uri) {
        return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

    /**
     * Assigned in onCreate, which the platform runs before the other callbacks; every asset lookup
     * below goes through it.
     */
    private AssetManager assetManager;

    @Override
    public boolean onCreate() {
        assetManager = getContext().getAssets();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // For a URI path of /tones/ring.mp3 the asset looked up is tones/ring.mp3.
        final String filePath = uri.getPath().substring(1); // to remove '/' at beginning
        // Stays 0 when the asset can't be opened as a descriptor, so a failed lookup looks the
        // same as an empty file.
        long fileSize = 0;
        try {
            if (filePath != null) {
                AssetFileDescriptor afd = assetManager.openFd(filePath);
                if (afd != null) {
                    fileSize = afd.getLength();
                    afd.close();
                }
            }
        } catch (IOException e) {
            // file size cannot be acquired
        }
        // With a size of 0 the SIZE column is left out, so clients must check that it exists
        // before reading it.
        final String[] columns = fileSize == 0 ?
                new String[]{
                        OpenableColumns.DISPLAY_NAME,
                        MediaStore.MediaColumns.MIME_TYPE,
                        MediaStore.MediaColumns.DATA,
                }
                :
                new String[]{
                        OpenableColumns.DISPLAY_NAME,
                        OpenableColumns.SIZE,
                        MediaStore.MediaColumns.MIME_TYPE,
                        MediaStore.MediaColumns.DATA,
                };
        MatrixCursor cursor = new MatrixCursor(columns);
        final String mimeType = getType(uri);
        // Values follow the column order chosen above; the display name and DATA both get the last
        // path segment, ring.mp3 in the example.
        cursor.addRow(
                fileSize == 0 ?
                        new Object[]{
                                uri.getLastPathSegment(),
                                mimeType,
                                uri.getLastPathSegment(),
                        }
                        :
                        new Object[]{
                                uri.getLastPathSegment(),
                                fileSize,
                                mimeType,
                                uri.getLastPathSegment(),
                        }
        );
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // The type follows the file name's extension, as query puts it in its row; a name with
        // no known extension is reported as a JPEG image.
        final String mimeType = URLConnection.guessContentTypeFromName(uri.getPath());
        return mimeType != null ? mimeType : "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Assets can't be written, so insert returns no URI and delete and update report zero
        // rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        // openFile is not supported,
        // only openAssetFile is supported by us.
        return null;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        final String filePath = uri.getPath().substring(1); // to remove '/' at beginning
        if (filePath != null) {
            try {
                // The requested mode is not checked; the same descriptor is returned whatever mode
                // is asked for.
                return assetManager.openFd(filePath);
            }
            catch (IOException cause) {
                // An IOException from openFd, such as a missing asset, becomes the
                // FileNotFoundException this method may throw.
                throw new FileNotFoundException (createErrorMessage(uri));
            }
        }
        throw new FileNotFoundException (createErrorMessage(uri));
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        // The type filter and options are ignored, so any requested type gets the same descriptor
        // as openAssetFile.
        final String filePath = uri.getPath().substring(1); // to remove '/' at beginning
        if (filePath != null) {
            try {
                return assetManager.openFd(filePath);
            }
            catch (IOException cause) {
                throw new FileNotFoundException (createErrorMessage(uri));
            }
        }
        throw new FileNotFoundException (createErrorMessage(uri));
    }
}
