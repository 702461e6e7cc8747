/*
 * Shows a grid of bundled photo assets and lets the user open one, share it, or set it as
 * wallpaper. onCreate sizes square cells from the display and hands them to PhotoAdapter, whose
 * view holders report taps back through onPhotoClick and build a context menu whose item id is the
 * adapter position and whose group id is the action. Wallpaper requests first pass a
 * storage-permission check; then setAsWallpaper either streams the asset to WallpaperManager or
 * copies it to public Pictures storage, registers it with MediaStore and offers it to a chooser.
 * The wallpaperPending flag is shared with WallpaperReceiver, which shows a success toast on the
 * next wallpaper-changed broadcast after a direct set.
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

public class Gallery158182 extends AndromoActivity implements OnPhotoClickListener {
    /**
     * Static so the static nested PhotoViewHolder can read it; it is true here, so the share entry
     * is always offered.
     */
    private static boolean shareEnabled = true;
    /**
     * Evaluated once when the class loads; it gates both the wallpaper menu entry and
     * setAsWallpaper.
     */
    private static boolean wallpaperEnabled = !DeviceFeatures.isWallpaperDisabled();
    /**
     * Shared by all instances; it is used only to answer isParentReachable.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
    PhotoAdapter photoAdapter;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * Request code used by the rationale dialog; it is set to 2 before asking, so the result
     * reaches case 2 of onRequestPermissionsResult.
     */
    int permissionRequestCode;
    /**
     * Position remembered across the asynchronous permission request, so the result callback can
     * resume setAsWallpaper on the same photo.
     */
    private int selectedPosition;
    /**
     * Final and created in the constructor, so the instance registered in onCreate is the same one
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver;
    /**
     * Cell edge length in pixels; it and spanCount stay zero until onCreate measures the display.
     */
    private int itemSize;
    private int spanCount;
    /**
     * 1 selects a grid with spacing decoration; 0 or any other value selects a vertical list.
     */
    private int layoutMode;

    public Gallery158182() {
        itemSize = 0;
        spanCount = 0;
        layoutMode = 1;
        wallpaperReceiver = new WallpaperReceiver();
    }

    private Uri copyImageToPictures(int pos, boolean isWallpaper) {
        File imageFile = null;
        Uri dstUri = null;
        String photoPath = getPhotoPath(pos);
        if (photoPath != "") {
            Uri srcUri = Uri.parse(photoPath);
            if (srcUri != null) {
                String srcFile = srcUri.getLastPathSegment();
                // The extension keeps its dot: "sunset.png" gives ".png", and a segment without a
                // dot gives "".
                String extension = srcFile.lastIndexOf(".") >= 0 ? srcFile.substring(srcFile.lastIndexOf(".")) : "";
                String baseName;
                // Wallpaper copies are named "wallpaper" plus the source extension, so
                // "sunset.png" becomes "wallpaper.png", or "wallpaper1.png" if that name is taken.
                if (isWallpaper) {
                    baseName = "wallpaper";
                    if (srcFile != null && !"".equals(srcFile)) {
                        extension = srcFile.lastIndexOf(".") >= 0 ? srcFile.substring(srcFile.lastIndexOf(".")) : "";
                    } else {
                        extension = ".jpg";
                    }
                } else if (srcFile != null && !"".equals(srcFile)) {
                    baseName = srcFile;
                } else {
                    baseName = "image";
                    extension = ".jpg";
                }

                File pictures;
                String picturesDir;
                // Below API 8 the public Pictures directory lookup is not available, so the same
                // folder path is built by hand from the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Doraemon Tone");
                } else {
                    pictures = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Doraemon Tone");
                }
                // Creates the folder and any missing parents, so copyStream has a directory to
                // write into.
                if (!pictures.exists()) {
                    pictures.mkdirs();
                }
                picturesDir = pictures.getAbsolutePath();
                if (picturesDir != null) {
                    picturesDir = uniqueFilePath(picturesDir, baseName, extension);
                }
                if (picturesDir != null) {
                    dstUri = Uri.parse(picturesDir);
                    if (dstUri != null) {
                        imageFile = new File(dstUri.getPath());
                    }
                }

                if (imageFile != null) {
                    AssetFileDescriptor src;
                    try {
                        // A failure opening or copying the asset lands in the catch below.
                        src = getResources().getAssets().openFd(photoPath);
                        Gallery158182.copyStream(src, imageFile);
                        // Asks the media scanner to index the new file, so gallery apps and the
                        // MediaStore lookup in setAsWallpaper can find it.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, dstUri);
                        sendBroadcast(intent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        imageFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        return dstUri;
    }


    private static String uniqueFilePath(String baseDirectory, String desiredSimpleName, String extension) {
        String simpleName = desiredSimpleName + extension;
        File file = new File(baseDirectory, simpleName);
        int i = 0;
        while (file.exists()) {
            i++;
            simpleName = desiredSimpleName + i + extension;
            file = new File(baseDirectory, simpleName);
        }
        return "file://" + baseDirectory + File.separator + simpleName;
    }


    /**
     * Copies the whole asset into dst in 8192-byte chunks until read returns -1, overwriting any
     * existing file. Both streams are closed in finally, even after a failure, and any IOException
     * from copying or closing is logged and rethrown to the caller.
     */
    private static void copyStream(AssetFileDescriptor src, File dst) throws IOException {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            byte[] buf = new byte[8192];
            in = new BufferedInputStream(src.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dst));
            while (true) {
                int len = in.read(buf);
                if (len == -1) {
                    break;
                }
                out.write(buf, 0, len);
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
            } catch (IOException ioe2) {
                ioe2.printStackTrace();
                throw ioe2;
            }
        }
    }

    /**
     * Maps a grid position to the asset path of the full-size photo from the photo_files array, or
     * returns "" when that entry is blank; position must lie within the array, or indexing throws.
     */
    private String getPhotoPath(int position) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery158182_photo_files);
        if (!"".equals(photoFiles[position])) {
            return "Gallery158182/gallery_821210_671848_158182/" + photoFiles[position];
        }else {
            return "";
        }
    }

    /**
     * Uses one of two routes. On releases before Gingerbread without a chooser, the asset is
     * streamed straight to WallpaperManager. Otherwise the image is copied to shared storage,
     * given a MediaStore content Uri and offered to other apps through an ATTACH_DATA chooser.
     * Nothing happens when wallpaper support is off or the asset path is empty.
     */
    private void setAsWallpaper(int position) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.usesChooser()) {
                String image = getPhotoPath(position);
                if (image != "") {
                    try (InputStream stream = getResources().getAssets().open(image)) {
                        // Set before setStream because the wallpaper-changed broadcast can arrive
                        // once the stream is applied; WallpaperReceiver then shows the success
                        // toast and clears the flag.
                        wallpaperPending = true;
                        WallpaperManager.getInstance(this).setStream(stream);
                        getActivityTitleForAnalytics();
                    } catch (IOException ioe) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            if (wallpaperEnabled) {
                String image = getPhotoPath(position);
                if (image != "") {
                    // The copy gives other apps a real file path that can be matched to a
                    // MediaStore row.
                    Uri myPictureUri = copyImageToPictures(position, wallpaperEnabled);
                    File myPicture = new File(myPictureUri.getPath());
                    String filePath = myPicture.getAbsolutePath();
                    Uri uri = null;
                    // Looks for an existing MediaStore row whose _data column equals the copied
                    // file's absolute path, so its id can be reused.
                    Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{filePath}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        // Builds the images content Uri with the row's _id appended; for example,
                        // id 42 gives a Uri ending in /42.
                        uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                    } else if (myPicture.exists()) {
                        ContentValues values = new ContentValues();
                        values.put("_data", filePath);
                        uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    // Without a content Uri there is nothing to hand to the chooser, so the
                    // request ends silently.
                    if (uri == null) {
                        return;
                    }

                    // ATTACH_DATA hands the image to whichever app the user picks to use it, such
                    // as a wallpaper or contact-photo setter.
                    Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                    intent.setDataAndType(uri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // The read and write grants let the receiving app open the image.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK lets the chosen app start in its own task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooser);
                        return;
                    } catch (ActivityNotFoundException e) {
                        // When no app accepts ATTACH_DATA, the WallpaperHelper fallback is tried
                        // first, and only then the direct WallpaperManager route.
                        if (WallpaperHelper.hasFallbackHandler()) {
                            WallpaperHelper.openFallbackHandler(this);
                            return;
                        }
                        // no activity can handle the image, so set the asset directly
                        try {
                            if (image != "") {
                                // Same order as the first branch: the flag is raised before the
                                // stream is applied, so the receiver can report success.
                                wallpaperPending = true;
                                try (InputStream stream = getResources().getAssets().open(image)) {
                                    WallpaperManager.getInstance(this).setStream(stream);
                                }
                                getActivityTitleForAnalytics();
                            }
                        } catch (IOException ioe) {
                            wallpaperPending = false;
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        } catch (NullPointerException npe) {
                        }
                    }
                }
            }
        }

    }

    /**
     * Opens the detail screen for the tapped photo. The class is looked up by name at run time,
     * and if it is absent the tap is ignored; the position travels as the "index_position" extra.
     */
    @Override
    public final void onPhotoClick(int position) {
        try {
            Class nextActivity = Class.forName("com.dalridex.doraemon.ringtones.offline.Gallery158182_Content");
            Intent in = new Intent(this, nextActivity);
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing detail screen instead of stacking another.
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            in.putExtra("index_position", position);
            ActivityLauncher.launch(this, in);
        } catch (ClassNotFoundException cnfe) {}
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery158182_activity_title);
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
        // Delegates to the shared static helper, passing "material" as given.
        return navigationHelper.isParentReachable(this, "material");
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
     * The item id carries the adapter position and the group id carries the action (1 for
     * wallpaper, 3 for share), as set up in PhotoViewHolder.onCreateContextMenu. An id of -1,
     * which also matches RecyclerView.NO_POSITION, is left to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (wallpaperEnabled) {
                    // Request code and position are stored before any asynchronous prompt, so
                    // onRequestPermissionsResult can resume with the same photo.
                    permissionRequestCode = 2;
                    selectedPosition = position;
                    // This branch runs only while write access to external storage is missing.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // When the user has denied before, a rationale dialog comes first, and the
                        // system request is made only if OK is pressed; cancel or any other button
                        // leaves without asking.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            String rationale = getString(R.string.file_save_permission_request);
                            final DialogInterface.OnClickListener yesNoClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            return;
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(Gallery158182.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                            return;
                                        default:
                                            return;
                                    }
                                }
                            };
                            new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, yesNoClickListener).setNegativeButton(android.R.string.cancel, yesNoClickListener).create().show();
                            return true;
                        }
                        // No rationale is needed, so the request is made directly, and its result
                        // arrives in onRequestPermissionsResult under code 2.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                        return true;
                    }
                    // Permission is already held, so the wallpaper is set at once.
                    setAsWallpaper(selectedPosition);
                    return true;
                }
            case 2:
                return true;
            case 3:
                if (shareEnabled) {
                    Intent messageIntent = null;
                    if (shareEnabled) {
                        // Shares through a content Uri built from the provider authority plus the
                        // asset path, so no copy to storage is made here.
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("image/jpeg");
                        final String photoPath = getPhotoPath(position);
                        if (photoPath != "") {
                            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.dalridex.doraemon.ringtones.offline.provider.FileAssetProvider/" + photoPath));
                            messageIntent = Intent.createChooser(sendIntent, getString(R.string.share_using));
                        } else {
                            messageIntent = null;
                        }
                    }
                    // An empty asset path leaves messageIntent null, so nothing starts, but the
                    // item still counts as handled.
                    if (messageIntent != null) {
                        startActivity(messageIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the receiver stays active while
        // another app's chooser is in front.
        registerReceiver(wallpaperReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));
        // -1 marks the ad space id as not yet read; it is fetched from AppSettings once per
        // instance.
        if (adSpaceId == -1) {
            adSpaceId = AppSettings.getAdSpaceId(this);
        }
        setToolbarTitle(R.string.Gallery158182_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (recyclerView != null) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // fit at least three thumbnails along the shorter side, then stretch them to fill the width
            itemSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            spanCount = display.getWidth() / itemSize;
            // Rounds the column count up. On a 1920×1080 display itemSize starts at 360 and
            // 1920/360 gives 5 with 5.33 remaining, so spanCount becomes 6 and itemSize shrinks to
            // 1920/6 = 320. On 1080×1920 it stays at 3 columns of 360.
            if (((double) spanCount) < display.getWidth() / ((double) itemSize)) {
                spanCount++;
            }
            // Recomputed so that spanCount cells fit the width without overflow; integer division
            // may leave a few pixels unused.
            itemSize = display.getWidth() / spanCount;
            // The RecyclerView's own size does not depend on adapter contents, so it can skip
            // relayout when items change.
            recyclerView.setHasFixedSize(true);
            switch (layoutMode) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, spanCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);
            // The adapter receives the final itemSize to make every cell square, with this
            // activity as the click listener.
            photoAdapter = new PhotoAdapter(this, itemSize, this);
            if (layoutMode == 1) {
                // Spacing between cells is added only in grid mode.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0f));
            }
            recyclerView.setAdapter(photoAdapter);
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the ad load into contentAdLayout when the base class signals a delayed load.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; without it the receiver would outlive the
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
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(selectedPosition);
                    return;
                }
                return;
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

    int adSpaceId = -1;
    private int lastIndex = -1;
    /**
     * Raised just before a direct WallpaperManager set and cleared by WallpaperReceiver or on
     * failure; the chooser route itself never raises it, so no toast follows there.
     */
    private boolean wallpaperPending = false;

    /**
     * An inner class, so it can read and clear the activity's wallpaperPending flag. It reacts to
     * any wallpaper change but only shows a toast when this activity started one.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        private WallpaperReceiver() {}

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Binds thumbnails from the photo_index_files array, while context actions resolve the full
     * image for the same position through getPhotoPath on the photo_files array.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {
        /**
         * Holds a string-array resource id read once in the constructor; photoFiles does not
         * change after that.
         */
        int layoutResId = R.array.Gallery158182_photo_index_files;
        String[] photoFiles;
        Resources resources;
        private ImageLoader imageCache = null;
        private final LayoutInflater inflater;
        private OnPhotoClickListener listener;
        private int itemSize;

        public PhotoAdapter(Context context, int size, OnPhotoClickListener listener) {
            this.inflater = LayoutInflater.from(context);
            imageCache = ImageLoader.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(layoutResId);
            itemSize = size;
            this.listener = listener;
        }

        @Override
        public final int getItemCount() {
            // One cell per thumbnail entry.
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
            if (photoHolder != null && photoHolder.thumbnail != null) {
                final String thumbnailUrl = "Gallery158182/gallery_821210_671848_158182/" + photoFiles[position];
                ImageLoadTask task = new ImageLoadTask(photoHolder.thumbnail, thumbnailUrl);
                photoHolder.thumbnail.setTag(thumbnailUrl);
                BitmapDrawable cached = imageCache.loadDrawable(thumbnailUrl, task);
                if (cached != null) {
                    photoHolder.thumbnail.setImageDrawable(cached);
                    photoHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            PhotoViewHolder holder = new PhotoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false), itemSize, listener);
            return holder;
        }

        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private OnPhotoClickListener listener;

            public PhotoViewHolder(View itemView, int size, OnPhotoClickListener listener) {
                super(itemView);
                this.listener = listener;
                itemView.setOnClickListener(this);
                // The context menu is wired only if at least one of its actions is enabled;
                // otherwise a long press shows nothing.
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }
                this.thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                if (this.thumbnail != null) {
                    // Makes the thumbnail a square of size pixels on each side.
                    this.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                }
            }

            @Override
            public final void onClick(View view) {
                if (this.listener != null) {
                    this.listener.onPhotoClick(getAdapterPosition());
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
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
