/*
 * Tests the profile screen: showing and saving the name and password, a picked image as cover,
 * errors for empty fields, logout, and an invalid token. openProfile opens the screen from the
 * menu and stores nothing, while the tests keep its view in profile so text can read fields from
 * it. Results are checked both in app.localVariable and against the server through login.php, and
 * logout cases through the next started activity.
 */
package com.quasazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.quasazo.app.LoginActivity;
import com.quasazo.app.MainActivity;
import com.quasazo.app.R;
import com.quasazo.fragment.ProfileFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ProfileTest extends AppTestCase {

    private View profile;

    private View openProfile(final MainActivity main) throws Exception {
        shadowOf(main).clickMenuItem(MainActivity.MENU_PROFILE);
        waitFor("the profile screen", () -> {
            Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.fragmentSpace);
            return f instanceof ProfileFragment && f.isResumed();
        });
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentSpace).getView();
    }

    private String text(int id) {
        return ((EditText) profile.findViewById(id)).getText().toString();
    }

    private boolean logsIn(String email, String password) throws Exception {
        // True only when login.php answers with result "1"; used in waitFor, so the login is
        // retried until the new password is accepted.
        return "1".equals(call("login.php", null, new JSONObject().put("email", email).put("password", password).toString()).getString("result"));
    }

    private static boolean startedLogin(MainActivity main) {
        // peekNextStartedActivity looks at the next started intent without taking it from the
        // queue.
        Intent next = shadowOf(main).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(LoginActivity.class.getName());
    }

    @Test
    public void profileShowsUserAndSavesNameAndPassword() throws Exception {
        final JSONObject user = newUser("Nora");
        profile = openProfile(openMain(user));
        assertEquals(user.getString("email"), text(R.id.editTextEmail));
        assertEquals("Nora", text(R.id.editTextUserName));

        ((EditText) profile.findViewById(R.id.editTextUserName)).setText("Nora Blue");
        profile.findViewById(R.id.buttonSaveDefaultData).performClick();
        waitFor("the new name stored", () -> "Nora Blue".equals(app.localVariable.getUserDataName(app.localVariable.getUserData())));
        // The saved name is also on the server: logging in with the old password "secret" returns
        // "Nora Blue".
        assertEquals("Nora Blue", call("login.php", null, new JSONObject().put("email", user.getString("email")).put("password", "secret").toString())
                .getJSONObject("data").getString("name"));

        ((EditText) profile.findViewById(R.id.editTextPassword)).setText("n3w");
        profile.findViewById(R.id.buttonSavePassword).performClick();
        // Saving the password must let "n3w" log in, and leave the stored email unchanged.
        waitFor("the new password on the server", () -> logsIn(user.getString("email"), "n3w"));
        assertEquals(user.getString("email"), app.localVariable.getUserDataEmail(app.localVariable.getUserData()));
    }

    @Test
    public void anImagePickedForTheProfileShowsAsItsCover() throws Exception {
        MainActivity main = openMain(newUser("Pia"));
        profile = openProfile(main);
        // Writes the 40 x 30 PNG and registers the provider; the result then goes straight to the
        // fragment's onActivityResult with request code 1.
        ScreensTest.providePickedImage(app.getCacheDir());
        main.getSupportFragmentManager().findFragmentById(R.id.fragmentSpace)
                .onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.quasazo.test.images/1")));
        // A width of 40 shows the picked file was decoded into the cover, and the provider's
        // cursor must be closed afterwards.
        assertEquals(40, ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.imageViewCover)).getDrawable()).getBitmap().getWidth());
        assertTrue(ScreensTest.lastCursor.isClosed());
    }

    @Test
    public void emptyNameOrPasswordShowsErrorWithoutSaving() throws Exception {
        JSONObject user = newUser("Nora");
        profile = openProfile(openMain(user));
        ((EditText) profile.findViewById(R.id.editTextUserName)).setText("");
        profile.findViewById(R.id.buttonSaveDefaultData).performClick();
        // An empty name sets the name field's error; the password field is empty as well, so its
        // save gives the password error.
        assertEquals(app.getString(R.string.profile_username_required), ((TextInputLayout) profile.findViewById(R.id.textInputLayoutUserName)).getError());

        profile.findViewById(R.id.buttonSavePassword).performClick();
        assertEquals(app.getString(R.string.profile_password_required), ((TextInputLayout) profile.findViewById(R.id.textInputLayoutPassword)).getError());
        // No dialog was shown, so neither save reached the server.
        assertNull(ShadowDialog.getLatestDialog());

        ((EditText) profile.findViewById(R.id.editTextUserName)).setText("Nora");
        profile.findViewById(R.id.buttonSaveDefaultData).performClick();
        // With the name filled again, saving clears the name error.
        assertNull(((TextInputLayout) profile.findViewById(R.id.textInputLayoutUserName)).getError());
    }

    @Test
    public void logoutReturnsToLoginAndForgetsTheUser() throws Exception {
        final MainActivity main = openMain(newUser("Nora"));
        profile = openProfile(main);
        // The buttonSave view logs out here: the login screen is started, the activity finishes
        // and the stored user name is gone.
        profile.findViewById(R.id.buttonSave).performClick();
        assertTrue(startedLogin(main));
        assertTrue(main.isFinishing());
        assertNull(app.localVariable.getUserDataName(app.localVariable.getUserData()));
    }

    @Test
    public void invalidTokenAnswerLogsOut() throws Exception {
        // A token the server does not hold is stored; building the activity makes a call whose
        // answer must send the user to the login screen and clear the stored user.
        JSONObject user = newUser("Nora").put("token", "0123456789abcdef0123456789abcdef");
        storeLogin(user);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the login screen", () -> startedLogin(main));
        assertTrue(main.isFinishing());
        assertNull(app.localVariable.getUserDataName(app.localVariable.getUserData()));
    }
}
