/*
 * Shows a grid of bundled asset images and lets the user open one, share it, or set it as
 * wallpaper. onCreate sizes square thumbnail cells from the screen and attaches a RecyclerView
 * driven by PhotoIndexAdapter, whose view holders report taps through onPhotoClick and build a
 * long-press context menu. onContextItemSelected turns a menu choice into a share chooser or, once
 * storage write permission is granted, into setAsWallpaper. setAsWallpaper copies the asset into
 * the public Pictures folder, finds or creates a MediaStore uri for the copy and offers an
 * attach-data chooser. The wallpaperPending flag connects a direct WallpaperManager set with
 * WallpaperReceiver, which shows a success toast only while that flag is set.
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

public class Gallery158178 extends AndromoActivity implements OnPhotoClickListener {

    /**
     * Both flags are static, so the static nested adapter and view holder classes can read them
     * too; wallpaperEnabled is fixed once, when the class loads, from the device feature check.
     */
    private static boolean shareEnabled = true;
    private static boolean wallpaperEnabled = !DeviceFeatures.isWallpaperDisabled();
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    PhotoIndexAdapter adapter;
    protected RecyclerView.LayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Kept in a field so the rationale dialog's listener, which runs later, can pass the same
     * request code to requestPermissions; onContextItemSelected sets it to 2 before either
     * permission path.
     */
    int pendingRequestCode;

    /**
     * -1 means not loaded yet; onCreate fetches the theme color from AppSettings only in that
     * case.
     */
    int themeColor = -1;
    private int unusedIndex = -1;
    /**
     * Remembers the chosen item across the asynchronous permission request, so
     * onRequestPermissionsResult sets the same image the user picked.
     */
    private int pendingItemPosition;
    /**
     * True only between a direct WallpaperManager.setStream call made here and the following
     * WALLPAPER_CHANGED broadcast, so wallpaper changes from elsewhere produce no success toast.
     */
    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    /**
     * Both values are computed in onCreate from the display size; spanWidth ends up as the square
     * thumbnail side handed to the adapter.
     */
    private int spanWidth = 0;
    private int spanCount = 0;

    /**
     * 1 selects a grid with spacing decoration; 0 or any other value selects a plain vertical
     * list.
     */
    private int layoutType = 1;


    private Uri saveImageToPictures(int position, boolean isWallpaper) {

        String sourcePath = getPhotoPath(position);
        Uri imageUri = null;
        File targetFile = null;
        String targetPath = null;

        if (sourcePath != "") {
            Uri uri = Uri.parse(sourcePath);

            if (uri != null) {
                String filename = uri.getLastPathSegment();
                // The extension keeps its dot, so "cat.png" gives ".png" and a name without a dot
                // gives an empty extension.
                String fileExt = filename.lastIndexOf(".") >= 0 ? filename.substring(filename.lastIndexOf(".")) : "";

                // wallpapers use a different file name prefix.
                if (isWallpaper) {
                    // For wallpapers only the source extension is kept and the base name is
                    // replaced, so "cat.png" is saved as "wallpaper.png", then "wallpaper1.png"
                    // and so on.
                    if (filename == null || "".equals(filename)) {
                        filename = "wallpaper";
                        fileExt = ".jpg";
                    } else {
                        fileExt = filename.lastIndexOf(".") >= 0 ? filename.substring(filename.lastIndexOf(".")) : "";
                        filename = "wallpaper";
                    }

                } else {
                    if (filename == null || "".equals(filename)) {
                        filename = "image";
                        fileExt = ".jpg";
                    }
                }

                // save the file to the public external storage folder.
                File targetFolder = null;
                // Below API 8 the public Pictures accessor is not available, so the same location
                // is built by hand under the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    targetFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Doraemon Tone");
                } else {
                    targetFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Doraemon Tone");
                }

                // The mkdirs result is not checked; if the folder cannot be created, the copy
                // below throws and is handled in its catch block.
                if (!targetFolder.exists()) {
                    targetFolder.mkdirs();
                }

                targetPath = targetFolder.getAbsolutePath();

                // check if the file exists and rename it accordingly (increment number in suffix).
                if (targetPath != null) {
                    targetPath = uniqueFileUri(targetPath, filename, fileExt);
                }

                if (targetPath != null) {
                    imageUri = Uri.parse(targetPath);

                    if (imageUri != null) {
                        targetFile = new File(imageUri.getPath());
                    }
                }


                // copy the file.
                if (targetFile != null) {
                    try {
                        // openFd throws an IOException subclass for assets stored compressed in
                        // the package, which lands in the catch below like any other copy failure.
                        copyAsset(this.getResources().getAssets().openFd(sourcePath), targetFile);

                        // notify the media scanner to detect the new image.
                        Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri);
                        sendBroadcast(scan);

                    } catch (IOException e) {
                        e.printStackTrace();
                        // Removes the partial copy so it does not occupy the name and so a failed
                        // file is not left in Pictures.
                        targetFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }


        return imageUri;
    }

    private static String uniqueFileUri(String targetPath, String filename, String fileExt) {

        File targetFile = new File(targetPath, filename + fileExt);

        int i = 0;

        while (targetFile.exists()) {
            i++;
            targetFile = new File(targetPath, filename + Integer.toString(i) + fileExt);
        }

        return "file://" + targetPath + File.separator + targetFile.getName();
    }

    /**
     * Streams the asset into the target file in 8 KiB chunks. Both streams are closed in the
     * finally block, and any failure to read, write or close is printed and rethrown to the
     * caller.
     */
    private static void copyAsset(AssetFileDescriptor sourceFile, File targetFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            final byte[] buffer = new byte[8 * 1024];

            in = new BufferedInputStream(sourceFile.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(targetFile));

            int read = 0;

            // read returns -1 at end of stream, and only the bytes actually read are written from
            // the shared buffer.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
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
     * Maps a list position to an asset path by prefixing the gallery folder to the entry in the
     * full-size photo file array. A blank entry yields "", which callers treat as having no image.
     * The position must be a valid index into that array. The adapter draws thumbnails from a
     * separate index array, using the same positions.
     */
    private String getPhotoPath(int position) {
        String result = "";
        String[] photoName = getResources().getStringArray(R.array.Gallery158178_photo_files);

        if (!"".equals(photoName[position])) {
            result = "Gallery158178/gallery_821210_671848_158178/" + photoName[position];
        }

        return result;
    }

    /**
     * On API 9 and above, or when WallpaperHelper reports that a chooser is used, the image is
     * saved to Pictures and offered through an attach-data chooser. Otherwise the asset is
     * streamed straight into WallpaperManager.
     */
    private void setAsWallpaper(int position) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.usesChooser()) {

                if (wallpaperEnabled) {

                    String sourcePath = getPhotoPath(position);

                    if (sourcePath != "") {

                        // wallpaperEnabled is known to be true here, so the copy is saved under
                        // the wallpaper base name.
                        Uri savedFileUri = saveImageToPictures(position, wallpaperEnabled);
                        File savedFile = new File(savedFileUri.getPath());

                        String filePath = savedFile.getAbsolutePath();
                        Uri myUri = null;

                        Cursor imageCursor;
                        // Looks for an existing MediaStore row whose DATA column equals the copy's
                        // path. If the scanner has not indexed the copy yet, a new row holding
                        // just the path is inserted instead.
                        imageCursor = getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Images.Media._ID},
                                MediaStore.Images.Media.DATA + "=? ",
                                new String[]{filePath}, null);

                        if (imageCursor != null && imageCursor.moveToFirst()) {
                            int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            myUri = Uri.withAppendedPath(baseUri, String.valueOf(id));

                        } else if (savedFile.exists()) {
                            ContentValues cv = new ContentValues();
                            cv.put(MediaStore.Images.Media.DATA, filePath);
                            myUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                        }
                        if (imageCursor != null) {
                            imageCursor.close();
                        }

                        if (myUri != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(myUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // These flags let the app chosen in the chooser read and write the
                            // MediaStore uri.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent destIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            // NEW_TASK starts the chooser in its own task.
                            destIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();

                            try {
                                startActivity(destIntent);
                            } catch (ActivityNotFoundException e2) { // fallback to the wallpaper manager method.

                                // When no activity can handle the chooser, a helper-provided
                                // handler is preferred over setting the wallpaper directly.
                                if (WallpaperHelper.hasFallbackHandler()) {
                                    WallpaperHelper.openFallbackHandler(this);
                                } else {
                                    try {
                                        String wallpaperPath = getPhotoPath(position);

                                        if (wallpaperPath != "") {
                                            try (InputStream ims = getResources().getAssets().open(wallpaperPath)) {
                                                // Set before setStream, so the WALLPAPER_CHANGED
                                                // broadcast that setStream triggers finds it true
                                                // and shows the success toast.
                                                wallpaperPending = true;
                                                WallpaperManager.getInstance(this).setStream(ims);
                                                getActivityTitleForAnalytics();

                                            } catch (IOException e1) {
                                                // Cleared on failure so a later unrelated wallpaper
                                                // change does not show the success toast.
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }

                                    } catch (NullPointerException ignored) {

                                    }
                                }
                            }
                        }
                    }
                }

            } else {
                // Path for older platforms without a chooser: the asset stream goes straight into
                // WallpaperManager, with the same pending-flag handling as the fallback above.
                String wallpaperPath = getPhotoPath(position);

                if (wallpaperPath != "") {
                    try (InputStream ims = getResources().getAssets().open(wallpaperPath)) {
                        wallpaperPending = true;
                        WallpaperManager.getInstance(this).setStream(ims);
                        getActivityTitleForAnalytics();

                    } catch (IOException e1) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Static accessor the inner receiver uses to clear the flag; the assignment expression means
     * it always returns false.
     */
    static boolean resetWallpaperPending(Gallery158178 instance) {
        return instance.wallpaperPending = false;
    }

    @Override
    public final void onPhotoClick(int position) {
        try {
            // The detail activity is looked up by name. ClassNotFoundException is swallowed, so a
            // tap then does nothing.
            Class<?> ourClass = Class.forName("com.dalridex.doraemon.ringtones.offline.Gallery158178_Content");
            // CLEAR_TOP brings an existing detail instance on the back stack to the front, and the
            // index_position extra carries the tapped position.
            ActivityLauncher.launch(this, new Intent(this, ourClass).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("index_position", position));
        } catch (ClassNotFoundException ignored) {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery158178_activity_title);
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
        // Names of the activities this one may return to, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return parentChecker.isParentReachable(this, "material");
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
        // onCreateContextMenu stores the adapter position as the item id and the action as the
        // group id: 1 means wallpaper and 3 means share. -1 is the RecyclerView "no position"
        // value for a view that is not bound.
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        // The same code 2 is used whether or not the rationale dialog is shown, so
                        // case 2 in onRequestPermissionsResult resumes the wallpaper action in
                        // both cases.
                        pendingRequestCode = 2;
                        pendingItemPosition = position;
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                            // A rationale dialog comes first when the platform says the user
                            // should be told why storage access is needed, usually after an
                            // earlier denial.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                                String message = getString(R.string.file_save_permission_request);

                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {

                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // The permission is requested only when the user
                                                // accepts the rationale dialog, and the negative
                                                // button does nothing.
                                                ActivityCompat.requestPermissions(Gallery158178.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        }
                                    }
                                };

                                new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();

                            } else {
                                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                            }

                        } else {
                            // The permission is already granted, so the wallpaper is set right
                            // away from the remembered position.
                            setAsWallpaper(pendingItemPosition);
                        }

                        // When wallpaper is disabled, control breaks out of the switch and still
                        // reaches return true below.
                        return true;
                    }
                    break;

                case 2:
                    break;

                case 3: {
                    if (shareEnabled) {
                        Intent destIntent = null;

                        if (shareEnabled) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("image/jpeg");
                            String sourcePath = getPhotoPath(position);

                            if (sourcePath != "") {
                                // Shares through a content uri whose path is the asset path
                                // itself, so no copy to storage and no storage permission is
                                // needed.
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.dalridex.doraemon.ringtones.offline.provider.FileAssetProvider/" + sourcePath));
                                destIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                            }
                        }

                        // destIntent stays null when the position has no asset path, and then
                        // nothing is started.
                        if (destIntent != null) {
                            startActivity(destIntent);
                            return true;
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            // Groups 1, 2 and 3 are reported as handled even when no action was started; only
            // other groups reach the superclass.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        registerReceiver(wallpaperReceiver, filter);

        if (themeColor == -1) {
            themeColor = AppSettings.getThemeColor(this);
        }

        setToolbarTitle(R.string.Gallery158178_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        if (recyclerView != null) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

            // Compute span width
            spanWidth = Math.min(display.getWidth() / 3, display.getHeight() / 3);

            // Compute number of spans
            spanCount = display.getWidth() / spanWidth;

            // Rounding the span count up means the cells are never wider than the first estimate,
            // and the final division makes the columns share the screen width.
            if (spanCount < (double) display.getWidth() / spanWidth) {
                spanCount++;
            }

            spanWidth = display.getWidth() / spanCount;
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
            // The adapter uses spanWidth as the square thumbnail side and this activity as the
            // listener for taps.
            adapter = new PhotoIndexAdapter(this, spanWidth, this);

            if (layoutType == 1) {
                // The spacing decoration is added only for the grid layout.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }

            recyclerView.setAdapter(adapter);
        }

        // The ad is loaded once here and again from onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches the registration in onCreate; without it the receiver would outlive the
        // activity.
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 2:
                // An interrupted permission request delivers empty result arrays, so the length is
                // checked before reading the first grant.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pendingItemPosition);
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
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Responds to the system WALLPAPER_CHANGED broadcast. It shows the success toast only for a
     * wallpaper set directly by this activity, then clears the flag so a later change stays
     * silent.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        private WallpaperReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                resetWallpaperPending(Gallery158178.this);
            }
        }
    }

    /**
     * Binds one thumbnail per entry of the photo index file array, and that array's length sets
     * the item count. It hands each view holder the thumbnail size and the click listener.
     */
    public static final class PhotoIndexAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        String[] photoFiles;
        Resources resources;
        private ImageLoader imageLoader = null;
        /**
         * Thumbnails come from this index array, while full-size actions use the separate file
         * array read in getPhotoPath, at the same positions.
         */
        int photoArrayId = R.array.Gallery158178_photo_index_files;
        private int thumbnailSize;
        private OnPhotoClickListener clickListener;

        public PhotoIndexAdapter(Context context, int thumbnailSize, OnPhotoClickListener clickListener) {
            this.inflater = LayoutInflater.from(context);
            imageLoader = ImageLoader.getInstance(context);
            resources = context.getResources();
            this.photoFiles = resources.getStringArray(photoArrayId);
            this.thumbnailSize = thumbnailSize;
            this.clickListener = clickListener;
        }

        @Override
        public final int getItemCount() {
            return this.photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;

            if (photoViewHolder != null && photoViewHolder.thumbnail != null) {
                // The asset path is put into the view's tag before loading. When the loader
                // returns a drawable at once, it is shown and the tag is cleared. On null the view
                // is left to imageCallback.
                String photo = "Gallery158178/gallery_821210_671848_158178/" + photoFiles[position];

                ImageLoadTask imageCallback = new ImageLoadTask(photoViewHolder.thumbnail, photo);
                photoViewHolder.thumbnail.setTag(photo);
                BitmapDrawable favicon = imageLoader.loadDrawable(photo, imageCallback);

                if (favicon != null) {
                    photoViewHolder.thumbnail.setImageDrawable(favicon);
                    photoViewHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            // Every holder gets the same square size and the activity as its click listener.
            return new PhotoViewHolder(view, thumbnailSize, clickListener);
        }

        /**
         * Forwards a tap to the listener with its current adapter position, and on long press adds
         * the menu entries whose group ids onContextItemSelected dispatches on.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private OnPhotoClickListener clickListener;

            public PhotoViewHolder(View itemView, int thumbnailSize, OnPhotoClickListener clickListener) {
                super(itemView);
                this.clickListener = clickListener;
                itemView.setOnClickListener(this);

                // The context menu listener is attached only when at least one action is enabled,
                // so otherwise a long press shows no menu.
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }

                this.thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                if (this.thumbnail != null) {
                    // Forces the thumbnail to a thumbnailSize square inside its LinearLayout cell.
                    this.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public final void onClick(View v) {
                if (this.clickListener != null) {
                    int position = getAdapterPosition();
                    clickListener.onPhotoClick(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The position becomes the menu item id so onContextItemSelected knows which photo
                // was chosen; group 1 means wallpaper and group 3 means share.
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
}
