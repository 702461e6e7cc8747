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
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * This class uses a "ViewPager" in conjunction with a FragmentStatePagerAdapter to
 * swipe between fragments for each photo in the gallery.
 */
public class Gallery158178_Content extends AndromoActivity implements ViewPager.OnPageChangeListener
{

    /**
     * Registered in onCreate and unregistered in onDestroy, so it receives wallpaper broadcasts
     * for the whole life of the activity, including while it is stopped.
     */
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;
    int selectedPosition = -1;
    private int storagePermissionRequestCode;
    private boolean useIntentIndex = true;
    /**
     * Off on low-memory devices. That hides both wallpaper menu entries and turns setPhotoAs into
     * a no-op.
     */
    private boolean wallpaperEnabled = !DeviceFeatures.isWallpaperDisabled();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;
    private boolean wallpaperPending = false;
    /**
     * Field initialisers run in textual order, so captionsEnabled must stay declared above this
     * line. Moved below, this would read false.
     */
    private boolean captionsVisible = captionsEnabled;
    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();
    private ImageLoader imageLoader = null;

    /**
     * Get the title of the current activity.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Gallery158178_activity_title);
    }

    /**
     * Get the type of the current activity.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Photo";
    }

    /**
     * Get the resource ID of the style for detail activities.
     */
    @Override
    protected int getDetailOverridesResId()
    {
        // Use the pinned variant of the unpinned detail styles.
        int result = super.getDetailOverridesResId();
        // Only the two unpinned styles are remapped; any other style is returned unchanged.
        if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
            result = R.style.DetailOverrides_PinnedWithBackgroundImage;
        else if (result == R.style.DetailOverrides_UnpinnedNoImage)
            result = R.style.DetailOverrides_PinnedNoImage;
        return result;
    }

    /**
     * Should the custom window color be handled?
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Get the parent class names array for this activity.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Is the current activity a detail activity?
     */
    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    /**
     * Is the parent activity reachable?
     */
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isParentReachable(this, "material");
    }

    /**
     * Should we use the toolbar?
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Called when back is pressed.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Override onContextItemSelected so that the context menu items work
     * properly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Get the currently selected photo.
        int currentItem = viewPager.getCurrentItem();
        // Make sure it's a valid photo.
        if (currentItem != -1) {
            // Group ids must match those used in onCreateContextMenu: 1 is wallpaper and 3 is
            // share. Group 2 is consumed without any action.
            switch (item.getGroupId()) {
            case 1:
                if (wallpaperEnabled)
                    requestStoragePermissionThenSet();
                break;
            case 2:
                break;
            case 3:
                if (shareEnabled) {
                    Intent shareIntent = createShareIntent(currentItem);
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            // Reached only for groups 1 to 3. Other groups and an item of -1 fall through to the
            // base class.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * onCreate is called when the activity is first started and is used to
     * initialize the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // On a fresh start the caption flag below takes captionsEnabled. After recreation it takes
        // the saved CaptionState, defaulting to true if the key is absent.
        super.onCreate(savedInstanceState);

        // Set the title bar label using a string resource.
        setToolbarTitle(R.string.Gallery158178_activity_title);

        // Restore the caption visibility flag.
        captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true)
                : captionsEnabled;

        // Shared store handed to each photo fragment.
        imageLoader = ImageLoader.getInstance(this);

        // Register a broadcast receiver for wallpaper change events.
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Must stay unconditional. onDestroy always unregisters, and unregistering a receiver that
        // was never registered throws IllegalArgumentException.
        registerReceiver(wallpaperChangeReceiver, filter);

        // Instantiate a ViewPager and a PagerAdapter.
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        // The pager view in the layout must be a PhotoViewPager, or this cast throws. The 16 dp
        // page margin below is converted to pixels, for example 32 px at a density of 2.0.
        viewPager = (PhotoViewPager) findViewById(R.id.pager);

        // Space the pages apart and attach the adapter.
        viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources()
                .getDisplayMetrics()));
        // The adapter is attached before the intent position is applied below, because the pager
        // cannot select a page without one.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        // If the viewer was requested from an intent, it will have an
        // "index_position" value. Display the photo requested.
        if (useIntentIndex) {
            Bundle params = getIntent().getExtras();
            // -1 means no index was passed. Any other value is handed to the pager without a range
            // check here.
            int currentPhotoPosition = -1;
            if (params != null)
                currentPhotoPosition = params.getInt("index_position", -1);
            if (currentPhotoPosition != -1)
                viewPager.setCurrentItem(currentPhotoPosition, false);
        }

        // Set the ad banner.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loaded again in onDelayedAdLoad into the same layout.
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Initialize context menu (long click).
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled)
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        if (shareEnabled)
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }

    /**
     * Initialize the contents of the Activity's options menu.
     *
     * @param menu
     *            The options menu in which you place your items.
     *
     * @return
     * <p>
     * The result of the base implementation.
     * </p>
     * 
     * @see #onOptionsItemSelected(MenuItem)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Items are removed after inflation rather than left out of the XML, so the menu resource
        // can stay shared. Share is added in code with R.id.share so the options handler below
        // matches it.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsEnabled)
                menu.removeItem(R.id.captions);
            if (!wallpaperEnabled)
                menu.removeItem(R.id.set_as_wallpaper);
        }

        if (shareEnabled) {
            MenuItem menuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when the delayed ad should be loaded.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * The final call you receive before your activity is destroyed.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(wallpaperChangeReceiver);
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     *
     * @param item
     *            The menu item that was selected.
     *
     * @return
     * <p>
     * boolean Return false to allow normal menu processing to proceed,
     * true to consume it here.
     * </p>
     * 
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
        case R.id.set_as_wallpaper:
            // The menu item is removed when wallpaperEnabled is false, and setPhotoAs checks the
            // flag again.
            requestStoragePermissionThenSet();
            return true;
        case R.id.captions:
            // Flip the flag (and store it for later fragments).
            captionsVisible = !captionsVisible;

            // Set the visibility of the current fragment.
            int currentFragment = viewPager.getCurrentItem();
            // Only the visible page animates. Other live fragments are updated without animation.
            // Fragments created later get captionsVisible from getItem.
            updateFragmentState(currentFragment, captionsVisible, true);

            // Store the flag in all instantiated fragments.
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                PhotoViewerFragment thisFragment;
                thisFragment = (PhotoViewerFragment) pagerAdapter.getExistingFragment(i);
                // getExistingFragment returns null for pages whose weak reference was cleared or
                // collected. Those are skipped.
                if (i != currentFragment && thisFragment != null)
                    thisFragment.setCaptionsVisible(captionsVisible, false);
            }

            return true;
        case R.id.share:
            Intent shareIntent = createShareIntent(viewPager.getCurrentItem());
            startActivity(shareIntent);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Any subclass of Activity that overrides onPause() must call through to
     * the superclass implementation.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Handle the proper response for request to set the wallpaper.
     *
     * @param requestCode
     *            The request code was provided when the request was made.
     *            This is used to determine the source of the request.
     * @param permissions
     *            The string array of permissions that were requested.
     * @param grantResults
     *            The results of the permissions being granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults)
    {
        switch (requestCode) {
        // 2 must match storagePermissionRequestCode and the literal used in
        // requestStoragePermissionThenSet. The photo used is the one current when the result
        // arrives, not when the request was made.
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setPhotoAs(viewPager.getCurrentItem());
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * This method is called after onStart() when the activity is being
     * re-initialized from a previously saved state.
     * 
     * @param savedInstanceState
     *            The data most recently supplied in Bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Read before super so the flag is already set when restored fragments apply their state.
        if (savedInstanceState != null)
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Any subclass of Activity that overrides onResume() must call through to
     * the superclass implementation.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Called to retrieve per-instance state from an activity before being
     * killed so that the state can be restored in onCreate(Bundle).
     *
     * @param savedInstanceState
     *            The Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Read back under the same key in onCreate and onRestoreInstanceState.
        if (savedInstanceState != null)
            savedInstanceState.putBoolean("CaptionState", captionsVisible);
    }

    /**
     * Called when the activity becomes visible to the user.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
    }

    /**
     * Called when the activity is no longer visible to the user, because
     * another activity has been resumed and is covering this one.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Set the layout of this activity.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.photo_main);
    }

    @Override
    public final void onPageScrollStateChanged(int state)
    {
    }

    /**
     * Applies the caption flag to both position and position + 1. updateFragmentState ignores
     * position + 1 when it lies past the last page.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        updateFragmentState(position, captionsVisible, false);
        updateFragmentState(position + 1, captionsVisible, false);
    }

    /**
     * Clears the pager's pageState field, then applies the caption flag to the page at position.
     */
    @Override
    public final void onPageSelected(int position)
    {
        // Clear the pager's state for the newly selected page.
        viewPager.pageState = null;
        // Apply the caption state to the selected page.
        updateFragmentState(position, captionsVisible, false);
    }

    /**
     * A receiver is needed in order to monitor for wallpaper change events
     * so that a Toast can be shown informing the user that their wallpaper
     * was updated.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver
    {
        /**
         * This method gets called when the wallpaper is updated.
         */
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            // Only display message if the app initiated the wallpaper change action.
            if (wallpaperPending) {
                // Shown only while wallpaperPending is set, so wallpaper changes made by other
                // apps show no Toast. The flag is reset so one attempt gives at most one Toast.
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                // Reset the "pending" flag.
                wallpaperPending = false;
            }
        }
    }

    /**
     * Pager adapter that keeps weak references to the fragments it has
     * instantiated, keyed by position.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Weak references let fragments the state adapter has dropped be collected. Entries are
         * cleared but never removed, so the map holds at most one key per page.
         */
        Map<Integer, WeakReference<Fragment>> fragmentReferences = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object)
        {
            super.destroyItem(container, position, object);
            // Only the reference is cleared; the map key stays until instantiateItem replaces it.
            WeakReference<Fragment> ref = fragmentReferences.get(position);
            if (ref != null)
                ref.clear();
        }

        @Override
        public final int getCount()
        {
            // Return the number of fragments.
            Resources resources = getResources();
            // The page count is the length of the photo_files array, re-read on every call.
            String[] imageFileNames = resources.getStringArray(R.array.Gallery158178_photo_files);
            return imageFileNames.length;
        }

        /**
         * Returns null when the position was never instantiated or its fragment has been dropped.
         */
        public final Fragment getExistingFragment(int position)
        {
            Fragment result = null;
            WeakReference<Fragment> ref = fragmentReferences.get(position);
            if (ref != null)
                result = ref.get();
            return result;
        }

        @Override
        public final Fragment getItem(int position)
        {
            Fragment result = null;
            Resources resources = getResources();
            if (resources != null) {
                // Get arrays of filenames, titles and captions.
                String[] imageFileNames = resources.getStringArray(R.array.Gallery158178_photo_files);
                // Titles and captions are indexed by the same position as file names. Both arrays
                // must be at least as long as photo_files, or this throws
                // ArrayIndexOutOfBoundsException.
                String[] photoTitles = resources.getStringArray(R.array.Gallery158178_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery158178_photo_captions);

                // Make sure the arrays were loaded.
                if (imageFileNames != null && photoTitles != null && photoCaptions != null) {
                    // Create a new fragment for the current position.
                    result = PhotoViewerFragment.newInstance("Gallery158178/gallery_821210_671848_158178/"
                                    + imageFileNames
                            [position], photoTitles[position], photoCaptions[position], captionsVisible,
                            imageLoader);
                }
            }
            return result;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position)
        {
            // The base class may return an already existing fragment. The reference is rebound
            // either way, so the map always points at the live instance.
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) object;
                WeakReference<Fragment> ref = fragmentReferences.get(position);
                if (ref != null)
                    ref.clear();
                WeakReference<Fragment> newRef = new WeakReference<Fragment>(fragment);
                // Associate the fragment with the position.
                fragmentReferences.put(position, newRef);
            }
            return object;
        }

    }

    /**
     * Builds a chooser around an ACTION_SEND for image/jpeg, whatever the file extension. Returns
     * null when the photo has no asset path.
     */
    @SuppressWarnings("deprecation")
    private Intent createShareIntent(int currentItem)
    {
        Intent shareIntent = null;
        if (shareEnabled) {
            if (shareEnabled) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                String imageFilePath = getPhotoAssetPath(currentItem);
                if (imageFilePath != "") {
                    Uri uri = Uri.parse("content://com.dalridex.doraemon.ringtones.offline.provider.FileAssetProvider/"
                            + imageFilePath);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                } else {
                    shareIntent = null;
                }
            }
            if (shareIntent != null)
                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
        }
        return shareIntent;
    }

    /**
     * Returns "" for a position outside the array or an empty entry. Every caller treats "" as "no
     * photo".
     */
    private String getPhotoAssetPath(int currentItem)
    {
        String result = "";
        Resources resource = getResources();
        String[] photoPaths = resource.getStringArray(R.array.Gallery158178_photo_files);
        // This folder prefix must match the one used in getItem.
        if (currentItem >= 0 && currentItem < photoPaths.length)
            if (!"".equals(photoPaths[currentItem]))
                result = "Gallery158178/gallery_821210_671848_158178/" + photoPaths[currentItem];
        return result;
    }

    /**
     * Before API 9, and only when WallpaperHelper is unsupported, the asset is streamed straight
     * into WallpaperManager. Otherwise it is exported to shared storage and offered through an
     * ACTION_ATTACH_DATA chooser.
     */
    @SuppressWarnings("deprecation")
    private void setPhotoAs(int currentPhoto)
    {
        // Make sure setting is permitted.
        if (wallpaperEnabled) {
            // Devices before Gingerbread without WallpaperHelper support set the wallpaper directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.usesChooser()) {
                String wallpaperImagePath = getPhotoAssetPath(currentPhoto);
                if (wallpaperImagePath != "") {
                    try (InputStream inputStream = getResources().getAssets().open(wallpaperImagePath)) {
                        // Mark the attempt as pending so the wallpaper changed broadcast
                        // receiver can update the user via a Toast that it was successful.
                        wallpaperPending = true;

                        // Set the wallpaper.
                        // wallpaperPending is set before this call so the receiver sees it when
                        // the change broadcast arrives. On IOException it is reset and a failure
                        // Toast is shown.
                        WallpaperManager.getInstance(this).setStream(inputStream);
                        getActivityTitleForAnalytics();
                    } catch (IOException ex) {
                        // Setting the wallpaper failed.
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                if (wallpaperEnabled) {
                    // Otherwise hand the image to a "set as" chooser.
                    String imageFilePath = getPhotoAssetPath(currentPhoto);
                    if (imageFilePath != "") {
                        // Get a content URI for the selected image file.
                        Uri exportedUri = exportPhotoToPictures(currentPhoto, wallpaperEnabled);
                        File file = new File(exportedUri.getPath());
                        imageFilePath = file.getAbsolutePath();
                        ContentResolver cr = getContentResolver();
                        // The file is looked up by its DATA path. A hit reuses the existing row;
                        // otherwise a file that exists on disk is inserted. If neither applies,
                        // the URI becomes null and nothing is launched.
                        Cursor cursor = cr
                                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.MediaColumns._ID },
                                        MediaStore.MediaColumns.DATA + "=? ",
                                        new String[] { imageFilePath }, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            // A common Media ID was found, use it to build the desired URI.
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            exportedUri = Uri.withAppendedPath(baseUri, String.valueOf(id));
                        } else if (file.exists()) {
                            // The file doesn't yet exist in the MediaStore database, so register it.
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DATA, imageFilePath);
                            exportedUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        } else {
                            exportedUri = null;
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (exportedUri != null) {
                            // Build the Intent and set its data and type.
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(exportedUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // Lets the chosen app open the content URI without its own storage
                            // permission.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            // Create a chooser intent using the original intent.
                            Intent chooserIntent = Intent.createChooser(intent,
                                    getString(R.string.set_as_chooser_title));

                            // Add a flag for new task handling.
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            getActivityTitleForAnalytics();
                            // Fallback order: the chooser first, then the WallpaperHelper chooser,
                            // then setting the asset directly through WallpaperManager.
                            try {
                                // Use the chooser intent to launch the image handler app.
                                startActivity(chooserIntent);
                            } catch (ActivityNotFoundException ex) {
                                // Fall back to the WallpaperHelper chooser when available.
                                if (WallpaperHelper.hasFallbackHandler())
                                    WallpaperHelper.openFallbackHandler(this);
                                else {
                                    try {
                                        // Otherwise set the wallpaper directly.
                                        String wallpaperImagePath = getPhotoAssetPath(currentPhoto);
                                        if (wallpaperImagePath != "") {
                                            try (InputStream inputStream = getResources().getAssets()
                                                        .open(wallpaperImagePath)) {
                                                // Mark the attempt as pending so the wallpaper changed broadcast
                                                // receiver can update the user via a Toast that it was successful.
                                                wallpaperPending = true;

                                                // Set the wallpaper.
                                                WallpaperManager.getInstance(this).setStream(inputStream);
                                                getActivityTitleForAnalytics();
                                            } catch (IOException e) {
                                                // Setting the wallpaper failed.
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException e) {
                                        // Couldn't set the wallpaper; ignored.
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private Uri exportPhotoToPictures(int currentPhoto, boolean isWallpaper)
    {
        Uri toReturn = null;
        String photoAssetPath = getPhotoAssetPath(currentPhoto);
        if (photoAssetPath != "") {
            toReturn = Uri.parse(photoAssetPath);
            if (toReturn != null) {
                File imageFile = null;
                String fileName = toReturn.getLastPathSegment();
                // The extension keeps its dot. For example, cat.png gives .png.
                String fileExt = fileName.lastIndexOf(".") >= 0 ? fileName.substring(fileName.lastIndexOf(".")) : "";
                // Wallpaper exports are always named wallpaper plus the source extension, so
                // repeated exports give wallpaper.jpg, wallpaper1.jpg and so on.
                if (isWallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        fileExt = fileName.lastIndexOf(".") >= 0 ? fileName.substring(fileName.lastIndexOf(".")) : "";
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        fileExt = ".jpg";
                    }
                } else if (fileName == null || "".equals(fileName)) {
                    fileName = "image";
                    fileExt = ".jpg";
                }
                File fileDir;
                // Before Froyo the Pictures path is built by hand. Both branches end in
                // Pictures/Doraemon Tone on external storage.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
                    fileDir = new File(Environment.getExternalStorageDirectory()
                            + File.separator + "Pictures" + File.separator + "Doraemon Tone");
                else
                    fileDir = new File(Environment
                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Doraemon Tone");
                if (!fileDir.exists())
                    fileDir.mkdirs();
                String emptyUri = fileDir.getAbsolutePath();
                if (emptyUri != null) {
                    emptyUri = uniqueFileUri(emptyUri, fileName, fileExt);
                }
                if (emptyUri != null) {
                    toReturn = Uri.parse(emptyUri);
                    if (toReturn != null)
                        imageFile = new File(toReturn.getPath());
                } else {
                    toReturn = null;
                }
                if (imageFile != null) {
                    try {
                        // AssetManager.openFd works only for assets stored uncompressed in the
                        // APK; a compressed asset throws here. The IOException is printed, the
                        // partial copy removed and the failure shown; the URI is still returned.
                        copyDescriptorToFile(getResources().getAssets().openFd(photoAssetPath), imageFile);

                        // Without the scan, other apps and the MediaStore lookup in setPhotoAs may
                        // not see the new file.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, toReturn));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        imageFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        return toReturn;
    }

    private static String uniqueFileUri(String basePath, String assetName, String extension)
    {
        String uniqueFileUri = assetName + extension;
        File testFile = null;
        int fileSuffix = 0;
        testFile = new File(basePath, uniqueFileUri);
        while (testFile.exists()) {
            fileSuffix++;
            uniqueFileUri = assetName + fileSuffix + extension;
            testFile = new File(basePath, uniqueFileUri);
        }
        uniqueFileUri = "file://" + basePath + File.separator + uniqueFileUri;
        return uniqueFileUri;
    }

    /**
     * Copies the whole asset in 8192-byte chunks. Errors are printed and rethrown so the caller
     * skips the scan broadcast.
     */
    private static void copyDescriptorToFile(AssetFileDescriptor assetDescriptor, File targetFile)
            throws IOException
    {
        BufferedInputStream aIn = null;
        BufferedOutputStream aOut = null;
        try {
            // Get required input stream for asset and output stream for destination.
            aIn = new BufferedInputStream(assetDescriptor.createInputStream());
            aOut = new BufferedOutputStream(new FileOutputStream(targetFile));

            // Copy the asset to the destination in chunks.
            byte[] aBuffer = new byte[8192];
            int aBytesRead;
            // read returns -1 only at end of stream. Only aBytesRead bytes are written, so a short
            // final chunk adds no stale buffer bytes.
            while ((aBytesRead = aIn.read(aBuffer)) != -1) {
                aOut.write(aBuffer, 0, aBytesRead);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            // Close both streams.
            try {
                if (aIn != null)
                    aIn.close();
                // Closing the BufferedOutputStream flushes its last buffered bytes. Without the
                // close, the file can be left short.
                if (aOut != null)
                    aOut.close();
            } catch (IOException ex) {
                // Print a stack trace and rethrow the exception.
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * Sets the wallpaper at once when WRITE_EXTERNAL_STORAGE is already granted. Otherwise the
     * request's result arrives in onRequestPermissionsResult under code 2.
     */
    private void requestStoragePermissionThenSet()
    {
        // The WRITE_EXTERNAL_STORAGE permission is needed before the image can be
        // exported and set.
        storagePermissionRequestCode = 2;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Gallery158178_Content.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the platform says one is due. Otherwise the
            // permission is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery158178_Content.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; the permission is requested
                // again if the user accepts.
                DialogInterface.OnClickListener shouldShowRationaleListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Negative does nothing, so the wallpaper is not set and no request is
                        // made.
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // Request the WRITE_EXTERNAL_STORAGE permission.
                            ActivityCompat.requestPermissions(Gallery158178_Content.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    storagePermissionRequestCode);
                            break;
                        }
                    }
                };
                // The rationale text comes from file_save_permission_request.
                String text = getString(R.string.file_save_permission_request);
                new android.support.v7.app.AlertDialog.Builder(this).setMessage(text)
                        .setPositiveButton(android.R.string.ok, shouldShowRationaleListener)
                        .setNegativeButton(android.R.string.cancel, shouldShowRationaleListener).create()
                .show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Gallery158178_Content.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
            }
        } else {
            // Permission has already been granted.
            setPhotoAs(viewPager.getCurrentItem());
        }
    }

    // Update the captions (for both show and hide requests).
    private void updateFragmentState(int initialPosition, boolean showCaptions, boolean animate)
    {
        // Negative and past-the-end positions are ignored, which covers position + 1 on the last
        // page.
        if (initialPosition >= 0 && initialPosition < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment;
            // Returns the existing fragment for the position, or has the adapter create one.
            fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, initialPosition);
            if (fragment != null)
                fragment.setCaptionsVisible(showCaptions, animate);
        }
    }

}
