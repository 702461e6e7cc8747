/*
 * Shows the bundled gallery photos as a grid of thumbnails, opens a detail screen when one is
 * tapped, and offers a long-press menu to set a photo as wallpaper or share it. Each menu item
 * carries the adapter position as its item id and the action as its group id. The wallpaper action
 * first checks the storage-write permission; pendingPosition carries the chosen photo across any
 * permission request. setAsWallpaper copies the asset to a public Pictures file, finds or adds its
 * MediaStore row, and offers it to an attach chooser, with WallpaperManager as a last fallback.
 * WallpaperReceiver, registered in onCreate and unregistered in onDestroy, reports success only
 * when wallpaperPending was set.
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
import android.support.v4.content.ContextCompat;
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

public class Gallery158179 extends AndromoActivity implements OnPhotoClickListener {
    /**
     * Static so the nested ThumbnailHolder can read it when deciding whether to install a context
     * menu and add the wallpaper item.
     */
    private static boolean wallpaperEnabled = !DeviceFeatures.isWallpaperDisabled();
    private static boolean shareEnabled = true;
    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    PhotoAdapter adapter;
    /**
     * onCreate replaces -1 with the id from AppSettings.
     */
    int contentId = -1; // Unknown by default
    /**
     * Set to 2 before a wallpaper permission request; the rationale dialog's listener reads it
     * back from the activity.
     */
    int requestCode;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * itemSize and spanCount are both computed in onCreate from the display size; itemSize becomes
     * the thumbnail edge in pixels.
     */
    private int itemSize = 0;
    private int spanCount = 0;
    /**
     * 1 selects a grid with spacing; 0 or any other value gives a plain vertical list.
     */
    private int layoutType = 1;
    private int lastPosition = -1;
    /**
     * Position saved by the wallpaper menu action so onRequestPermissionsResult can resume with
     * the same photo.
     */
    private int pendingPosition;
    /**
     * True only between a direct WallpaperManager.setStream call and the next wallpaper-changed
     * broadcast or an IO failure.
     */
    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    private Uri exportPhoto(int index, boolean as_wallpaper) {
        String readPath = getPhotoPath(index);
        Uri writeUri = null;
        File writeFile = null;
        if (readPath != "") {
            Uri readUri = Uri.parse(readPath);
            if (readUri != null) {
                String assetFileName = readUri.getLastPathSegment();
                // The extension keeps its dot: "beach.png" gives ".png", a name without a dot
                // gives "".
                String assetFileExtension = assetFileName.lastIndexOf(".") >= 0 ? assetFileName.substring(assetFileName.lastIndexOf(".")) : "";
                if (as_wallpaper) {
                    String assetFileWallpaperTitle = "wallpaper";
                    if (assetFileName != null && !"".equals(assetFileName)) {
                        assetFileWallpaperTitle = assetFileName;
                        // Recomputes the extension from the original name, then swaps the title
                        // for the fixed "wallpaper" so every export shares one base name.
                        assetFileExtension = assetFileName.lastIndexOf(".") >= 0 ? assetFileWallpaperTitle.substring(assetFileName.lastIndexOf(".")) : "";
                        assetFileWallpaperTitle = "wallpaper";
                    } else {
                        // A nameless asset is saved as a JPEG-named file.
                        assetFileExtension = ".jpg";
                    }
                    assetFileName = assetFileWallpaperTitle;
                } else if (assetFileName == null || "".equals(assetFileName)) {
                    assetFileName = "image";
                    assetFileExtension = ".jpg";
                }
                File filesDirectory = null;
                // API 8 and later ask the platform for the public Pictures folder; older versions
                // build the same path by hand from external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    filesDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), java.io.File.separator + "Doraemon Tone");
                } else {
                    filesDirectory = new File(Environment.getExternalStorageDirectory() + java.io.File.separator + "Pictures" + File.separator + "Doraemon Tone");
                }
                // Makes sure the parent folder exists before uniqueFilePath probes it and
                // FileOutputStream creates the file.
                if (!filesDirectory.exists()) filesDirectory.mkdirs();
                String pathCode = filesDirectory.getAbsolutePath();
                if (pathCode != null) {
                    pathCode = uniqueFilePath(pathCode, assetFileName, assetFileExtension);
                }
                if (pathCode != null) {
                    writeUri = Uri.parse(pathCode);
                    if (writeUri != null) {
                        writeFile = new File(writeUri.getPath());
                    }
                }
                if (writeFile != null) {
                    try {
                        // readPath is a path relative to the assets root; an asset that cannot be
                        // opened as a descriptor throws IOException and takes the catch branch.
                        AssetFileDescriptor afd = getResources().getAssets().openFd(readPath);
                        copyAssetToFile(afd, writeFile);
                        // Asks the media scanner to index the new file so galleries and the
                        // MediaStore lookup can see it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, writeUri));
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        // Removes any partly written file before telling the user the copy failed.
                        writeFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        if (writeUri != null) {
            return writeUri;
        }
        return null;
    }

    private static String uniqueFilePath(String directory, String title, String extension) {
        int serial = 0;
        String name = title + extension;
        File file = new File(directory, name);
        while (file.exists()) {
            ++serial;
            name = title + serial + extension;
            file = new File(directory, name);
        }
        return "file://" + directory + File.separator + name;
    }

    /**
     * Streams the asset into the file in 8 KB blocks; any IOException is printed and rethrown, and
     * both streams are closed in the finally block.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File file) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buffer = new byte[8192];
            int read;
            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(file));
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw ioe;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                throw ioe;
            }
        }
    }

    /**
     * Reads the full-size list, not the thumbnail list the adapter uses; an entry "a.jpg" gives
     * "Gallery158179/gallery_821210_671848_158179/a.jpg" and an empty entry gives "". position
     * must be a valid index into that array.
     */
    private String getPhotoPath(int position) {
        String[] filePaths = getResources().getStringArray(R.array.Gallery158179_photo_files);
        return (!"".equals(filePaths[position])) ? "Gallery158179/" + "gallery_821210_671848_158179" + "/" + filePaths[position] : "";
    }

    /**
     * Does nothing when wallpapers are disabled. On API 9 and later, or when WallpaperHelper uses
     * a chooser, the photo is exported and offered to other apps; on older versions the asset
     * stream goes straight to WallpaperManager.
     */
    private void setAsWallpaper(int position) {
        if (!wallpaperEnabled) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.usesChooser()) {
            if (wallpaperEnabled) {
                String path = getPhotoPath(position);
                if (path != "") {
                    // wallpaperEnabled is true here, so the export uses the "wallpaper" file name.
                    Uri wallpaperUri = exportPhoto(position, wallpaperEnabled);
                    File wallpaperFile = new File(wallpaperUri.getPath());
                    String wallpaperFilePath = wallpaperFile.getAbsolutePath();
                    // Looks for a MediaStore row whose stored file path equals the exported file,
                    // so re-sharing the same file reuses its row.
                    Cursor imageCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=? ", new String[]{wallpaperFilePath}, null);
                    int imageId = -1;
                    Uri imageUri = null;
                    if (imageCursor != null && imageCursor.moveToFirst()) {
                        imageId = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                        // An existing row with id 42 gives the content URI of the external images
                        // table with "/42" appended.
                        imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
                    } else if (wallpaperFile.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.ImageColumns.DATA, wallpaperFilePath);
                        imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    if (imageCursor != null) {
                        imageCursor.close();
                    }
                    if (imageUri != null) {
                        // ATTACH_DATA lets the user pick a wallpaper or contact-photo app; the
                        // grant flags let that app open the content URI.
                        Intent setIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                        setIntent.setDataAndType(imageUri, "image/*");
                        setIntent.putExtra("mimeType", "image/*");
                        setIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(setIntent, getString(R.string.set_as_chooser_title));
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        try {
                            startActivity(chooser);
                        } catch (ActivityNotFoundException anfe) {
                            // When no app handles the chooser, WallpaperHelper's own handler is
                            // tried before setting the wallpaper directly.
                            if (WallpaperHelper.hasFallbackHandler()) {
                                WallpaperHelper.openFallbackHandler(this);
                            } else {
                                try {
                                    if (path != "") {
                                        try (InputStream in = getResources().getAssets().open(path)) {
                                            // Set before setStream so the wallpaper-changed
                                            // broadcast it causes finds the flag and shows the
                                            // success toast.
                                            wallpaperPending = true;
                                            WallpaperManager.getInstance(this).setStream(in);
                                            getActivityTitleForAnalytics();
                                        } catch (IOException ioe) {
                                            // Clears the flag so an unrelated later wallpaper
                                            // change does not show a success toast.
                                            wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException npe) {
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Older devices without a chooser set the wallpaper straight from the asset stream,
            // with the same flag handling as the fallback above.
            String path = getPhotoPath(position);
            if (path != "") {
                try (InputStream in = getResources().getAssets().open(path)) {
                    wallpaperPending = true;
                    WallpaperManager.getInstance(this).setStream(in);
                    getActivityTitleForAnalytics();
                } catch (IOException ioe) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public final void onPhotoClick(int position) {
        try {
            Class<?> detailActivityType = Class.forName("com.dalridex.doraemon.ringtones.offline.Gallery158179_Content");
            Intent newPhotoIntent = new Intent(Gallery158179.this, detailActivityType);
            newPhotoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            newPhotoIntent.putExtra("index_position", position);
            ActivityLauncher.launch(Gallery158179.this, newPhotoIntent);
        } catch (ClassNotFoundException e) {
            // Ignore silently
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery158179_activity_title);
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

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" style key.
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
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 1: {
                if (wallpaperEnabled) {
                    requestCode = 2;
                    pendingPosition = position;
                    // With the permission already granted the wallpaper is set at once; otherwise
                    // setting resumes in onRequestPermissionsResult.
                    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        // When the system suggests a rationale, a dialog explains it and only its
                        // OK button sends the request, using the requestCode field (2).
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                            String message = getString(R.string.file_save_permission_request);
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE: {
                                            ActivityCompat.requestPermissions(Gallery158179.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Gallery158179.this.requestCode);
                                        }
                                        default: {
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
                        } else {
                            // Same request code as the field, so onRequestPermissionsResult
                            // handles both paths in case 2.
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                        }
                    } else {
                        setAsWallpaper(pendingPosition);
                    }
                }
                break;
            }
            case 2:
                break;
            case 3: {
                // Shares through a content URI for the app's FileAssetProvider with the asset path
                // appended, so no file is written; every photo is typed image/jpeg.
                boolean shareAction = shareEnabled;
                if (shareAction) {
                    Intent intent = null;
                    if (shareAction) {
                        String fileUri = getPhotoPath(position);
                        if (fileUri != "") {
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("image/jpeg");
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.dalridex.doraemon.ringtones.offline.provider.FileAssetProvider/" + fileUri));
                            intent = Intent.createChooser(intent, getString(R.string.share_using));
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);
        if (contentId == -1) {
            contentId = AppSettings.getContentId(this);
        }
        setToolbarTitle(R.string.Gallery158179_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (recyclerView != null) {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            // Thumbnails target a third of the shorter screen side, then the span count is rounded
            // up to fill the width. On 1080x1920: min(360, 640)=360, 1080/360=3 spans, itemSize
            // 360. On 1920x1080: 360, 1920/360=5 with 5.33 rounding up to 6, itemSize 1920/6=320.
            itemSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            spanCount = display.getWidth() / itemSize;
            double spanCountInDecimals = (double) display.getWidth() / (double) itemSize;
            if (spanCount < spanCountInDecimals) {
                ++spanCount;
            }
            itemSize = display.getWidth() / spanCount;
            recyclerView.setHasFixedSize(true);
            switch (layoutType) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, spanCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
            }
            recyclerView.setLayoutManager(layoutManager);
            // The adapter gets the computed edge for square thumbnails and this activity as the
            // tap listener.
            adapter = new PhotoAdapter(this, itemSize, this);
            if (layoutType == 1) {
                // Spacing of 4.0 is added only in grid mode.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }
            recyclerView.setAdapter(adapter);
        }
        // The ad is loaded into the same container again by onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads into the container also used by onCreate.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate.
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pendingPosition);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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

    @Override
    protected void setContentView() {
        // onCreate and onDelayedAdLoad look up R.id.recycler and R.id.contentAdLayout in this
        // layout.
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Lists thumbnails from the index array while menu actions look up full-size files by the same
     * position in getPhotoPath, so both arrays must keep the same order and length.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {
        String[] photoFiles;
        int photoIndexArrayId = R.array.Gallery158179_photo_index_files;
        Resources resources;
        private OnPhotoClickListener clickListener;
        private ImageLoader imageLoader = null;
        private final LayoutInflater inflater;
        private int thumbnailSize;

        public PhotoAdapter(Context context, int thumbSize, OnPhotoClickListener listener) {
            inflater = LayoutInflater.from(context);
            imageLoader = ImageLoader.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoIndexArrayId);
            thumbnailSize = thumbSize;
            clickListener = listener;
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        /**
         * Tags the view with its path before loading. A drawable returned at once is shown and the
         * tag cleared; otherwise the image is left to the task, with the tag still naming the
         * path.
         */
        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ThumbnailHolder thumbHolder = (ThumbnailHolder) holder;
            if (thumbHolder != null && thumbHolder.thumbnailView != null) {
                String filePath = "Gallery158179/" + "gallery_821210_671848_158179" + "/" + photoFiles[position];
                ImageLoadTask task = new ImageLoadTask(thumbHolder.thumbnailView, filePath);
                thumbHolder.thumbnailView.setTag(filePath);
                BitmapDrawable imageDrawable = imageLoader.loadDrawable(filePath, task);
                if (imageDrawable != null) {
                    thumbHolder.thumbnailView.setImageDrawable(imageDrawable);
                    thumbHolder.thumbnailView.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each cell comes from index_grid_entry, and the holder sizes its thumbnail.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new ThumbnailHolder(itemView, thumbnailSize, clickListener);
        }

        public static final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnailView = null;
            private OnPhotoClickListener clickListener;

            /**
             * Taps always reach the listener; the context menu is installed only when wallpaper or
             * sharing is enabled. The thumbnail is forced to a thumbnailSize square.
             */
            public ThumbnailHolder(View itemView, int thumbnailSize, OnPhotoClickListener listener) {
                super(itemView);
                clickListener = listener;
                itemView.setOnClickListener(this);
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }
                thumbnailView = (ImageView) itemView.findViewById(R.id.thumbnail);
                if (thumbnailView != null) {
                    thumbnailView.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public final void onClick(View view) {
                if (clickListener != null) {
                    // getAdapterPosition is -1 when the item is no longer bound, and that value is
                    // passed on unchanged.
                    final int position = getAdapterPosition();
                    clickListener.onPhotoClick(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The position becomes each item's id and the group ids 1 and 3 match the cases in
                // onContextItemSelected.
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

    /**
     * Inner class so it can read and clear the activity's wallpaperPending. Only changes made
     * through setStream here raise the toast; the chooser path never sets the flag.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}
