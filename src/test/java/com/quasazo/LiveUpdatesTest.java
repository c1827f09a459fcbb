/*
 * Runs guest-side live updates end to end. A shared setup has an owner run a session with queued
 * songs, opens the guest's player screen, and starts FixedNotificationService from the very intent
 * the app asked for. Tests then drive the server, the activity lifecycle and the service's start
 * and destroy calls. They watch the header, the foreground notification and the service's private
 * MQThread. The setup fills the fields that tests, helpers and the @After hook share, so it must
 * run first in each test that uses them.
 */
package com.quasazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.quasazo.app.MainActivity;
import com.quasazo.app.R;
import com.quasazo.backgroundworker.FixedNotificationService;
import com.quasazo.common.MQConnection;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.quasazo.fragment.PlayerFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

public class LiveUpdatesTest extends AppTestCase {

    /**
     * These are filled by startGuestOnPlayerWithSongs. A test that destroys the service itself
     * sets service back to null, so that stopService skips it.
     */
    private JSONObject owner, guest, player;
    private int sessionId;
    private ActivityController<MainActivity> mainController;
    private PlayerFragment screen;
    private ServiceController<FixedNotificationService> service;
    private Intent startIntent;

    @Test
    public void guestSeesTheNotificationAndLiveVotesAndSongChanges() throws Exception {
        startGuestOnPlayerWithSongs();
        final FixedNotificationService notifications = service.get();
        // Song A is current and Song B is next, because the setup advanced the queue once after
        // the votes on A and B.
        waitFor("the now / next notification", () -> notificationText(notifications).contains(app.getString(R.string.notification_song_now, "Song A"))
                && notificationText(notifications).contains(app.getString(R.string.notification_song_next, "Song B")));

        // another user's vote on the current song counts in the header; the guest's own vote
        // (sent before it, as from another phone of his) is not counted again from the queue
        final TextView stat = (TextView) screen.getView().findViewById(R.id.textViewClientPlayerStat);
        final TextView votes = (TextView) screen.getView().findViewById(R.id.textViewClientVotes);
        // the service's first message (SONG_CHANGED) reloads the header from the server: let it finish
        waitFor("the header reloaded", () -> requestsInFlight.get() == 0);
        // Visitors come first and votes second: one visitor, plus the owner's three votes on A, B
        // and C.
        assertEquals(app.getString(R.string.players_list_label_stat, "1", "3"), stat.getText().toString());
        vote(guest, "vidB", "Song B");
        vote(newUser("Vera"), "vidA", "Song A");
        // Song A is current, so its count goes from the owner's 1 to 2 with the other user's vote.
        waitFor("the other user's vote in the header", () -> votes.getText().toString().equals("2"));
        // The total goes from 3 to 4 rather than 5, since only the other user's vote is added.
        assertEquals(app.getString(R.string.players_list_label_stat, "1", "4"), stat.getText().toString());

        // The owner advances the queue, so B becomes current and C, queued after it, becomes next.
        call("get_next_song_and_send_mq_message.php", owner.getString("token"), ids().toString());
        final TextView song = (TextView) screen.getView().findViewById(R.id.textViewClientPlayerSessionInfo);
        waitFor("the new song in the header", () -> song.getText().toString().equals("Song B"));
        waitFor("the new song in the notification", () -> notificationText(notifications).contains(app.getString(R.string.notification_song_now, "Song B"))
                && notificationText(notifications).contains(app.getString(R.string.notification_song_next, "Song C")));
    }

    @Test
    public void aNewSessionOfTheOwnerReachesTheGuestsPlayer() throws Exception {
        startGuestOnPlayerWithSongs();
        int newSession = call("player_save_new_session.php", owner.getString("token"),
                new JSONObject().put("player_id", player.getInt("player_id")).put("playlist_name", "Second").toString())
                .getJSONObject("data").getInt("session_id");
        // The screen is not reopened here, so the new id has to reach the player controller while
        // the screen is shown.
        waitFor("the new session id in the player", () -> screen.playerController.playerItem.session_id == newSession);
    }

    @Test
    public void leavingTheAppStopsTheListeningThread() throws Exception {
        startGuestOnPlayerWithSongs();
        waitFor("the listening thread", () -> listeningThread() != null && listeningThread().isAlive());
        final Thread thread = listeningThread();

        // Taking MainActivity down is expected to make the app request an EXIT start of the
        // service.
        mainController.pause().stop().destroy();
        Intent exit = nextStartedService(FixedNotificationService.class);
        assertEquals(FixedNotificationService.FIXED_NOTIFICATION_INTENT_TYPE_EXIT, exit.getStringExtra(FixedNotificationService.FIXED_NOTIFICATION_INTENT_TYPE_KEY));
        // The EXIT is delivered as the host would deliver it; startId 2 follows the setup's start
        // with id 1.
        service.withIntent(exit).startCommand(0, 2);
        thread.join(8000);
        assertTrue("the listening thread still runs after EXIT", !thread.isAlive());
    }

    @Test
    public void aSecondStartReplacesTheListeningThreadAndAnAnswerAfterExitStartsNone() throws Exception {
        startGuestOnPlayerWithSongs();
        waitFor("the listening thread", () -> listeningThread() != null && listeningThread().isAlive());
        final Thread first = listeningThread();
        // The same START intent is sent again with the next startId, as a repeated start from the
        // app would arrive.
        service.withIntent(startIntent).startCommand(0, 2);
        waitFor("the second listening thread", () -> listeningThread() != first);
        first.join(8000);
        assertFalse("the first listening thread still polls", first.isAlive());

        // the host destroys the service before the init answer of a START has come
        service.withIntent(startIntent).startCommand(0, 3);
        // The instance is kept here because listeningThread() reads through the controller, which
        // is gone once service is null.
        final FixedNotificationService destroyed = service.get();
        service.destroy();
        // Setting service to null stops stopService from destroying the service a second time.
        service = null;
        waitFor("the init answer", () -> requestsInFlight.get() == 0);
        // A further pause after the answer, so that any thread the answer starts has been assigned
        // before MQThread is read.
        idle(200);
        // The field is read from the destroyed instance itself; the thread found there must end
        // within the join below.
        Thread last = (Thread) ReflectionHelpers.getField(destroyed, "MQThread");
        last.join(8000);
        assertFalse("a listening thread runs after the service was destroyed", last.isAlive());
    }

    @Test
    public void leavingThePlayerScreenStopsTheNotificationService() throws Exception {
        startGuestOnPlayerWithSongs();
        // Leaving the player screen for the profile screen, while MainActivity keeps running, must
        // by itself send EXIT.
        mainController.get().addProfileFragment(new Bundle());
        waitFor("EXIT to the service", () -> {
            Intent intent = nextStartedService(FixedNotificationService.class);
            return intent != null && FixedNotificationService.FIXED_NOTIFICATION_INTENT_TYPE_EXIT.equals(intent.getStringExtra(FixedNotificationService.FIXED_NOTIFICATION_INTENT_TYPE_KEY));
        });
    }

    @Test
    public void theQueueListenerConnectsAgainAfterItsConnectionDrops() throws Exception {
        JSONObject user = newUser("Mia");
        storeLogin(user);
        // The listener is built from app.localVariable after the login is stored, so it uses this
        // user's queue data.
        MQConnection listener = new MQConnection(app.localVariable);
        ((Connection) ReflectionHelpers.getField(listener, "connection")).close();
        // With its connection closed from outside, a listen returns null instead of throwing.
        assertNull(listener.listenToQUEUE());

        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(user.getString("mq_address"));
        factory.setUsername(user.getString("mq_username"));
        factory.setPassword(user.getString("mq_password"));
        try (Connection connection = factory.newConnection()) {
            // Publishing to the default exchange with the queue name as routing key delivers
            // straight to the user's client queue.
            connection.createChannel().basicPublish("", user.getString("mq_queue_for_client"), null, "hello".getBytes("UTF-8"));
        }
        // The same listener now returns the message, which shows it has opened a new connection on
        // its own.
        assertEquals("hello", listener.listenToQUEUE());
        listener.close();
    }

    /**
     * The owner starts a session with songs A (current), B and C (queued, one vote each); the guest
     * opens the player and the service the app asked for is started and created as the host would.
     */
    private void startGuestOnPlayerWithSongs() throws Exception {
        owner = newUser("Olga");
        guest = newUser("Gus");
        player = playerOf(owner);
        sessionId = call("player_save_new_session.php", owner.getString("token"),
                new JSONObject().put("player_id", player.getInt("player_id")).put("playlist_name", "First").toString())
                .getJSONObject("data").getInt("session_id");
        vote(owner, "vidA", "Song A");
        vote(owner, "vidB", "Song B");
        call("get_next_song_and_send_mq_message.php", owner.getString("token"), ids().toString());
        vote(owner, "vidC", "Song C");

        storeLogin(guest);
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        screen = (PlayerFragment) openPlayer(mainController.get(), playerAsSeenBy(guest, player.getInt("player_id")));
        // A one-element array lets the lambda hand back the matched intent; intents of another
        // type do not end the wait.
        final Intent[] start = new Intent[1];
        waitFor("the notification service start", () -> (start[0] = nextStartedService(FixedNotificationService.class)) != null
                && FixedNotificationService.FIXED_NOTIFICATION_INTENT_TYPE_START.equals(start[0].getStringExtra(FixedNotificationService.FIXED_NOTIFICATION_INTENT_TYPE_KEY)));
        startIntent = start[0];
        // The service is created and then sent startCommand with flags 0 and startId 1, the order
        // the host uses for a fresh service.
        service = Robolectric.buildService(FixedNotificationService.class, start[0]).create().startCommand(0, 1);
    }

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    private JSONObject ids() throws Exception {
        return new JSONObject().put("player_id", player.getInt("player_id")).put("session_id", sessionId);
    }

    private void vote(JSONObject user, String video, String title) throws Exception {
        // This is one vote by the given user on the setup's session; PT3M is an ISO 8601 duration
        // of three minutes.
        call("player_save_vote.php", user.getString("token"), ids().put("type", "YOUTUBE").put("song", title).put("id", video)
                .put("thumbnail_url", "").put("duration", "PT3M").toString());
    }

    private static String notificationText(FixedNotificationService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Returns an empty string before any foreground notification exists, so the contains()
        // checks inside waitFor stay false.
        return notification == null ? "" : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private Thread listeningThread() throws Exception {
        Field field = FixedNotificationService.class.getDeclaredField("MQThread");
        field.setAccessible(true);
        return (Thread) field.get(service.get());
    }
}
