package com.dalridex.doraemon.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Gallery158178Test {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void usePathMediaStore() {
        PathMediaStore.install();
    }

    /** Runs the main looper until the condition holds, for work handed to background threads. */
    static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Gallery158178 openGallery() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        LauncherActivityTest.screenList(launcher).performItemClick(null, 1, 1);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Gallery158178.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(Gallery158178.class, started).setup().get();
    }

    private ActivityController<Gallery158178_Content> openPhoto(int position) {
        Gallery158178 gallery = openGallery();
        RecyclerView grid = gallery.findViewById(R.id.recycler);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent started = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery158178_Content.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(Gallery158178_Content.class, started).setup();
    }

    private static View page(Gallery158178_Content content, int position) {
        return content.pagerAdapter.getExistingFragment(position).getView();
    }

    private static MenuItem longPressItem(Activity activity, View view, int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        view.createContextMenu(menu);
        return menu.getItem(index);
    }

    @Test
    public void galleryShowsTheThumbnailGridAndGoesUpToTheLauncher() throws Exception {
        Gallery158178 gallery = openGallery();
        RecyclerView grid = gallery.findViewById(R.id.recycler);
        final ImageView thumbnail = grid.getChildAt(0).findViewById(R.id.thumbnail);

        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals("Wallpapers 1", gallery.getTitle().toString());
        idleUntil(() -> thumbnail.getDrawable() != null);
        assertTrue(Color.red(((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(0, 0)) > 200);

        assertTrue((gallery.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(gallery).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(gallery).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void photoScreenPagesThroughThePhotosWithTitlesAndCaptions() throws Exception {
        Gallery158178_Content content = openPhoto(1).get();

        assertEquals(1, content.viewPager.getCurrentItem());
        assertEquals("Green", ((TextView) page(content, 1).findViewById(R.id.photo_title)).getText().toString());
        assertEquals("A green wallpaper", ((TextView) page(content, 1).findViewById(R.id.photo_caption)).getText().toString());

        content.viewPager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Blue", ((TextView) page(content, 2).findViewById(R.id.photo_title)).getText().toString());
        final ImageView photo = page(content, 2).findViewById(R.id.photo);
        idleUntil(() -> photo.getDrawable() != null);
        assertTrue(Color.blue(((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(0, 0)) > 200);
    }

    @Test
    public void captionsOptionHidesThemOnEveryPageAndAcrossRotation() {
        ActivityController<Gallery158178_Content> controller = openPhoto(1);
        Gallery158178_Content content = controller.get();

        shadowOf(content).clickMenuItem(R.id.captions);
        assertEquals(View.GONE, page(content, 0).findViewById(R.id.caption_panel).getVisibility());
        assertEquals(View.GONE, page(content, 1).findViewById(R.id.caption_panel).getVisibility());
        assertEquals(View.GONE, page(content, 2).findViewById(R.id.caption_panel).getVisibility());

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Gallery158178_Content rotated = controller.get();
        View current = rotated.pagerAdapter.getExistingFragment(rotated.viewPager.getCurrentItem()).getView();
        assertEquals(View.GONE, current.findViewById(R.id.caption_panel).getVisibility());

        shadowOf(rotated).clickMenuItem(R.id.captions);
        assertEquals(View.VISIBLE, current.findViewById(R.id.caption_panel).getVisibility());
    }

    private static Intent chooserTarget(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void setAsWallpaperFromTheGridCopiesThePhotoAndOffersTheSetAsChooser() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Gallery158178 gallery = openGallery();
        RecyclerView grid = gallery.findViewById(R.id.recycler);

        gallery.onContextItemSelected(longPressItem(gallery, grid.getChildAt(2), 0));

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Doraemon Tone/wallpaper.jpg");
        assertEquals(app.getAssets().openFd("Gallery158178/gallery_821210_671848_158178/photo_3.jpg").getLength(), copy.length());
        Intent setAs = chooserTarget(shadowOf(gallery).getNextStartedActivity());
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertEquals("image/*", setAs.getType());
    }

    @Test
    public void setAsWallpaperAsksForStoragePermissionAndGoesOnOnceGranted() {
        Gallery158178_Content content = openPhoto(0).get();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        shadowOf(content).clickMenuItem(R.id.set_as_wallpaper);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(content).getLastRequestedPermission().requestCode);
        shadowOf(content).clearNextStartedActivities();

        content.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(content).getNextStartedActivity());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        content.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_ATTACH_DATA, chooserTarget(shadowOf(content).getNextStartedActivity()).getAction());
    }

    @Test
    public void withNoSetAsAppThePickerIsOpenedElseTheWallpaperIsSetDirectly() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app).checkActivities(true);
        Gallery158178_Content content = openPhoto(0).get();

        View photo = page(content, 0).findViewById(R.id.photo);
        content.onContextItemSelected(longPressItem(content, photo, 0));
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        content.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Wallpaper set successfully", ShadowToast.getTextOfLatestToast());

        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "picker";
        picker.activityInfo.name = "Picker";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SET_WALLPAPER), picker);
        shadowOf(content).clickMenuItem(R.id.set_as_wallpaper);
        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(content).getNextStartedActivity().getAction());
    }

    @Test
    public void shareSendsTheAssetThroughTheProviderFromGridAndPhotoScreen() {
        Gallery158178 gallery = openGallery();
        RecyclerView grid = gallery.findViewById(R.id.recycler);
        gallery.onContextItemSelected(longPressItem(gallery, grid.getChildAt(1), 1));
        Intent send = chooserTarget(shadowOf(gallery).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.parse("content://com.dalridex.doraemon.ringtones.offline.provider.FileAssetProvider/Gallery158178/gallery_821210_671848_158178/photo_2.jpg"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        Gallery158178_Content content = openPhoto(2).get();
        shadowOf(content).clickMenuItem(R.id.share);
        assertEquals(Uri.parse("content://com.dalridex.doraemon.ringtones.offline.provider.FileAssetProvider/Gallery158178/gallery_821210_671848_158178/photo_3.jpg"),
                chooserTarget(shadowOf(content).getNextStartedActivity()).getParcelableExtra(Intent.EXTRA_STREAM));
        View photo = page(content, 2).findViewById(R.id.photo);
        content.onContextItemSelected(longPressItem(content, photo, 1));
        assertEquals(Intent.ACTION_SEND, chooserTarget(shadowOf(content).getNextStartedActivity()).getAction());
    }
}
