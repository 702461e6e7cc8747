/*
 * Shows a swipeable gallery of photos bundled as assets, with one PhotoViewerFragment per page
 * built from three parallel string arrays: files, titles and captions. A single caption flag lives
 * on the activity, is saved and restored across recreation, and is pushed to live pages through
 * applyCaptionState and the adapter's weak fragment cache. The share actions build a chooser whose
 * stream is a content Uri for the asset path. The wallpaper actions first pass through
 * saveCurrentPhoto, which gets the storage write permission before setPhotoAsWallpaper copies the
 * asset to public storage and offers it to a "set as" chooser. A wallpaper-changed receiver is
 * registered in onCreate and unregistered in onDestroy, and it shows a toast only when this
 * activity started a direct set.
 */
package com.dalridex.doraemon.ringtones.offline;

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
import android.support.v7.app.AlertDialog;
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

public class Gallery158184_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so one helper serves every instance; only isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

    /**
     * Built in onCreate; onOptionsItemSelected also reads its fragmentCache to reach pages that
     * are still alive.
     */
    PhotoPagerAdapter pagerAdapter;

    PhotoViewPager viewPager;

    /**
     * Set to 2 in saveCurrentPhoto before the rationale dialog can be clicked, so the listener
     * requests with the same code that onRequestPermissionsResult handles.
     */
    private int permissionRequestCode;
    int selectedPosition = -1;

    /**
     * When true, onCreate opens the page named by the "index_position" extra instead of the first
     * page.
     */
    private boolean handleIndexExtra = true;

    /**
     * Evaluated once per instance; it gates the wallpaper menu item, the wallpaper context item
     * and setPhotoAsWallpaper.
     */
    private boolean wallpaperEnabled = !DeviceFeatures.isWallpaperDisabled();

    private boolean shareEnabled = true;

    /**
     * Seeds captionsVisible on a fresh start and decides whether the captions menu item is kept.
     */
    private boolean captionsEnabledByDefault = true;

    /**
     * Handles changes on the wallpaper
     */
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();

    /**
     * Set true just before a direct WallpaperManager.setStream call and reset on failure or by the
     * receiver, so the success toast appears only for changes this activity started, not for
     * changes made through the chooser or by other apps.
     */
    private boolean wallpaperPending = false;

    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The broadcast arrives for any wallpaper change; without this check every change
            // would show the toast.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }

        }
    }

    /**
     * Field initializers run in declaration order, so this reads captionsEnabledByDefault after it
     * is set to true; placed above that field it would read false.
     */
    private boolean captionsVisible = captionsEnabledByDefault;
    /**
     * Assigned in onCreate before the adapter is created, so every fragment built by getItem
     * receives it.
     */
    private ImageLoader imageLoader = null;
    private Uri savePhotoFile(int index, boolean asWallpaper) {
        String sourcePath = this.getPhotoPath(index);
        File targetFile = null;
        if(sourcePath != "") {
            Uri sourceUri = Uri.parse(sourcePath);
            if(sourceUri != null) {
                String lastPathSegment = sourceUri.getLastPathSegment();
                // The extension starts at the last dot, so "cat.png" gives ".png".
                String extension = lastPathSegment.lastIndexOf(".") >= 0 ? lastPathSegment.substring(lastPathSegment.lastIndexOf(".")) : "";
                String baseName = lastPathSegment;
                File folder;
                // Wallpaper copies are always named "wallpaper" and keep the source extension,
                // e.g. "cat.png" becomes wallpaper.png, then wallpaper1.png on the next save.
                if(asWallpaper) {
                    if(lastPathSegment != null && !"".equals(lastPathSegment)) {
                        baseName = "wallpaper";
                        extension = lastPathSegment.lastIndexOf(".") >= 0 ? lastPathSegment.substring(lastPathSegment.lastIndexOf(".")) : "";
                    } else {
                        baseName = "wallpaper";
                        extension = ".jpg";
                    }
                } else if(lastPathSegment == null || "".equals(lastPathSegment)) {
                    baseName = "image";
                    extension = ".jpg";
                }

                // From Froyo on, the platform's public Pictures directory is used; older versions
                // build the same path by hand from the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Doraemon Tone");
                } else {
                    folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Doraemon Tone");
                }

                if(!folder.exists()) {
                    // The mkdirs result is not checked; if the folder can't be created, the
                    // FileOutputStream in copyAssetToFile throws and the IOException is caught
                    // below.
                    folder.mkdirs();
                }

                String folderPath = folder.getAbsolutePath();
                String targetPath = folderPath;
                if(folderPath != null) {
                    targetPath = uniqueFilePath(folderPath, baseName, extension);
                }

                Uri targetUri;
                if(targetPath != null) {
                    targetUri = Uri.parse(targetPath);
                    if(targetUri != null) {
                        targetFile = new File(targetUri.getPath());
                    }
                } else {
                    targetUri = null;
                }

                if(targetFile != null) {
                    try {
                        // openFd reads the asset through the package's asset manager using the
                        // same relative path that getPhotoPath builds.
                        AssetFileDescriptor descriptor = this.getResources().getAssets().openFd(sourcePath);
                        copyAssetToFile(descriptor, targetFile);
                        // The scan is asynchronous, so the MediaStore row may not exist yet when
                        // setPhotoAsWallpaper queries for it; that method inserts a row itself in
                        // that case.
                        this.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", targetUri));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        targetFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                return targetUri;
            }
        }
        return null;
    }

    /**
     * Streams the asset into the file in 8 KiB chunks, prints and rethrows any IOException, and
     * closes both streams in the finally block.
     */
    private static void copyAssetToFile(AssetFileDescriptor descriptor, File file) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = new BufferedInputStream(descriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(file));

            byte[] buffer = new byte[8 * 1024];
            int lenth;
            // read returns -1 at end of data, and only the count actually read is written, so a
            // short last chunk copies no stale buffer bytes.
            while ((lenth = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0x00, lenth);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    private static String uniqueFilePath(String folderPath, String fileName, String fileExtension) {
        String filename = fileName + fileExtension;
        File folder = new File(folderPath, filename);
        int counter = 0;

        while(folder.exists()) {
            ++counter;
            filename = fileName + counter + fileExtension;
            folder = new File(folderPath, filename);
        }

        return "file://" + folderPath + File.separator + filename;
    }

    /**
     * Builds pages on demand from the string arrays and records each live fragment by position
     * through a weak reference, so the activity can reach current pages without keeping destroyed
     * ones in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public final void destroyItem(ViewGroup container, int index, Object object) {
            // Clearing the reference after the superclass drops the page makes the caption toggle
            // loop skip it; the map entry itself stays until instantiateItem replaces it.
            super.destroyItem(container, index, object);
            WeakReference<Fragment> fragmentReference = this.fragmentCache.get(index);
            if(fragmentReference != null) {
                fragmentReference.clear();
            }
        }

        @Override
        public final int getCount() {
            // The count is read from the resources on every call rather than cached.
            return Gallery158184_Content.this.getResources().getStringArray(R.array.Gallery158184_photo_files).length;
        }

        @Override
        public final Fragment getItem(int index) {
            Resources res = Gallery158184_Content.this.getResources();
            if(res != null) {
                String[] files = res.getStringArray(R.array.Gallery158184_photo_files);
                String[] titles = res.getStringArray(R.array.Gallery158184_photo_titles);
                String[] captions = res.getStringArray(R.array.Gallery158184_photo_captions);
                if(files != null && titles != null && captions != null) {
                    return PhotoViewerFragment.newInstance("Gallery158184/gallery_821210_671848_158184/" + files[index], titles[index], captions[index], Gallery158184_Content.this.captionsVisible, Gallery158184_Content.this.imageLoader);
                }
            }
            return null;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int index) {
            // The superclass returns the existing fragment for this position when there is one,
            // which lets applyCaptionState call this freely without creating duplicate pages.
            Object item = super.instantiateItem(container, index);
            if(item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)item;
                WeakReference<Fragment> fragmentReference = this.fragmentCache.get(index);
                if(fragmentReference != null) {
                    fragmentReference.clear();
                }

                // The new reference replaces any earlier one for the same position, so the cache
                // never holds two fragments for one index.
                this.fragmentCache.put(index, new WeakReference<Fragment>(fragment));
            }
            return item;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();
        // Maps each unpinned detail style to its pinned counterpart (with or without a background
        // image); any other style is returned unchanged.
        return resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage?R.style.DetailOverrides_PinnedWithBackgroundImage:(resId == R.style.DetailOverrides_UnpinnedNoImage?R.style.DetailOverrides_PinnedNoImage:resId);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.photo_main);
    }

    @Override
    public final void onPageScrolled(int position, float offset, int positionOffsetPixels) {
        this.applyCaptionState(position, this.captionsVisible, false);
        this.applyCaptionState(position + 1, this.captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery158184_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Gallery158184_activity_title);
        // After recreation the saved flag wins, defaulting to true when the key is missing; a
        // fresh start uses captionsEnabledByDefault.
        this.captionsVisible = bundle != null?bundle.getBoolean("CaptionState", true):this.captionsEnabledByDefault;
        this.imageLoader = ImageLoader.getInstance(this);
        IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        // Must stay paired with the unregisterReceiver call in onDestroy; unregistering a receiver
        // that was never registered throws IllegalArgumentException.
        this.registerReceiver(this.wallpaperChangeReceiver, filter);
        this.pagerAdapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
        this.viewPager = (PhotoViewPager)this.findViewById(R.id.pager);
        // A 16 dp margin is converted to pixels with the display metrics to space the pages
        // apart.
        int pageMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, this.getResources().getDisplayMetrics());
        this.viewPager.setPageMargin(pageMargin);
        this.viewPager.setAdapter(this.pagerAdapter);
        // The activity itself receives the page callbacks implemented below.
        this.viewPager.setOnPageChangeListener(this);
        int startPosition = -1;
        if(this.handleIndexExtra) {
            Bundle extras = this.getIntent().getExtras();
            if(extras != null) {
                startPosition = extras.getInt("index_position", -1);
            }

            // -1 means no usable extra; passing false jumps straight to the page without a scroll
            // animation.
            if(startPosition != -1) {
                this.viewPager.setCurrentItem(startPosition, false);
            }
        }

        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(this.wallpaperChangeReceiver);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if(menu != null) {
            // Items are removed after inflation so the menu matches the feature flags.
            if(!this.captionsEnabledByDefault) {
                menu.removeItem(R.id.captions);
            }

            if(!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        // The share item is added in code rather than inflated, and gets its icon here.
        if(this.shareEnabled) {
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The wallpaper item goes through saveCurrentPhoto so the storage permission is checked
        // before any file is written.
        switch (menuItem.getItemId()) {
            case R.id.set_as_wallpaper:
                Gallery158184_Content.this.saveCurrentPhoto();
                return true;
            case R.id.share:
                final Intent shareIntent = createShareIntent(this.viewPager.getCurrentItem());
                startActivity(shareIntent);
                break;
            case R.id.captions:
                // The visible page changes with animation; every other live page is updated
                // instantly, so it is already correct when swiped into view.
                this.captionsVisible = !this.captionsVisible;
                int currentItem = this.viewPager.getCurrentItem();
                this.applyCaptionState(currentItem, this.captionsVisible, true);

                // Only fragments that are still alive are updated; the others pick up the state when created.
                for(int index = 0; index < this.pagerAdapter.getCount(); ++index) {
                    Fragment fragment = null;
                    // The int index is autoboxed to Integer, matching the keys that
                    // instantiateItem stores.
                    WeakReference<Fragment> fragmentReference = this.pagerAdapter.fragmentCache.get(index);
                    if(fragmentReference != null) {
                        fragment = fragmentReference.get();
                    }
                    PhotoViewerFragment photoFragment = (PhotoViewerFragment)fragment;
                    if(index != currentItem && photoFragment != null) {
                        photoFragment.setCaptionsVisible(this.captionsVisible, false);
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Wraps an image/jpeg SEND intent in a chooser whose stream is the provider Uri followed by
     * the asset path, e.g. file "a.jpg" gives
     * ".../FileAssetProvider/Gallery158184/gallery_821210_671848_158184/a.jpg". It returns null
     * when sharing is off or the index has no path.
     */
    private Intent createShareIntent(int index) {
        if(this.shareEnabled) {
            Intent sendIntent = null;
            if(this.shareEnabled) {
                sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("image/jpeg");
                String photoPath = this.getPhotoPath(index);
                if(photoPath != "") {
                    sendIntent.putExtra("android.intent.extra.STREAM", Uri.parse("content://com.dalridex.doraemon.ringtones.offline.provider.FileAssetProvider/" + photoPath));
                } else {
                    sendIntent = null;
                }
            }

            if(sendIntent != null) {
                String chooserTitle = this.getString(R.string.share_using);
                return Intent.createChooser(sendIntent, chooserTitle);
            }
        }

        return null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Items are told apart by group id: 1 is wallpaper and 3 is share, matching the switch in
        // onContextItemSelected.
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if(this.wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if(this.shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }

    }

    /**
     * Returns the asset-relative path for index, or "" when the index is outside the files array;
     * callers treat "" as "no photo".
     */
    private String getPhotoPath(int index) {
        String photoPath = "";
        String[] photoFiles = this.getResources().getStringArray(R.array.Gallery158184_photo_files);
        if(index >= 0 && index < photoFiles.length && !"".equals(photoFiles[index])) {
            photoPath = "Gallery158184/gallery_821210_671848_158184/" + photoFiles[index];
        }
        return photoPath;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int currentItem = this.viewPager.getCurrentItem();
        // -1 is treated as "no current page", and the call is passed to the superclass.
        if(currentItem == -1) {
            return super.onContextItemSelected(menuItem);
        } else {
            switch (menuItem.getGroupId()) {
                case 1:
                    if(this.wallpaperEnabled) {
                        this.saveCurrentPhoto();
                    }
                    break;
                // Group 2 is consumed without any action.
                case 2:
                    break;
                case 3:
                    if(this.shareEnabled) {
                        final Intent shareIntent = this.createShareIntent(currentItem);
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Takes one of two routes. Below Gingerbread, when the set-as chooser can't be used, the asset
     * is streamed straight into WallpaperManager. Otherwise a copy is saved, a MediaStore Uri is
     * found or created for it, and an ATTACH_DATA chooser is launched. If no activity handles the
     * chooser, a fallback handler runs or the wallpaper is set directly.
     */
    private void setPhotoAsWallpaper(int position) {
        if(this.wallpaperEnabled) {
            String path;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.usesChooser()) {
                path = this.getPhotoPath(position);
                if(path != "") {
                    try (InputStream imageStream = this.getResources().getAssets().open(path)) {
                        // Set before setStream so the WALLPAPER_CHANGED broadcast that follows
                        // triggers the success toast.
                        this.wallpaperPending = true;
                        WallpaperManager.getInstance(this).setStream(imageStream);
                        this.getActivityTitleForAnalytics();
                        return;
                    } catch (IOException ex) {
                        this.wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }

            } else if(this.wallpaperEnabled) {
                path =  this.getPhotoPath(position);
                if(path != "") {
                    // wallpaperEnabled is true in this branch, so the copy is saved under the
                    // "wallpaper" base name.
                    Uri savedUri = this.savePhotoFile(position, this.wallpaperEnabled);
                    File savedFile = new File(savedUri.getPath());

                    String savedPath = savedFile.getAbsolutePath();
                    // Looks up the saved copy by its absolute path in the _data column to reuse an
                    // existing MediaStore id.
                    Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{savedPath}, null);
                    Uri mediaUri;
                    if(cursor != null && cursor.moveToFirst()) {
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else if(savedFile.exists()) {
                        ContentValues values = new ContentValues();
                        values.put("_data", savedPath);
                        // When the scanner has not indexed the file yet, a row holding only its
                        // path is inserted so the chooser still gets a content Uri.
                        mediaUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    } else {
                        mediaUri = null;
                    }
                    if(cursor != null) {
                        cursor.close();
                    }

                    if(mediaUri != null) {
                        Intent attachIntent = new Intent("android.intent.action.ATTACH_DATA");
                        attachIntent.setDataAndType(mediaUri, "image/*");
                        attachIntent.putExtra("mimeType", "image/*");
                        attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        attachIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        String chooserTitle = this.getString(R.string.set_as_chooser_title);
                        Intent wallpaperIntent = Intent.createChooser(attachIntent, chooserTitle);
                        wallpaperIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.getActivityTitleForAnalytics();

                        try {
                            this.startActivity(wallpaperIntent);
                            return;
                        } catch (ActivityNotFoundException notFound) {
                            // The fallback handler, when present, takes priority over setting the
                            // wallpaper directly.
                            if(WallpaperHelper.hasFallbackHandler()) {
                                WallpaperHelper.openFallbackHandler(this);
                                return;
                            }

                            // No app can handle the chooser, so the wallpaper is set directly.
                            try {
                                if(path != "") {
                                    try (InputStream imageStream = this.getResources().getAssets().open(path)) {
                                        this.wallpaperPending = true;
                                        WallpaperManager.getInstance(this).setStream(imageStream);
                                        this.getActivityTitleForAnalytics();
                                        return;
                                    } catch (IOException ex) {
                                        this.wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                }
                                return;
                            } catch (NullPointerException ex) {
                                return;
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Gates the wallpaper action on the storage write permission. If it is already granted,
     * setPhotoAsWallpaper runs at once. If a rationale should be shown, a dialog asks first and
     * its listener requests the permission only when which is -1. Otherwise the permission is
     * requested directly with code 2, and onRequestPermissionsResult continues from there.
     */
    private void saveCurrentPhoto() {
        DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Gallery158184_Content.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery158184_Content.this.permissionRequestCode);
                        return;
                    default:
                        return;
                }
            }
        };
        this.permissionRequestCode = 2;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, permissionListener).setNegativeButton(android.R.string.cancel, permissionListener).create().show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
            }

        } else {
            this.setPhotoAsWallpaper(this.viewPager.getCurrentItem());
        }
    }

    /**
     * Applies caption visibility to the page at position, getting it (or creating it) through
     * instantiateItem; positions outside 0..count-1 are ignored, e.g. position + 1 on the last
     * page.
     */
    private void applyCaptionState(int position, boolean visible, boolean animate) {
        if(position >= 0 && position < this.pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment)this.pagerAdapter.instantiateItem(this.viewPager, position);
            if(fragment != null) {
                fragment.setCaptionsVisible(visible, animate);
            }
        }

    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" argument.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        // Reads the same key onCreate already read, with the same default of true, before the
        // superclass restores the rest of the state.
        if(bundle != null) {
            this.captionsVisible = bundle.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if(bundle != null) {
            // The "CaptionState" key must match the reads in onCreate and onRestoreInstanceState.
            bundle.putBoolean("CaptionState", this.captionsVisible);
        }

    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageSelected(int position) {
        // Clears the pager's activePageState, then gives the newly selected page the current
        // caption state without animation.
        this.viewPager.pageState = null;
        this.applyCaptionState(position, this.captionsVisible, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 2:
                // Continues to setPhotoAsWallpaper only when the first result is 0; any other
                // request code goes to the superclass.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setPhotoAsWallpaper(this.viewPager.getCurrentItem());
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
