/*
 * Shows a grid or list of photo thumbnails read from bundled assets, and lets the user open a
 * photo, set it as wallpaper or share it. onCreate sizes the thumbnails from the display and
 * passes the size to PhotoAdapter. Its view holders forward taps to onPhotoClick. They also build
 * a long-press menu: the group id picks the action in onContextItemSelected and the item id
 * carries the adapter position. Setting a wallpaper first asks for the storage-write permission,
 * then either streams the asset to WallpaperManager or exports it to the public Pictures folder
 * and offers an attach-data chooser. The wallpaperPending flag is shared with WallpaperReceiver,
 * which shows a success toast only after a stream-based set.
 */
package com.dalridex.doraemon.ringtones.offline;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.provider.BaseColumns;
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

public class Gallery158183 extends AndromoActivity implements OnPhotoClickListener {
    // indicates if photo sharing should be enabled
    private static boolean shareEnabled = true;
    // indicates if photo as wallpaper should be enabled
    private static boolean wallpaperEnabled = !DeviceFeatures.isWallpaperDisabled();
    /**
     * Shared by every instance of this activity and used only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
    /**
     * -1 means not yet read; onCreate fills it once from AppSettings.
     */
    int adSlotCount = -1;
    private int selectedIndex = -1;
    /**
     * True from just before WallpaperManager.setStream until the receiver sees the change
     * broadcast or the set fails.
     */
    private boolean wallpaperPending = false;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only reacts while the activity
     * exists.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    PhotoAdapter adapter;
    /**
     * Square thumbnail side in pixels, computed in onCreate from the display size and spanCount.
     */
    private int itemWidth = 0;
    private int spanCount = 0;
    private int layoutMode = 1; // 0 - LIST, 1 - GRID
    /**
     * Set to 2 before asking for permission; onRequestPermissionsResult only acts on code 2.
     */
    int permissionRequestCode;
    /**
     * Keeps the long-pressed position across the asynchronous permission request, so
     * setAsWallpaper can run once the result arrives.
     */
    private int selectedPosition;

    private Uri exportImage(int photoIndex, boolean isWallpaper) {
        String photoAssetPath = getPhotoAssetPath(photoIndex);
        if (photoAssetPath == "")  {
            return null;
        }
        Uri uri = Uri.parse(photoAssetPath);
        if (uri == null) {
            return null;
        }

        String fileName = uri.getLastPathSegment();
        // Keeps the dot and takes the text after the last one, so "a.b.jpg" gives ".jpg". A name
        // with no dot gives an empty extension.
        String extension = fileName.lastIndexOf(".") >= 0 ? fileName.substring(fileName.lastIndexOf(".")) : "";

        if (isWallpaper) {
            if (fileName != null && !"".equals(fileName)) {
                extension = fileName.lastIndexOf(".") >= 0 ? fileName.substring(fileName.lastIndexOf(".")) : "";
                fileName = "wallpaper";
            } else {
                fileName = "wallpaper";
                extension = ".jpg";
            }
        } else {
            if (fileName == null || "".equals(fileName)) {
                fileName = "image";
                extension = ".jpg";
            }
        }

        File path;
        // The public Pictures directory lookup exists only from API level 8; older releases build
        // the same path by hand from the storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            final File parent = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            path = new File(parent, File.separator + "Doraemon Tone");
        } else {
            path = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Doraemon Tone");
        }

        // Creates the folder and any missing parents on the first export.
        if (!path.exists()) {
            path.mkdirs();
        }
        String pathFile = path.getAbsolutePath();
        if (pathFile != null) {
            pathFile = buildUniqueFileUri(pathFile, fileName, extension);
        }

        // get a reference to the destination file to which the image asset will be exported
        Uri destUri = null;
        if (pathFile != null) {
            destUri = Uri.parse(pathFile);
        }
        File file = null;
        if (destUri != null) {
            file = new File(destUri.getPath());
        }

        // do the exporting
        if (file != null) {
            try {
                copyAssetToFile(getResources().getAssets().openFd(photoAssetPath), file);
                // Asks the media scanner to index the new file, so it shows up in galleries and in
                // MediaStore, which setAsWallpaper later queries by path.
                final Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destUri);
                this.sendBroadcast(mediaScannerIntent);
                return destUri;
            } catch (IOException e) {
                e.printStackTrace();
                // Removes a partly written file so a broken image is not left behind.
                file.delete();
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
        }

        return destUri;
    }

    private static String buildUniqueFileUri(String path, String name, String extension) {
        String result = name + extension;
        File file = new File(path, result);

        int counter = 0;
        while (file.exists()) {
            result = name + ++counter + extension;
            file = new File(path, result);
        }

        return "file://" + path + File.separator + result;
    }

    /**
     * Streams the asset into dest in 8 KB chunks. Any read or write error is printed and rethrown
     * to the caller. The buffered output reaches the file only when the stream is closed in the
     * finally block.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFd, File dest) throws IOException {
        byte[] buffer = new byte[8192];
        int length;
        InputStream input = null;
        OutputStream output = null;

        try {
            input = new BufferedInputStream(assetFd.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(dest));

            // read returns -1 at end of stream; each pass writes exactly the bytes read, so the
            // last, shorter chunk is not padded.
            while ((length = input.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Maps a position to the full-size photo asset path, or "" when the array entry is empty.
     * photoIndex must lie within the array, or indexing throws. Position n here names the full
     * photo for the n-th thumbnail, which PhotoAdapter reads from a separate array.
     */
    private String getPhotoAssetPath(int photoIndex) {
        String[] files = getResources().getStringArray(R.array.Gallery158183_photo_files);
        if (!"".equals(files[photoIndex])) {
            return "Gallery158183/gallery_821210_671848_158183/" + files[photoIndex];
        }
        return "";
    }

    /**
     * Sets the photo asset indicated by photoIndex as the device wallpaper
     *
     * @param photoIndex the index of the photo to set as wallpaper
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void setAsWallpaper(int photoIndex) {
        if (wallpaperEnabled) {
            // Below API 9, and when WallpaperHelper reports no chooser, the asset is streamed
            // straight into WallpaperManager. Otherwise it is exported and handed to another app
            // through a chooser.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.usesChooser()) {
                String photo = getPhotoAssetPath(photoIndex);
                if (photo != "") {
                    try (InputStream is = getResources().getAssets().open(photo)) {
                        // The flag is raised before setStream so that the change broadcast it
                        // triggers finds it set and shows the success toast.
                        wallpaperPending = true;

                        WallpaperManager wp = WallpaperManager.getInstance(this);
                        wp.setStream(is);

                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        // On failure the flag is cleared, so a later wallpaper change from
                        // elsewhere does not show a false success toast.
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                if (wallpaperEnabled) {
                    String photo = getPhotoAssetPath(photoIndex);
                    if (photo != "") {

                        // wallpaperEnabled is true on this path, so the export uses the
                        // "wallpaper" base name.
                        Uri uri = exportImage(photoIndex, wallpaperEnabled);

                        // mark this Uri as an image to be set as wallpaper
                        File file = new File(uri.getPath());
                        String filePath = file.getAbsolutePath();
                        String[] projection = new String[]{BaseColumns._ID};

                        // Match on the file path
                        String selection = MediaStore.Images.ImageColumns.DATA + "=? ";
                        String[] selectionArgs = new String[]{filePath};

                        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);

                        // If match found, use the content based URI instead
                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                            // The row id is appended to the images collection Uri; id 42, for
                            // example, gives the collection Uri followed by /42.
                            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (file.exists()) {
                            // Create a new ContentValues object with the data we need
                            ContentValues values = new ContentValues();
                            // When the scanner has not yet indexed the file, a row is inserted for
                            // its path to obtain a content Uri right away.
                            values.put(MediaStore.Images.Media.DATA, filePath);

                            // Request an insert so we can pick up a new content based URI
                            uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        } else {
                            // With no row and no file there is nothing to hand over, so the
                            // chooser is skipped below.
                            uri = null;
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (uri != null) { // only launch intent if we successfully exported the asset to a file
                            // create the intent
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(uri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // Lets the chosen app read the content Uri it receives.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            // The chooser is started as a new task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            getActivityTitleForAnalytics();

                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {  // fall back when no activity handles the chooser intent
                                if (WallpaperHelper.hasFallbackHandler())
                                    WallpaperHelper.openFallbackHandler(this);
                                else {
                                    try {
                                        final String photo2 = getPhotoAssetPath(photoIndex);
                                        if (photo2 != "") {
                                            try (InputStream is = getResources().getAssets().open(photo2)) {
                                                wallpaperPending = true;
                                                WallpaperManager wp = WallpaperManager.getInstance(this);
                                                wp.setStream(is);
                                                getActivityTitleForAnalytics();
                                            } catch (IOException ioe) {
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException npe) {
                                        // NO-OP
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPhotoClick(int photoIndex) {
        try {
            // The detail screen is loaded by name at runtime; if that class cannot be found, the
            // tap does nothing.
            Class<?> clazz = Class.forName("com.dalridex.doraemon.ringtones.offline.Gallery158183_Content");
            Intent intent = new Intent(this, clazz);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The detail screen reads the tapped position from the "index_position" extra;
            // CLEAR_TOP reuses an existing instance already on the stack.
            intent.putExtra("index_position", photoIndex);
            ActivityLauncher.launch(Gallery158183.this, intent);
        } catch (ClassNotFoundException e) {
            // ignored
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same string is the toolbar title set in onCreate.
        return getString(R.string.Gallery158183_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper, passing the "material" string as given.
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu built in PhotoViewHolder stores the adapter position as the item id and the
        // action as the group id: 1 for wallpaper, 3 for share. NO_POSITION comes from a holder no
        // longer bound to data and goes to the base class.
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 1: // set as wallpaper
                {
                    if (!wallpaperEnabled)
                        return true;

                    // Code and position are stored first, because the permission result arrives
                    // later in onRequestPermissionsResult.
                    permissionRequestCode = 2;
                    selectedPosition = position;

                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // OK and Cancel share one listener, but only the positive button requests
                        // the permission; Cancel just closes the dialog.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            final String message = getString(R.string.file_save_permission_request);
                            final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE: {
                                            ActivityCompat.requestPermissions(Gallery158183.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    permissionRequestCode);
                                        }
                                        break;
                                    }
                                }
                            };

                            new android.support.v7.app.AlertDialog.Builder(this)
                                    .setMessage(message)
                                    .setPositiveButton(android.R.string.ok, okListener)
                                    .setNegativeButton(android.R.string.cancel, okListener)
                                    .create()
                                    .show();
                        } else {
                            // The literal 2 matches permissionRequestCode and the case handled in
                            // onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                        }
                        // Consumes the click while waiting; the wallpaper is set only after the
                        // permission is granted.
                        return true;
                    } else {
                        // The permission is already held, so the wallpaper is set at once.
                        setAsWallpaper(selectedPosition);
                    }
                    break;
                }
                case 2:
                    // Group 2 is consumed without any action.
                    return true;
                case 3: // share
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (shareEnabled) {
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            // The MIME type is fixed as image/jpeg whatever the asset's extension.
                            shareIntent.setType("image/jpeg");
                            // only image assets can be shared
                            String photo = getPhotoAssetPath(position);
                            if (photo != "") {
                                // The stream Uri is the app's file asset provider authority
                                // followed by the asset path, so the receiving app reads the photo
                                // straight from the bundled assets without any export.
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.dalridex.doraemon.ringtones.offline.provider.FileAssetProvider/" + photo));
                                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                            } else {
                                shareIntent = null;
                            }
                        }

                        if (shareIntent != null) { // only launch intent if we've successfully generated it
                            startActivity(shareIntent);
                        }
                        return true;
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // True tells the menu system the selection was handled.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before any wallpaper action can start, so the success broadcast is never
        // missed while the activity is alive.
        registerReceiver(wallpaperReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));

        if (adSlotCount == -1) {
            adSlotCount = AppSettings.getAdSlotCount(this);
        }

        setToolbarTitle(R.string.Gallery158183_activity_title);

        // get a reference to the content's recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        if (recyclerView != null) {
            // This local shadows the field; it is copied into this.layoutManager once chosen.
            RecyclerView.LayoutManager layoutManager;

			/* set up the image width for thumbnail creation:
			 * - the thumbnail width starts at a third of the smaller display dimension
			 * - the number of columns is the display width divided by that width, rounded up
			 * - the thumbnail width is then the display width divided by the number of columns
			 */
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            int numColumns = 3;
            itemWidth = Math.min(display.getWidth() / numColumns, display.getHeight() / numColumns);

            // compute number of columns that should come up on each line
            spanCount = ((display.getWidth() / itemWidth) < ((double) display.getWidth() / (double) itemWidth)) ? (display.getWidth() / itemWidth) + 1 : display.getWidth() / itemWidth;

            // re-adjust the size of the item element to adjust for margins
            itemWidth = display.getWidth() / spanCount;

            // Lets RecyclerView skip resizing itself when items change, since its size does not
            // depend on the adapter contents.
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
            this.layoutManager = layoutManager;

            recyclerView.setLayoutManager(layoutManager);
            // The adapter receives the final itemWidth, so every thumbnail is a square of that
            // side.
            adapter = new PhotoAdapter(this, itemWidth, this);
            if (layoutMode == 1) {
                // Spacing is added only in grid mode, between columns and rows.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0f));
            }
            recyclerView.setAdapter(adapter);
        }

        // add ad to layout
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // add ad to layout
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches the registration in onCreate; without it the receiver would stay registered
        // after the activity is gone.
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
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Runs the wallpaper action for the position stored before the request; a
                    // denied request leaves the menu action without effect.
                    setAsWallpaper(selectedPosition);
                }
                return;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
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
     * Supplies one square thumbnail per entry of the photo_index_files array, loaded through the
     * shared ImageLoader. Taps and menu creation are left to each PhotoViewHolder, which reports
     * back to the OnPhotoClickListener the adapter was given.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {

        /**
         * View Holder for the photo tiles
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private OnPhotoClickListener clickListener;

            /**
             * The thumbnail is resized to imageDim by imageDim. A long-press menu is attached only
             * when wallpaper or share is enabled, so with both off the long press does nothing.
             */
            public PhotoViewHolder(View view, int imageDim, OnPhotoClickListener cl) {
                super(view);
                this.clickListener = cl;
                view.setOnClickListener(this);
                if (wallpaperEnabled || shareEnabled)
                    view.setOnCreateContextMenuListener(this);

                thumbnail = (ImageView) view.findViewById(R.id.thumbnail);

                if (thumbnail != null) {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageDim, imageDim);
                    thumbnail.setLayoutParams(lp);
                }
            }

            @Override
            public void onClick(View view) {
                // The adapter position is passed as the photo index; it can be NO_POSITION while
                // the holder is not bound.
                if (clickListener != null)
                    clickListener.onPhotoClick(getAdapterPosition());
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                // The position becomes each item's id and the group ids 1 and 3 select the action,
                // matching the switch in onContextItemSelected.
                int position = getAdapterPosition();

                menu.setHeaderTitle(R.string.photo_context_menu_title);

                if (wallpaperEnabled)
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                if (shareEnabled)
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
            }
        }

        private final LayoutInflater inflater;
        private OnPhotoClickListener clickListener;
        private int thumbnailSize;
        String[] photoFiles;
        private ImageLoader imageLoader = null;
        Resources resources;
        /**
         * The thumbnail list; its length sets the item count, and its order must match the
         * full-size photo array used by getPhotoAssetPath.
         */
        int photoFilesArrayId = R.array.Gallery158183_photo_index_files;

        /**
         * Constructor that takes in a context as an argument, which is used to extract resources like the photo files
         *
         * @param context An instance of a valid context
         * @param photoWidth The desired width of the photo thumbnails
         * @param cl The listener notified when a photo is clicked
         */
        public PhotoAdapter(Context context, int photoWidth, OnPhotoClickListener cl) {
            inflater = LayoutInflater.from(context);
            // One loader instance is shared for the context, so cached drawables can be reused
            // across binds.
            imageLoader = ImageLoader.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoFilesArrayId);

            thumbnailSize = photoWidth;
            clickListener = cl;
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
            if (photoHolder != null && photoHolder.thumbnail != null) {
                // Uses the same asset folder as getPhotoAssetPath, but the file names come from
                // the thumbnail array.
                final String imageName = "Gallery158183/gallery_821210_671848_158183/" + photoFiles[position];
                ImageLoadTask imageLoadTask = new ImageLoadTask(photoHolder.thumbnail, imageName);
                // The tag names the asset requested for this view. It is cleared only when
                // loadDrawable returns a drawable at once, and the view is then filled right away.
                photoHolder.thumbnail.setTag(imageName);
                final BitmapDrawable image = imageLoader.loadDrawable(imageName, imageLoadTask);
                if (image != null) {
                    photoHolder.thumbnail.setImageDrawable(image);
                    photoHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every item uses the grid entry layout, whichever layout mode was chosen.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(view, thumbnailSize, clickListener);
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that holds the recycler and ad container which onCreate looks up by
        // id.
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Wallpaper receiver class - receives wallpaper change broadcasts to inform user of the result of his/her action
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Only a change that follows a stream-based set shows the toast. The flag is then
            // cleared, so each such set gives at most one toast, and changes made elsewhere give
            // none.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}
