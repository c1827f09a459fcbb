/*
 * Drives the owner's side of the player screen through the real activity under Robolectric, with
 * users, players, sessions and votes set up through the server by newUser, newSession and vote
 * before the screen is opened with openPlayer. Several tests check what the screen shows against
 * what the server reports through currentSong, so the header and the server must agree.
 * Asynchronous work is awaited either with waitFor on a condition or by idling the main looper for
 * a fixed time, so assertions run only after the screen has caught up. One test changes a static
 * Config field and restores it in finally, because that field outlives the test.
 */
package com.quasazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quasazo.app.MainActivity;
import com.quasazo.app.R;
import com.quasazo.config.Config;
import com.quasazo.fragment.PlayerFragment;
import com.quasazo.fragment.ProfileFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class PlayerOwnerTest extends AppTestCase {

    /**
     * A new owner gets the new-session dialog when the player opens. An empty playlist name is
     * refused with a toast, and confirming a second dialog with its filled name creates a session.
     * The wait below needs both session_id > 0 and a resumed PlayerFragment, which shows the
     * screen now runs on the new session rather than the one it opened with.
     */
    @Test
    public void ownerCreatesASessionAndThePlayerReopensOnIt() throws Exception {
        JSONObject owner = newUser("Olga");
        final MainActivity main = openMain(owner);
        openPlayer(main, playerOf(owner));
        // The dialog opens by itself once the player loads, so the test waits for it instead of
        // using the menu.
        waitFor("the new session dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextPlaylistName)).setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(main.getString(R.string.player_dialog_create_new_session_playlist_name_required), ShadowToast.getTextOfLatestToast());

        // The dialog is opened again from the menu; its name field is not empty although the last
        // one was cleared, so the name is filled in again each time the dialog is built.
        org.robolectric.Shadows.shadowOf(main).clickMenuItem(MainActivity.MENU_PLAYER_CREATE_NEW_SESSION);
        final AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotEquals("", ((EditText) again.findViewById(R.id.editTextPlaylistName)).getText().toString());
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the player on the new session", () -> {
            Object f = main.getSupportFragmentManager().findFragmentById(R.id.fragmentSpace);
            return f instanceof PlayerFragment && ((PlayerFragment) f).playerItem.session_id > 0 && ((PlayerFragment) f).isResumed();
        });
        // After the switch, the latest dialog may only be the confirmed one or a closed one, so
        // the reopened player does not pop up another new-session dialog.
        idle(500);
        Dialog latest = ShadowDialog.getLatestDialog();
        assertTrue(latest == again || !latest.isShowing());
    }

    /**
     * The votes give Top song 3, Mid song 2 and Low song 1; the owner's vote counts like a fan's.
     * The player first plays Top song, and Next must make the server pick the most voted song
     * left, Mid song.
     */
    @Test
    public void nextSongMakesTheServerPickTheMostVotedSongAndTheHeaderShowsIt() throws Exception {
        JSONObject owner = newUser("Otto"), fan = newUser("Fan"), fan2 = newUser("Fan two");
        int player = playerOf(owner).getInt("player_id");
        int session = newSession(owner, player);
        vote(fan, player, session, "Low song", "vidLow00001");
        vote(fan, player, session, "Mid song", "vidMid00001");
        vote(fan2, player, session, "Mid song", "vidMid00001");
        vote(fan, player, session, "Top song", "vidTop00001");
        vote(fan2, player, session, "Top song", "vidTop00001");
        vote(owner, player, session, "Top song", "vidTop00001");
        MainActivity main = openMain(owner);
        View screen = openPlayer(main, playerOf(owner)).getView();
        final TextView info = (TextView) screen.findViewById(R.id.textViewAdminPlayerSessionInfo);
        // The owner sees the admin header and not the client one; the song name is read from the
        // admin header's info text.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayoutHeaderAdmin).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.linearLayoutHeaderClient).getVisibility());
        waitFor("the most voted song playing", () -> info.getText().toString().equals("Top song"));

        // Next goes through the server: the header turns to "Mid song" and currentSong returns it
        // too, so Top song, already played, is passed over.
        screen.findViewById(R.id.imageButtonPlayerStateNext).performClick();
        waitFor("the next most voted song", () -> info.getText().toString().equals("Mid song"));
        assertEquals("Mid song", currentSong(owner, player).getString("song_song"));
    }

    /**
     * Going to the profile and back through the back stack keeps the same fragment object but
     * rebuilds its view; the YouTube frame must then hold exactly one child, not a second player
     * added on return.
     */
    @Test
    public void backOnThePlayerScreenItKeepsOneYouTubePlayer() throws Exception {
        JSONObject owner = newUser("Rae");
        final MainActivity main = openMain(owner);
        final Fragment screen = openPlayer(main, playerOf(owner));
        main.addProfileFragment(new Bundle());
        waitFor("the profile", () -> main.getSupportFragmentManager().findFragmentById(R.id.fragmentSpace) instanceof ProfileFragment);
        main.getSupportFragmentManager().popBackStack();
        // screen is the object captured before leaving, so it being resumed with a view shows it
        // was restored, not replaced.
        waitFor("the player screen again", () -> screen.isResumed() && screen.getView() != null);
        idle(200);
        assertEquals(1, ((ViewGroup) screen.getView().findViewById(R.id.frameLayoutYoutube)).getChildCount());
    }

    /**
     * With two voted songs, the play/pause button switches its icon on each click, and the song
     * only moves on when the video ends while the player is running.
     */
    @Test
    public void playPauseDrivesThePlayerAndAnEndedVideoBringsTheNextSong() throws Exception {
        JSONObject owner = newUser("Pia"), fan = newUser("Fan");
        int player = playerOf(owner).getInt("player_id");
        int session = newSession(owner, player);
        vote(fan, player, session, "First song", "vidFirst001");
        vote(fan, player, session, "Second song", "vidSecond01");
        MainActivity main = openMain(owner);
        View screen = openPlayer(main, playerOf(owner)).getView();
        final TextView info = (TextView) screen.findViewById(R.id.textViewAdminPlayerSessionInfo);
        ImageButton playPause = (ImageButton) screen.findViewById(R.id.imageButtonPlayerStatePlayPause);
        waitFor("the current song", () -> info.getText().toString().equals("First song"));

        // One click sets player_state_paused, the next sets player_play, so the button is back in
        // its first state.
        playPause.performClick();
        assertEquals(R.drawable.player_state_paused, drawableOf(playPause));
        playPause.performClick();
        assertEquals(R.drawable.player_play, drawableOf(playPause));
        // Four minutes of looper time in that state leave the server's current song on First song,
        // so nothing advances there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertEquals("First song", currentSong(owner, player).getString("song_song"));

        // A third click gives the same state as the first; three minutes of looper time then let
        // the video end, and both the header and the server move to Second song.
        playPause.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        waitFor("the next song after the video ended", () -> info.getText().toString().equals("Second song"));
        assertEquals("Second song", currentSong(owner, player).getString("song_song"));
    }

    /**
     * The fan's vote gives the current song 1 vote; the owner's like must raise it to 2 on the
     * server and in the session, and change the button so it cannot be used again.
     */
    @Test
    public void ownersLikeOnTheCurrentSongReachesTheServerAndShowsLiked() throws Exception {
        JSONObject owner = newUser("Lea"), fan = newUser("Fan");
        int player = playerOf(owner).getInt("player_id");
        int session = newSession(owner, player);
        vote(fan, player, session, "Liked song", "vidLiked001");
        final MainActivity main = openMain(owner);
        View screen = openPlayer(main, playerOf(owner)).getView();
        final TextView info = (TextView) screen.findViewById(R.id.textViewAdminPlayerSessionInfo);
        waitFor("the current song", () -> info.getText().toString().equals("Liked song"));

        ImageButton like = (ImageButton) screen.findViewById(R.id.imageButtonAdminSongLike);
        like.performClick();
        // The vote snackbar in the coordinator layout is the sign the save has finished, so the
        // server is only queried after it.
        waitFor("the vote snackbar", () -> texts(main.coordinatorLayout).contains(main.getString(R.string.snackbar_message_save_vote_success)));
        assertEquals(2, currentSong(owner, player).getInt("playlist_votes"));
        assertEquals(R.drawable.song_liked, drawableOf(like));
        // The like button loses its click listener, so a second tap cannot add a third vote.
        assertFalse(like.hasOnClickListeners());
        JSONObject counted = playerOf(owner);
        assertEquals(2, counted.getInt("session_votes"));
        // The header stat is formatted from the server's visitor count and the new vote total, so
        // both must agree with the server.
        assertEquals(main.getString(R.string.players_list_label_stat, counted.getString("session_visitors"), "2"),
                ((TextView) screen.findViewById(R.id.textViewAdminPlayerStat)).getText().toString());
    }

    /**
     * Three sessions made through the server leave this owner none to create: the dialog shows "0"
     * and its create button only gives a toast.
     */
    @Test
    public void withNoSessionsLeftTheDialogsCreateGivesItsToast() throws Exception {
        JSONObject owner = newUser("Nina");
        int player = playerOf(owner).getInt("player_id");
        for (int i = 0; i < 3; i++) {
            newSession(owner, player);
        }
        MainActivity main = openMain(owner);
        openPlayer(main, playerOf(owner));
        shadowOf(main).clickMenuItem(MainActivity.MENU_PLAYER_CREATE_NEW_SESSION);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("0", ((TextView) dialog.findViewById(R.id.textViewCreateNewSessionAvailableNewSessionNumber)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(main.getString(R.string.player_dialog_create_new_session_no_available_new_session), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withOneDefaultVideoAndNoSongTheOwnerCuesThatVideo() throws Exception {
        // DEFAULT_YOUTUBE_VIDEO_IDS is static and shared by every test, so the old value is kept
        // here and put back in finally.
        String defaults = Config.DEFAULT_YOUTUBE_VIDEO_IDS;
        Config.DEFAULT_YOUTUBE_VIDEO_IDS = "vidDefault1";
        try {
            JSONObject owner = newUser("Dora");
            newSession(owner, playerOf(owner).getInt("player_id"));
            MainActivity main = openMain(owner);
            View screen = openPlayer(main, playerOf(owner)).getView();
            // The session has no votes, so after loading the admin header shows the no-song text
            // instead of a song name.
            idle(2000);
            assertEquals(main.getString(R.string.player_session_admin_no_song), ((TextView) screen.findViewById(R.id.textViewAdminPlayerSessionInfo)).getText().toString());

            // Play plays the cued default video (without a cued video it would ask for a next song)
            ImageButton playPause = (ImageButton) screen.findViewById(R.id.imageButtonPlayerStatePlayPause);
            playPause.performClick();
            assertEquals(R.drawable.player_state_paused, drawableOf(playPause));
        } finally {
            Config.DEFAULT_YOUTUBE_VIDEO_IDS = defaults;
        }
    }

    /**
     * The activity is built with a controller instead of openMain so it can be paused and resumed;
     * storeLogin first makes it start logged in. After the resume, one vote broadcast must raise
     * the votes from 1 to exactly 2; a 3 would mean the broadcast was handled twice.
     */
    @Test
    public void afterPauseAndResumeAVoteBroadcastCountsOnceInTheOwnersHeader() throws Exception {
        JSONObject owner = newUser("Rosa"), fan = newUser("Fan");
        int player = playerOf(owner).getInt("player_id");
        int session = newSession(owner, player);
        vote(fan, player, session, "Voted song", "vidVoted001");
        storeLogin(owner);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        View screen = openPlayer(main, playerOf(owner)).getView();
        final TextView stat = (TextView) screen.findViewById(R.id.textViewAdminPlayerStat);
        // oneVote is the stat for 1 visitor and 1 vote, the state after the fan's single vote.
        final String oneVote = main.getString(R.string.players_list_label_stat, "1", "1");
        waitFor("the header stat", () -> stat.getText().toString().equals(oneVote));

        controller.pause().resume();
        // The pause and resume alone must not change the stat.
        idle(2000);
        assertEquals(oneVote, stat.getText().toString());
        // The action and extra are given as plain strings; the extra carries the id of the song
        // the server reports as current.
        Intent vote = new Intent("INTENT_PLAYER_VOTE_ADDED");
        vote.putExtra("INTENT_EXTRA_SONG_ID", currentSong(owner, player).getInt("song_id"));
        // Sent through LocalBroadcastManager on the application context, so only receivers
        // registered with that manager for this action get it.
        LocalBroadcastManager.getInstance(app).sendBroadcast(vote);
        idle(100);
        assertEquals(main.getString(R.string.players_list_label_stat, "1", "2"), stat.getText().toString());
    }

    /**
     * Posts player_id with the user's token to player_current_song.php and returns data.items[0];
     * with an empty list getJSONObject(0) throws JSONException and the test fails.
     */
    private JSONObject currentSong(JSONObject user, int player) throws Exception {
        return call("player_current_song.php", user.getString("token"), new JSONObject().put("player_id", player).toString())
                .getJSONObject("data").getJSONArray("items").getJSONObject(0);
    }

    /**
     * Gives the resource id the button's current drawable was made from, read from its Robolectric
     * shadow, so icon checks compare ids.
     */
    private static int drawableOf(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }
}
