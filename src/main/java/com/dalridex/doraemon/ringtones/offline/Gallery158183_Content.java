/*
 * Shows a swipeable gallery of bundled asset images and lets the user toggle captions, share the
 * current image or use it as wallpaper. The pager adapter builds one fragment per entry of the
 * photo files array and keeps weak references to live fragments, so caption visibility can be
 * pushed to them from the page-change callbacks and the options menu. Wallpaper requests first
 * pass the storage-permission check, then copy the asset to a public pictures folder, find or
 * register it in the media store and offer an attach-data chooser, falling back to writing the
 * asset stream through WallpaperManager. A receiver registered in onCreate and unregistered in
 * onDestroy toasts on wallpaper changes while wallpaperPending is set, and caption visibility
 * survives recreation through the "CaptionState" bundle key.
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
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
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

public class Gallery158183_Content extends AndromoActivity
        implements ViewPager.OnPageChangeListener {

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;

    int pendingPosition = -1;

    /**
     * When true, onCreate jumps the pager to the "index_position" intent extra; -1 or a missing
     * extra keeps the first page.
     */
    private boolean restoreIndexFromIntent = true;
    /**
     * Fixed when the activity is constructed; it decides whether the wallpaper menu items are
     * added and whether setAsWallpaperOrImage does anything.
     */
    private boolean wallpaperAllowed = !DeviceFeatures.isWallpaperDisabled();
    private boolean shareAllowed = true;
    private boolean captionsAllowed = true;
    /**
     * Static, so every instance of this screen shares one helper; here it only answers
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * Set true just before a direct setStream and cleared by the receiver or on IOException, so
     * the success toast follows wallpapers set by this screen's direct path.
     */
    private boolean wallpaperPending = false;

    /**
     * Starts from captionsAllowed, but onCreate overwrites it from the saved bundle or
     * captionsAllowed again.
     */
    private boolean captionsVisible = captionsAllowed;
    private ImageLoader imageLoader = null;

    /**
     * Always set to 2 by checkStoragePermission, the code onRequestPermissionsResult matches on.
     */
    private int permissionRequestCode;

    private Uri loadFileUri(int position, boolean isWallpaper) {

        String assetPath = getPhotoPath(position);

        if (!assetPath.equals("")) {
            Uri assetUri = Uri.parse(assetPath);
            if (assetUri != null) {
                String filename = assetUri.getLastPathSegment();
                // The extension keeps its leading dot; a name with no dot gets an empty extension.
                String extension = filename.lastIndexOf(".") >= 0 ? filename.substring(filename.lastIndexOf(".")) : "";
                String prefix = "image";

                if (isWallpaper) {
                    prefix = "wallpaper";
                    if (filename != null && !"".equals(filename)) {
                        extension = filename.lastIndexOf(".") >= 0 ? filename.substring(filename.lastIndexOf(".")) : "";
                        // In wallpaper mode only the extension of the original name survives, so
                        // repeated wallpapers pile up as wallpaper, wallpaper1, wallpaper2 and so
                        // on.
                        filename = "wallpaper";
                    } else {
                        filename = "wallpaper";
                        extension = ".jpg";
                    }
                } else {
                    if (filename != null && !"".equals(filename)) {
                        prefix = filename;
                    } else {
                        prefix = "image";
                        extension = ".jpg";
                    }
                }
                File destinationDir;
                // getExternalStoragePublicDirectory exists from API 8; older devices get the same
                // Pictures path built by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    destinationDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Doraemon Tone");
                } else {
                    destinationDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Doraemon Tone");
                }
                // The folder, with any missing parents, must exist before uniqueFilePath probes it
                // for taken names.
                if (!destinationDir.exists()) {
                    destinationDir.mkdirs();
                }
                String destinationFilePath = destinationDir.getAbsolutePath();
                if (destinationFilePath != null) {
                    destinationFilePath = uniqueFilePath(destinationFilePath, prefix, extension);
                }
                File outFile = null;
                Uri destinationUri = null;
                if (destinationFilePath != null) {

                    destinationUri = Uri.parse(destinationFilePath);
                    if (destinationUri != null) {
                        outFile = new File(destinationUri.getPath());
                    }
                }
                if (outFile != null) {
                    try {
                        // openFd throws for assets stored compressed in the package; that lands in
                        // the IOException branch below.
                        AssetFileDescriptor inFd = getResources().getAssets().openFd(assetPath);
                        copyAssetToFile(inFd, outFile);
                        // The scan broadcast lets the media store pick the new file up;
                        // setAsWallpaperOrImage also inserts it itself when its query finds no
                        // row.
                        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destinationUri);
                        sendBroadcast(scanIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        outFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                // The URI is returned even when the copy threw, and the partial copy is removed.
                // setAsWallpaperOrImage checks file.exists() before inserting it into the media
                // store.
                return destinationUri;
            }
        }
        return null;
    }

    // Appends a counter to the name until no file with that name exists.
    private static String uniqueFilePath(final String base, String prefix, final String suffix) {
        String name = prefix + suffix;
        File srcFile = new File(base, name);
        int tag = 0;
        while (srcFile.exists()) {
            tag++;
            name = prefix + tag + suffix;
            srcFile = new File(base, name);
        }
        return "file://" + base + File.separator + name;
    }

    /**
     * Entry point for both wallpaper actions: with write access already granted it goes straight
     * to setAsWallpaperOrImage for the current page, otherwise it requests the permission, first
     * through an explanation dialog when the system asks for a rationale. A grant resumes the work
     * in onRequestPermissionsResult with code 2; a denial or the cancel button leaves nothing
     * done.
     */
    private void checkStoragePermission() {

            permissionRequestCode = 2;

        int handleWallpaperPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (handleWallpaperPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                final DialogInterface.OnClickListener handlePermissionListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // permissionRequestCode was set to 2 above, the same code passed
                                // at the direct request below and handled in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Gallery158183_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                String text = getString(R.string.file_save_permission_request);
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(text)
                        .setPositiveButton(android.R.string.ok, handlePermissionListener)
                        .setNegativeButton(android.R.string.cancel, handlePermissionListener)
                        .create()
                        .show();
                // The request is deferred until the user taps OK in the dialog.
                return;

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        } else {
            setAsWallpaperOrImage(pager.getCurrentItem());
        }
    }

    @Override
    public final void onPageScrolled(int position, float offset, int positionOffsetPixels) {
        // Both the page being left and the one sliding in are refreshed so a page revealed
        // mid-swipe already matches the caption state; updateFragment ignores position + 1 past
        // the last page.
        updateFragment(position, captionsVisible, false);
        updateFragment(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {

    }

    @Override
    public final void onPageSelected(int position) {
        pager.pageState = null;
        updateFragment(position, captionsVisible, false);
    }

    /**
     * One page per entry in the photo files array; fragmentRefs maps each position to a weak
     * reference of the fragment last instantiated there, so the activity can reach live pages
     * without keeping destroyed ones in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * destroyItem clears references but never removes keys, so a lookup can yield a reference
         * whose get() is null; readers must check.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(final ViewGroup container, final int position, final Object object) {
            super.destroyItem(container, position, object);
            final WeakReference<Fragment> fragment = fragmentRefs.get(position);
            if (fragment != null) {
                fragment.clear();
            }
        }

        @Override
        public final int getCount() {
            int count;
            final Resources res = getResources();
            // Read from resources on each call; getItem indexes the titles and captions arrays
            // with the same position, so they must be at least as long as this one.
            count = res.getStringArray(R.array.Gallery158183_photo_files).length;

            return count;
        }

        @Override
        public final Fragment getItem(final int pos) {
            PhotoViewerFragment fragment = null;

            final Resources res = getResources();
            if (res != null) {
                final String[] files = res.getStringArray(R.array.Gallery158183_photo_files);
                final String[] titles = res.getStringArray(R.array.Gallery158183_photo_titles);
                final String[] captions = res.getStringArray(R.array.Gallery158183_photo_captions);

                if (files != null && titles != null && captions != null) {
                    // The same folder prefix as getPhotoPath; changing one means changing the
                    // other, or sharing and wallpaper will point at different files than the pages
                    // show.
                    String file = "Gallery158183/gallery_821210_671848_158183/" + files[pos];
                    // imageLoader is assigned in onCreate before the adapter is attached, so pages
                    // receive the loaded instance rather than null.
                    fragment = PhotoViewerFragment.newInstance(file, titles[pos], captions[pos], captionsVisible, imageLoader);
                }
            }
            return fragment;
        }

        @Override
        public final Object instantiateItem(final ViewGroup container, final int position) {

            // FragmentStatePagerAdapter returns the fragment it already holds for this position
            // and only calls getItem when it has none, which is why updateFragment can use this
            // method as a lookup.
            final Object result = super.instantiateItem(container, position);
            if (result != null) {

                // The cast holds because getItem only ever creates PhotoViewerFragment pages.
                final PhotoViewerFragment fragment = (PhotoViewerFragment) result;
                // Clearing and replacing the previous reference keeps exactly one entry per
                // position.
                final WeakReference<Fragment> oldRef = fragmentRefs.get(position);
                if (oldRef != null) {
                    oldRef.clear();
                }
                final WeakReference<Fragment> ref = new WeakReference<Fragment>(fragment);
                fragmentRefs.put(position, ref);
            }
            return result;
        }
    }

    /**
     * Streams the asset in 8 KB chunks until read returns -1 and rethrows any IOException so
     * loadFileUri can delete the partial file and show its toast. Closing the buffered output
     * flushes it, so a write failure at close also surfaces as an IOException.
     */
    private static void copyAssetToFile(AssetFileDescriptor inFd, File outFile) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = new BufferedInputStream(inFd.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(outFile));
            final byte[] chunk = new byte[8192];
            int read;
            while ((read = inputStream.read(chunk)) != -1) {
                outputStream.write(chunk, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Hears every system wallpaper change while registered but only toasts when this screen
     * flagged a pending change, and then resets the flag.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery158183_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        final int defaultResId = super.getDetailOverridesResId();
        // Swaps the two unpinned detail styles for their pinned counterparts and passes any other
        // style through unchanged.
        return (defaultResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
                ? R.style.DetailOverrides_PinnedWithBackgroundImage
                : (defaultResId == R.style.DetailOverrides_UnpinnedNoImage)
                ? R.style.DetailOverrides_PinnedNoImage
                : defaultResId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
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

        // Dispatches on the group ids given in onCreateContextMenu: group 1 runs the wallpaper
        // flow, group 3 the share flow, group 2 is consumed without action and any other group
        // goes to the superclass.
        boolean handled = false;

        final int currentPos = pager.getCurrentItem();
        if (currentPos != -1) {

            switch (item.getGroupId()) {
                case 1:
                    // The item is only added when allowed, but the gate is checked again before
                    // starting the flow.
                    if (wallpaperAllowed) {
                        checkStoragePermission();
                    }
                    handled = true;
                    break;
                case 2:
                    handled = true;
                    break;
                case 3:
                    if (shareAllowed) {
                        final Intent intent = createShareIntent(currentPos);
                        // createShareIntent returns null when the page has no asset path, and then
                        // nothing is launched.
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery158183_activity_title);

        // A missing key defaults to true; onRestoreInstanceState later reads the same key with the
        // same default.
        captionsVisible = (savedInstanceState != null)
                ? savedInstanceState.getBoolean("CaptionState", true)
                : captionsAllowed;
        imageLoader = ImageLoader.getInstance(this);

        // Kept registered from here until onDestroy, so the change is heard even while another
        // app's chooser is in front.
        final IntentFilter pkgFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, pkgFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // 16 dp converted to pixels for the current screen density, e.g. 32 px at density 2.0.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        if (restoreIndexFromIntent) {
            final Bundle extras = getIntent().getExtras();

            if (extras != null) {
                int pos = extras.getInt("index_position", -1);
                if (pos != -1) {
                    // false jumps straight to the page without a scroll animation.
                    pager.setCurrentItem(pos, false);
                }
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperAllowed) {
            // Group ids 1 and 3 are the values onContextItemSelected switches on.
            menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
        }
        if (shareAllowed) {
            menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

            final MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.photo_viewer_options_menu, menu);

            // The inflated menu holds every item; entries for disabled features are removed
            // afterwards.
            if (menu != null) {
                if (!captionsAllowed) {
                    menu.removeItem(R.id.captions);
                }
                if (!wallpaperAllowed) {
                    menu.removeItem(R.id.set_as_wallpaper);
                }
            }

        // The share action is added in code with the R.id.share id that onOptionsItemSelected
        // handles, and always shown in the toolbar with its icon.
        final MenuItem shareItem = shareAllowed ? menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share) : null;
        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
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
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    /**
     * Builds an ACTION_SEND carrying a content URI made of the app's provider authority plus the
     * asset path, wrapped in a chooser titled with share_using; it returns null when the position
     * has no asset.
     */
    private Intent createShareIntent(final int position) {
        Intent shareIntent = null;
        if (shareAllowed) {
            shareIntent = shareAllowed ? new Intent(Intent.ACTION_SEND) : null;
            if (shareIntent != null) {
                shareIntent.setType("image/jpeg");
                final String assetPath = getPhotoPath(position);
                if (!assetPath.equals("")) {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.dalridex.doraemon.ringtones.offline.provider.FileAssetProvider/" + assetPath));
                } else {
                    shareIntent = null;
                }
            }
        }

        if (shareIntent != null) {
            shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
        }

        return shareIntent;
    }

    /**
     * Returns "" for an out-of-range index or an empty array entry, and every caller compares with
     * "" before using the path. Example: with files {"a.jpg", "", "c.jpg"}, index 2 gives the
     * folder prefix plus "c.jpg", while index 1 or 3 gives "".
     */
    private String getPhotoPath(final int index) {
        String path = "";
        int count = 0;

        final Resources res = getResources();
        if (res != null) {
            final String[] assets = res.getStringArray(R.array.Gallery158183_photo_files);
            count = (assets != null) ? assets.length : 0;
            if (index >= 0 && index < count) {
                if (!"".equals(assets[index])) {
                    path = "Gallery158183/gallery_821210_671848_158183/" + assets[index];
                }
            }
        }
        return path;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            // Toggles the state, forces the visible page to update, then pushes the state without
            // forcing to every other fragment still alive; positions whose fragment is gone are
            // skipped and get captionsVisible from getItem when recreated.
            case R.id.captions:
                captionsVisible = !captionsVisible;
                final int currentPos = pager.getCurrentItem();
                updateFragment(currentPos, captionsVisible, true);

                for (int i = 0; i < pagerAdapter.getCount(); ++i) {

                    Fragment registered = null;
                    final WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
                    if (ref != null) {
                        registered = ref.get();
                    }
                    final PhotoViewerFragment fragment = (PhotoViewerFragment) registered;
                    if (i != currentPos && fragment != null) {
                        fragment.setCaptionsVisible(captionsVisible, false);
                    }
                }
                break;

            case R.id.share:
                // Opens the share chooser for whatever page is showing.
                startActivity(createShareIntent(pager.getCurrentItem()));

                break;
            case R.id.set_as_wallpaper:
                checkStoragePermission();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * On API 9 and later, or when WallpaperHelper reports a chooser, copies the asset to public
     * storage, gets a media-store content URI for it and offers ACTION_ATTACH_DATA so another app
     * can apply the image. If no app handles that intent, WallpaperHelper's fallback or a direct
     * WallpaperManager.setStream of the asset is used instead.
     */
    private void setAsWallpaperOrImage(int currentPos) {

        if (wallpaperAllowed) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.usesChooser()) {
                if (wallpaperAllowed) {
                    final String assetPath = getPhotoPath(currentPos);
                    if (!assetPath.equals("")) {
                        Uri copiedUriByRef = loadFileUri(currentPos, wallpaperAllowed);
                        Uri _uri = null;
                        File file = new File(copiedUriByRef.getPath());
                        String filePath = file.getAbsolutePath();

                        // Look up the copied image in the media store, or register it there.
                        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Images.Media._ID},
                                MediaStore.Images.Media.DATA + "=? ",
                                new String[]{filePath}, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            // The row id is appended to the images base URI, e.g. id 42 gives the
                            // media store's images URI ending in "/42".
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            _uri = Uri.withAppendedPath(baseUri, String.valueOf(id));
                        } else {
                            // With no row and no file, the copy failed, _uri stays null and no
                            // chooser is launched.
                            if (file.exists()) {
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.DATA, filePath);

                                _uri = getContentResolver().insert(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            }
                        }
                        // The cursor is closed on both the found and the inserted path.
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (_uri != null) {
                            final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(_uri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // The receiving app needs these grants to read, and possibly write,
                            // the media-store URI it is handed.
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();
                            try {
                                startActivity(chooser);
                            } catch (ActivityNotFoundException e) {
                                if (WallpaperHelper.hasFallbackHandler()) {
                                    WallpaperHelper.openFallbackHandler(this);
                                } else {
                                    try {
                                        if (!assetPath.equals("")) {
                                            try (InputStream is = getResources().getAssets().open(assetPath)) {
                                                // Set before setStream so the wallpaper-changed
                                                // broadcast it triggers finds the flag true; reset
                                                // on failure so a later unrelated change does not
                                                // toast.
                                                wallpaperPending = true;
                                                WallpaperManager.getInstance(this).setStream(is);
                                                getActivityTitleForAnalytics();
                                            } catch (IOException e2) {
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException e1) {
                                        // ignore
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Without a chooser the asset is set as wallpaper directly.
                String assetPath = getPhotoPath(currentPos);
                if (!assetPath.equals("")) {
                    try (InputStream is = getResources().getAssets().open(assetPath)) {
                        wallpaperPending = true;
                        WallpaperManager.getInstance(this).setStream(is);
                        getActivityTitleForAnalytics();
                    } catch (IOException e2) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }

                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Matches the code used by checkStoragePermission; only the first result is checked
            // because only one permission is requested.
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    final int currentPosition = pager.getCurrentItem();
                    setAsWallpaperOrImage(currentPosition);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restores the same key with the same default as onCreate, so both paths agree after
            // recreation.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {

        super.onSaveInstanceState(outState);

        if (outState != null) {
            // Written after super so the caption state sits in the bundle that onCreate and
            // onRestoreInstanceState read back.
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
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * Positions outside 0 to count - 1 are ignored, so callers may pass position + 1 on the last
     * page. instantiateItem returns the held fragment or creates one and also refreshes its
     * fragmentRefs entry; forceUpdate is passed on to the fragment.
     */
    private void updateFragment(final int position, final boolean showInfo, final boolean forceUpdate) {

        if (position >= 0 && position < pagerAdapter.getCount()) {
            final PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (fragment != null) {
                fragment.setCaptionsVisible(showInfo, forceUpdate);
            }

        }
    }
}
