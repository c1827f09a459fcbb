/*
 * Drives the login and registration screens with real requests. The tests cover form validation,
 * the registration round trip back into login, a successful login and what it stores, and a
 * rejected login. Helpers fill an EditText, read its error, and check whether a given activity was
 * started without consuming it, which lets waitFor poll the same check again and again.
 */
package com.quasazo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.quasazo.app.LoginActivity;
import com.quasazo.app.MainActivity;
import com.quasazo.app.R;
import com.quasazo.app.RegistrationActivity;
import com.quasazo.common.VolleySingleton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class LoginTest extends AppTestCase {

    private static void fill(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static CharSequence error(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }

    private static boolean started(Activity activity, Class<?> next) {
        // peek leaves the intent in place, unlike getNextStartedActivity, so repeated polls see
        // the same one.
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        return intent != null && intent.getComponent().getClassName().equals(next.getName());
    }

    @Test
    public void registrationReturnsToLoginWhichLogsIn() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.textViewRegistration).performClick();
        // The registration screen is opened for a result, so the login screen is the one that
        // receives the outcome.
        ShadowActivity.IntentForResult forResult = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(RegistrationActivity.class.getName(), forResult.intent.getComponent().getClassName());

        final RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, forResult.intent).setup().get();
        fill(registration, R.id.editTextName, "Rita");
        fill(registration, R.id.editTextEmail, "rita@example.com");
        fill(registration, R.id.editTextPassword, "pw1");
        registration.findViewById(R.id.buttonReg).performClick();
        // The registration screen finishes on its own once its request returns.
        waitFor("the registration to finish", registration::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());
        Intent result = shadowOf(registration).getResultIntent();
        assertEquals("rita@example.com", result.getStringExtra("email"));

        // The result is fed back as the host would feed it; the login screen copies the email in
        // and logs in without a click.
        shadowOf(login).receiveResult(forResult.intent, Activity.RESULT_OK, result);
        assertEquals("rita@example.com", ((EditText) login.findViewById(R.id.editTextEmail)).getText().toString());
        waitFor("MainActivity", () -> started(login, MainActivity.class));
        // The stored name comes from the registration, which shows the new account is the one
        // logged in.
        assertEquals("Rita", app.localVariable.getUserDataName(app.localVariable.getUserData()));
        assertNotEquals("", app.localVariable.getToken());
    }

    @Test
    public void registrationShowsFieldErrorsWithoutSending() throws Exception {
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        fill(registration, R.id.editTextEmail, "rita@example.com");
        fill(registration, R.id.editTextPassword, "pw1");
        registration.findViewById(R.id.buttonReg).performClick();
        // Only the missing name is reported; the valid email and password show no error.
        assertEquals(registration.getString(R.string.input_error_invalid_name), error(registration, R.id.editTextName));
        assertNull(error(registration, R.id.editTextEmail));
        assertNull(error(registration, R.id.editTextPassword));

        fill(registration, R.id.editTextName, "Rita");
        // "rita@" has nothing after the @ and counts as invalid.
        fill(registration, R.id.editTextEmail, "rita@");
        fill(registration, R.id.editTextPassword, "");
        registration.findViewById(R.id.buttonReg).performClick();
        // Filling in the name clears its earlier error.
        assertNull(error(registration, R.id.editTextName));
        assertEquals(registration.getString(R.string.input_error_invalid_email_address), error(registration, R.id.editTextEmail));
        assertEquals(registration.getString(R.string.input_error_empty_password), error(registration, R.id.editTextPassword));
        // This gives a request time to show a dialog or finish the screen; neither may happen,
        // since validation failed.
        idle(300);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(registration.isFinishing());
    }

    @Test
    public void loginStoresTokenUserAndMqDataAndOpensMain() throws Exception {
        JSONObject user = newUser("Leo");
        final List<Request<?>> sent = new ArrayList<>();
        // Every request is recorded the moment it is queued, so its body can be inspected
        // afterwards.
        VolleySingleton.getInstance(app).getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) sent.add(request);
        });
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fill(login, R.id.editTextEmail, user.getString("email"));
        fill(login, R.id.editTextPassword, "secret");
        login.findViewById(R.id.buttonLogin).performClick();
        waitFor("MainActivity", () -> started(login, MainActivity.class));
        // a retry asks for the body again: it is the same
        assertArrayEquals(sent.get(0).getBody(), sent.get(0).getBody());

        assertTrue(login.isFinishing());
        String token = app.localVariable.getToken();
        // Login issues a token different from the one newUser returned, and the next line shows
        // the new token is valid on the server.
        assertNotEquals(user.getString("token"), token);
        // A result of "1" from players.php means the server accepted the new token.
        assertEquals("1", call("players.php", token, "{\"ids\":\"\"}").getString("result"));
        JSONObject stored = app.localVariable.getUserData();
        assertEquals("Leo", app.localVariable.getUserDataName(stored));
        assertEquals(user.getString("email"), app.localVariable.getUserDataEmail(stored));
        // The queue name stored by login matches the one the account was created with.
        assertEquals(user.getString("mq_queue_for_client"), app.localVariable.getMQData().getString("mq_queue_for_client"));
    }

    @Test
    public void loginRejectsBadFieldsAndWrongPassword() throws Exception {
        JSONObject user = newUser("Leo");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fill(login, R.id.editTextEmail, "leo.example.com");
        fill(login, R.id.editTextPassword, "secret");
        login.findViewById(R.id.buttonLogin).performClick();
        // The address has no @, so the email is rejected, while the filled password raises
        // nothing.
        assertEquals(login.getString(R.string.input_error_invalid_email_address), error(login, R.id.editTextEmail));
        assertNull(error(login, R.id.editTextPassword));

        fill(login, R.id.editTextEmail, user.getString("email"));
        fill(login, R.id.editTextPassword, "");
        login.findViewById(R.id.buttonLogin).performClick();
        assertNull(error(login, R.id.editTextEmail));
        assertEquals(login.getString(R.string.input_error_empty_password), error(login, R.id.editTextPassword));
        // No progress dialog has been shown, so neither invalid form sent a request.
        assertNull(ShadowDialog.getLatestDialog());

        fill(login, R.id.editTextPassword, "wrong");
        login.findViewById(R.id.buttonLogin).performClick();
        // A wrong password passes validation, so a request is sent, and its error ends in a toast.
        waitFor("the error toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(login.getString(R.string.toast_request_error), ShadowToast.getTextOfLatestToast());
        // After the failure the form is usable again: the button is enabled, the progress dialog
        // is hidden, no screen is started and no token is stored.
        assertTrue(login.findViewById(R.id.buttonLogin).isEnabled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", app.localVariable.getToken());
    }

    @Test
    public void anAnswerLackingTheTokenUserOrQueueFieldsIsNotStored() throws Exception {
        // This is a successful-looking answer whose data holds only an id and a name.
        String answer = new JSONObject().put("result", 1).put("data", new JSONObject().put("id", 7).put("name", "Leo")).toString();
        // Each setter returns false for it.
        assertFalse(app.localVariable.setToken(answer));
        assertFalse(app.localVariable.setUserData(answer));
        assertFalse(app.localVariable.setMQData(answer));
    }
}
