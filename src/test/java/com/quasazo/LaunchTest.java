/*
 * Checks the app's entry path: the launcher intent resolves to the login screen. That screen stays
 * put when no login is stored, and forwards straight to MainActivity when one is.
 */
package com.quasazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.quasazo.app.LoginActivity;
import com.quasazo.app.MainActivity;
import com.quasazo.app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class LaunchTest extends AppTestCase {

    @Test
    public void launcherOpensLoginScreen() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertNotNull((EditText) login.findViewById(R.id.editTextEmail));
        // With no stored login, nothing is started and the user stays on the form.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void storedUserOpensMainActivityWithTwoTabs() throws Exception {
        // The login is stored before the activity is built, and that is what makes LoginActivity
        // forward at once.
        storeLogin(newUser("Ann"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The tab strip's texts, read in order, must be exactly the two titles.
        assertEquals(Arrays.asList("FAVORITES", "PLAYERS"), texts(main.findViewById(R.id.slidingTabLayoutTitle)));
    }
}
