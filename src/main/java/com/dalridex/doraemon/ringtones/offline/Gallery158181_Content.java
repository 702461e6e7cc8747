/*
 * Shows a swipeable gallery of photos bundled as assets and lets the user share the current photo
 * or set it as wallpaper. The photo_files string array drives both the pager's page count and each
 * page's asset path. The adapter builds one viewer fragment per page and keeps weak references to
 * them, so the activity can push caption visibility into live fragments. Setting a photo first
 * checks storage write permission, then either streams the asset straight into the wallpaper
 * manager or copies it to public storage, registers it with the media store and offers a "set as"
 * chooser. A receiver registered in onCreate and unregistered in onDestroy shows a success toast
 * only while wallpaperPending is set.
 */
package com.dalridex.doraemon.ringtones.offline;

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
import android.support.v7.app.AlertDialog;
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

public class Gallery158181_Content extends AndromoActivity
    implements ViewPager.OnPageChangeListener {
  /**
   * Created in onCreate; supplies the page count and the fragment lookups used by updateFragment
   * and the caption toggle.
   */
  PhotoPagerAdapter pagerAdapter;
  /**
   * Shared by every instance and created once in the static initializer; only isParentReachable
   * uses it.
   */
  private static AndromoActivity.ActivityHelper parentChecker;
  /**
   * Reset to 2 before each permission check; onRequestPermissionsResult continues only for request
   * code 2.
   */
  private int permissionRequestCode;
  PhotoViewPager pager;
  int selectedIndex;
  /**
   * When true, onCreate opens the pager at the "index_position" intent extra.
   */
  private boolean useIndexExtra;
  /**
   * Fixed at construction from the device features; it gates the wallpaper menu items and
   * setPhotoAs.
   */
  private boolean wallpaperEnabled;
  private boolean shareEnabled;
  private final BroadcastReceiver wallpaperReceiver;
  /**
   * Set just before a direct setStream call and cleared on failure or by WallpaperReceiver, so the
   * success toast appears only for wallpaper changes this activity started.
   */
  private boolean wallpaperPending;
  private ImageLoader imageLoader;
  /**
   * captionsDefault stays true here, while captionsVisible is the live state toggled from the
   * options menu and saved under "CaptionState".
   */
  private boolean captionsDefault;
  private boolean captionsVisible;

  static
  {
    parentChecker = new AndromoActivity.ActivityHelper();
  }


  /**
   * captionsVisible starts as captionsDefault, but onCreate overwrites it from saved state when
   * there is any.
   */
  public Gallery158181_Content() {
    selectedIndex = -1;
     useIndexExtra = true;
     wallpaperEnabled = (!DeviceFeatures.isWallpaperDisabled());
     shareEnabled = true;
     captionsDefault = true;
     wallpaperReceiver = new WallpaperReceiver();
     wallpaperPending = false;
     captionsVisible = captionsDefault;
     imageLoader = null;
  }


  private Uri exportPhoto(int photoIndex, boolean isWallpaper) {
    String assetPath = getPhotoAssetPath(photoIndex);

    if (assetPath != "")
    {
      Uri sourceUri = Uri.parse(assetPath);

      if (sourceUri != null)
      {
        File destFile = null;
        Uri destUri = null;
        String filename = sourceUri.getLastPathSegment();
        // The extension keeps its dot and comes from the last one, so "a.b.jpg" gives ".jpg", and
        // a name with no dot gives "".
        String extension = filename.lastIndexOf(".") >= 0 ? filename.substring(filename.lastIndexOf(".")) : "";

        if (isWallpaper)
        {
          if ((filename == null) || ("".equals(filename))) {
            filename = "wallpaper";
            extension = ".jpg";
          } else {
            extension = filename.lastIndexOf(".") >= 0 ? filename.substring(filename.lastIndexOf(".")) : "";
            filename = "wallpaper";
          }
        }
        else
        {
          if ((filename == null) || ("".equals(filename))) {
            filename = "image";
            extension = ".jpg";
          }
        }
        File dirFile;
        // Newer APIs ask for the public Pictures directory; older ones build the same path by hand
        // from the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
          dirFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Doraemon Tone");
        }
        else {
          dirFile = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Doraemon Tone");
        }

        // mkdirs also creates any missing parent folders.
        if (!dirFile.exists()) {
          dirFile.mkdirs();
        }

        String destPath = dirFile.getAbsolutePath();

        if (destPath != null) {
          destPath = uniqueFilePath(destPath, filename, extension);
        }

        if (destPath != null) {
          destUri = Uri.parse(destPath);

          if (destUri != null) {
            destFile = new File(destUri.getPath());
          }
        }

        if (destFile != null) {
          try {
            AssetFileDescriptor afd = getResources().getAssets().openFd(assetPath);
            copyAssetToFile(afd, destFile);

            // The scan broadcast makes the copy known to the media store, which setPhotoAs queries
            // next.
            Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", destUri);
            sendBroadcast(mediaScanIntent);
          } catch (IOException ex) {
            ex.printStackTrace();
            destFile.delete();
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
          }

        }

        return destUri;
      }
    }
    return null;
  }

  private static String uniqueFilePath(String dirPath, String filename, String extension)
  {
    int count = 0;
    String candidate = filename + extension;

    File candidateFile = new File(dirPath, candidate);

    while (candidateFile.exists())
    {
      count++;
      candidate = filename + count + extension;
      candidateFile = new File(dirPath, candidate);
    }

    String candidatePath = "file://" + dirPath + File.separator + candidate;
    return candidatePath;
  }

  /**
   * When write permission is already granted it sets the current page's photo at once. Otherwise
   * it requests the permission, showing a rationale dialog first when the system asks for one, and
   * onRequestPermissionsResult resumes with setPhotoAs once the permission is granted.
   */
  private void checkPermissionThenSet()
  {
    this.permissionRequestCode = 2;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        String message = getString(R.string.file_save_permission_request);
        // Both dialog buttons share this listener, and only the positive button goes on to request
        // the permission.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              default:
                return;
              // Any other button dismisses the dialog without asking again.
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Gallery158181_Content.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Gallery158181_Content.this.permissionRequestCode);
            }
          }
        };

        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 2);
      }
    }
    else {
      setPhotoAs(this.pager.getCurrentItem());
    }
  }

  /**
   * Positions outside 0..count-1 are ignored, so calls for position+1 on the last page do nothing.
   * instantiateItem returns the existing fragment or builds one through getItem, and it also
   * refreshes the adapter's weak reference.
   */
  private void updateFragment(int position, boolean captionsVisible, boolean allowHiding)
  {
    if ((position >= 0) && (position < this.pagerAdapter.getCount())) {
      PhotoViewerFragment fragment = (PhotoViewerFragment)this.pagerAdapter.instantiateItem(this.pager, position);

      if (fragment != null)
        fragment.setCaptionsVisible(captionsVisible, allowHiding);
    }
  }

  /**
   * Streams the asset into destFile, copying up to 8192 bytes per read, so a 20,000-byte asset
   * needs at least three reads. IOExceptions are printed and rethrown so that exportPhoto can
   * delete the partial file.
   */
  private static void copyAssetToFile(AssetFileDescriptor afd, File destFile) throws IOException
  {
    OutputStream fout = null;
    InputStream fin = null;
    try {
      fin = new BufferedInputStream(afd.createInputStream());
      byte[] buffer = new byte[8192];
      fout = new BufferedOutputStream(new FileOutputStream(destFile));

      int bytesRead = 0;
      while ((bytesRead = fin.read(buffer)) != -1)
        fout.write(buffer, 0, bytesRead);
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
      // The finally block closes input before output, and closing the buffered output flushes any
      // bytes still held in its buffer.
      throw ex; } finally {
      try {
        if (fin != null) {
          fin.close();
        }
        if (fout != null)
          fout.close();
      }
      catch (IOException ex) {
        ex.printStackTrace();
        throw ex;
      }
    }
  }

  /**
   * Wraps the send intent in a chooser titled share_using. It returns null when sharing is off or
   * the photo has no asset path.
   */
  private Intent createShareIntent(int photoIndex)
  {
    Intent result = null;

    if (this.shareEnabled) {
      result = createShareAsIntent(photoIndex);

      if (result != null)
        return Intent.createChooser(result, getString(R.string.share_using));
    }
    else {
      return result;
    }
    return result;
  }

  /**
   * Builds an ACTION_SEND intent of type image/jpeg whose stream is a content URI under the app's
   * FileAssetProvider authority followed by the asset path. The receiving app reads the asset
   * through that provider, and no copy is made. The result is null when sharing is off or the path
   * is empty.
   */
  private Intent createShareAsIntent(int photoIndex)
  {
    Intent result = null;
  
    if (this.shareEnabled) {
      result = new Intent("android.intent.action.SEND");
      result.setType("image/jpeg");
      String assetPath = getPhotoAssetPath(photoIndex);

      if (assetPath != "") {
        Uri sourceUri = Uri.parse("content://com.dalridex.doraemon.ringtones.offline.provider.FileAssetProvider/" + assetPath);

        result.putExtra("android.intent.extra.STREAM", sourceUri);
      } else {
        result = null;
      }

    }

    return result;
  }

  /**
   * Prefixes the gallery asset folder to the photo_files entry at photoIndex. It returns "" for an
   * index out of range, such as -1 or the array length, or for an empty entry.
   */
  private String getPhotoAssetPath(int photoIndex)
  {
    Resources resources = getResources();
    String[] files = resources.getStringArray(R.array.Gallery158181_photo_files);

    if ((photoIndex >= 0) && (photoIndex < files.length) && (!"".equals(files[photoIndex])))
    {
      return "Gallery158181/gallery_821210_671848_158181/" + files[photoIndex];
    }
    return "";
  }

  /**
   * Takes one of two routes. Below Gingerbread, when WallpaperHelper uses no chooser, the asset is
   * streamed straight into WallpaperManager. Otherwise the photo is exported, its media store row
   * is found or inserted, and an ATTACH_DATA chooser is started with the resulting content URI. If
   * no activity can take the chooser, it falls back to WallpaperHelper's handler or to the direct
   * stream.
   */
  private void setPhotoAs(int photoIndex) {
    if (this.wallpaperEnabled) {
      String resourcePath;
      if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && (!WallpaperHelper.usesChooser()))
      {
        if (this.wallpaperEnabled) {
          resourcePath = getPhotoAssetPath(photoIndex);

          if (resourcePath != "") {
            try (InputStream ins = getResources().getAssets().open(resourcePath)) {
              // The flag is set before setStream so the WALLPAPER_CHANGED broadcast that follows
              // finds it set and shows the success toast.
              this.wallpaperPending = true;
              WallpaperManager.getInstance(this).setStream(ins);
  
              getActivityTitleForAnalytics();
              
            }
            catch (IOException ex)
            {
              this.wallpaperPending = false;
              Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
          }
        }
      }
      else
      {
        if (this.wallpaperEnabled) {
          Uri sourceUri = null;
          resourcePath = getPhotoAssetPath(photoIndex);
          if (resourcePath != "")
          {
            // wallpaperEnabled is true on this path, so the copy is named wallpaper plus the
            // original extension.
            Uri fileUri = exportPhoto(photoIndex, this.wallpaperEnabled);
			File newFile = new File(fileUri.getPath());
			String filePath = newFile.getAbsolutePath();

            ContentResolver cr = getContentResolver();
            // Matches the copy by its absolute path in the _data column, and an existing row with
            // id 42 gives EXTERNAL_CONTENT_URI/42.
            Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" }, "_data=? ", new String[] { filePath }, null);

            if ((cursor != null) && (cursor.moveToFirst())) {
              int id = cursor.getInt(cursor.getColumnIndex("_id"));
              Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
              sourceUri = Uri.withAppendedPath(baseUri, String.valueOf(id));
            } else if (newFile.exists()) {
              ContentValues values = new ContentValues();
              values.put("_data", filePath);
              sourceUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            // The cursor is closed whether or not a row was found.
            if (cursor != null) {
              cursor.close();
            }

            if (sourceUri != null) {
              Intent intent = new Intent("android.intent.action.ATTACH_DATA");
              String mimeType = "image/*";
              intent.setDataAndType(sourceUri, mimeType);
              // The mimeType extra repeats the data type for receivers that read it from extras.
              intent.putExtra("mimeType", mimeType);
              // The read and write grants let the chosen app open the content URI.
              intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
              Intent wrapperIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
              
              wrapperIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              getActivityTitleForAnalytics();
              try {
                startActivity(wrapperIntent);
              }
              catch (ActivityNotFoundException exx) {
            	  // Reached when no activity can take the chooser.
            	  if (WallpaperHelper.hasFallbackHandler()) {
            		  WallpaperHelper.openFallbackHandler(this);

	              } else {
	            	  try {
	            		  resourcePath = getPhotoAssetPath(photoIndex);

	            		  if (resourcePath != "") {
	                          try (InputStream ins = getResources().getAssets().open(resourcePath)) {
	                        	  // As in the pre-Gingerbread route, the flag is set first so the
	                        	  // receiver's toast fires.
	                        	  this.wallpaperPending = true;
	                        	  WallpaperManager.getInstance(this).setStream(ins);

	                        	  getActivityTitleForAnalytics();
	                          }
	                          catch (IOException ex)
	                          {
	                        	  this.wallpaperPending = false;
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
      }
    }
  }

  // Scroll state changes need no handling.
  @Override
  public void onPageScrollStateChanged(int state) {
  }

  // Keeps the caption state of the visible pages in sync while scrolling.
  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    this.updateFragment(position, captionsVisible, false);
    // position+1 is the page entering from the right during a drag.
    this.updateFragment(position + 1, captionsVisible, false);

  }

  // Called when a page becomes the selected one.
  @Override
  public void onPageSelected(int position) {
    this.pager.pageState = null;
    // Only the options-menu caption toggle passes allowHiding as true, and page changes always
    // pass false.
    this.updateFragment(position, captionsVisible, false);
  }

  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Gallery158181_activity_title);
  }

  protected String getActivityTypeForAnalytics() {
    return "Photo";
  }

  /**
   * Swaps the unpinned detail styles for their pinned counterparts and returns any other style id
   * unchanged.
   */
  protected int getDetailOverridesResId()
  {
    int defaultResId = super.getDetailOverridesResId();

    if (defaultResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
      return R.style.DetailOverrides_PinnedWithBackgroundImage;
    if (defaultResId == R.style.DetailOverrides_UnpinnedNoImage) {
      return R.style.DetailOverrides_PinnedNoImage;
    }

    return defaultResId;
  }

  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  protected boolean isDetailActivity() {
    return true;
  }

  protected boolean isParentReachable() {
    // Delegates to the shared helper created in the static initializer.
    return parentChecker.isParentReachable(this, "material");
  }

  protected boolean isToolbarEnabled()
  {
    return true;
  }

  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Group ids match those added in onCreateContextMenu: 1 sets the wallpaper and 3 shares the
   * photo. Group 2 is consumed with no action, and any other group goes to the superclass.
   */
  public boolean onContextItemSelected(MenuItem item) {
    Intent shareIntent = null;
    int currentIndex = this.pager.getCurrentItem();

    if (currentIndex != -1) {
      switch (item.getGroupId())
      {
      case 3:
        if (this.shareEnabled) {
          shareIntent = this.createShareIntent(currentIndex);

          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        return true;
      case 1:
        if (this.wallpaperEnabled) {
          checkPermissionThenSet();
        }
        return true;
      case 2:
        break;
      default:
        return super.onContextItemSelected(item);
      }
      return true;
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Restores caption state before the adapter exists, so the first fragments from getItem get the
   * right state. The receiver registered here is unregistered in onDestroy.
   */
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Gallery158181_activity_title);

    // An existing bundle without the key gives true.
    this.captionsVisible = (savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : this.captionsDefault);
    this.imageLoader = ImageLoader.getInstance(this);

    IntentFilter wallpaperFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
    registerReceiver(this.wallpaperReceiver, wallpaperFilter);

    this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

    this.pager = ((PhotoViewPager)findViewById(R.id.pager));
    // On a density-2.0 screen, 16 dp gives a 32 px gap between pages.
    this.pager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, getResources().getDisplayMetrics()));
    this.pager.setAdapter(this.pagerAdapter);
    // Registering this activity lets onPageScrolled and onPageSelected keep captions in sync.
    this.pager.setOnPageChangeListener(this);

    if (this.useIndexExtra) {
      int index = -1;
      Bundle extras = getIntent().getExtras();
      if (extras != null) {
        index = extras.getInt("index_position", -1);
      }

      if (index != -1) {
        // Passing false jumps straight to the requested page with no scroll animation.
        this.pager.setCurrentItem(index, false);
      }
    }
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    // onDelayedAdLoad repeats this load into the same layout.
    AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);

  }

  /**
   * Adds items under groups 1 and 3, which onContextItemSelected dispatches on.
   */
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);
    menu.setHeaderTitle(R.string.photo_context_menu_title);

    if (this.wallpaperEnabled)
      menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
    if (this.shareEnabled)
      menu.add(3, 0, 0, R.string.photo_context_menu_share);
  }

  /**
   * Removes the captions item when captionsDefault is false and the wallpaper item when wallpaper
   * is disabled, then adds a Share item with id R.id.share, which onOptionsItemSelected handles.
   */
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.photo_viewer_options_menu, menu);

    if (menu != null) {
      if (!this.captionsDefault) {
        menu.removeItem(R.id.captions);
      }
      if (!this.wallpaperEnabled) {
        menu.removeItem(R.id.set_as_wallpaper);
      }
    }

    if (this.shareEnabled)
    {
      MenuItem menuShare = menu.add(0, R.id.share, 0, R.string.options_menu_share);
      if (menuShare != null) {
        // SHOW_AS_ACTION_ALWAYS keeps Share on the toolbar.
        menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (menuShare != null) {
          menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuShare.setIcon(R.drawable.ic_share_black_24dp); 
        }

      }

    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
  }

  public void onDestroy()
  {
    super.onDestroy();
    // Pairs with the registerReceiver call in onCreate.
    unregisterReceiver(this.wallpaperReceiver);
  }

  /**
   * The captions item flips captionsVisible, updates the current page with allowHiding true, then
   * updates every other live fragment with false. The other ids are handled by the if chain in the
   * default branch.
   */
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent shareIntent = null;
    boolean result = false;
    switch (item.getItemId())
    {
    case R.id.captions:
      this.captionsVisible = (!this.captionsVisible);
      int currentIndex = this.pager.getCurrentItem();
      updateFragment(currentIndex, this.captionsVisible, true);

      // Positions with no reference, or whose fragment has been collected, are skipped; those
      // fragments get the new state from getItem when they are rebuilt.
      for (int i = 0; i < this.pagerAdapter.getCount(); i++)
      {
        WeakReference<Fragment> weak = this.pagerAdapter.fragmentRefs.get(i);

        PhotoViewerFragment fragment = null;
        if (weak != null) {
          fragment = (PhotoViewerFragment)weak.get();
        }

        if ((i != currentIndex) && (fragment != null)) {
          fragment.setCaptionsVisible(this.captionsVisible, false);

        }
      }

      result = true;

      break;
    default:
      if (item.getItemId() == R.id.set_as_wallpaper)
      {
        checkPermissionThenSet();
        result = true;
      }
      else if (item.getItemId() == R.id.share) {
        shareIntent = createShareIntent(this.pager.getCurrentItem());
        startActivity(shareIntent);
        result = true;
      }
      else
      {
        result = super.onOptionsItemSelected(item);
      }

    }

    return result;
  }

  protected void onPause()
  {
    super.onPause();
  }

  /**
   * Code 2 matches the permission request, and a grant resumes with the page now on screen.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode) {
    case 2:
      // An empty grantResults means the request was cancelled.
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
      {
        setPhotoAs(this.pager.getCurrentItem());
      }
      return;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults); return;
    }
  }

  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      // Reads the same key that onSaveInstanceState writes, defaulting to true.
      this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);

    }

    super.onRestoreInstanceState(savedInstanceState);
  }

  protected void onResume()
  {
    super.onResume();
  }

  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (outState != null) {
      // onCreate and onRestoreInstanceState read this key back.
      outState.putBoolean("CaptionState", this.captionsVisible);
    }
  }

  protected void onStart()
  {
    super.onStart();
  }

  protected void onStop()
  {
    super.onStop();
  }

  protected void setContentView() {
    // The layout must contain the pager and contentAdLayout ids that onCreate looks up.
    setContentView(R.layout.photo_main);
  }

  /**
   * Listens for WALLPAPER_CHANGED and shows the success toast only when this activity flagged a
   * pending change. It then clears the flag, so later changes made elsewhere show no toast.
   */
  private final class WallpaperReceiver extends BroadcastReceiver
  {
    private WallpaperReceiver()
    {
    }

    public final void onReceive(Context context, Intent intent) {
      if (Gallery158181_Content.this.wallpaperPending) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();

        Gallery158181_Content.this.wallpaperPending = false;
      }
    }
  }

  /**
   * Builds one PhotoViewerFragment per photo_files entry. FragmentStatePagerAdapter destroys
   * fragments that leave the screen, so fragmentRefs keeps weak references by position to reach
   * whichever instances are alive.
   */
  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
  {
    Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

    public PhotoPagerAdapter(FragmentManager fm)
    {
      super(fm);
    }

    public final void destroyItem(ViewGroup container, int position, Object object)
    {
      super.destroyItem(container, position, object);

      // Clearing the reference lets the caption loop skip destroyed fragments.
      WeakReference<Fragment> ref = this.fragmentRefs.get(position);

      if (ref != null)
        ref.clear();
    }

    public final int getCount()
    {
      // The count is read from resources on every call and equals the length of photo_files.
      return Gallery158181_Content.this.getResources().getStringArray(R.array.Gallery158181_photo_files).length;
    }

    /**
     * Takes the same index from three parallel arrays, so titles and captions need at least as
     * many entries as files. The new fragment receives captionsVisible as it is at creation time.
     */
    public final Fragment getItem(int position)
    {
      Resources res = Gallery158181_Content.this.getResources();
      if (res != null) {
        String[] files = res.getStringArray(R.array.Gallery158181_photo_files);
  
        String[] titles = res.getStringArray(R.array.Gallery158181_photo_titles);
  
        String[] captions = res.getStringArray(R.array.Gallery158181_photo_captions);
  
        if ((files != null) && (titles != null) && (captions != null)) {
          // Uses the same folder prefix as getPhotoAssetPath.
          String uri = "Gallery158181/gallery_821210_671848_158181" + "/" + files[position];
  
          return PhotoViewerFragment.newInstance(uri, titles[position], captions[position], Gallery158181_Content.this.captionsVisible, Gallery158181_Content.this.imageLoader);
        }
      }

      return null;
    }

    /**
     * Returns the existing or newly built fragment and replaces the reference stored for that
     * position, so the map points to the latest instance.
     */
    public final Object instantiateItem(ViewGroup container, int position)
    {
      Object o = super.instantiateItem(container, position);

      if (o != null) {
        PhotoViewerFragment f = (PhotoViewerFragment)o;
        WeakReference<Fragment> ref = this.fragmentRefs.get(position);

        if (ref != null) {
          ref.clear();
        }
        this.fragmentRefs.put(position, new WeakReference<Fragment>(f));
      }
      
      return o;
    }
  }
}
