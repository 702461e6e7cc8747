/*
 * Shows a grid of photos bundled as assets, opens a detail screen when one is tapped, and offers a
 * long-press menu to set a photo as wallpaper or share it. onCreate sizes square thumbnails from
 * the display and wires up PhotoAdapter. Its view holders report taps back through onPhotoClick
 * and build the context menu, where the menu group id picks the action and the item id carries the
 * adapter position. The wallpaper path first asks for external storage write permission and keeps
 * the position in pendingItemId, so onRequestPermissionsResult can resume it. It then either
 * streams the asset straight to WallpaperManager, or copies it into the Pictures folder, finds or
 * inserts it in MediaStore and hands it to a chooser. A receiver registered in onCreate and
 * unregistered in onDestroy shows a toast after a direct wallpaper write that set
 * wallpaperPending.
 */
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
 * The activity is also the OnPhotoClickListener passed to its own adapter, so grid taps arrive in
 * onPhotoClick.
 */
public class Gallery158184 extends AndromoActivity implements

		OnPhotoClickListener
{
	/**
	 * Static so the static nested PhotoViewHolder can read it; it decides both whether a context
	 * menu is attached and whether it has a share entry.
	 */
	private static boolean shareEnabled = true;
	/**
	 * Computed once when the class loads; it gates the wallpaper menu entry and both branches of
	 * setAsWallpaper.
	 */
	private static boolean wallpaperEnabled = !DeviceFeatures.isWallpaperDisabled();
	PhotoAdapter adapter;
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	/**
	 * Set to 2 just before asking; the rationale dialog's OK button requests with this value, and
	 * onRequestPermissionsResult only acts on code 2.
	 */
	int permissionRequestCode;
	/**
	 * -1 marks "not read yet"; onCreate fills it from AppSettings only while it still holds -1.
	 */
	int themeColor = -1;
	private int lastSelectedPosition = -1;

	/**
	 * Pixel edge of each square thumbnail, derived in onCreate from the display width and
	 * spanCount.
	 */
	private int itemSize = 0;
	private int spanCount = 0;
	/**
	 * 1 selects a spaced grid; 0 or any other value gives a single-column list without spacing.
	 */
	private int layoutType = 1;

	/**
	 * Set just before a direct WallpaperManager write and cleared on failure or by the receiver,
	 * so the success toast follows only writes made here.
	 */
	private boolean wallpaperPending = false;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
	/**
	 * Adapter position of the photo chosen for wallpaper, kept across the asynchronous permission
	 * request.
	 */
	private int pendingItemId;

	private final class WallpaperChangedReceiver
	extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			// ACTION_WALLPAPER_CHANGED fires for any wallpaper change, so the flag limits the
			// toast to changes this screen started.
			if(wallpaperPending)
			{
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

/**
 * Static adapter that lists the file names from a string array resource and fills each thumbnail
 * through ImageLoader.
 */
public static final class PhotoAdapter
extends RecyclerView.Adapter
{
	private final LayoutInflater inflater;
	private ImageLoader imageLoader = null;
	/**
	 * Read once in the constructor; its length is the item count, and position i shows
	 * photoFiles[i].
	 */
	String[] photoFiles;
	private int thumbnailSize;
	private OnPhotoClickListener listener;
	Resources resources;
	/**
	 * Positions from this array also index R.array.Gallery158184_photo_files in getAssetPath, so
	 * both arrays need the same order and that one must be at least as long.
	 */
	int photoArrayId = R.array.Gallery158184_photo_index_files;

	/**
	 * tnzSize is the pixel edge given to every thumbnail's square layout params.
	 */
	public PhotoAdapter(Context context, int tnzSize, OnPhotoClickListener listener)
	{
		this.inflater = LayoutInflater.from(context);
		this.imageLoader = ImageLoader.getInstance(context);
		resources = context.getResources();
		photoFiles = resources.getStringArray(photoArrayId);
		this.thumbnailSize = tnzSize;
		this.listener = listener;
	}

	@Override
	public final int getItemCount()
	{
		return photoFiles.length;
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i)
	{
		PhotoViewHolder photoViewHolder = (PhotoViewHolder) viewHolder;
		// A holder whose layout has no thumbnail view is skipped and left empty.
		if(photoViewHolder == null || photoViewHolder.thumbnail == null) return;

		//Get the item to be loaded at this position
		String filePath = "Gallery158184/gallery_821210_671848_158184/" + photoFiles[i];

		// The task carries the target view and path to the loader; the view's tag holds the path
		// while the result may come later and is cleared when a drawable comes back at once.
		ImageLoadTask loadTask = new ImageLoadTask(photoViewHolder.thumbnail, filePath);
		photoViewHolder.thumbnail.setTag(filePath);

		//Load the image into a drawable
		BitmapDrawable bmd = imageLoader.loadDrawable(filePath, loadTask);
		// On a null result the view keeps its current drawable and the path tag stays set.
		if(bmd != null)
		{
			photoViewHolder.thumbnail.setImageDrawable(bmd);
			photoViewHolder.thumbnail.setTag(null);
		}
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
	{
		//Inflate the layout, initialize the View Holder
		View view = LayoutInflater.from(viewGroup.getContext())
				.inflate(R.layout.index_grid_entry, viewGroup, false);
		PhotoViewHolder viewHolder = new PhotoViewHolder(view, this.thumbnailSize, this.listener);
		return viewHolder;
	}

	/**
	 * Static holder that reads the outer class's static flags to decide which menu entries exist.
	 */
	public static final class PhotoViewHolder
	extends RecyclerView.ViewHolder
	implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		ImageView thumbnail = null;
		private OnPhotoClickListener clickListener;

		public PhotoViewHolder(View itemView, int thumbnailSize, OnPhotoClickListener clickListener)
		{
			super(itemView);
			this.clickListener = clickListener;
			itemView.setOnClickListener(this);
			// With both actions disabled no menu listener is attached, so a long press shows
			// nothing.
			if(wallpaperEnabled || shareEnabled)
			{
				itemView.setOnCreateContextMenuListener(this);
			}

			thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
			if(thumbnail != null)
			{
				// Makes each thumbnail a square of thumbnailSize by thumbnailSize pixels.
				thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
			}

		}

		@Override
		public final void onClick(View view)
		{
			if(clickListener != null)
			{
				// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while layout changes,
				// and that value is passed on unchanged.
				int itemPos = getAdapterPosition();
				clickListener.onPhotoClick(itemPos);
			}

		}

		@Override
		public final void onCreateContextMenu(ContextMenu menu, View view,
				ContextMenu.ContextMenuInfo menuInfo)
		{
			// The item id of each menu entry is this position; onContextItemSelected reads group 1
			// as wallpaper and group 3 as share, and sends -1 to super.
			int itemPos = getAdapterPosition();

			menu.setHeaderTitle(R.string.photo_context_menu_title);
			if(wallpaperEnabled) menu.add(1, itemPos, 0, R.string.photo_context_menu_wallpaper);
			if(shareEnabled) menu.add(3, itemPos, 0, R.string.photo_context_menu_share);

		}

	}
}

@Override
protected String getActivityTitleForAnalytics()
{
return getString(R.string.Gallery158184_activity_title);
}
@Override
protected String getActivityTypeForAnalytics()
{
return "Photo Index";
}
@Override
protected boolean getHandleCustomWindowColor()
{
return false;
}
@Override
public String[] getParentClassNamesArray()
{
return getResources().getStringArray(R.array.activity_000_classes);
}
@Override protected boolean isDetailActivity()
{
return false;
}
@Override protected boolean isParentReachable()
{
return activityHelper.isParentReachable(this, "material");
}
@Override protected boolean isToolbarEnabled()
{
return true;
}
@Override public void onBackPressed()
{
super.onBackPressed();
}
@Override
public boolean onContextItemSelected(MenuItem item)
{
int whichMenu = item.getGroupId();
int index = item.getItemId();

// A holder without a position yields item id -1, which this screen does not handle.
if(index == -1) return super.onContextItemSelected(item);

switch(whichMenu)
	{
	case 1:
		//Set as Wallpaper
		if(wallpaperEnabled)
		{
			// The position is stored before asking because the permission result arrives later in
			// onRequestPermissionsResult.
			permissionRequestCode = 2;
			pendingItemId = index;
			// If the permission is already granted the wallpaper is set at once; otherwise the
			// request or a rationale dialog comes first.
			if(android.support.v4.content.ContextCompat.checkSelfPermission(Gallery158184.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED)
				{
					// When a rationale is due, only the dialog's OK button requests the
					// permission; Cancel leaves the wallpaper unchanged.
					if(ActivityCompat.shouldShowRequestPermissionRationale(Gallery158184.this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE))
						{
							DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
								{
									@Override
									public final void onClick(DialogInterface dialogInterface, int id)
								{
									switch(id)
									{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Gallery158184.this,
												new String[]
														{
															Manifest.permission
																	.WRITE_EXTERNAL_STORAGE
														},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEUTRAL:
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										break;
									}
								}
							};
							android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
							dialogBuilder.setMessage(getString(R.string.file_save_permission_request));
							// OK and Cancel share one listener; no neutral button is added, so
							// that case never arises here.
							dialogBuilder.setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).create().show();

							return true;
						}
					// Uses the literal 2, the same value permissionRequestCode holds and
					// onRequestPermissionsResult checks.
					ActivityCompat.requestPermissions(
							Gallery158184.this,
							new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
							2);

					return true;
				}
			setAsWallpaper(pendingItemId);
			}
		return true;
	// Group 2 is consumed with no action.
	case 2:
		return true;
	case 3:
		//Share
		if(shareEnabled)
		{
			Intent shareIntent = null;

			if(shareEnabled)
			{
				shareIntent = new Intent(Intent.ACTION_SEND);
				// The MIME type is fixed as image/jpeg whatever the file's extension.
				shareIntent.setType("image/jpeg");
				String filePath = getAssetPath(index);
				if(filePath != "")
				{
					// The stream URI is the provider authority followed by the relative asset path
					// that getAssetPath returns.
					shareIntent.putExtra(Intent.EXTRA_STREAM,
							Uri.parse("content://com.dalridex.doraemon.ringtones.offline.provider.FileAssetProvider/"
									+ filePath));
					shareIntent = Intent.createChooser(shareIntent,
							getString(R.string.share_using));
				}
				else
				{
					// An empty asset path leaves no intent, so nothing starts, yet the item still
					// counts as handled.
					shareIntent = null;
				}
			}

			if(shareIntent != null)
			{
				this.startActivity(shareIntent);
				return true;
			}
		}
		return true;
	}
// Groups other than 1, 2 and 3 go to the default handling.
return super.onContextItemSelected(item);
}
@Override
public void onCreate(Bundle savedInstanceState)
{
super.onCreate(savedInstanceState);

IntentFilter actionFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
// Registered here and unregistered in onDestroy; the two calls must stay paired.
registerReceiver(this.wallpaperReceiver, actionFilter);

if(themeColor == -1)themeColor = AppSettings.getThemeColor(this);

setToolbarTitle(R.string.Gallery158184_activity_title);

//Load the adapter and plug it into the list view
this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
if(this.recyclerView != null)
{
	WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
	Display display = wm.getDefaultDisplay();

	// Example: on 1080x1920, min(360, 640) = 360, spanCount = 3 and itemSize = 360; on 1920x1080,
	// min(640, 360) = 360, 1920/360 = 5.33, so spanCount becomes 6 and itemSize = 320.
	int itemDimension = Math.min(display.getWidth() / 3, display.getHeight() / 3);
	spanCount = (int) (display.getWidth() / itemDimension);
	double gDX = (double) (display.getWidth()) / itemDimension;
	// Rounds the column count up when the width is not an exact multiple, so cells shrink to fill
	// the row instead of leaving a gap.
	if(spanCount < gDX) spanCount = spanCount + 1;
	// Integer division; any leftover pixels stay unused at the row's end.
	itemSize = display.getWidth() / spanCount;

	recyclerView.setHasFixedSize(true);

	switch(this.layoutType)
	{
	case 1:
		layoutManager = new GridLayoutManager(this, spanCount);
		break;
	case 0:
		layoutManager = new LinearLayoutManager(this);
		break;
	default:
		layoutManager = new LinearLayoutManager(this);
	}

	recyclerView.setLayoutManager(layoutManager);

	this.adapter = new PhotoAdapter(this, itemSize, this);

	if(layoutType == 1)
	{
		// Spacing is added only for the grid layout.
		recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
	}

	recyclerView.setAdapter(this.adapter);

}

// The ad is loaded here and again from onDelayedAdLoad.
AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
}
@Override
public boolean onCreateOptionsMenu(Menu menu)
{
return super.onCreateOptionsMenu(menu);
}
@Override
public void onDelayedAdLoad()
{
super.onDelayedAdLoad();
AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
}
@Override
public void onDestroy()
{
super.onDestroy();

//Unregister the BroadcastReceiver
unregisterReceiver(this.wallpaperReceiver);
}
@Override
public boolean onOptionsItemSelected(MenuItem item)
{
return super.onOptionsItemSelected(item);
}
@Override
protected void onPause()
{
super.onPause();
}
@Override public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults)
{
// Other request codes belong to the base class.
if(requestCode != 2)
	{
	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	return;
	}

// If request is cancelled, the result arrays are empty.
if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	{
	// Resumes the wallpaper action with the position saved in onContextItemSelected.
	setAsWallpaper(pendingItemId);
	}
}
@Override
protected void onResume()
{
super.onResume();
}
@Override
protected void onStart()
{
super.onStart();
}
@Override
protected void onStop()
{
super.onStop();
}
@Override
protected void setContentView()
{
setContentView(R.layout.photo_index_main);
}
/**
 * Opens the detail activity, looked up by name, with the tapped position as "index_position"; if
 * that class cannot be found the tap does nothing.
 */
@Override
public final void onPhotoClick(int position)
{
try
{
@SuppressWarnings("rawtypes")
Class cls = Class.forName("com.dalridex.doraemon.ringtones.offline.Gallery158184_Content");
Intent intent = new Intent(this, cls);
// FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing instance of the target in the
// task instead of stacking a new copy.
intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
intent.putExtra ("index_position", position);
ActivityLauncher.launch(this, intent);
}
catch(ClassNotFoundException e)
{
}
}
	/**
	 * Tries the base name, then adds a counter until the name is free: for "wallpaper" and ".png"
	 * it tries wallpaper.png, wallpaper1.png, wallpaper2.png and so on.
	 */
	private static String buildUniqueFilePath(String dirName, String fileNameBase, String fileExtension)
	{
		final String filePathBase = dirName;
		int i = 0;
		String filePath = fileNameBase + fileExtension;

		File file = new File(dirName, filePath);

		while (file.exists())
		{
			i += 1;
			// Add a counter to the filename
			filePath = fileNameBase + i + fileExtension;
			file = new File(dirName, filePath);

		}

		String fullFilePath = "file://" + filePathBase + File.separator + filePath;

		return (fullFilePath);
	}

	/**
	 * Copies in 8 KB chunks; an IOException is printed and rethrown, and the finally block closes
	 * whichever streams were opened.
	 */
	private static void copyStream(AssetFileDescriptor src, File dest) throws IOException
	{
		InputStream is = null;
		OutputStream os = null;
		try
		{
			byte[] buffer = new byte[8192];

			is = new BufferedInputStream(src.createInputStream());
			os = new BufferedOutputStream(new FileOutputStream(dest));

			int count;
			while ((count = is.read(buffer)) != -1)
			{
				os.write(buffer, 0, count);
			}
		}
		catch (IOException ie)
		{
			ie.printStackTrace();
			throw ie;
		}
		finally
		{
			try
			{
				if (is != null) is.close();
				if (os != null) os.close();
			}
			catch (IOException ie)
			{
				ie.printStackTrace();
				throw ie;
			}
		}

	}
	/**
	 * Copies an asset into the Pictures subfolder under a free name, asks the media scanner to
	 * index it, and returns its file Uri; an empty asset path gives null.
	 */
	private Uri copyAssetToPictures(int itemId, boolean isWallpaper)
	{
		String fullSrcFilePath = getAssetPath(itemId);
		if(fullSrcFilePath == "")return(null);

		Uri srcFileUri = Uri.parse(fullSrcFilePath);
		if(srcFileUri == null) return(null);

		String srcFileName = srcFileUri.getLastPathSegment();
		String srcFileExtension = "";
		// A file name with no dot has no extension.
		srcFileExtension = srcFileName.lastIndexOf(".") >= 0 ? srcFileName.substring(srcFileName.lastIndexOf(".")) : "";

		String destFileName = "image";
		String destFileExtension = ".jpg";

		// Wallpaper copies are named "wallpaper" plus the source extension, so "beach.png" becomes
		// wallpaper.png, or wallpaper1.png if that exists.
		if(isWallpaper)
		{
			destFileName = "wallpaper";
			if (srcFileName != null && !"".equals(srcFileName))
			{
				destFileExtension = srcFileName.lastIndexOf(".") >= 0 ? srcFileName.substring(srcFileName.lastIndexOf(".")) : "";
			}
		}
		else
		{
			if (srcFileName != null && !"".equals(srcFileName))
			{
				destFileName = srcFileName;
				destFileExtension = srcFileName.lastIndexOf(".") >= 0 ? srcFileName.substring(srcFileName.lastIndexOf(".")) : "";
			}
		}

		File appDir = null;
		// Below FROYO (API 8) getExternalStoragePublicDirectory is not available, so the Pictures
		// path is built by hand; both branches name the same subfolder.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) appDir = new File(Environment.getExternalStorageDirectory()
				+ File.separator + "Pictures" + File.separator + "Doraemon Tone");
		else appDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				, File.separator + "Doraemon Tone");

		String destDirName = "";

		if (!appDir.exists()) appDir.mkdirs();

		destDirName = appDir.getAbsolutePath();
		Uri destFileUri = null;
		File destFile = null;

		if (destDirName != null)
		{
			// Picks a file name not yet in the folder so earlier copies are kept.
			String destFileFullPath = buildUniqueFilePath(destDirName, destFileName, destFileExtension);
			if(destFileFullPath != null)destFileUri = Uri.parse(destFileFullPath);
			if(destFileUri != null)destFile = new File(destFileUri.getPath());
		}

		if (destFile != null)
		{
			try
			{
				//Copy the File to new location
				AssetFileDescriptor afd = getResources().getAssets().openFd(fullSrcFilePath);
				// The media scan comes after the copy so the indexed file is complete and shows up
				// in MediaStore.
				copyStream(afd,destFile);

				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				mediaScanIntent.setData(destFileUri);
				this.sendBroadcast(mediaScanIntent);
			}
			catch (IOException e)
			{
				//Oops, could not copy this file
				e.printStackTrace();
				destFile.delete();
				Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				// On a failed copy the planned Uri is still returned, and the partial file is
				// removed.
				return(destFileUri);
			}
		}

		return(destFileUri);

	}

private String getAssetPath(int itemId)
{
	String assetPath = "";

	//Get an array of file names
	String aFileNames[] = getResources().getStringArray(R.array.Gallery158184_photo_files);

	//Collect the details of the selected file
	if(!"".equals(aFileNames[itemId]))
	{
		assetPath = "Gallery158184/" + "gallery_821210_671848_158184" + "/"
				+ aFileNames[itemId];
	}
	return(assetPath);
}

/**
 * Sets a photo as wallpaper either by streaming the asset to WallpaperManager or by copying it out
 * and offering it to wallpaper apps.
 */
private void setAsWallpaper(final int itemId)
{
	if(wallpaperEnabled)
	{
		// The direct write is used only below GINGERBREAD and when WallpaperHelper does not ask
		// for the chooser.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.usesChooser())
		{
			//Use the AssetManager to set this file as Wallpaper
			String itemPath = getAssetPath(itemId);
			if(itemPath != "")
			{
				try (InputStream wallpaperIs = getResources().getAssets().open(itemPath))
				{
					// Set before setStream so the change broadcast that follows shows the success
					// toast.
					wallpaperPending = true;
					WallpaperManager wm = WallpaperManager.getInstance(this);
					wm.setStream(wallpaperIs);
					getActivityTitleForAnalytics();
				}
				catch(IOException ioex)
				{
					wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
		}
		else
		{
			if(wallpaperEnabled)
			{
				//Use a content uri to set this file as wallpaper
				String itemPath = getAssetPath(itemId);
				if(itemPath != "")
				{
					//Copy this asset to pictures folder
					Uri wlFileUri = copyAssetToPictures(itemId, wallpaperEnabled);

					File wlFile = new File(wlFileUri.getPath());
					ContentResolver cr = getContentResolver();
					String wlFilePath = wlFile.getAbsolutePath();
					String wlMediaId[] = {MediaStore.Images.Media._ID};

					// Finds any existing MediaStore row whose DATA column equals the copied file's
					// absolute path.
					Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							wlMediaId,
							MediaStore.Images.Media.DATA + "=? ",
							new String[] {wlFilePath}, null);
					Uri srcUri = null;

					// An existing row is reused; otherwise a row is inserted if the file exists;
					// if neither works srcUri stays null and nothing else happens.
					if (c != null && c.moveToFirst())
					{
						int mediaId = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
						srcUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(mediaId));
					}
					else if (wlFile.exists())
					{
						ContentValues cv = new ContentValues();
						cv.put(MediaStore.Images.Media.DATA, wlFilePath);
						srcUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
					}
					if (c != null) c.close();
					if (srcUri == null)
					{
						//Could not find/create the file being referenced
					}
					else
					{
						//Set this file as wallpaper using the standard android method
						Intent wlIntent = new Intent(Intent.ACTION_ATTACH_DATA);
						wlIntent.setDataAndType(srcUri, "image/*");
						wlIntent.putExtra("mimeType", "image/*");
						// Grants the chosen app access to the content Uri; NEW_TASK on the chooser
						// lets it start in its own task.
						wlIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

						Intent chooser = Intent.createChooser(wlIntent, getString(R.string.set_as_chooser_title));
						chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						getActivityTitleForAnalytics();
											// If no app handles ACTION_ATTACH_DATA, the helper's
											// fallback is opened, or else the asset is written
											// directly as in the old-SDK branch.
											try
											{
											 startActivity(chooser);
											}
											catch(ActivityNotFoundException anfEx)
											{
												//There are no apps which can handle this filetype to set as wallpaper
												//We try and choose our WallpaperHelper to handle this file
												if(WallpaperHelper.hasFallbackHandler()) WallpaperHelper.openFallbackHandler(this);
												else
												{
													//Fall back to the assets file method

														try
														{
														//Use the AssetManager to set this file as Wallpaper
														if(itemPath != "")
														{
														// Same direct write as the old-SDK branch, so the
														// receiver toast and failure toast behave alike.
														try (InputStream wallpaperIs = getResources().getAssets().open(itemPath))
														{
														wallpaperPending = true;
														WallpaperManager wm = WallpaperManager.getInstance(this);
														wm.setStream(wallpaperIs);
														getActivityTitleForAnalytics();
														}
														catch(IOException ioex)
														{
															wallpaperPending = false;
															Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
														}
														}
														}
														catch(NullPointerException ne)
														{
														// A NullPointerException in this fallback ends the
														// method without a message.
														return;
														}

												}
											}
										}
							}
						}
					}
				}
			}

}
