package com.dalridex.doraemon.ringtones.offline;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Full-screen pager over the photos listed in the Gallery158179 resource arrays. Each photo is
 * offered as wallpaper, for sharing, and with a caption toggle, depending on the enabled flags
 * below.
 */
public class Gallery158179_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * A helper class used by the Activity to perform fragment initialization.
     */
    PhotoPagerAdapter pagerAdapter;

    /**
     * The {@link ViewPager} that will display the photo view tabs.
     */
    PhotoViewPager viewPager;

    // The helper class used to access activity registry information.
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    // Whether the initial page is taken from the "index_position" extra of the launching Intent.
    private boolean useIntentIndex = true;

    int currentPosition=-1;

    // The request code to be used to identify the storage permission request.
    private int permissionRequestCode;

    // If the current device is one where a wallpaper option should be provided for the image.
    private boolean wallpaperEnabled = !DeviceFeatures.isWallpaperDisabled();

    // Whether the Share option is offered for the image.
    private boolean shareEnabled = true;

    // Whether captions and the toggle caption option are offered.
    private boolean captionsEnabled = true;

    // Set while this activity applies a wallpaper directly, so that the receiver can report success.
    private boolean wallpaperPending = false;

    // BroadcastReceiver for receiving events from WallpaperManager - in particular we use
    // ACTION_WALLPAPER_CHANGED to properly respond to set wallpaper requests.
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    // Flag to indicate whether captions should be displayed on screen (using the appropriate view
    // created by the Fragment) for each item in the View Pager.
    private boolean captionsVisible = captionsEnabled;

    // Obtained in onCreate and handed to each photo fragment.
    private ImageLoader imageLoader = null;

    /**
     * Pages are created and destroyed as the user swipes. Only weak references are stored, so this
     * map can reach live fragments for the caption toggle without keeping destroyed ones in
     * memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Saves the Java WeakReferences to each of the objects
         */
        Map<Integer, WeakReference<Fragment>> fragments;

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments = new HashMap<>();
        }

        @Override
        public final int getCount() {
            // The page count is the length of the files array. The titles and captions arrays are
            // indexed by the same position, so they must be at least as long.
            return getResources().getStringArray(com.dalridex.doraemon.ringtones.offline.R.array.Gallery158179_photo_files).length;
        }

        // Remembers the fragment created for each position so that it can be looked up later,
        // replacing any reference that was stored for that position before.
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object viewerFragment = super.instantiateItem(container, position);

            if ((viewerFragment != null)) {
                PhotoViewerFragment myViewerFragment = (PhotoViewerFragment) viewerFragment;

                // A position can be instantiated again, for example after being destroyed or from
                // updateFragmentCaptions. The stale reference is cleared before the new one
                // replaces it.
                WeakReference<Fragment> savedFragment = fragments.get(position);
                if (savedFragment != null) {
                    savedFragment.clear();
                }
                // Save a copy of the Java WeakReference.
                fragments.put(position,  new WeakReference<>(myViewerFragment));
            }

            return viewerFragment;
        }

        // Clears the stored reference of a fragment that is being destroyed.
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // The map entry stays in place but now yields null from get(). Callers must handle a
            // cleared reference.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> savedFragment = fragments.get(position);
            if (savedFragment != null) {
                savedFragment.clear();
            }
        }

        @Override
        public final Fragment getItem(int position) {
            // Get the resources associated with this activity.
            Resources resources = getResources();
            if (resources == null ) {
                return null;
            }

            // Retrieve the related bits of text from our resource xml files.
            String[] f_photoFiles = resources.getStringArray(com.dalridex.doraemon.ringtones.offline.R.array.Gallery158179_photo_files);
            String[] f_photoNames = resources.getStringArray(com.dalridex.doraemon.ringtones.offline.R.array.Gallery158179_photo_titles);
            String[] f_photoCaptions = resources.getStringArray(com.dalridex.doraemon.ringtones.offline.R.array.Gallery158179_photo_captions);

            // Ensure that we retrieve at least valid arrays for our file paths, names and captions.
            if (f_photoFiles == null
                    || f_photoNames == null
                    || f_photoCaptions == null) {
                return null;
            } else {
                // Note that in the photoFiles array, we store the relative path to the actual image.
                String path = "Gallery158179/gallery_821210_671848_158179/" + f_photoFiles[position];
                String title = f_photoNames[position];
                String caption = f_photoCaptions[position];

                // New pages take the current toggle state, so pages created after a toggle match
                // the pages that were already alive.
                return PhotoViewerFragment.newInstance(path, title, caption, captionsVisible, imageLoader);
            }
        }
    }

    /**
     * Copies the photo's asset into Pictures/Doraemon Tone under a name not yet taken, asks the
     * media scanner to index it, and returns its file URI. Returns null when the position has no
     * photo.
     */
    private Uri exportPhoto(int photoId, boolean usingWallpaper) {
        // Retrieves the string which signifies the asset url path to the photo file.
        String assetUrlToPhotoFile = getPhotoPath(photoId);

        if (assetUrlToPhotoFile != "") {
            Uri tempPhotoUri = Uri.parse(assetUrlToPhotoFile);
            if (tempPhotoUri != null) {
                String assetPhotoName = tempPhotoUri.getLastPathSegment();
                String assetPhotoNameExtension = assetPhotoName.lastIndexOf(".") >= 0 ? assetPhotoName.substring(assetPhotoName.lastIndexOf(".")) : "";
                // For wallpaper exports the base name is replaced but the asset's extension is
                // kept. For example, ".../cat.png" is saved as wallpaper.png, or wallpaper1.png if
                // that already exists.
                if (usingWallpaper) {
                    if (assetPhotoName != null && !"".equals(assetPhotoName)) {
                        assetPhotoNameExtension = assetPhotoName.lastIndexOf(".") >= 0 ? assetPhotoName.substring(assetPhotoName.lastIndexOf(".")) : "";
                        assetPhotoName = "wallpaper";
                    } else {
                        assetPhotoName = "wallpaper";
                        assetPhotoNameExtension = ".jpg";
                    }
                } else if (assetPhotoName == null || "".equals(assetPhotoName)) {
                    assetPhotoName = "image";
                    assetPhotoNameExtension = ".jpg";
                }

                // Target folder inside the public Pictures directory.
                File rootPath;
                // getExternalStoragePublicDirectory exists only from API 8. Older releases build
                // the same Pictures path by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    rootPath = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), File.separator + "Doraemon Tone");
                } else {
                    rootPath = new File(Environment.getExternalStorageDirectory() + File.separator 
                            + "Pictures" + File.separator + "Doraemon Tone");
                }

                if(!rootPath.exists()) {
                    rootPath.mkdirs();
                }

                String folderUri = rootPath.getAbsolutePath();
                String wallpaperUri = null;

                if (folderUri != null)
                    wallpaperUri = uniqueFileUri(folderUri, assetPhotoName, assetPhotoNameExtension);

                Uri wallpaperUrl = null;
                if (wallpaperUri != null)
                    wallpaperUrl = Uri.parse(wallpaperUri);

                File fullPathOnDisk = null;
                if (wallpaperUrl != null)
                    fullPathOnDisk = new File(wallpaperUrl.getPath());

                // Copy the asset to the file and let the media scanner pick it up.
                if (fullPathOnDisk != null) {
                    try {
                        copyAssetToFile(getResources().getAssets().openFd(assetUrlToPhotoFile),
                                fullPathOnDisk);
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        mediaScanIntent.setData(wallpaperUrl);
                        this.sendBroadcast(mediaScanIntent);

                    } catch (IOException e) {
                        e.printStackTrace();
                        fullPathOnDisk.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }

                return wallpaperUrl;
            }
        }

        return null;
    }

    // Returns a file URI in the directory whose name does not exist yet, appending a counter if needed.
    private static String uniqueFileUri(String directory, String baseName, String extension) {
        String finalName = baseName + extension;
        File mFile = new File(directory, finalName);
        int i = 0;
        while (mFile.exists()) {
            i++;
            finalName = baseName + i + extension;
            mFile = new File(directory, finalName);
        }
        return "file://" + directory + File.separator + finalName;
    }

    // Asks for the storage permission when needed, then sets the current photo as wallpaper.
    private void requestSaveWithPermission() {
        // This code must match the case in onRequestPermissionsResult and the literal passed in
        // the no-rationale branch below. Otherwise the grant never reaches setPhotoAsWallpaper.
        permissionRequestCode = 2;

        if (ContextCompat
                .checkSelfPermission(Gallery158179_Content.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?

            if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery158179_Content.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested again only if the
                // positive button is pressed.

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Only BUTTON_POSITIVE leads to a permission request. Any other button
                        // leaves the permission unrequested and the wallpaper unset.
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery158179_Content.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            default:
                                break;
                        }
                    }

                };

                String rationaleMessage = getString(com.dalridex.doraemon.ringtones
                        .offline.R.string.file_save_permission_request);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Gallery158179_Content.this);
                builder.setMessage(rationaleMessage);
                builder.setPositiveButton(android.R.string.ok, okListener);
                builder.setNegativeButton(android.R.string.cancel, okListener);
                android.support.v7.app.AlertDialog dialog = builder.create();

                dialog.show();

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(Gallery158179_Content.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);

            }
        } else {
            // The permission is already held, so the photo currently shown is used right away.
            setPhotoAsWallpaper(viewPager.getCurrentItem());
        }
    }

    /**
     * Updates the captions for a specified fragment.
     *
     * @param position The position identifying the particular fragment to be updated.
     * @param visible Set to true if captions should be made visible.
     * @param animate Used to specify if the transition animation should be executed.
     */
    private void updateFragmentCaptions(int position, boolean visible, boolean animate) {
        // Ensure that we are only iterating over the array for valid indices.
        if (position >= 0 && position < pagerAdapter.getCount()) {
            // Fetch the fragment for this position directly to toggle the caption visibility.
            PhotoViewerFragment captionToggledFragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, position);
            if (captionToggledFragment != null) {
                captionToggledFragment.setCaptionsVisible(visible, animate);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Updates the page at position and the one after it. For the last page, position + 1 equals
     * the count and is rejected by the range check in updateFragmentCaptions.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Keep the captions of both pages involved in the scroll in sync.
        updateFragmentCaptions(position, captionsVisible, false);
        updateFragmentCaptions(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        // Reset the pager's last selected item before updating the captions of the new page.
        viewPager.pageState = null;
        updateFragmentCaptions(position, captionsVisible, false);
    }

    // Receives the broadcast sent when the wallpaper has been changed.
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Wallpaper changes made outside this activity leave the flag false and show nothing.
            // Resetting it means each direct request produces at most one toast.
            if (wallpaperPending) {
                wallpaperPending = false;
                Toast.makeText(context, com.dalridex.doraemon.ringtones.offline.R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Helper functions to copy data between byte streams
     */
    private static void copyAssetToFile(AssetFileDescriptor thisAsset, File outputFile)
            throws IOException {
        // Copies in 8192-byte chunks until read returns -1. Errors are logged and rethrown so that
        // the caller's catch sees them.
        InputStream in = null;
        OutputStream out = null;
        try {
            int BUFFER_SIZE = 8192;

            in = new BufferedInputStream(thisAsset.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(outputFile));

            byte[] buf = new byte[BUFFER_SIZE];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Used to create a share intent for the specified photo.
     *
     * @param position The position specifying the photo to be shared.
     * @return The Intent to be passed to a startActivity call.
     */
    private Intent createShareIntent(int position) {
        // Returns null when sharing is disabled or the position has no photo. Callers must not
        // start a null intent.
        if (!shareEnabled) {
            return null;
        }
        // Return null if we want to disable sharing for a particular image.
        Intent shareIntent = null;

        if (shareEnabled) {
            shareIntent = new Intent(android.content.Intent.ACTION_SEND);

            shareIntent.setType("image/jpeg");

            // Retrieves the string which signifies the asset url path to the photo file.
            String assetUrlToPhotoFile = getPhotoPath(position);

            // The photo is shared through the asset content provider.
            if (assetUrlToPhotoFile != "") {
                // The asset path is appended to the provider authority. The receiving app reads
                // the image through that provider, so the authority must match the provider that
                // serves these assets.
                Uri tempPhotoUri = Uri.parse("content://com.dalridex.doraemon.ringtones.offline.provider.FileAssetProvider/"
                        + assetUrlToPhotoFile);
                shareIntent.putExtra(Intent.EXTRA_STREAM, tempPhotoUri);
            } else {
                // No photo exists for this position, so there is nothing to share.
                shareIntent = null;
            }
        }

        if (shareIntent != null) {
            String shareTitle = getString(com.dalridex.doraemon.ringtones
                    .offline.R.string.share_using);
            // Wrapped in a chooser so the user picks the target app each time.
            shareIntent = Intent.createChooser(shareIntent, shareTitle);
        }

        return shareIntent;
    }

    private String getPhotoPath(int photoId) {
        // Retrieves the file paths of all photos displayed in this activity.
        String[] photoFiles = getResources()
                .getStringArray(com.dalridex.doraemon.ringtones.offline.R
                        .array.Gallery158179_photo_files);

        // An out-of-range position or an empty entry yields "", which callers treat as "no photo".
        // For example, entry "a.jpg" at a valid position gives
        // "Gallery158179/gallery_821210_671848_158179/a.jpg".
        if (photoId < 0 || photoId >= photoFiles.length || "".equals(photoFiles[photoId])) {
            return "";
        }
        String assetUrlToPhotoFile = "Gallery158179/gallery_821210_671848_158179/" + photoFiles[photoId];

        return assetUrlToPhotoFile;
    }

    /**
     * Used to set a specified photo as a wallpaper.
     *
     * @param photoId The Id of the photo to be made the wallpaper for this photo gallery.
     */
    private void setPhotoAsWallpaper(int photoId) {
        // When the attach intent is available, the photo is exported and offered to other apps
        // through ACTION_ATTACH_DATA. Otherwise it is streamed straight into WallpaperManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.usesChooser()) {
            if (wallpaperEnabled) {
                // Retrieves the string which signifies the asset url path to the photo file.
                String assetUrlToPhotoFile = getPhotoPath(photoId);

                if (assetUrlToPhotoFile != "") {
                    // wallpaperEnabled is true on this path, so the exported file is named
                    // "wallpaper" plus the asset's extension.
                    Uri fileUri = exportPhoto(photoId, wallpaperEnabled);
                    Intent wallpaperIntent;
                    Uri imageUri = null;
                    File fullPathOnDisk = new File(fileUri.getPath());
                    String fullpath = fullPathOnDisk.getAbsolutePath();

                    // Look up the exported file in the media store.
                    ContentResolver resolver = getContentResolver();
                    // The scan broadcast in exportPhoto is asynchronous, so the new file may not
                    // be indexed yet. The lookup by DATA path reuses an existing row; otherwise a
                    // row is inserted below.
                    Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[] { BaseColumns._ID }, MediaStore.Images.ImageColumns.DATA + "=? ",
                            new String[] { fullpath }, null);

                    if (cursor != null && cursor.moveToFirst()) {
                        // The file has been registered, build its content URI
                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                String.valueOf(id));
                    } else if (fullPathOnDisk.exists()) {
                        // The file exists but is not registered yet, so insert it
                        ContentValues mediaValues = new ContentValues();
                        mediaValues.put(MediaStore.Images.Media.DATA, fullpath);
                        imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaValues);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                    if (imageUri != null) {
                        wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                        wallpaperIntent.setDataAndType(imageUri, "image/*");
                        wallpaperIntent.putExtra("mimeType", "image/*");
                        // Lets the chosen app open the media store URI without holding storage
                        // permission itself.
                        wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } else {
                        wallpaperIntent = null;
                    }

                    if (wallpaperIntent != null) {

                        String wallpaperTitle = getString(com.dalridex.doraemon.ringtones
                                .offline.R.string.set_as_chooser_title);

                        // Let the user pick the app that should use the image.
                        Intent chooser = Intent.createChooser(wallpaperIntent, wallpaperTitle);
                        // Allows the chooser to start its activity in its own task.
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();

                        try {
                            startActivity(chooser);
                        } catch (ActivityNotFoundException ane) {
                            // No app on the device can handle the request.
                            if (WallpaperHelper.hasFallbackHandler()) {
                                // Used only when no app accepts ACTION_ATTACH_DATA. Otherwise the
                                // wallpaper is set directly from the asset below.
                                WallpaperHelper.openFallbackHandler(this);
                            } else {
                                // Otherwise attempt to set the wallpaper directly.
                                try {
                                    if (assetUrlToPhotoFile != "") {
                                        // The flag is set before setStream because the change
                                        // broadcast can arrive as soon as the wallpaper is
                                        // replaced. The receiver only reports success while the
                                        // flag is set.
                                        wallpaperPending = true;
                                        try (InputStream is = getResources().getAssets().open(
                                                assetUrlToPhotoFile)) {
                                            WallpaperManager wallpaperManager = WallpaperManager
                                                    .getInstance(this);
                                            wallpaperManager.setStream(is);
                                        }
                                        getActivityTitleForAnalytics();
                                    }
                                } catch (IOException e) {
                                    // Set state to false and show a toast indicating the failure!
                                    wallpaperPending = false;
                                    Toast.makeText(this,
                                            com.dalridex.doraemon.ringtones.offline.R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                                            .show();
                                } catch (NullPointerException np){
                                    // Nothing left to fall back to.
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // On older devices the wallpaper is set directly.
            if (wallpaperEnabled) {
                // Retrieves the string which signifies the asset url path to the photo file.
                String assetUrlToPhotoFile = getPhotoPath(photoId);

                if (assetUrlToPhotoFile != "") {
                    try (InputStream is = getResources().getAssets().open(assetUrlToPhotoFile)) {
                        // Marks the request so that the wallpaper receiver can report success.
                        wallpaperPending = true;

                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                        wallpaperManager.setStream(is);
                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        // Set state to false and show a toast indicating the failure!
                        wallpaperPending = false;
                        Toast.makeText(this, com.dalridex.doraemon.ringtones
                                .offline.R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.dalridex.doraemon.ringtones.
                offline.R.string.Gallery158179_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // Unpinned detail styles are swapped for their pinned counterparts. Any other style id is
        // returned unchanged.
        int overridesResId = super.getDetailOverridesResId();

        // Replace the unpinned overrides with their pinned counterparts.
        if (overridesResId == com.dalridex.doraemon.ringtones.offline.R
                .style.DetailOverrides_UnpinnedWithBackgroundImage) {
            overridesResId = com.dalridex.doraemon.ringtones.offline.R
                    .style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (overridesResId == com.dalridex.doraemon.ringtones.offline.R
                .style.DetailOverrides_UnpinnedNoImage) {
            overridesResId = com.dalridex.doraemon.ringtones.offline.R
                    .style.DetailOverrides_PinnedNoImage;
        }

        return overridesResId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.dalridex.doraemon.ringtones.offline.R
                .array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int photoId = viewPager.getCurrentItem();
        // -1 is treated as "no page", and the item is passed to the superclass.
        if (photoId == -1){
            return super.onContextItemSelected(item);
        }

        // Group ids match those used in onCreateContextMenu: 1 is wallpaper and 3 is share. Group
        // 2 is never added here and ends at the final return true.
        switch (item.getGroupId()) {
            case 1: // Set as Wallpaper,and request for permission to the user
                if (wallpaperEnabled){
                    requestSaveWithPermission();
                }

                return true;

            case 2:
                break;
            case 3:
                if (shareEnabled) {
                    Intent shareIntent = createShareIntent(photoId);
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                return true;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the title of the Toolbar
        setToolbarTitle(com.dalridex.doraemon.ringtones.offline.R.string.Gallery158179_activity_title);

        // Load the saved caption state (instead of just using captionsEnabled) to preserve it
        // between orientation changes.
        captionsVisible = savedInstanceState != null ?
                savedInstanceState.getBoolean("CaptionState", true)
                : captionsEnabled;

        imageLoader = ImageLoader.getInstance(this);

        // Register a receiver to monitor whenever WallpaperManager broadcasts an intent stating that
        // a wallpaper has changed.
        IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered for the whole lifetime of the activity and unregistered in onDestroy. Every
        // registration must be paired with that call.
        registerReceiver(wallpaperReceiver, wallpaperFilter);

        // ViewPager and its adapters use support library fragments, so use getSupportFragmentManager.
         pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        // Locate the ViewPager in the activity that we are working with.
        viewPager = (PhotoViewPager) findViewById(com.dalridex.doraemon.ringtones.offline.R.id.pager);

        // The page margin is set to be 16dp by calculating the pixels wrt to the device density below.
        viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                16, getResources()
                        .getDisplayMetrics()));

        // Set the PagerAdapter onto the ViewPager, to provide it with the views to display.
        viewPager.setAdapter(pagerAdapter);

        // Listen for page changes to keep the captions in sync.
        viewPager.setOnPageChangeListener(this);

        if (useIntentIndex){
            Intent photoGalleryIntent = getIntent();
            int photoToDisplay = -1;
            // Set the current item in the viewpager to be the photo passed into the activity.
            Bundle photoInformation = photoGalleryIntent.getExtras();
            if (photoInformation != null) {
                // -1 marks a missing extra, and in that case the pager stays on its first page.
                // ViewPager clamps an index past the end to the last page.
                photoToDisplay = photoInformation.getInt("index_position", -1);
            }

            if (photoToDisplay != -1) {
                viewPager.setCurrentItem(photoToDisplay, false);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(com.dalridex.doraemon.ringtones.offline.R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            menu.add(1, 0, 0, com.dalridex.doraemon.ringtones.offline.R
                    .string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, com.dalridex.doraemon.ringtones.offline.R
                    .string.photo_context_menu_share);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(com.dalridex.doraemon.ringtones.offline.R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(com.dalridex.doraemon.ringtones.offline.R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(com.dalridex.doraemon.ringtones.offline.R.id.set_as_wallpaper);
            }
        }

        // The share menu item is added when sharing is enabled.
        if (shareEnabled) {
            // Added in code with group 0. It is matched by its id R.id.share in
            // onOptionsItemSelected, not by group.
            MenuItem shareItem = menu.add(0, com.dalridex.doraemon.ringtones.offline.R.id.share, 0,
                    com.dalridex.doraemon.ringtones.offline.R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.dalridex.doraemon.ringtones.offline.R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister the wallpaper receiver and prevent a leak on the context.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case com.dalridex.doraemon.ringtones.offline.R.id.set_as_wallpaper:
                // If this option was selected, then set the photo currently being displayed to
                // be set as the wallpaper.
                requestSaveWithPermission();
                return true;
            case com.dalridex.doraemon.ringtones.offline.R.id.share:
                // If this option was selected, then we should share the photo currently
                // being displayed in this viewer.
                int photoId = viewPager.getCurrentItem();
                Intent shareIntent = createShareIntent(photoId);
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                return true;
            case com.dalridex.doraemon.ringtones.offline.R.id.captions:
                // Toggle whether the captions should be displayed or not.

                // Invert the current state and execute the animation for the currently displayed
                // fragment.
                captionsVisible = !captionsVisible;
                int index = viewPager.getCurrentItem();
                updateFragmentCaptions(index, captionsVisible, true);

                // For every fragment still held by the adapter, set its caption visible or invisible.
                int maxIndex = pagerAdapter.getCount();
                for (int fragmentIndex = 0; fragmentIndex < maxIndex; fragmentIndex++) {
                    Fragment fragment = null;
                    // Pages never created or already destroyed give null here and are skipped.
                    // They pick up captionsVisible when next created.
                    WeakReference<Fragment> savedFragment = pagerAdapter.fragments.get(fragmentIndex);
                    if (savedFragment != null) {
                        fragment = savedFragment.get();
                    }
                    PhotoViewerFragment captionToggledFragment = (PhotoViewerFragment) fragment;
                    if ((fragmentIndex != index) && captionToggledFragment != null) {
                        captionToggledFragment.setCaptionsVisible(captionsVisible, false);
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int code,String[] permissions,int[] grantResult)
    {
        switch (code){
            case 2:{

                // If request is cancelled, the result arrays are empty.
                if (grantResult.length > 0
                        && grantResult[0]
                        == PackageManager.PERMISSION_GRANTED) {

                    // Uses whichever page is current when the grant arrives, which may differ from
                    // the page shown when the request was made.
                    setPhotoAsWallpaper(viewPager.getCurrentItem());

                }

            } break;

            default: {
                super.onRequestPermissionsResult(code, permissions, grantResult);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        // Read before the superclass restores the fragments, so the value is set before any page
        // state is rebuilt.
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Call the superclass implementation.
        super.onSaveInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // Keeps the caption toggle across recreation, such as an orientation change.
            savedInstanceState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

}
