/*
 * Tests the app's Firebase handling against the local API server: the messaging token reaches the
 * server after a login through LoginActivity and MainActivity, a token refresh is sent only while
 * a user is logged in, and a received push message is written to the log. Each token test checks
 * both the token the server stored for the user and the app's local token and "needs sending"
 * flag.
 */
package com.quasazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.quasazo.app.LoginActivity;
import com.quasazo.app.MainActivity;
import com.quasazo.app.R;
import com.quasazo.backgroundworker.MyFirebaseInstanceIdService;
import com.quasazo.backgroundworker.MyFirebaseMessagingService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Map;

public class FirebaseTest extends AppTestCase {

    /**
     * Reads the server's private users map by reflection, keyed by the user's id, and returns that
     * record's fcmId; the second test expects "" while no token has been sent.
     */
    private String fcmIdOnServer(JSONObject user) throws Exception {
        Field users = api.getClass().getDeclaredField("users");
        users.setAccessible(true);
        Object record = ((Map<?, ?>) users.get(api)).get(user.getInt("id"));
        Field fcmId = record.getClass().getDeclaredField("fcmId");
        fcmId.setAccessible(true);
        return (String) fcmId.get(record);
    }

    private void refreshToken() {
        // Delivers the token-refresh action to a fresh MyFirebaseInstanceIdService, the way the
        // platform does when the token changes.
        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT");
        Robolectric.buildService(MyFirebaseInstanceIdService.class, event).create().startCommand(0, 1);
    }

    @Test
    public void mainActivityAfterLoginSendsTheToken() throws Exception {
        JSONObject user = newUser("Fay");
        // Starting from "0" means the later "1" shows that the login itself set the flag.
        app.localVariable.setFCMIDNeedSend("0");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextEmail)).setText(user.getString("email"));
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("secret");
        login.findViewById(R.id.buttonLogin).performClick();
        // The login counts as done once LoginActivity starts its next activity.
        waitFor("the login", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals("1", app.localVariable.getFCMIDNeedSend());

        // Starts MainActivity with the very intent LoginActivity fired, the path a real login
        // takes.
        Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        String token = FirebaseInstanceId.getInstance().getToken();
        waitFor("the token on the server", () -> token.equals(fcmIdOnServer(user)));
        // Extra looper time lets the app handle the server's answer before the local flag and
        // token are checked.
        idle(200);
        assertEquals("0", app.localVariable.getFCMIDNeedSend());
        assertEquals(token, app.localVariable.getFCMID());
    }

    @Test
    public void tokenRefreshSendsOnlyForALoggedInUser() throws Exception {
        JSONObject user = newUser("Fay");
        storeLogin(user);
        // With the user data reset, the refresh must neither reach the server nor clear the
        // pending flag.
        app.localVariable.resetUserData();
        refreshToken();
        idle(500);
        assertEquals("", fcmIdOnServer(user));
        assertEquals("1", app.localVariable.getFCMIDNeedSend());

        // Storing the login again makes the same refresh go through, storing the token on the
        // server and in the app.
        storeLogin(user);
        refreshToken();
        waitFor("the flag cleared", () -> "0".equals(app.localVariable.getFCMIDNeedSend()));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), fcmIdOnServer(user));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), app.localVariable.getFCMID());
    }

    @Test
    public void pushMessageIsLogged() {
        // Both the sender and the data extra are expected in the log.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender42").putExtra("song", "s7");
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        StringBuilder log = new StringBuilder();
        // Collects only log lines with the app's tag "partyplayer".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("partyplayer")) {
            log.append(item.msg).append('\n');
        }
        assertTrue(log.toString(), log.toString().contains("From: sender42"));
        assertTrue(log.toString(), log.toString().contains("s7"));
    }
}
