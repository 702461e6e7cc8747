/*
 * Shows a grid of photo thumbnails from bundled assets and lets the user open, share or set any
 * photo as wallpaper. onCreate sizes the thumbnails from the display and attaches PhotoAdapter to
 * the RecyclerView. The adapter's view holders send taps to onPhotoClick and long-presses to a
 * context menu; the menu's group id (1 wallpaper, 3 share) and item id (adapter position) come
 * back in onContextItemSelected. Wallpaper requests first pass a WRITE_EXTERNAL_STORAGE check,
 * keeping the position in selectedItemId across the asynchronous onRequestPermissionsResult.
 * applyWallpaper then either streams the asset to WallpaperManager or copies it to public storage
 * and offers it through ACTION_ATTACH_DATA. The wallpaperPending flag is shared with a receiver
 * that lives from onCreate to onDestroy.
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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements OnPhotoClickListener so it can pass itself to PhotoAdapter as the target for
 * thumbnail taps.
 */
public class Gallery158180 extends AndromoActivity implements OnPhotoClickListener {

    /**
     * -1 means not loaded yet; onCreate fills it once from AppSettings.
     */
    int adTypeId = -1;
    /*
    * Views
    * */
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;

    /*
    * Permission requests
    * */
    int pendingRequestCode;
    /**
     * The adapter position chosen in the context menu, stored before a permission request so the
     * later permission callback applies the wallpaper to the same photo.
     */
    private int selectedItemId;
    /*
    * Interactions settings for this activity
    * */
    private static boolean wallpaperEnabled = !DeviceFeatures.isWallpaperDisabled();
    /**
     * These flags are static so the static nested view holder can read them too. They decide both
     * whether the context menu entries are added and whether their handlers act. wallpaperEnabled
     * is computed once, when the class loads, from DeviceFeatures.
     */
    private static boolean shareEnabled = true;

    /*
    * Navigation
    * */
    private static AndromoActivity.ActivityHelper navigationHelper = new ActivityHelper();
    private int lastSelectedIndex = -1;

    /*
    * Wallpaper support
    * */
    private boolean wallpaperPending = false;
    /**
     * Registered in onCreate and unregistered in onDestroy, so each activity instance registers
     * its own receiver exactly once.
     */
    private final BroadcastReceiver wallpaperReceiver = new PhotoReceiver();

    /*
    * State
    * */
    private int thumbnailSize = 0;
    /**
     * Both values are computed in onCreate from the display size before the adapter is built,
     * because the adapter fixes the thumbnail size for every holder it creates.
     */
    private int spanCount = 0;
    /**
     * 1 selects a GridLayoutManager with spacing decoration; 0 and any other value give a
     * single-column LinearLayoutManager.
     */
    private int layoutMode = 1;

    /*
    * Adapter
    * */
    PhotoAdapter photoAdapter;

    /*
     * Wallpaper and media share functions
     * */

    /**
     * Copies the contents of the given asset file descriptor to the given file.
     *
     * @param assetFileDescriptor source file
     * @param outFile             destination
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File outFile) throws IOException {

        // Both streams start as null so the finally block closes only the ones that were actually
        // opened.
        InputStream is = null;
        OutputStream os = null;

        try {

            // Copies in 8 KB chunks.
            byte[] inputBuffer = new byte[8192];
            is = new BufferedInputStream(assetFileDescriptor.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(outFile));

            int bytesRead;
            // read returns -1 at end of stream, and only bytesRead bytes are written because the
            // last chunk is usually shorter than the buffer.
            while ((bytesRead = is.read(inputBuffer)) != -1) {

                os.write(inputBuffer, 0, bytesRead);
            }
        } catch (IOException e) {

            e.printStackTrace();
            throw e;
        } finally {

            // The input is closed before the output. Closing the buffered output flushes its
            // remaining bytes to the file. An IOException from either close is rethrown out of the
            // finally block, so it is what the caller receives.
            if (is != null) {

                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
            }

            if (os != null) {

                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        }
    }

    private static String buildUniqueFilePath(String directory, String fileName,
                                              String fileExt) {

        String candidate = fileName + fileExt;
        File file = new File(directory, candidate);

        int index = 0;
        while (file.exists()) {
            index++;
            candidate = fileName + index + fileExt;
            file = new File(directory, candidate);
        }

        return "file://" + directory + File.separator + candidate;
    }

    /**
     * Maps a position to an asset path under the gallery's asset folder using the full-size
     * photo_files array. Thumbnails come from a separate index array at the same positions. The
     * index must be within the array, or the array access throws.
     */
    private String getPhotoPath(int selectedItemIndex) {

        Resources resources = getResources();
        String[] photoFiles = resources.getStringArray(R.array.Gallery158180_photo_files);

        // An empty entry gives "". The == "" and != "" tests on paths in this class compare with
        // that returned literal.
        if (!"".equals(photoFiles[selectedItemIndex])) {

            return "Gallery158180/gallery_821210_671848_158180/" + photoFiles[selectedItemIndex];
        }

        return "";
    }

    /**
     * Prepares an image {@link Uri} in the external storage for sharing with other apps. The @param
     * selectedItemIndex parameter is used to get the assetName (which is the filename of the selected
     * photo) and path to the photo.
     *
     * @param toWallpaper Decides whether the returned {@link Uri} should be used for setting the
     *                    wallpaper with {@link Intent#ACTION_ATTACH_DATA}
     * @return A wallpaper image {@link Uri} or null if no asset path is available.
     */
    private Uri prepareImageUri(int selectedItemIndex, boolean toWallpaper) {

        // An empty asset path means there is no photo for this position, so there is nothing to
        // copy.
        String assetPath = getPhotoPath(selectedItemIndex);
        if (assetPath == "") {

            return null;
        }

        // The asset path is parsed as a Uri only to take its last segment, which is the file name.
        Uri wallpaperUri = Uri.parse(assetPath);
        if (wallpaperUri == null) {

            return null;
        }

        /* Get asset file name and extension */
        String assetName = wallpaperUri.getLastPathSegment();
        // An asset name with no dot has no extension. This line runs before the null check on
        // assetName below.
        String assetExt = assetName.lastIndexOf(".") >= 0 ? assetName.substring(assetName.lastIndexOf(".")) : "";

        /* Derive wallpaper name and extension */
        String fileName;
        String fileExt;
        // Wallpaper copies are named "wallpaper" plus the asset's extension, so photo.png becomes
        // wallpaper.png, then wallpaper1.png. Share copies keep the full asset name as the base
        // and also append assetExt, so photo.png traces to photo.png.png.
        if (toWallpaper) {

            if (assetName != null && !"".equals(assetName)) {
				/* Use asset extension for wallpaper name */
                fileExt = assetName.lastIndexOf(".") >= 0 ? assetName.substring(assetName.lastIndexOf(".")) : "";
                fileName = "wallpaper";
            } else {
				/* Fallback name and extension */
                fileName = "wallpaper";
                fileExt = ".jpg";
            }
        } else {

            if (assetName != null && !"".equals(assetName)) {

				/* Use asset name and extension for photo name */
                fileName = assetName;
                fileExt = assetExt;
            } else {

                fileName = "image";
                fileExt = ".jpg";
            }
        }

        /* Create the destination directory and compute file names */
        File destDir;
        // getExternalStoragePublicDirectory exists only from API 8. Older builds build the same
        // Pictures/<subfolder> path by hand under the storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {

            destDir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    File.separator + "Doraemon Tone"
            );
        } else {

            destDir = new File(Environment.getExternalStorageDirectory()
                    + File.separator + "Pictures"
                    + File.separator + "Doraemon Tone"
            );
        }

        // Creates the whole folder chain so the FileOutputStream in copyAssetToFile can open a
        // file inside it.
        if (!destDir.exists())
            destDir.mkdirs();

        String dstPath = destDir.getAbsolutePath();

        if (dstPath != null) {
            dstPath = buildUniqueFilePath(dstPath, fileName, fileExt);
        }

        Uri uri = null;
        File wallpaperFile = null;
        if (dstPath != null) {
            uri = Uri.parse(dstPath);

            if (uri != null) {

                wallpaperFile = new File(uri.getPath());
            }
        }

        if (wallpaperFile != null) {
            try {

                // openFd works only on assets stored uncompressed in the APK. A compressed asset
                // makes it throw, which lands in the catch below.
                copyAssetToFile(getResources().getAssets().openFd(assetPath), wallpaperFile);
                // Asks the media scanner to index the new file so it shows up in galleries and can
                // be found by the MediaStore query in applyWallpaper. Scanning runs in the
                // background, which is why applyWallpaper also handles a missing row.
                sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri));
            } catch (IOException e) {

                e.printStackTrace();
                wallpaperFile.delete();
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
        }

        // The URI is returned even when the copy failed; the partial copy is removed, so it points
        // to a file that does not exist.
        return uri;
    }

    /**
     * Looks the content activity up by name at run time; if the class is not found, the tap does
     * nothing. The position travels as "index_position". CLEAR_TOP brings back an instance already
     * in the task and closes the activities above it.
     */
    @Override
    public final void onPhotoClick(int index) {

        /* Start content activity */
        Class<?> cls;
        try {

            cls = Class.forName("com.dalridex.doraemon.ringtones.offline.Gallery158180_Content");
            Intent intent = new Intent(Gallery158180.this, cls);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", index);
            ActivityLauncher.launch(Gallery158180.this, intent);
        } catch (ClassNotFoundException e) {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Gallery158180_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /*
    * Other flags
    * */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {

        // Delegates to the shared static helper with the "material" key; the literal true operand
        // does not change the result.
        return true && navigationHelper.isParentReachable(this, "material");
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
    public boolean onContextItemSelected(final MenuItem item) {

        // The group id says which action was picked (1 wallpaper, 3 share, as added in
        // onCreateContextMenu), and the item id carries the adapter position of the long-pressed
        // photo.
        final int groupId = item.getGroupId();

        /* Get the true position between all the photos */
        final int itemId = item.getItemId();

        // The view holder passes getAdapterPosition as the item id, and that returns -1 when the
        // holder has no position. Such items go to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (groupId) {

            case 1: {

                // A disabled action still falls through to return true, so the menu event counts
                // as handled.
                if (!wallpaperEnabled)
                    break;

                /* Set the permission request code for a wallpaper operation and continue. */
                pendingRequestCode = 2;
                // Stored because the permission result arrives later in a separate callback that
                // receives only the request code.
                selectedItemId = itemId;

                // Check if the save permission has been granted
                if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Check if we should show an explanation
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Show an explanation to the user *asynchronously* -- don't block
                        // this thread waiting for the user's response! After the user
                        // sees the explanation, try again to request the permission.
                        String prompt = getString(R.string.file_save_permission_request);

                        // Only the positive button sends the request. Cancel or dismiss leaves no
                        // request pending, so nothing further happens for this selection.
                        DialogInterface.OnClickListener dialogInteractionListener =
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int buttonId) {

                                        // Only proceed on the positive button.
                                        if (buttonId != DialogInterface.BUTTON_POSITIVE)
                                            return;

                                        // Invoke the permission request.
                                        ActivityCompat.requestPermissions(Gallery158180.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                    }
                                };

                        // The dialog is built with the support AlertDialog.
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setMessage(prompt)
                                .setPositiveButton(android.R.string.ok, dialogInteractionListener)
                                .setNegativeButton(android.R.string.cancel, dialogInteractionListener)
                                .create().show();
                    } else {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                2);
                    }
                } else {
                 /* Apply the event handler immediately. */
                    applyWallpaper(selectedItemId);
                }
            }
            break;

            // Group 2 is consumed with no action; onCreateContextMenu here adds no item in that
            // group.
            case 2:
                break;

            case 3: {

                if (!shareEnabled)
                    break;

                Intent shareIntent = null;
                if (!shareEnabled) {

                    shareIntent = null;
                } else {

                    shareIntent = new Intent(Intent.ACTION_SEND);

                    String mimeType;
                    mimeType = "image/jpeg";
                    shareIntent.setType(mimeType);

                    // Sharing needs no copy to storage: the receiving app gets a content URI made
                    // from the provider authority followed by the asset path. The MIME type is
                    // image/jpeg for every photo, whatever its extension.
                    String assetFilePath = getPhotoPath(itemId);
                    if (assetFilePath != "") {

                        shareIntent.putExtra(Intent.EXTRA_STREAM,
                                Uri.parse("content://com.dalridex.doraemon.ringtones.offline.provider.FileAssetProvider/"
                                        + assetFilePath));
                    } else {

                        shareIntent = null;
                    }

                    /* Let the user select an app for sharing the given content. */
                    if (shareIntent != null) {
                        // The chooser lets the user pick an app each time instead of going
                        // straight to a default handler.
                        shareIntent = Intent.createChooser(shareIntent,
                                getString(R.string.share_using));
                    }
                }

                if (shareIntent != null) {

                    startActivity(shareIntent);
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        /* Register a broadcast receiver to listen to wallpaper events. */
        final IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered before any menu action can call applyWallpaper, so the change broadcast that
        // follows a direct setStream is not missed.
        this.registerReceiver(wallpaperReceiver, filter);

        if (adTypeId == -1) {

            // Read only while the field still holds its -1 initial value.
            adTypeId = AppSettings.getAdTypeId(this);
        }

        setToolbarTitle(R.string.Gallery158180_activity_title);

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        if (recyclerView != null) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            // Starts from a third of the shorter side, rounds the column count up and then shrinks
            // the thumbnails to fill the width exactly. Portrait 1080x1920 gives min(360,
            // 640)=360, 1080/360=3, no round-up, size 360. Landscape 1920x1080 gives 360,
            // 1920/360=5 under 5.33, so 6 columns of 1920/6=320.
            thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            spanCount = (int) (display.getWidth() / thumbnailSize);

            if (spanCount < ((double) display.getWidth()) / ((double) thumbnailSize)) {

                spanCount++;
            }
            thumbnailSize = display.getWidth() / spanCount;
            // use this setting to improve performance if you know that changes in content do not change the
            // layout size of the RecyclerView
            recyclerView.setHasFixedSize(true);

            switch (layoutMode) {

                case 0: {

                    this.layoutManager = new LinearLayoutManager(this);
                }
                break;

                case 1: {

                    this.layoutManager = new GridLayoutManager(this, spanCount);
                } break;

                default: {

                    this.layoutManager = new LinearLayoutManager(this);
                } break;
            }

            // The layout manager must be set before the adapter, which is attached last.
            recyclerView.setLayoutManager(this.layoutManager);

            // The activity is passed as the click listener, so thumbnail taps come back to
            // onPhotoClick.
            photoAdapter = new PhotoAdapter(Gallery158180.this, thumbnailSize, this);

            // Spacing is added only in grid mode.
            if (layoutMode == 1) {

                recyclerView.addItemDecoration(
                        new GridSpacingDecoration(this, 4.0F));
            }

            recyclerView.setAdapter(photoAdapter);
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad is loaded here and loaded again in onDelayedAdLoad.
        AdLoader.loadAd(this, contentAdLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Unregisters the receiver registered in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Callback received when a permissions request has been completed.
     *
     * @param requestCode  requested operation to set wallpaper or to save a file
     * @param permissions  permission that is being requested
     * @param grantResults result of grant
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Code 2 is used both by the direct request and by the rationale dialog, which sends
        // pendingRequestCode after it has been set to 2.
        switch (requestCode) {

            /*
             * Check for file save permission
             * */
            case 2: {

                // An empty result array means the request was interrupted. A denial produces no
                // message and no wallpaper change.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    // permission was granted
                    applyWallpaper(selectedItemId);
            }
            break;

            // other 'case' lines to check for other
            // permissions this app might request
            default: {

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Override to provide the layout resource of the document container.
     */
    @Override
    protected void setContentView() {

        // The layout must provide the recycler and contentAdLayout ids that onCreate looks up.
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Tries two routes. On builds before API 9, when WallpaperHelper reports no chooser, the asset
     * stream goes straight to WallpaperManager. Otherwise the asset is copied to public storage,
     * resolved to a MediaStore content URI, and offered to other apps as ACTION_ATTACH_DATA. If no
     * app accepts that, it uses WallpaperHelper's fallback handler or the direct stream.
     */
    private void applyWallpaper(final int position) {

        /* Method 1: set the wallpaper stream directly */
        if (wallpaperEnabled && (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
                && !WallpaperHelper.usesChooser())) {

            // The direct route runs only below Gingerbread and when WallpaperHelper.usesChooser()
            // is false.
            String assetFilePath = getPhotoPath(position);
            if (assetFilePath == "") {
                return;
            }

            // try-with-resources closes the asset stream after setStream, even when setStream
            // throws.
            try (InputStream inputStream = getResources().getAssets().open(assetFilePath)) {

                // The flag is set before setStream so that the wallpaper-changed broadcast it
                // triggers makes PhotoReceiver show the success toast. It is cleared on failure so
                // that a later unrelated change shows no toast.
                wallpaperPending = true;
                WallpaperManager.getInstance(this).setStream(inputStream);
                getActivityTitleForAnalytics();
            } catch (IOException e) {

                wallpaperPending = false;
                Toast.makeText(this, R.string.failed_to_set_wallpaper,
                        Toast.LENGTH_LONG).show();
            }
        } else

        /* Method 2: let the user pick an app through ACTION_ATTACH_DATA */
        if (wallpaperEnabled) {

            Uri uri = null;

            String filePath = getPhotoPath(position);
            if (filePath != "") {

                /* Copy the asset file to an accessible directory and return its URI. */
                uri = prepareImageUri(position, wallpaperEnabled);
                // The Uri returned by prepareImageUri is a file path. It is turned back into a
                // File to look up the copy in MediaStore by its DATA column.
                File file = new File(uri.getPath());

                String filePathString = file.getAbsolutePath();
                String wallPaperIdString = "";

                final String[] imageColumns = {MediaStore.Images.Media._ID};

                // Matches on the absolute path so that a copy the media scanner has already
                // indexed reuses its existing row.
                final Cursor cursor = getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        imageColumns,
                        MediaStore.Images.Media.DATA + "=? ",
                        new String[]{filePathString}, null);

                // A found row becomes EXTERNAL_CONTENT_URI/<id>. If no row exists yet but the file
                // exists, a row holding only the path is inserted, and the URI of that insert is
                // used. Otherwise uri becomes null and no intent is sent.
                if (cursor != null && cursor.moveToFirst()) {

                    final int wallpaperItemId
                            = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    wallPaperIdString = Integer.toString(wallpaperItemId);

                    uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            wallPaperIdString);
                } else if (file.exists()) {

                    ContentValues values = new ContentValues();

                    values.put(MediaStore.Images.Media.DATA, filePathString);

                    uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            values);
                } else {

                    uri = null;
                }
                // Closed after the branch choice, whichever branch ran.
                if (cursor != null) {
                    cursor.close();
                }
            }

            if (uri != null) {

                // Receivers such as a wallpaper picker open the content URI through the read and
                // write grants. The type is also repeated in a "mimeType" extra.
                final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                intent.setDataAndType(uri, "image/*");
                intent.putExtra("mimeType", "image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                final Intent chooserIntent = Intent.createChooser(intent,
                        getString(R.string.set_as_chooser_title));
                // NEW_TASK lets the chosen app start in its own task.
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                getActivityTitleForAnalytics();
                try {

                    startActivity(chooserIntent);
                } catch (ActivityNotFoundException ex) {

                    // When no app handles ATTACH_DATA, WallpaperHelper's fallback handler is tried
                    // first, and the direct stream from the first route is used only when there is
                    // none.
                    if (WallpaperHelper.hasFallbackHandler()) {

                        WallpaperHelper.openFallbackHandler(this);
                    } else {

                        try {
                            String assetFilePath = getPhotoPath(position);
                            if (assetFilePath == "") {
                                return;
                            }

                            try (InputStream inputStream = getResources().getAssets().open(assetFilePath)) {

                                wallpaperPending = true;
                                WallpaperManager.
                                        getInstance(this).setStream(inputStream);
                                getActivityTitleForAnalytics();
                            } catch (IOException e) {

                                wallpaperPending = false;
                                Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                        Toast.LENGTH_LONG).show();
                            }
                        } catch (NullPointerException e) {
                            // A NullPointerException while loading the asset ends the method
                            // without any message.
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * An inner, non-static class so it can read and clear the outer wallpaperPending. Any
     * wallpaper change while the flag is set counts as success, including a change made by another
     * app.
     */
    private final class PhotoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The flag is cleared after the toast so that only the first change broadcast after a
            // request is reported.
            if (wallpaperPending) {

                Toast.makeText(context, R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Static nested adapter that draws one square thumbnail per entry of the photo index array.
     * Each view holder gets the same size and click listener. The positions it reports are used by
     * the activity to index the separate full-size array, so both arrays must have the same length
     * and order.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {

        /**
         * Photo file names, initialized from the array resource in the constructor.
         */
        String[] photoPaths;
        /**
         * Field initializers run before the constructor body, so this id is already set when the
         * constructor reads the array.
         */
        int photoIndexRes = R.array.Gallery158180_photo_index_files;
        private int thumbnailSizePx;
        private OnPhotoClickListener clickListener;
        Resources resources;

        /**
         * An {@link LayoutInflater} instance.
         */
        private final LayoutInflater inflater;

        /**
         * Image loader helper.
         */
        private ImageLoader imageLoader = null;

        /**
         * Creates an adapter for the photo thumbnails.
         *
         * @param context          {@link Context} this adapter is running within.
         * @param thumbnailSizePx  Display size of each thumbnail.
         * @param clickListener    {@link OnPhotoClickListener} to be notified when a thumbnail is clicked.
         */
        public PhotoAdapter(final Context context, int thumbnailSizePx,
                            OnPhotoClickListener clickListener) {

            this.inflater = LayoutInflater.from(context);
            this.imageLoader = ImageLoader.getInstance(context);
            this.resources = context.getResources();
            // The array is read once. Later resource changes are not picked up until a new adapter
            // is built.
            this.photoPaths = this.resources.getStringArray(photoIndexRes);

            this.thumbnailSizePx = thumbnailSizePx;
            this.clickListener = clickListener;
        }

        @Override
        public final int getItemCount() {

            // The count is the length of the thumbnail index array.
            return photoPaths.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            final PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;

            // The holder is cast from the generic type. The binding is skipped when the layout has
            // no thumbnail view.
            if (photoViewHolder != null && photoViewHolder.thumbnailView != null) {

                /* Load new image. */
                String thumbPath = "Gallery158180/gallery_821210_671848_158180/"
                        + photoPaths[position];
                ImageLoadTask imageLoadTask = new ImageLoadTask(photoViewHolder.thumbnailView, thumbPath) ;

                // The view is tagged with the requested path before loading. When loadDrawable
                // returns a drawable right away, it is shown and the tag cleared. When it returns
                // null, the view keeps its tag and its current image here.
                photoViewHolder.thumbnailView.setTag(thumbPath);
                BitmapDrawable bitmapDrawable = this.imageLoader.loadDrawable(
                        thumbPath, imageLoadTask);

                if (bitmapDrawable != null) {
                    photoViewHolder.thumbnailView.setImageDrawable(bitmapDrawable);
                    photoViewHolder.thumbnailView.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Inflated with the parent for layout params but not attached, because RecyclerView
            // attaches item views itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);

            return new PhotoViewHolder(view, this.thumbnailSizePx, this.clickListener);
        }

        /**
         * Static View Holder inner class
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener {

            /*
             * Thumbnail image view of this item.
             */
            ImageView thumbnailView = null;
            private OnPhotoClickListener clickListener;

            /**
             * Every item gets a click listener. The context menu listener is attached only when at
             * least one of the outer static action flags is on, so with both off, long-press shows
             * no menu.
             */
            public PhotoViewHolder(View itemView, final int thumbnailSizePx,
                                   OnPhotoClickListener clickListener) {

                super(itemView);

                this.clickListener = clickListener;
                itemView.setOnClickListener(this);
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }

                /* Get sub-views. */
                this.thumbnailView = (ImageView) itemView.findViewById(R.id.thumbnail);

                /* Set layout. */
                if (this.thumbnailView != null) {
                    // Forces a square of thumbnailSizePx on each side, the value computed in
                    // onCreate.
                    this.thumbnailView.setLayoutParams(new LinearLayout.LayoutParams(
                            thumbnailSizePx, thumbnailSizePx));
                }
            }

            @Override
            public final void onClick(View view) {

                if (clickListener != null) {
                    // getAdapterPosition can be -1 while the item is being removed or is not laid
                    // out, and it is passed on unchanged as the index.
                    final int index = getAdapterPosition();
                    clickListener.onPhotoClick(index);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v,
                                                  ContextMenu.ContextMenuInfo menuInfo) {

                // The position becomes the menu item id, and the group ids 1 and 3 match the cases
                // in onContextItemSelected. A -1 position reaches that handler as item id -1,
                // which is passed to the superclass.
                final int index = getAdapterPosition();

                menu.setHeaderTitle(R.string.photo_context_menu_title);

                if (wallpaperEnabled) {

                    menu.add(1, index, 0, R.string.photo_context_menu_wallpaper);
                }

                if (shareEnabled) {

                    menu.add(3, index, 0, R.string.photo_context_menu_share);
                }
            }
        }

    }

}
