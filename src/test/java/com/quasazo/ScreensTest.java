/*
 * Covers the player settings cover picker, the player toolbar with up navigation, and the
 * no-network banner. Picked images come from PickedImages, a content provider that
 * providePickedImage registers under the authority com.quasazo.test.images and that ProfileTest
 * uses too. The static fields picked and lastCursor are shared between the provider and the tests:
 * picked is the file the provider returns, and lastCursor lets a test check the screen closed the
 * cursor it got.
 */
package com.quasazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasazo.app.MainActivity;
import com.quasazo.app.R;
import com.quasazo.fragment.MainViewPagerFragment;
import com.quasazo.fragment.PlayerSettingsFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class ScreensTest extends AppTestCase {

    /**
     * The PNG the provider returns as the picked file's path; set by providePickedImage.
     */
    static File picked;
    /**
     * The last cursor the provider returned, kept so tests can assert it was closed.
     */
    static Cursor lastCursor;

    public static class PickedImages extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // One DATA column with the picked file's path; a URI path ending in "/none" gives an
            // empty cursor, so the screen finds no file for the pick.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            if (!uri.getPath().endsWith("/none")) {
                cursor.addRow(new Object[] {picked.getAbsolutePath()});
            }
            lastCursor = cursor;
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports image/png; insert, delete and update change nothing.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** A 40 x 30 PNG that content://com.quasazo.test.images/1 gives as picked. */
    static void providePickedImage(File dir) throws Exception {
        // Overwrites picked.png in the given directory; PNG ignores the quality of 100, and the
        // registration lets content resolvers reach the provider by its authority.
        picked = new File(dir, "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(PickedImages.class, "com.quasazo.test.images");
    }

    /**
     * True only when the fragment in fragmentSpace is of the given class and resumed.
     */
    private static boolean showing(MainActivity main, Class<?> fragment) {
        Object f = main.getSupportFragmentManager().findFragmentById(R.id.fragmentSpace);
        return fragment.isInstance(f) && ((android.support.v4.app.Fragment) f).isResumed();
    }

    @Test
    public void playerSettingsShowsThePickedCoverAndCancelGoesBack() throws Exception {
        final MainActivity main = openMain(newUser("Sam"));
        final Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        waitFor("the Profile item", () -> menu.findItem(MainActivity.MENU_PROFILE) != null);
        assertEquals(main.getString(R.string.menu_profile), menu.findItem(MainActivity.MENU_PROFILE).getTitle().toString());
        main.addPlayerSettingsFragment(new Bundle());
        waitFor("the settings screen", () -> showing(main, PlayerSettingsFragment.class));
        View settings = main.getSupportFragmentManager().findFragmentById(R.id.fragmentSpace).getView();

        settings.findViewById(R.id.imageViewCover).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        providePickedImage(app.getCacheDir());
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.quasazo.test.images/1")));
        ImageView cover = (ImageView) settings.findViewById(R.id.imageViewCover);
        assertEquals(40, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());

        // a provider that finds no file for the pick: the user is told, the cursor is closed
        settings.findViewById(R.id.imageViewCover).performClick();
        chooser = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.quasazo.test.images/none")));
        assertEquals(main.getString(R.string.toast_image_pick_error), ShadowToast.getTextOfLatestToast());
        assertTrue(lastCursor.isClosed());
        // The failed pick leaves the earlier 40-pixel cover in place.
        assertEquals(40, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());

        settings.findViewById(R.id.buttonCancel).performClick();
        waitFor("the main screen", () -> showing(main, MainViewPagerFragment.class));
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    /**
     * The player screen puts the player's name in the toolbar and turns on home-as-up; the home
     * item returns to the main tabs, hides the player info and clears that flag again.
     */
    @Test
    public void playerToolbarShowsNameAndUpGoesBack() throws Exception {
        JSONObject owner = newUser("Tom");
        final MainActivity main = openMain(owner);
        JSONObject player = playerOf(owner);
        openPlayer(main, player);
        final TextView name = (TextView) main.findViewById(R.id.toolbar).findViewById(R.id.textViewPlayerName);
        waitFor("the player name in the toolbar", () -> name.isShown());
        assertEquals(player.getString("player_name"), name.getText().toString());
        assertTrue((main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        shadowOf(main).clickMenuItem(android.R.id.home);
        waitFor("the main screen", () -> showing(main, MainViewPagerFragment.class));
        assertEquals(View.GONE, main.findViewById(R.id.linearLayoutPlayerInfo).getVisibility());
        assertEquals(0, main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    /**
     * The banner follows connectivity broadcasts, and on resume it shows the current state without
     * any broadcast.
     */
    @Test
    public void noNetworkBannerFollowsConnectivity() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The starting network info is kept so it can be restored after the test switches to no
        // network.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        storeLogin(newUser("Una"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final View banner = controller.get().findViewById(R.id.linearLayoutNoNetwork);
        assertEquals(View.GONE, banner.getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the banner shown", () -> banner.getVisibility() == View.VISIBLE);

        shadowOf(connectivity).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the banner hidden", () -> banner.getVisibility() == View.GONE);

        shadowOf(connectivity).setActiveNetworkInfo(null);
        // No broadcast is sent here, so the banner turning visible shows the state is read again
        // on resume.
        controller.pause().resume();
        assertEquals(View.VISIBLE, banner.getVisibility());
    }
}
