/*
 * Drives one wallpaper gallery through its screens under Robolectric, with native graphics so
 * decoded images have real pixels. Helpers open the gallery by clicking its row in the launcher
 * list, open a photo by clicking a grid cell, and reach the photo pager through reflection. Class
 * names and asset URIs are built from the id the subclass passes in. The expected titles and
 * colours are indexed by adapter position, and position n shows asset photo_(n+1). idleUntil is
 * static, and AudioCacheServiceTest also uses it to wait for work done on background threads.
 */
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
import android.support.v7.app.AppCompatActivity;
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

/**
 * The five jobs of a wallpaper gallery, run from the launcher. Each gallery is its own pair of
 * activities; a subclass names the pair by its number and gives its titles and colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GalleryJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final String id;
    private final String activityTitle;
    /** The photos' titles and colours, in the gallery's order. */
    private final String[] titles;
    /**
     * Expected colour of each photo at position 0, 1 and 2, compared to the decoded image's
     * top-left pixel.
     */
    private final int[] colours;

    /**
     * Package-private; each subclass passes its gallery's id, activity title, three titles and
     * three colours.
     */
    GalleryJobsTest(String id, String activityTitle, String[] titles, int[] colours) {
        this.id = id;
        this.activityTitle = activityTitle;
        this.titles = titles;
        this.colours = colours;
    }

    @Before
    public void usePathMediaStore() {
        // Runs before every test, so each test starts with PathMediaStore installed.
        PathMediaStore.install();
    }

    /** Runs the main looper until the condition holds, for work handed to background threads. */
    static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of a 10 ms sleep, about five seconds; the sleep lets the background
        // thread get on, and the idle delivers what it posted to the main thread.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if the condition still doesn't hold after the last round.
        assertTrue(condition.getAsBoolean());
    }

    private String className(String suffix) {
        // For example, id "158178" gives the gallery activity's name, and the suffix "_Content"
        // gives its photo activity's name.
        return "com.dalridex.doraemon.ringtones.offline.Gallery" + id + suffix;
    }

    private String assetUri(int photo) {
        // Photo numbers count from 1, so assetUri(2) names photo_2.jpg, the cell at grid position
        // 1.
        return "content://com.dalridex.doraemon.ringtones.offline.provider.FileAssetProvider/Gallery" + id
                + "/gallery_821210_671848_" + id + "/photo_" + photo + ".jpg";
    }

    private void assertColour(int expected, BitmapDrawable drawable) {
        int pixel = drawable.getBitmap().getPixel(0, 0);
        // Each channel may differ by up to 23 either way, because JPEG decoding does not keep
        // exact colours; alpha is not compared.
        assertTrue(Math.abs(Color.red(pixel) - Color.red(expected)) < 24
                && Math.abs(Color.green(pixel) - Color.green(expected)) < 24
                && Math.abs(Color.blue(pixel) - Color.blue(expected)) < 24);
    }

    @SuppressWarnings("unchecked")
    private Activity openGallery() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        String[] classes = launcher.getResources().getStringArray(R.array.launcher_classes);
        // The row to click is found by the gallery's class name in the launcher_classes array, so
        // the list's rows are taken to follow that array's order.
        int position = java.util.Arrays.asList(classes).indexOf(className(""));
        LauncherActivityTest.screenList(launcher).performItemClick(null, position, position);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(className(""), started.getComponent().getClassName());
        // The activity is built with the intent the launcher started, so it receives the same
        // action and extras.
        return Robolectric.buildActivity((Class<Activity>) Class.forName(className("")), started).setup().get();
    }

    @SuppressWarnings("unchecked")
    private ActivityController<AndromoActivity> openPhoto(int position) throws Exception {
        Activity gallery = openGallery();
        RecyclerView grid = gallery.findViewById(R.id.recycler);
        // The cell must already be laid out for findViewHolderForAdapterPosition to return it.
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent started = shadowOf(gallery).getNextStartedActivity();
        assertEquals(className("_Content"), started.getComponent().getClassName());
        // Returns the controller rather than the activity, so a test can recreate it.
        return Robolectric.buildActivity((Class<AndromoActivity>) Class.forName(className("_Content")), started).setup();
    }

    /** The photo screen's pager, under the field name its activity gives it. */
    private static PhotoViewPager pager(Activity content) throws Exception {
        for (java.lang.reflect.Field field : content.getClass().getDeclaredFields()) {
            // Only a field declared exactly as PhotoViewPager matches; the first such field is
            // used.
            if (field.getType() == PhotoViewPager.class) {
                field.setAccessible(true);
                return (PhotoViewPager) field.get(content);
            }
        }
        throw new AssertionError("no pager");
    }

    /** The page's view; instantiateItem hands back the fragment the pager already holds. */
    private static View page(Activity content, int position) throws Exception {
        PhotoViewPager pager = pager(content);
        // getView is null for a fragment whose view has not been created.
        return ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    private static MenuItem longPressItem(Activity activity, View view, int index) {
        // Builds the context menu the view would show on a long press; the tests use item 0 to set
        // as wallpaper and item 1 to share.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        view.createContextMenu(menu);
        return menu.getItem(index);
    }

    @Test
    public void galleryShowsTheThumbnailGridAndGoesUpToTheLauncher() throws Exception {
        AppCompatActivity gallery = (AppCompatActivity) openGallery();
        RecyclerView grid = gallery.findViewById(R.id.recycler);
        final ImageView thumbnail = grid.getChildAt(0).findViewById(R.id.thumbnail);

        assertEquals(3, grid.getAdapter().getItemCount());
        // Three photos laid out in four columns.
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(activityTitle, gallery.getTitle().toString());
        // The thumbnail loads in the background, so the test waits for a drawable before checking
        // its colour.
        idleUntil(() -> thumbnail.getDrawable() != null);
        assertColour(colours[0], (BitmapDrawable) thumbnail.getDrawable());

        assertTrue((gallery.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Home, shown as up, starts the launcher and finishes the gallery.
        shadowOf(gallery).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(gallery).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void photoScreenPagesThroughThePhotosWithTitlesAndCaptions() throws Exception {
        AndromoActivity content = openPhoto(1).get();

        assertEquals(1, pager(content).getCurrentItem());
        assertEquals(titles[1], ((TextView) page(content, 1).findViewById(R.id.photo_title)).getText().toString());
        // The caption is "A ", the lower-cased title and " wallpaper"; for example "Red" gives "A
        // red wallpaper".
        assertEquals("A " + titles[1].toLowerCase() + " wallpaper", ((TextView) page(content, 1).findViewById(R.id.photo_caption)).getText().toString());

        pager(content).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(titles[2], ((TextView) page(content, 2).findViewById(R.id.photo_title)).getText().toString());
        final ImageView photo = page(content, 2).findViewById(R.id.photo);
        idleUntil(() -> photo.getDrawable() != null);
        assertColour(colours[2], (BitmapDrawable) photo.getDrawable());
    }

    @Test
    public void captionsOptionHidesThemOnEveryPageAndAcrossRotation() throws Exception {
        ActivityController<AndromoActivity> controller = openPhoto(1);
        AndromoActivity content = controller.get();

        shadowOf(content).clickMenuItem(R.id.captions);
        // The option hides the caption panel on all three pages, not only the page in view.
        assertEquals(View.GONE, page(content, 0).findViewById(R.id.caption_panel).getVisibility());
        assertEquals(View.GONE, page(content, 1).findViewById(R.id.caption_panel).getVisibility());
        assertEquals(View.GONE, page(content, 2).findViewById(R.id.caption_panel).getVisibility());

        // recreate stands in for a rotation; the hidden state must come back on the new activity.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        AndromoActivity rotated = controller.get();
        View current = page(rotated, pager(rotated).getCurrentItem());
        assertEquals(View.GONE, current.findViewById(R.id.caption_panel).getVisibility());

        shadowOf(rotated).clickMenuItem(R.id.captions);
        // A second click shows the panel again, on the view of the recreated activity.
        assertEquals(View.VISIBLE, current.findViewById(R.id.caption_panel).getVisibility());
    }

    private static Intent chooserTarget(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void setAsWallpaperFromTheGridCopiesThePhotoAndOffersTheSetAsChooser() throws Exception {
        // Permission is granted up front, so the copy is made at once without a request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity gallery = openGallery();
        RecyclerView grid = gallery.findViewById(R.id.recycler);

        // Grid position 2 is photo_3, and item 0 is set as wallpaper.
        gallery.onContextItemSelected(longPressItem(gallery, grid.getChildAt(2), 0));

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Doraemon Tone/wallpaper.jpg");
        // The copy in the public Pictures folder has the same length as the asset.
        assertEquals(app.getAssets().openFd("Gallery" + id + "/gallery_821210_671848_" + id + "/photo_3.jpg").getLength(), copy.length());
        Intent setAs = chooserTarget(shadowOf(gallery).getNextStartedActivity());
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertEquals("image/*", setAs.getType());
    }

    @Test
    public void setAsWallpaperAsksForStoragePermissionAndGoesOnOnceGranted() throws Exception {
        AndromoActivity content = openPhoto(0).get();
        // With a rationale to show, a dialog comes before the permission request, and its positive
        // button makes the request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        shadowOf(content).clickMenuItem(R.id.set_as_wallpaper);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The activity asks with request code 2, and the results below are passed back with that
        // same code.
        assertEquals(2, shadowOf(content).getLastRequestedPermission().requestCode);
        // Cleared so that only activities started after the results are seen.
        shadowOf(content).clearNextStartedActivities();

        content.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial starts nothing.
        assertNull(shadowOf(content).getNextStartedActivity());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        content.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_ATTACH_DATA, chooserTarget(shadowOf(content).getNextStartedActivity()).getAction());
    }

    @Test
    public void withNoSetAsAppThePickerIsOpenedElseTheWallpaperIsSetDirectly() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Starting an activity that nothing resolves now fails, so with no app for the intent the
        // bitmap is set directly through WallpaperManager.
        shadowOf(app).checkActivities(true);
        AndromoActivity content = openPhoto(0).get();

        View photo = page(content, 0).findViewById(R.id.photo);
        content.onContextItemSelected(longPressItem(content, photo, 0));
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        // The success toast follows the WALLPAPER_CHANGED broadcast, which the test sends by hand
        // here.
        content.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Wallpaper set successfully", ShadowToast.getTextOfLatestToast());

        // A resolvable activity for ACTION_SET_WALLPAPER makes the menu start that intent instead
        // of setting the bitmap.
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "picker";
        picker.activityInfo.name = "Picker";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SET_WALLPAPER), picker);
        shadowOf(content).clickMenuItem(R.id.set_as_wallpaper);
        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(content).getNextStartedActivity().getAction());
    }

    @Test
    public void shareSendsTheAssetThroughTheProviderFromGridAndPhotoScreen() throws Exception {
        Activity gallery = openGallery();
        RecyclerView grid = gallery.findViewById(R.id.recycler);
        // Grid position 1 with item 1 shares photo_2 as image/jpeg through its provider URI.
        gallery.onContextItemSelected(longPressItem(gallery, grid.getChildAt(1), 1));
        Intent send = chooserTarget(shadowOf(gallery).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.parse(assetUri(2)),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Position 2 shows photo_3; the menu's share sends that photo's URI.
        AndromoActivity content = openPhoto(2).get();
        shadowOf(content).clickMenuItem(R.id.share);
        assertEquals(Uri.parse(assetUri(3)),
                chooserTarget(shadowOf(content).getNextStartedActivity()).getParcelableExtra(Intent.EXTRA_STREAM));
        View photo = page(content, 2).findViewById(R.id.photo);
        // Item 1 of the photo's long-press menu also shares.
        content.onContextItemSelected(longPressItem(content, photo, 1));
        assertEquals(Intent.ACTION_SEND, chooserTarget(shadowOf(content).getNextStartedActivity()).getAction());
    }
}
