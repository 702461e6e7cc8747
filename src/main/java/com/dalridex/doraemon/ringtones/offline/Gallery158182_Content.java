/*
 * Shows a swipeable gallery of images bundled as app assets, one PhotoViewerFragment per page,
 * with menus to share the current image, set it as wallpaper and toggle captions. File names,
 * titles and captions come from parallel string-array resources indexed by page position, and both
 * getPhotoPath and the adapter's getItem prefix the same asset folder. Wallpaper requests pass
 * through checkStoragePermission, which runs setPhotoAs at once or later from
 * onRequestPermissionsResult under request code 2. The captionsVisible flag is shared by the menu
 * toggle, page-change callbacks and newly built fragments, and is saved under "CaptionState".
 */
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
 * Registers itself as the pager's page-change listener in onCreate, so pages that scroll into view
 * pick up the current caption state.
 */
public class Gallery158182_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so one helper is shared by every instance; it is used here only for
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper helper = new ActivityHelper();

    int lastPosition = -1;
    /**
     * When true, onCreate jumps to the page given by the "index_position" intent extra.
     */
    private boolean scrollToIndex = true;
    /**
     * Evaluated once per instance; it gates the wallpaper menu entries and the whole body of
     * setPhotoAs.
     */
    private boolean wallpaperEnabled = !DeviceFeatures.isWallpaperDisabled();

    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the captions toggle from the menu.
     */
    private boolean captionsEnabled = true;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only lives while the activity
     * does.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();

    /**
     * Set just before WallpaperManager.setStream, so the next ACTION_WALLPAPER_CHANGED broadcast
     * shows a success toast exactly once; it is cleared on failure or after the toast.
     */
    private boolean wallpaperPending = false;

    /**
     * Only an initial value; onCreate overwrites it from the saved Bundle or from captionsEnabled.
     */
    private boolean captionsVisible = captionsEnabled;

    // Activity permission management fields
    private int permissionRequestCode;

    /**
     * Both pager fields are assigned in onCreate, and every menu and page callback assumes
     * onCreate has already run.
     */
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;

    /**
     * Obtained in onCreate and handed to each fragment that getItem creates.
     */
    private ImageLoader imageLoader = null;

    private Uri copyAssetToPictures(int position, final boolean scanMedia) {
        String assetPath = getPhotoPath(position);
        if (assetPath == "") {
            return null;
        }

        Uri assetFileUri = Uri.parse(assetPath);
        if (assetFileUri == null) {
            return null;
        }

        // Generate a filename and extension
        String assetFileName = assetFileUri.getLastPathSegment();
        String extension = assetFileName.lastIndexOf(".") >= 0 ? assetFileName.substring(assetFileName.lastIndexOf(".")) : "";

        String desiredFileName;
        String desiredExtension;
        File directory;

        // Example: for an asset ending in "cat.png" with scanMedia set, the base name is
        // "wallpaper" and the extension ".png"; an empty last segment falls back to
        // "wallpaper.jpg".
        if (scanMedia) {
            if ((assetFileName != null) && !("".equals(assetFileName))) {
                desiredFileName = "wallpaper";
                desiredExtension = assetFileName.lastIndexOf(".") >= 0 ? assetFileName.substring(assetFileName.lastIndexOf(".")) : "";
            } else {
                desiredFileName = "wallpaper";
                desiredExtension = ".jpg";
            }
        } else {
            if ((assetFileName != null) && !("".equals(assetFileName))) {
                desiredFileName = assetFileName;
                desiredExtension = assetFileName.lastIndexOf(".") >= 0 ? assetFileName.substring(assetFileName.lastIndexOf(".")) : "";
            } else {
                desiredFileName = "image";
                desiredExtension = ".jpg";
            }
        }

        // Get a scratch location for getting and sending the file
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    File.separator + "Doraemon Tone");

        } else {
            directory = new File(Environment.getExternalStorageDirectory()
                    + File.separator + "Pictures" + File.separator + "Doraemon Tone");
        }
        // If directory doesn't exist, then create it
        if (!directory.exists()) {
            // Creates any missing parent folders as well, so the first copy works on a fresh
            // device.
            directory.mkdirs();
        }

        String fileName = directory.getAbsolutePath();
        if (fileName != null) {
            fileName = uniqueFileUri(fileName, desiredFileName, desiredExtension);
        }
        Uri fileUri;
        File outputFile;

        if (fileName != null) {
            fileUri = Uri.parse(fileName);
            if (fileUri != null) {
                outputFile = new File(fileUri.getPath());
            } else {
                outputFile = null;
                fileUri = null;
            }
        } else {
            fileUri = null;
            outputFile = null;
        }

        if (outputFile != null) {
            try {
                // Copy asset
                AssetFileDescriptor fd = getResources().getAssets().openFd(assetPath);
                copyAsset(fd, outputFile);

                // Tell the media scanner about the new file so that it is
                // immediately available to the user.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
                sendBroadcast(mediaScanIntent);
            } catch (IOException e) {
                e.printStackTrace();
                outputFile.delete();
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
        }

        return fileUri;
    }

    private static String uniqueFileUri(final String baseFileUri, final String filename, final String extension) {
        String fullFileName = filename + extension;
        int counter = 0;

        File f = new File(baseFileUri, fullFileName);
        while (f.exists()) {
            counter++;
            fullFileName = filename + counter + extension;
            f = new File(baseFileUri, fullFileName);
        }

        return "file://" + baseFileUri + File.separator + fullFileName;
    }

    /**
     * Runs setPhotoAs on the current page only once WRITE_EXTERNAL_STORAGE is held, because the
     * copy is written to shared storage. If the permission is already granted it runs at once;
     * otherwise the system request is made with code 2, preceded by an explanation dialog when the
     * platform asks for a rationale. The grant result arrives in onRequestPermissionsResult, which
     * uses the page current at that time.
     */
    private void checkStoragePermission() {
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            setPhotoAs(viewPager.getCurrentItem());
            return;
        }

        // If we should give explanation of requested permissions, show a dialog and request
        // permissions after.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String message = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                    // Only the positive button starts the request; cancel just dismisses the
                    // dialog, so no wallpaper is set.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            ActivityCompat.requestPermissions(Gallery158182_Content.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            break;
                        }
                    }
                }
            };
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .create()
                    .show();
            return;
        }
        ActivityCompat.requestPermissions(Gallery158182_Content.this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
    }

    /**
     * Indices outside 0..count-1 are ignored; e.g. onPageScrolled on the last page passes
     * position+1 == count, which is skipped. instantiateItem returns the page's fragment, building
     * it through getItem if needed, and records it in fragmentRefs.
     */
    private void setFragmentCaptions(final int index, final boolean visible, final boolean animate) {
        if ((index >= 0) && (index < pagerAdapter.getCount())) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, index);
            if (fragment != null) {
                fragment.setCaptionsVisible(visible, animate);
            }
        }
    }

    /**
     * Copies the asset in 8 KB chunks until read returns -1. Exceptions are logged and rethrown so
     * copyAssetToPictures can delete the partial file, and the finally block closes whichever
     * streams were opened.
     */
    private static void copyAsset(final AssetFileDescriptor fd, final File destination) throws IOException {

        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buffer = new byte[8192];

            in = new BufferedInputStream(fd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destination));

            while (true) {
                int count = in.read(buffer);
                if (count == -1) {
                    break;
                }
                out.write(buffer, 0, count);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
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

    private Intent createShareIntent(final int position) {
        Intent shareIntent = null;

        // If we don't support sharing or the URI is invalid, skip creating the intent.
        if (shareEnabled) {
            // Create intent
            shareIntent = new Intent(Intent.ACTION_SEND);

            // Set intent extras
            shareIntent.setType("image/jpeg");
            String photoPath = getPhotoPath(position);
            if (photoPath != "") {
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://"
                        + "com.dalridex.doraemon.ringtones.offline" +
                        ".provider.FileAssetProvider"
                        + "/" + photoPath));
            } else {
                shareIntent = null;
            }
        }

        if (shareIntent != null) {
            return Intent.createChooser(shareIntent, getString(R.string.share_using));
        } else {
            return null;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery158182_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps each unpinned detail style for its pinned counterpart, with and without background
     * image; any other style id passes through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }
        return resId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource rather than code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns the asset-relative path for a page, or "" when the position is negative, past the
     * end or maps to a blank entry. Example: with 5 files, position 5 gives "", and position 0
     * holding "a.jpg" gives "Gallery158182/<folder>/a.jpg".
     */
    private String getPhotoPath(final int position) {
        Resources res = getResources();
        String[] photoFiles = res.getStringArray(R.array.Gallery158182_photo_files);

        String photoPath;
        if ((position < 0) || (position >= photoFiles.length)
                || ("".equals(photoFiles[position]))) {
            photoPath = "";
        } else {
            photoPath = "Gallery158182" + '/' + "gallery_821210_671848_158182" + '/' + photoFiles[position];
        }
        return photoPath;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" style key.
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

    /**
     * Dispatches on the group ids assigned in onCreateContextMenu: 1 sets the wallpaper and 3
     * shares. Group 2 is consumed without action, and unknown groups go to the superclass. Each
     * case re-checks its feature flag before acting.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean result = true;

        int currentPosition = viewPager.getCurrentItem();
        if (currentPosition != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (wallpaperEnabled) {
                        checkStoragePermission();
                    }
                    break;
                }
                case 2: {
                    break;
                }
                case 3: {
                    if (shareEnabled) {
                        Intent shareIntent = createShareIntent(currentPosition);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                default: {
                    result = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * The order matters: captionsVisible is restored before the adapter exists, so fragments built
     * by getItem start with the right caption state. The wallpaper receiver is registered before
     * any wallpaper can be set, and the listener is attached before the optional jump to a page.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set activity display title
        setToolbarTitle(R.string.Gallery158182_activity_title);

        // Get captions visibility setting from Bundle
        if (savedInstanceState != null) {
            // Falls back to visible captions when the key is missing from the Bundle.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsVisible = captionsEnabled;
        }

        imageLoader = ImageLoader.getInstance(this);

        // Register broadcast receiver to track when the wallpaper has changed (so that we can
        // show a Toast.)
        IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, wallpaperFilter);

        // Initialize pager
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager) findViewById(R.id.pager);
        // Set the width of the inter-item margins.
        viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics()));

        // Bind pager, adapter, and listener
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        // Show the page given by "index_position" if requested.
        int desiredIndex = -1;
        if (scrollToIndex) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // -1 means no jump was requested; ViewPager clamps larger indices to the last
                // page.
                desiredIndex = extras.getInt("index_position", -1);
            }
            if (desiredIndex != -1) {
                // Jump without animation.
                viewPager.setCurrentItem(desiredIndex, false);
            }
        }

        // Banner ad, if enabled
        LinearLayout bannerAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The same banner load is repeated in onDelayedAdLoad.
        AdLoader.loadAd(this, bannerAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
                                    final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            // The group ids 1 and 3 are what onContextItemSelected switches on; the item id is 0
            // for both entries.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        // Items from the inflated XML are removed when their feature is off. The share item is
        // added in code with id R.id.share so that onOptionsItemSelected can match it.
        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            MenuItem shareMenuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content banner into the same layout used in onCreate.
        super.onDelayedAdLoad();

        // Banner ad, if enabled
        LinearLayout bannerAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, bannerAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Share is only added to the menu when shareEnabled is true, and the wallpaper item is
            // removed when wallpaperEnabled is false.
            case R.id.share: {
                startActivity(createShareIntent(viewPager.getCurrentItem()));
                result = true;
                break;
            }
            case R.id.set_as_wallpaper: {
                checkStoragePermission();
                result = true;
                break;
            }
            case R.id.captions: {
                // Toggles the shared flag and then pushes it to the pages: the current page
                // animates, and other live fragments, found through the adapter's weak references,
                // update without animation. Pages with no live fragment take the flag later from
                // getItem or from the page-change callbacks.
                captionsVisible = !captionsVisible;

                int currentItem = viewPager.getCurrentItem();
                setFragmentCaptions(currentItem, captionsVisible, true);

                // Update fragments for all other pages without animation.
                for (int index = 0; index < pagerAdapter.getCount(); index++) {
                    Fragment pageFragment = null;
                    WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(index);
                    if (fragmentRef != null) {
                        pageFragment = fragmentRef.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) pageFragment;
                    if ((index != currentItem) && (fragment != null)) {
                        fragment.setCaptionsVisible(captionsVisible, false);
                    }
                }

                result = true;
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
            }
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // Only request code 2, used by checkStoragePermission, is handled here.
        if (requestCode != 2) {
            // Not our permissions request, hand it off to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // A denial or an empty result array does nothing, so no wallpaper is set.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setPhotoAs(viewPager.getCurrentItem());
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle inState) {
        if (inState != null) {
            // Re-reads the same key as onCreate, defaulting to visible when it is absent.
            captionsVisible = inState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save captions visibility setting to Bundle
        if (outState != null) {
            // Stored under the key that onCreate and onRestoreInstanceState read back.
            outState.putBoolean("CaptionState", captionsVisible);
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
    public final void onPageScrollStateChanged(final int state) {
    }

    @Override
    public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        // While dragging, the page at position and the one to its right can both be on screen, so
        // both get the current caption state without animation.
        setFragmentCaptions(position, captionsVisible, false);
        setFragmentCaptions(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(final int position) {
        viewPager.pageState = null;
        // Reapplies the caption state to the newly selected page without animation.
        setFragmentCaptions(position, captionsVisible, false);
    }

    @Override
    protected void setContentView() {
        // The layout must provide the R.id.pager and R.id.contentAdLayout views that onCreate
        // looks up.
        setContentView(R.layout.photo_main);
    }

    /**
     * Offers the page's image as wallpaper. Before GINGERBREAD, and without a chooser from
     * WallpaperHelper, the asset is streamed straight into WallpaperManager. Otherwise the asset
     * is copied to Pictures, looked up or inserted in the media store, and sent through an
     * ACTION_ATTACH_DATA chooser. When no activity handles the chooser, WallpaperHelper's fallback
     * handler is tried first, then WallpaperManager. The pending flag is raised before setStream
     * so that the receiver can confirm success.
     */
    private void setPhotoAs(final int position) {
        if (wallpaperEnabled) {
            // Before API 9, set the wallpaper directly through WallpaperManager.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !WallpaperHelper.usesChooser()) {
                String photoFilePath = getPhotoPath(position);
                if (photoFilePath != "") {
                    try (InputStream in = getResources().getAssets().open(photoFilePath)) {
                        wallpaperPending = true;
                        WallpaperManager m = WallpaperManager.getInstance(Gallery158182_Content.this);
                        m.setStream(in);
                        getActivityTitleForAnalytics();
                    } catch (IOException err) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }

            // Get photo
            if (wallpaperEnabled) {
                String photoFilePath = getPhotoPath(position);
                if (photoFilePath != "") {
                    // Photo is found; initiate grabbing photo and setting the wallpaper.
                    Uri assetUri = copyAssetToPictures(position, wallpaperEnabled);
                    File assetFile = new File(assetUri.getPath());

                    String filePath = assetFile.getAbsolutePath();

                    // Look up the image in the media store, adding it if needed.
                    String[] projection = new String[] { MediaStore.Images.Media._ID };
                    ContentResolver cr = getContentResolver();
                    // Matches on the DATA column equal to the copy's absolute path, a row the scan
                    // broadcast may already have created; otherwise a row is inserted for the file
                    // when it exists on disk.
                    Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                            MediaStore.Images.Media.DATA + "=? ",
                            new String[] { filePath }, null);
                    Uri uri;
                    if (cursor != null && cursor.moveToFirst()) {
                        int id =
                                cursor.getInt(cursor
                                        .getColumnIndex(MediaStore.MediaColumns._ID));
                        // Builds the item URI from the row id, e.g. id 42 gives
                        // EXTERNAL_CONTENT_URI/42.
                        uri = Uri.withAppendedPath(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else if (assetFile.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, filePath);
                        uri = getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    } else {
                        uri = null;
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                    if (uri == null) {
                        // Bad news. Something went wrong and we can't query this image.
                        return;
                    }

                    // Try to spawn the app chooser.
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(uri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // The grants let whichever app is chosen read and write the media item through
                    // the URI.
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // Create the chooser Intent and send the artifact URI to the chooser.
                    String alternateChooserTitle = getString(R.string.set_as_chooser_title);
                    Intent chooserIntent = Intent.createChooser(intent, alternateChooserTitle);
                    // Required because the chooser can be launched in a new task alongside this
                    // activity.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();

                    try {
                        startActivity(chooserIntent);
                        return;
                    } catch (ActivityNotFoundException ex) {
                        // Only ActivityNotFoundException is caught; when no fallback handler
                        // exists, control falls through to WallpaperManager below.
                        if (WallpaperHelper.hasFallbackHandler()) {
                            WallpaperHelper.openFallbackHandler(this);
                            return;
                        }
                    }

                    // No activity can handle the chooser;
                    // fall back to using WallpaperManager.
                    try {
                        if (photoFilePath != "") {
                            try (InputStream in = getResources().getAssets().open(photoFilePath)) {
                                wallpaperPending = true;
                                WallpaperManager m = WallpaperManager.getInstance(Gallery158182_Content.this);
                                m.setStream(in);
                                getActivityTitleForAnalytics();
                            } catch (IOException err) {
                                wallpaperPending = false;
                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (NullPointerException e) {
                        // Do nothing
                    }
                }
            }
        }
    }

    /**
     * Receives every wallpaper change, but only shows the toast when this activity raised
     * wallpaperPending; a receiver registered without a handler runs on the main thread, as the
     * menu handlers do.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Builds one PhotoViewerFragment per entry of the photo files array. It keeps weak references
     * to live fragments by position, so the caption toggle can reach them without keeping
     * destroyed pages in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            // Free reference just for sanity's sake.
            WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }

        @Override
        public final int getCount() {
            Resources res = getResources();
            // The array is re-read on each call, so the count always matches the resource.
            return res.getStringArray(R.array.Gallery158182_photo_files).length;
        }

        /**
         * The titles and captions arrays must be at least as long as the files array, since one
         * position indexes all three. The new fragment is given the current captionsVisible and
         * the shared imageLoader.
         */
        @Override
        public final Fragment getItem(int position) {
            Fragment fragment = null;
            Resources res = getResources();
            if (res != null) {
                // Retrieve individual photo attributes.
                String[] photoFileArray = res.getStringArray(R.array.Gallery158182_photo_files);
                String[] photoTitlesArray = res.getStringArray(R.array.Gallery158182_photo_titles);
                String[] photoCaptionsArray = res.getStringArray(R.array.Gallery158182_photo_captions);

                // Initialize photo view fragments
                if ((photoFileArray != null) && (photoTitlesArray != null) && (photoCaptionsArray != null)) {
                    String photoFile = photoFileArray[position];
                    String photoTitle = photoTitlesArray[position];
                    String photoCaption = photoCaptionsArray[position];

                    // Prefix the gallery asset folder.
                    photoFile = "Gallery158182" + '/' + "gallery_821210_671848_158182" + '/' + photoFile;
                    fragment = PhotoViewerFragment.newInstance(photoFile, photoTitle, photoCaption, captionsVisible, imageLoader);
                }
            }
            return fragment;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The result is cast to PhotoViewerFragment, so every page fragment must be of that
            // type. The reference is refreshed on each call, since the superclass may return a
            // restored fragment that getItem did not create.
            Object fragment = super.instantiateItem(container, position);

            // Clear any previous fragment for this page just for sanity's sake.
            if (fragment != null) {
                PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment)fragment;

                // Free previous reference just for sanity's sake.
                WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
                if (fragmentRef != null) {
                    fragmentRef.clear();
                }

                // Create a new reference.
                fragmentRef = new WeakReference<Fragment>(photoViewerFragment);
                fragmentRefs.put(position, fragmentRef);
            }

            return fragment;
        }
    }
}
