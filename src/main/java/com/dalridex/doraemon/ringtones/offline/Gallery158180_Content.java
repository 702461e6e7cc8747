/*
 * Shows a swipeable gallery of photos bundled as app assets and lets the user toggle captions,
 * share the current photo or set it as wallpaper. The pager adapter builds one fragment per entry
 * of the photo-file resource array and keeps weak references to live page fragments, so the
 * activity can push the shared captionsVisible flag into them as pages scroll or the menu toggles
 * it. Setting a wallpaper runs in order: check the storage permission, copy the asset to the
 * public Pictures folder, find or insert its MediaStore row, then hand the image to a "set as"
 * chooser, with WallpaperManager as a direct fallback. The wallpaperPending flag links the direct
 * path to the broadcast receiver that shows the success toast.
 */
package com.dalridex.doraemon.ringtones.offline;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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
 * Implements the page-change listener so that scroll and selection callbacks can keep caption
 * visibility on the visible pages in step with captionsVisible.
 */
public class Gallery158180_Content extends AndromoActivity
        implements ViewPager.OnPageChangeListener {

    /**
     * Static, so every instance of this activity shares one helper; it is used only by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;

    int lastSelectedPosition = -1;

    private boolean restoreIndexEnabled = true;
    /**
     * Read once when the activity is constructed, and it gates the wallpaper menu item, the
     * context-menu entry and setPhotoAs.
     */
    private boolean wallpaperEnabled = !DeviceFeatures.isWallpaperDisabled();

    private boolean shareEnabled = true;

    private boolean captionsEnabled = true;
    /**
     * Registered for ACTION_WALLPAPER_CHANGED in onCreate and unregistered in onDestroy, so it
     * lives only as long as the activity.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * Set to true just before WallpaperManager.setStream, so the broadcast that call causes
     * produces exactly one success toast. A failed stream open resets it.
     */
    private boolean wallpaperPending = false;
    /**
     * This field initializer only gives a default, because onCreate overwrites it from the saved
     * "CaptionState" value or from captionsEnabled.
     */
    private boolean captionsVisible = captionsEnabled;

    private ImageLoader imageLoader = null;

    /**
     * Set to 2 in setAsWallpaper and used by the rationale dialog's request. The direct request
     * passes the literal 2, and onRequestPermissionsResult matches case 2.
     */
    private int storagePermissionRequestCode;

    private Uri exportPhotoToStorage(int position,
                                     boolean exportForWallpaper) {

        Uri outputUri = null;

        String assetPath = getPhotoAssetPath(position);
        if (assetPath != "") {
            Uri inputUri = Uri.parse(assetPath);
            if (inputUri != null) {
                String fileName = inputUri.getLastPathSegment();
                // The extension keeps its dot: "cat.png" gives ".png", and a name without a dot
                // gives "".
                String fileExt = fileName.lastIndexOf(".") >= 0 ? fileName.substring(fileName.lastIndexOf(".")) : "";

                File outputFile = null;

                // For a wallpaper, only the base name is replaced, so "cat.png" is saved as
                // "wallpaper.png", or as "wallpaper1.png" if that file already exists.
                if (exportForWallpaper) {
                    if (fileName != null &&
                            !"".equals(fileName)) {
                        fileExt = fileName.lastIndexOf(".") >= 0 ? fileName.substring(fileName.lastIndexOf(".")) : "";
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        fileExt = ".jpg";
                    }

                } else {

                    // A normal export keeps the asset's own file name. "image.jpg" is used only
                    // when the last path segment is empty.
                    if (fileName == null ||
                            "".equals(fileName)) {
                        fileName = "image";
                        fileExt = ".jpg";
                    }
                }

                File outputDir;
                // Both branches resolve to a "Doraemon Tone" folder under Pictures. Before FROYO
                // the public-directory API is missing, so the path is built by hand from the
                // external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    outputDir = new File(
                            Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES),
                            File.separator + "Doraemon Tone");
                } else {
                    outputDir = new File(
                            Environment.getExternalStorageDirectory() +
                                    File.separator + "Pictures" + File.separator +
                                    "Doraemon Tone");
                }

                // Creates the folder and any missing parents on the first export.
                if (!outputDir.exists()) {
                    outputDir.mkdirs();
                }
                String outputPath = outputDir.getAbsolutePath();
                if (outputPath != null) {
                    outputPath = uniqueFilePath(outputPath, fileName, fileExt);
                }
                if (outputPath != null) {
                    outputUri = Uri.parse(outputPath);
                    if (outputUri != null) {
                        outputFile = new File(outputUri.getPath());
                    }
                }

                if (outputFile != null) {
                    AssetManager am = getResources().getAssets();
                    try {
                        // openFd throws an IOException for assets stored compressed in the
                        // package; that lands in the catch below, like any other copy failure.
                        AssetFileDescriptor afd = am.openFd(assetPath);
                        copyAssetToFile(afd, outputFile);

                        // Indexing by the media scanner runs asynchronously, which is why
                        // setPhotoAs inserts a MediaStore row itself when its query finds none.
                        sendBroadcast(
                                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputUri));

                    } catch (IOException e) {
                        e.printStackTrace();
                        // Removes a partly written file so a broken copy is not left in Pictures.
                        outputFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }

            }
        }

        return outputUri;
    }

    // Appends a counter to the file name until no file with that name exists.
    private static String uniqueFilePath(String basePath,
                                         String baseFileName,
                                         String fileExt) {
        int counter = 0;
        String relFileName = baseFileName + fileExt;
        File outputFile = new File(basePath, relFileName);
        while (outputFile.exists()) {
            // Pre-increment makes the first suffix 1. With "wallpaper.jpg" and "wallpaper1.jpg"
            // both present, the loop settles on "wallpaper2.jpg".
            relFileName = baseFileName + ++counter + fileExt;
            outputFile = new File(basePath, relFileName);
        }
        String outputPath = null;
        if (outputFile != null) {
            outputPath = "file://" + basePath + File.separator + relFileName;
        }
        return outputPath;
    }

    /**
     * Makes sure write-storage permission is granted before setPhotoAs exports a copy. When
     * permission is missing, it either explains the need in a dialog or asks directly. The grant
     * arrives in onRequestPermissionsResult, which then calls setPhotoAs for the current page.
     */
    private void setAsWallpaper() {

        storagePermissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener buttonListener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button requests the permission; Cancel just
                                // dismisses the dialog, and no wallpaper is set.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Gallery158180_Content.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                storagePermissionRequestCode);
                                        break;
                                }
                            }
                        };

                android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, buttonListener)
                        .setNegativeButton(android.R.string.cancel, buttonListener);

                android.support.v7.app.AlertDialog alert = alertBuilder.create();
                alert.show();


            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }

        } else {

            setPhotoAs(viewPager.getCurrentItem());

        }
    }

    /**
     * Pushes a caption state into the fragment at one position. The bounds check matters because
     * onPageScrolled passes position + 1, which equals getCount() on the last page. Going through
     * instantiateItem returns the page's fragment, creating it if needed, and records it in
     * fragmentRefs.
     */
    private void updatePageFragment(int position,
                                    boolean showCaptions,
                                    boolean forceRefresh) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment f =
                    (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, position);
            if (f != null) {
                f.setCaptionsVisible(showCaptions, forceRefresh);
            }
        }
    }

    /**
     * Streams the asset into the file in 8 KB chunks. Any IOException is printed and rethrown, so
     * exportPhotoToStorage can delete the file and show its toast. Both streams are closed in the
     * finally block.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd,
                                        File outputFile) throws IOException {
        InputStream source = null;
        OutputStream destination = null;
        try {
            byte[] buffer = new byte[8192];
            source = new BufferedInputStream(afd.createInputStream());
            destination = new BufferedOutputStream(new FileOutputStream(outputFile));
            int nread;
            while ((nread = source.read(buffer)) != -1) {
                destination.write(buffer, 0, nread);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (source != null) {
                    source.close();
                }
                if (destination != null) {
                    destination.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Builds pages from three parallel resource arrays indexed by the same position. fragmentRefs
     * maps position to a weak reference, so the activity can reach live fragments without keeping
     * destroyed ones alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count comes from the photo-file array alone, so the title and caption
            // arrays need at least as many entries, or getItem goes out of bounds.
            return getResources()
                    .getStringArray(R.array.Gallery158180_photo_files).length;
        }

        @Override
        public Fragment getItem(int position) {
            PhotoViewerFragment f = null;
            Resources res = getResources();
            if (res != null) {
                String[] photoFiles = res
                        .getStringArray(R.array.Gallery158180_photo_files);
                String[] photoTitles = res
                        .getStringArray(R.array.Gallery158180_photo_titles);
                String[] photoCaptions = res
                        .getStringArray(R.array.Gallery158180_photo_captions);
                if (photoFiles != null &&
                        photoTitles != null &&
                        photoCaptions != null) {
                    // The asset prefix must match the one in getPhotoAssetPath; sharing and
                    // wallpaper export resolve files through that method.
                    String photoFilePath =
                            "Gallery158180/gallery_821210_671848_158180/" + photoFiles[position];
                    // New pages start with the current captionsVisible value, so pages created
                    // after a toggle need no separate update.
                    f = PhotoViewerFragment.newInstance(photoFilePath,
                            photoTitles[position],
                            photoCaptions[position],
                            captionsVisible,
                            imageLoader);
                }
            }
            return f;
        }

        @Override
        public void destroyItem(ViewGroup container,
                                int position,
                                Object object) {
            super.destroyItem(container, position, object);
            // Clears the reference but keeps the map entry, so getRegisteredFragment returns null
            // for a destroyed page.
            final WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container,
                                      int position) {
            Fragment f = (Fragment) super.instantiateItem(container, position);
            if (f != null) {
                PhotoViewerFragment pvf = (PhotoViewerFragment) f;
                // Any older reference for this position is cleared and replaced, leaving one entry
                // per position.
                final WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (ref != null) {
                    ref.clear();
                }
                fragmentRefs.put(position, new WeakReference<>(f));
            }
            return f;
        }

        /**
         * Returns null when the page was never instantiated, was destroyed, or its fragment has
         * been garbage-collected.
         */
        public Fragment getRegisteredFragment(int position) {
            Fragment f = null;
            final WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null) {
                f = ref.get();
            }
            return f;
        }
    }

    private Intent createShareIntent(int pagerPosition) {

        Intent shareIntent = null;

        if (shareEnabled) {

            if (shareEnabled) {

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                String assetPath = getPhotoAssetPath(pagerPosition);
                if (assetPath != "") {
                    Uri fileUri = Uri.parse(
                            "content://com.dalridex.doraemon.ringtones.offline.provider.FileAssetProvider/" +
                                    assetPath);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                } else {
                    shareIntent = null;
                }
            }
            if (shareIntent != null) {
                shareIntent =
                        Intent.createChooser(shareIntent,
                                getString(R.string.share_using));
            }
        }
        return shareIntent;
    }

    /**
     * Maps a pager position to the photo's path inside assets. Returns "" for an out-of-range
     * position or an empty array entry, and callers check for that before using the path.
     */
    private String getPhotoAssetPath(int selectedItem) {
        String photoFile = "";
        String[] photoFiles =
                getResources().getStringArray(R.array.Gallery158180_photo_files);
        if (selectedItem >= 0 &&
                selectedItem < photoFiles.length) {
            String photoFileName = photoFiles[selectedItem];
            if (!"".equals(photoFileName)) {
                photoFile =
                        "Gallery158180/gallery_821210_671848_158180/" +
                                photoFileName;
            }
        }
        return photoFile;
    }

    /**
     * Reacts to every wallpaper change but shows a toast only while wallpaperPending is set.
     * Changes made elsewhere, or through the chooser path, which never sets the flag, stay silent.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context,
                        R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Sets the page's photo as wallpaper. With GINGERBREAD or later, or when
     * WallpaperHelper.usesChooser() is true, it exports a copy, gets a MediaStore Uri for it and
     * opens an ACTION_ATTACH_DATA chooser. If no activity handles the chooser, it uses
     * WallpaperHelper's fallback or sets the asset stream directly. Other devices go straight to
     * WallpaperManager.
     */
    private void setPhotoAs(int pagerPosition) {

        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.usesChooser()) {

                if (wallpaperEnabled) {

                    String assetPath = getPhotoAssetPath(pagerPosition);
                    if (assetPath != "") {

                        // wallpaperEnabled is true inside this branch, so the copy is saved under
                        // the "wallpaper" base name.
                        Uri contentUri = exportPhotoToStorage(pagerPosition, wallpaperEnabled);

                        File outFile = new File(contentUri.getPath());

                        String absPath = outFile.getAbsolutePath();

                        // Looks up the copy's row by its absolute path in the DATA column. A hit
                        // becomes, for example, id 42, giving the images content Uri with "/42"
                        // appended.
                        Cursor cursor = getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Images.Media._ID},
                                MediaStore.Images.Media.DATA + "=? ",
                                new String[]{absPath},
                                null);

                        Uri retVal = null;
                        if (cursor != null && cursor.moveToFirst()) {
                            int id =
                                    cursor.getInt(
                                            cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            retVal =
                                    Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                            String.valueOf(id));
                        } else if (outFile.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, absPath);
                            retVal = getContentResolver().insert(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    values);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (retVal != null) {

                            getActivityTitleForAnalytics();

                            Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                            setAsIntent.setDataAndType(retVal, "image/*");
                            setAsIntent.putExtra("mimeType", "image/*");
                            // The receiving app needs these grants to open the MediaStore Uri it
                            // is handed.
                            setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            Intent chooserIntent = Intent.createChooser(setAsIntent,
                                    getString(R.string.set_as_chooser_title));
                            // NEW_TASK starts the chooser as a new task rather than inside this
                            // activity's task.
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            try {
                                startActivity(chooserIntent);
                            } catch (ActivityNotFoundException e) {
                                if (WallpaperHelper.hasFallbackHandler()) {
                                    WallpaperHelper.openFallbackHandler(this);
                                } else {
                                    try {
                                        String assetPath2 = getPhotoAssetPath(pagerPosition);
                                        if (assetPath2 != "") {
                                            try (InputStream in = getResources().getAssets().open(assetPath2)) {
                                                // The flag goes up before setStream, so the
                                                // broadcast that call triggers finds it set; the
                                                // catch lowers it again on failure.
                                                wallpaperPending = true;
                                                WallpaperManager wm = WallpaperManager.getInstance(this);
                                                wm.setStream(in);
                                                getActivityTitleForAnalytics();
                                            } catch (IOException e2) {
                                                wallpaperPending = false;
                                                Toast.makeText(this,
                                                        R.string.failed_to_set_wallpaper,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException e3) {
                                        // Ignored: the wallpaper simply stays unchanged.
                                    }
                                }
                            }
                        }
                    }
                }

            } else {

                // Direct path for devices without the chooser: it streams the asset straight into
                // WallpaperManager with no export and no permission use.
                String assetPath = getPhotoAssetPath(pagerPosition);
                if (assetPath != "") {
                    try (InputStream in = getResources().getAssets().open(assetPath)) {
                        wallpaperPending = true;
                        WallpaperManager wm = WallpaperManager.getInstance(this);
                        wm.setStream(in);
                        getActivityTitleForAnalytics();
                    } catch (IOException e2) {
                        wallpaperPending = false;
                        Toast.makeText(this,
                                R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }

            }
        }
    }

    /**
     * Swaps the two unpinned detail styles for their pinned counterparts and passes any other
     * style id through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int restId = super.getDetailOverridesResId();
        switch (restId) {

            case R.style.DetailOverrides_UnpinnedWithBackgroundImage:
                restId = R.style.DetailOverrides_PinnedWithBackgroundImage;
                break;

            case R.style.DetailOverrides_UnpinnedNoImage:
                restId = R.style.DetailOverrides_PinnedNoImage;
        }
        return restId;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent activity classes, used by the base class for up navigation.
        return this.getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Code 2 comes from both requests in setAsWallpaper. A grant resumes the flow on the
        // current page, while a denial or an empty result does nothing.
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setPhotoAs(viewPager.getCurrentItem());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent can be reached, passing the "material" theme
        // name.
        return activityHelper.isParentReachable(this,
                "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    { return true; }

    @Override
    protected boolean isDetailActivity()
    { return true; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery158180_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the menu, removes items for disabled features and adds share in code as an
     * always-visible action icon with the id that onOptionsItemSelected handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        // With sharing off, the share item is never added, which is why the R.id.share case does
        // not need to check shareEnabled.
        if (!shareEnabled) {
            return super.onCreateOptionsMenu(menu);
        }

        MenuItem shareIconItem = menu.add(0, R.id.share, 0,
                R.string.options_menu_share);
        if (shareIconItem != null) {
            shareIconItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareIconItem != null) {
                shareIconItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareIconItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Entries are told apart by group id, and all item ids are 0: group 1 is wallpaper and group 3
     * is share. Group 2 is never added here but is still consumed in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            menu.add(1, 0, 0,
                    R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0,
                    R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selItemPosition = viewPager.getCurrentItem();
        // getCurrentItem returns -1 only in edge cases; otherwise each known group is consumed by
        // returning true, even when its feature is off.
        if (selItemPosition != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        setAsWallpaper();
                    }
                    return true;
                case 2:
                    // nothing
                    return true;
                case 3:
                    if (shareEnabled) {
                        Intent intent = createShareIntent(selItemPosition);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // onRestoreInstanceState and onCreate both read this "CaptionState" key back,
            // defaulting to visible.
            outState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Flips the flag, then refreshes the selected page with forceRefresh and updates the
            // other live pages without it. Pages not held in fragmentRefs get the new value from
            // getItem when they are created.
            case R.id.captions:
                captionsVisible = !captionsVisible;
                int selectedPosition = viewPager.getCurrentItem();
                updatePageFragment(selectedPosition, captionsVisible, true);
                final int pageCount = pagerAdapter.getCount();

                PhotoViewerFragment pageFragment;
                for (int i = 0; i < pageCount; i++) {
                    pageFragment =
                            (PhotoViewerFragment) pagerAdapter.getRegisteredFragment(i);
                    if (i != selectedPosition) {
                        if (pageFragment != null) {
                            pageFragment.setCaptionsVisible(captionsVisible, false);
                        }
                    }
                }

                return true;
            case R.id.set_as_wallpaper:
                setAsWallpaper();
                return true;
            case R.id.share:
                // This case is reached only when the share item exists, which onCreateOptionsMenu
                // ensures only when sharing is enabled.
                Intent intent = createShareIntent(viewPager
                        .getCurrentItem());
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        // The saved flag is read before super runs, so it is set before the base class restores
        // the rest of the state.
        if (inState != null) {
            captionsVisible =
                    inState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * The order matters here. The caption flag and imageLoader must be set before setAdapter,
     * because getItem passes both to every page. The receiver is registered here so that onDestroy
     * can unregister it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery158180_activity_title);

        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsVisible = captionsEnabled;
        }

        // getItem hands imageLoader to every page, so it must be set before the adapter is
        // attached.
        imageLoader = ImageLoader.getInstance(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager) findViewById(R.id.pager);
        // 16 dp converted to pixels for the gap between pages; at a density of 2.0 this gives 32
        // px.
        float pageSpacing =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources()
                        .getDisplayMetrics());
        viewPager.setPageMargin((int) pageSpacing);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        // An "index_position" extra opens the gallery on that page without a scroll animation; if
        // the extra is missing or -1, the pager stays on its first page.
        int indexPosition = -1;
        if (restoreIndexEnabled) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                indexPosition = extras.getInt("index_position", -1);
            }
            if (indexPosition != -1) {
                viewPager.setCurrentItem(indexPosition, false);
            }
        }

        // Loads the content ad into its layout at the end of setup; onDelayedAdLoad repeats the
        // same call later.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this,
                adLayout,
                AdConfig.AdPlacement.CONTENT);

    }

    @Override
    public void onPageScrollStateChanged(int state) { }

    /**
     * During a drag, both visible pages are the one at position and the one to its right, so both
     * get the current caption state. On the last page, position + 1 is rejected by the bounds
     * check.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        updatePageFragment(position, captionsVisible, false);
        updatePageFragment(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        viewPager.pageState = null;
        // Selection updates only the new page without forcing a refresh, since it may already show
        // the right state from scrolling.
        updatePageFragment(position, captionsVisible, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the ad again into the same layout once the base class signals a delayed load.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this,
                adLayout,
                AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Matches the registerReceiver in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException, so the two calls must stay paired.
        unregisterReceiver(wallpaperReceiver);
    }
}
