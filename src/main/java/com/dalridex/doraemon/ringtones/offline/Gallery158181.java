/*
 * Shows a grid of photos bundled as app assets and offers, through a long-press context menu, to
 * set one as the wallpaper or share it. onCreate sizes square cells from the display and hands
 * PhotoAdapter the activity as click listener, so taps come back to onPhotoClick and open a detail
 * screen. The wallpaper path runs onContextItemSelected, then a storage permission check, then
 * setAsWallpaper, which copies the asset to a public Pictures folder, finds or creates its
 * MediaStore row and offers an attach-data chooser. The wallpaperPending flag is shared with
 * WallpaperReceiver, which is registered in onCreate and unregistered in onDestroy.
 */
package com.dalridex.doraemon.ringtones.offline;

import android.Manifest;
import android.app.Activity;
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
import android.provider.MediaStore.Images.Media;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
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

public class Gallery158181 extends AndromoActivity implements OnPhotoClickListener {
	private static final boolean shareEnabled = true;
	/**
	 * Read once when the class loads; when false the context menu has no wallpaper item and
	 * setAsWallpaper returns at once.
	 */
	private static final boolean wallpaperEnabled = !DeviceFeatures.isWallpaperDisabled();
	private static final AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	PhotoAdapter photoAdapter;
	/**
	 * -1 marks the placement as not yet read; onCreate fills it from AppSettings only in that
	 * case.
	 */
	int adPlacement = -1;
	/**
	 * Keeps the chosen grid position across the asynchronous permission request so
	 * onRequestPermissionsResult can resume with the same photo.
	 */
	private int selectedItemId;
	private int lastPosition = -1;
	/**
	 * Raised just before WallpaperManager.setStream and lowered on failure or by WallpaperReceiver
	 * after it shows the success toast.
	 */
	private boolean wallpaperPending = false;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	private int itemSize = 0;
	/**
	 * Both are derived from the display in onCreate; layoutType 1 selects the grid, any other
	 * value a single-column list.
	 */
	private int spanCount = 0;
	private int layoutType = 1;
	/**
	 * Holds 2 when set; the dialog path passes this field to requestPermissions while the direct
	 * path passes the literal 2, and onRequestPermissionsResult only acts on 2.
	 */
	int permissionRequestCode;

	private Uri saveWallpaperImage(int photoIndex, boolean useOriginalFileName) {
		Uri srcUri = null;
		Uri destUri = null;
		File myFolder = null;
		File wallpaperFile = null;

		String photo = getPhotoPath(photoIndex);
		if (photo != "") {
			srcUri = Uri.parse(photo);
		} else {
			return null;
		}

		// Set the target file name to the original photo's file name or any
		// other name
		String fileName = "image";
		String fileExtension = ".jpg";

		if (srcUri != null) {
			String srcFileName = srcUri.getLastPathSegment();
			// The extension is taken from the last dot of the asset name, including the dot. A
			// name without a dot has no extension.
			fileExtension = srcFileName.lastIndexOf(".") >= 0 ? srcFileName.substring(srcFileName.lastIndexOf(".")) : "";
			// setAsWallpaper passes true here, so its copies are named "wallpaper" plus the
			// asset's extension, e.g. "sea.jpg" gives "wallpaper.jpg" or "wallpaper1.jpg".
			if (useOriginalFileName) {
				if (srcFileName != null && !"".equals(srcFileName)) {
					fileName = "wallpaper";
					fileExtension = srcFileName.lastIndexOf(".") >= 0 ? srcFileName.substring(srcFileName
							.lastIndexOf(".")) : "";
				} else {
					fileName = "wallpaper";
					fileExtension = ".jpg";
				}
			} else {
				if (srcFileName != null && !"".equals(srcFileName)) {
					fileName = srcFileName;
				}
			}
		}

		// FROYO is API level 8; older systems get the same folder built by hand under the storage
		// root.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
			myFolder = new File(Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
					File.separator + "Doraemon Tone");
		} else {
			myFolder = new File(Environment.getExternalStorageDirectory()
					+ File.separator + "Pictures" + File.separator
					+ "Doraemon Tone");
		}

		// Creates the folder and any missing parents on the first save.
		if (!myFolder.exists()) {
			myFolder.mkdirs();
		}

		String wallpaperFilePath = myFolder.getAbsolutePath();

		if (wallpaperFilePath != null) {
			wallpaperFilePath = uniqueFileUri(wallpaperFilePath, fileName,
					fileExtension);
		}

		if (wallpaperFilePath != null) {
			destUri = Uri.parse(wallpaperFilePath);
			if (destUri != null) {
				wallpaperFile = new File(destUri.getPath());
			}
		}

		if (wallpaperFile != null) {
			try {
				// openFd reads the asset directly from the package, and AssetManager throws
				// FileNotFoundException for compressed assets, which lands in the catch below.
				AssetFileDescriptor srcFd = getResources().getAssets()
						.openFd(photo);
				copyAssetToFile(srcFd, wallpaperFile);
				// Asks the media scanner to index the new file; the scan runs asynchronously, so
				// setAsWallpaper also inserts a MediaStore row itself when its query finds none.
				sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destUri));
			} catch (IOException e) {
				e.printStackTrace();
				wallpaperFile.delete();
				Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
			}
		}

		// destUri is returned even if the copy failed; the partial copy is removed, so the file
		// it names does not exist.
		return destUri;
	}

	/**
	 * Generate a unique URI (Uniform Resource Identifier) to save the wallpaper
	 * image
	 * <p>
	 * We want to save the wallpaper image to YourApp directory under Pictures
	 * directory within primary shared/external storage. The URI for image files
	 * that are copied for use as wallpapers is expected to have file:///
	 * scheme with the SD card path as well as the complete file name (with
	 * folder):
	 * 
	 * file:///mnt/sdcard/Pictures/YourApp/image01.jpg
	 * </p>
	 * <p>
	 * The due care should be taken not to overwriting an existing file. In case
	 * there is already an existing file with the desired name, we should append
	 * a count after the desired filename.
	 * </p>
	 * 
	 * @param path
	 *            The path of the folder where the file is to be placed.
	 * @param desiredFileName
	 *            The desired image name (without extension and the folder
	 *            name/path).
	 * @param fileExtension
	 *            The desired image name's extension (like ".jpg" or ".png").
	 * @return The unique URI to save the wallpaper image.
	 */
	private static String uniqueFileUri(String path, String desiredFileName,
			String fileExtension) {

		String filePath = null;

		String tmpFileName = desiredFileName + fileExtension;
		File file = new File(path, tmpFileName);
		int fileCount = 0;
		// Probes names until one is free: if "wallpaper.jpg" exists it tries "wallpaper1.jpg",
		// then "wallpaper2.jpg", and so on. The file is not created here.
		while (file.exists()) {
			fileCount++;
			tmpFileName = desiredFileName + fileCount + fileExtension;
			file = new File(path, tmpFileName);
		}
		filePath = "file://" + path + File.separator + tmpFileName;

		return filePath;
	}

	/**
	 * Copies the descriptor's bytes into dstFile in 8 KB chunks, replacing any existing content.
	 * The IOException is rethrown after logging so saveWallpaperImage can delete the partial file
	 * and show its failure toast.
	 */
	private static void copyAssetToFile(AssetFileDescriptor srcFileDescriptor,
			File dstFile) throws IOException {
		int BUFFER_SIZE = 8192;
		InputStream inputStream = null;
		OutputStream outputstream = null;
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			inputStream = new BufferedInputStream(
					srcFileDescriptor.createInputStream());
			outputstream = new BufferedOutputStream(new FileOutputStream(
					dstFile));
			// read returns -1 at end of stream; only the count actually read is written because
			// the last chunk is usually shorter than the buffer.
			for (int read = inputStream.read(buffer); read != -1; read = inputStream
					.read(buffer)) {
				outputstream.write(buffer, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				// Closing the buffered output stream flushes the bytes still held in its buffer,
				// so a write error can first surface here.
				if (outputstream != null) {
					outputstream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Maps a grid position to an asset path, or to "" when that array entry is empty; an index
	 * outside the array throws ArrayIndexOutOfBoundsException. The thumbnails come from a
	 * different array, so both arrays must list the photos in the same order.
	 */
	private String getPhotoPath(final int photoIndex) {
		String photoFile = "";
		String[] photoFiles = getResources().getStringArray(
				R.array.Gallery158181_photo_files);
		String photoFolder = "Gallery158181/gallery_821210_671848_158181/";

		if (!"".equals(photoFiles[photoIndex])) {
			photoFile = photoFolder + photoFiles[photoIndex];
		}

		return photoFile;
	}

	private void setAsWallpaper(final int photoIndex) {
		if (!wallpaperEnabled) {
			return;
		}

		String photoFile;

		// The newer path hands the image to another app through a chooser; the else branch writes
		// it straight to WallpaperManager.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
				|| WallpaperHelper.usesChooser()) {
			if (wallpaperEnabled) {
				photoFile = getPhotoPath(photoIndex);
				if (photoFile != "") {
					Uri uri = saveWallpaperImage(photoIndex,
							wallpaperEnabled);
					// uri is not null here because the empty-path case was already excluded two
					// lines up.
					File wallpaperFile = new File(uri.getPath());
					String wallpaperFilePath = wallpaperFile.getAbsolutePath();

					ContentResolver contentResolver = getContentResolver();
					Cursor wallpaperMediaCursor = contentResolver.query(
							Media.EXTERNAL_CONTENT_URI,
							new String[] { Media._ID }, Media.DATA + "=? ",
							new String[] { wallpaperFilePath }, null);

					Uri contentUri = null;

					if (wallpaperMediaCursor != null
							&& wallpaperMediaCursor.moveToFirst()) {
						int id = wallpaperMediaCursor
								.getInt(wallpaperMediaCursor
										.getColumnIndex(Media._ID));
						contentUri = Uri.withAppendedPath(
								Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
					} else if (wallpaperFile.exists()) {
						ContentValues values = new ContentValues();
						values.put(Media.DATA, wallpaperFilePath);
						contentUri = getContentResolver().insert(
								Media.EXTERNAL_CONTENT_URI, values);
					}
					if (wallpaperMediaCursor != null) {
						wallpaperMediaCursor.close();
					}

					if (contentUri != null) {
						final Intent intent = new Intent(
								Intent.ACTION_ATTACH_DATA);

						String mimeType = "image/*";

						intent.setDataAndType(contentUri, mimeType);
						intent.putExtra("mimeType", mimeType);
						// Lets the app chosen from the chooser open the content Uri without
						// holding storage permission itself.
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						Intent chooser = Intent.createChooser(intent,
								getString(R.string.set_as_chooser_title));
						chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						final Activity currentActivity = this;
						String activityTitle = getActivityTitleForAnalytics();
						try {
							startActivity(chooser);
						} catch (ActivityNotFoundException e) {
							if (WallpaperHelper.hasFallbackHandler()) {
								WallpaperHelper
										.openFallbackHandler(currentActivity);
							} else {
								try {
									photoFile = getPhotoPath(photoIndex);
									if (photoFile != "") {
										try (InputStream stream = getResources()
												.getAssets().open(photoFile)) {
											// Raised before setStream so that the
											// WALLPAPER_CHANGED broadcast it triggers finds the
											// flag set and reports success.
											wallpaperPending = true;
											WallpaperManager.getInstance(
													currentActivity).setStream(
													stream);
											getActivityTitleForAnalytics();
										} catch (IOException e2) {
											wallpaperPending = false;
											Toast.makeText(
													currentActivity,
													R.string.failed_to_set_wallpaper,
													Toast.LENGTH_LONG).show();
										}
									}
								} catch (NullPointerException e2) {
								}
							}
						}
					}
				}
			}
		} else {
			if (!wallpaperEnabled) {
				return;
			}

			// Direct path: the asset stream is given to WallpaperManager, and the stream is closed
			// by try-with-resources whether or not this succeeds.
			photoFile = getPhotoPath(photoIndex);
			if (photoFile != "") {
				try (InputStream stream = getResources().getAssets()
						.open(photoFile)) {
					wallpaperPending = true;
					WallpaperManager.getInstance(this).setStream(stream);
					getActivityTitleForAnalytics();
				} catch (IOException e) {
					wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Inner, non-static class so it can read and clear the activity's wallpaperPending; wallpaper
	 * changes made while the flag is down produce no toast.
	 */
	private final class WallpaperReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully,
						Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	@Override
	public final void onPhotoClick(final int photoIndex) {
		// The detail activity is looked up by name at run time; if the class is absent the tap
		// does nothing.
		try {
			final Class<?> photoContentActivity = Class
					.forName("com.dalridex.doraemon.ringtones.offline.Gallery158181_Content");
			final Intent intent = new Intent(this, photoContentActivity);
			// CLEAR_TOP brings an existing instance of the detail screen forward instead of
			// stacking a new one; index_position carries the grid position.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("index_position", photoIndex);
			ActivityLauncher.launch(this, intent);
		} catch (ClassNotFoundException e) {
		}
	}

	/**
	 * Static adapter with one cell per entry of the thumbnail array; it reaches the activity only
	 * through the listener passed in.
	 */
	public static final class PhotoAdapter extends RecyclerView.Adapter {
		private OnPhotoClickListener eventListener;
		private ImageLoader imageLoader = null;
		private int thumbSize = 0;

		int photoFilesRes = R.array.Gallery158181_photo_index_files;
		Resources res;
		String[] photoFiles;
		private final LayoutInflater layoutInflater;

		public static final class PhotoViewHolder extends RecyclerView.ViewHolder
				implements View.OnClickListener, View.OnCreateContextMenuListener {
			ImageView thumbnail = null;
			private OnPhotoClickListener eventListener;

			public PhotoViewHolder(View itemView, int thumbSize,
					OnPhotoClickListener eventListener) {
				super(itemView);
				this.eventListener = eventListener;
				itemView.setOnClickListener(this);
				if (wallpaperEnabled || shareEnabled) {
					itemView.setOnCreateContextMenuListener(this);
				}
				thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
				if (thumbnail != null) {
					// Forces each thumbnail to a square thumbSize by thumbSize pixels, the cell
					// width computed in onCreate.
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							thumbSize, thumbSize);
					thumbnail.setLayoutParams(layoutParams);
				}
			}

			@Override
			public final void onClick(final View view) {
				if (eventListener != null) {
					// getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the item is
					// being removed, and that value is passed on unchanged.
					int pos = getAdapterPosition();
					eventListener.onPhotoClick(pos);
				}
			}

			@Override
			public final void onCreateContextMenu(final ContextMenu menu,
					final View view, final ContextMenu.ContextMenuInfo menuInfo) {
				int pos = getAdapterPosition();

				if (wallpaperEnabled || shareEnabled) {
					menu.setHeaderTitle(R.string.photo_context_menu_title);
					if (wallpaperEnabled) {
						// The item id carries the adapter position and the group id the action (1
						// wallpaper, 3 share); onContextItemSelected decodes both, and an id of -1
						// makes it defer to the superclass.
						menu.add(1, pos, 0,
								R.string.photo_context_menu_wallpaper);
					}
					if (shareEnabled) {
						menu.add(3, pos, 0, R.string.photo_context_menu_share);
					}
				}
			}
		}

		public PhotoAdapter(final Context context, int thumbSize,
				final OnPhotoClickListener eventListener) {
			layoutInflater = LayoutInflater.from(context);
			imageLoader = ImageLoader.getInstance(context);
			res = context.getResources();
			photoFiles = res.getStringArray(photoFilesRes);
			this.thumbSize = thumbSize;
			this.eventListener = eventListener;
		}

		@Override
		public final int getItemCount() {
			return photoFiles.length;
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			PhotoAdapter.PhotoViewHolder photoViewHolder = (PhotoAdapter.PhotoViewHolder) holder;
			if (photoViewHolder != null) {
				if (photoViewHolder.thumbnail != null) {
					// Same folder prefix that getPhotoPath uses, applied to the thumbnail array's
					// entry at this position.
					String photoFile = "Gallery158181/gallery_821210_671848_158181/"
							+ photoFiles[position];
					ImageLoadTask task = new ImageLoadTask(
							photoViewHolder.thumbnail, photoFile);
					// The view is tagged with the path before loading; when loadDrawable returns a
					// drawable at once it is shown and the tag is cleared, otherwise the tag holds
					// the path the pending task was started for.
					photoViewHolder.thumbnail.setTag(photoFile);
					BitmapDrawable bmd = imageLoader
							.loadDrawable(photoFile, task);
					if (bmd != null) {
						photoViewHolder.thumbnail.setImageDrawable(bmd);
						photoViewHolder.thumbnail.setTag(null);
					}
				}
			}
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Inflated with attachToRoot false because RecyclerView attaches the item view itself.
			View v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.index_grid_entry, parent, false);
			return new PhotoViewHolder(v, thumbSize, eventListener);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery158181_activity_title);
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
	public boolean onContextItemSelected(final MenuItem item) {
		int position = item.getItemId();
		// -1 (NO_POSITION) is not a photo, so the item is left to the superclass.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case 1:
			if (wallpaperEnabled) {
				permissionRequestCode = 2;
				selectedItemId = position;
				// With the permission already granted the wallpaper is set right away; otherwise
				// the request result resumes the work in onRequestPermissionsResult.
				if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(
							this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						String message = getString(R.string.file_save_permission_request);
						// Both dialog buttons share this listener, but only the positive button
						// starts the permission request; cancel simply closes the dialog.
						DialogInterface.OnClickListener positiveButtonClick = new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog,
									final int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Gallery158181.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											permissionRequestCode);
									break;
								default:
									break;
								}
							}
						};
						new AlertDialog.Builder(this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok,
										positiveButtonClick)
								.setNegativeButton(android.R.string.cancel,
										positiveButtonClick).create().show();
					} else {
						ActivityCompat
								.requestPermissions(
										this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										2);
					}
				} else {
					setAsWallpaper(selectedItemId);
				}
			}
			break;
		case 2:
			break;
		case 3:
			if (shareEnabled) {
				Intent result = null;
				if (shareEnabled) {
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					// The type is always image/jpeg whatever the file's extension; the stream Uri
					// points at the app's asset provider with the asset path appended.
					shareIntent.setType("image/jpeg");
					String photo = getPhotoPath(position);
					if (photo != "") {
						shareIntent.putExtra(Intent.EXTRA_STREAM, Uri
								.parse("content://com.dalridex.doraemon.ringtones.offline.provider.FileAssetProvider/"
										+ photo));
						result = Intent.createChooser(shareIntent,
								getString(R.string.share_using));
					}
				}
				// With an empty path no chooser is built and the menu item is still reported as
				// handled.
				if (result != null) {
					startActivity(result);
					break;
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

		IntentFilter wallpaperFilter = new IntentFilter(
				Intent.ACTION_WALLPAPER_CHANGED);
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// this activity.
		registerReceiver(wallpaperReceiver, wallpaperFilter);

		if (adPlacement == -1) {
			adPlacement = AppSettings.getAdPlacement(this);
		}

		setToolbarTitle(R.string.Gallery158181_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		if (recyclerView != null) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// Worked example for a 1920×1080 display: min(640, 360) = 360; 1920 / 360 = 5.33, so
			// spanCount becomes 5 and is raised to 6; itemSize = 1920 / 6 = 320, so the cells fill
			// the width exactly.
			itemSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
			spanCount = (int) ((double) display.getWidth() / (double) itemSize);
			// Rounds the column count up so cells are never wider than the first estimate.
			if (((double) display.getWidth() / (double) itemSize) > spanCount) {
				spanCount++;
			}
			itemSize = display.getWidth() / spanCount;

			recyclerView.setHasFixedSize(true);
			switch (this.layoutType) {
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

			photoAdapter = new PhotoAdapter(this, itemSize, this);

			// add gridview item spacing
			if (layoutType == 1) {
				// Spacing is added only in grid mode, because a list has no columns to separate.
				recyclerView.addItemDecoration(new GridSpacingDecoration(this,
						4.0f));
			}

			recyclerView.setAdapter(photoAdapter);
		}

		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The ad is loaded into the content layout here and loaded again when the base class calls
		// onDelayedAdLoad.
		AdLoader.loadAd(this, linearLayout);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, linearLayout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Must pair with the registerReceiver call in onCreate; leaving it out would leak the
		// receiver after the activity is gone.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 2:
			// grantResults is empty when the request is interrupted, in which case nothing happens
			// and the stored selection is simply left unused.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsWallpaper(selectedItemId);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		return;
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
		// onCreate looks up the recycler and the ad container, expecting to find both views in
		// this layout.
		setContentView(R.layout.photo_index_main);
	}

}
