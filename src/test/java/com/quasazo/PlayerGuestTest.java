/*
 * Tests the player screen as a guest of another user's player sees it: header states, liking the
 * current song, the favorites menu, and the visitor and vote counts. Each test first builds state
 * on the server as the owner or other users. It then opens the screen through openGuestPlayer,
 * which backs out of a shown player first, so each opening loads the header afresh.
 */
package com.quasazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quasazo.app.MainActivity;
import com.quasazo.app.R;
import com.quasazo.fragment.PlayerFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;

import eu.gsottbauer.equalizerview.EqualizerView;

public class PlayerGuestTest extends AppTestCase {

    @Test
    public void guestHeaderShowsNoSessionThenStartingShortlyThenTheSongWithTheEqualizer() throws Exception {
        JSONObject owner = newUser("Hugo"), guest = newUser("Gina");
        int player = playerOf(owner).getInt("player_id");
        MainActivity main = openMain(guest);

        View screen = openGuestPlayer(main, guest, player);
        // The owner's controls stay hidden for a guest.
        assertEquals(View.GONE, screen.findViewById(R.id.linearLayoutHeaderAdmin).getVisibility());
        // With no session yet, the message is shown and the equalizer is still.
        assertHeader(screen, main.getString(R.string.player_no_session), false);

        int session = newSession(owner, player);
        // The screen is reopened so the header loads again with the new session.
        screen = openGuestPlayer(main, guest, player);
        // A session without a current song shows the starting-shortly text.
        assertHeader(screen, main.getString(R.string.player_session_started_shortly), false);

        vote(owner, player, session, "Guest song", "vidGuest001");
        // Advancing the queue makes the voted song current, which the header shows with the
        // equalizer animating.
        call("get_next_song_and_send_mq_message.php", owner.getString("token"), new JSONObject().put("player_id", player).put("session_id", session).toString());
        screen = openGuestPlayer(main, guest, player);
        assertHeader(screen, "Guest song", true);
    }

    @Test
    public void guestsLikeReachesTheServerAndReopeningShowsItLiked() throws Exception {
        JSONObject owner = newUser("Ivo"), guest = newUser("Gus");
        int player = playerOf(owner).getInt("player_id");
        int session = newSession(owner, player);
        vote(owner, player, session, "Like me", "vidLikeMe01");
        call("get_next_song_and_send_mq_message.php", owner.getString("token"), new JSONObject().put("player_id", player).put("session_id", session).toString());
        final MainActivity main = openMain(guest);
        View screen = openGuestPlayer(main, guest, player);
        ImageButton like = (ImageButton) screen.findViewById(R.id.imageButtonClientSongLike);
        // The like button is active for a song the guest has not voted for yet.
        assertTrue(like.hasOnClickListeners());

        like.performClick();
        waitFor("the vote snackbar", () -> texts(main.coordinatorLayout).contains(main.getString(R.string.snackbar_message_save_vote_success)));
        // The owner's own vote plus the guest's like gives 2 on the current song.
        assertEquals(2, call("player_current_song.php", owner.getString("token"), new JSONObject().put("player_id", player).toString())
                .getJSONObject("data").getJSONArray("items").getJSONObject(0).getInt("playlist_votes"));
        assertEquals(R.drawable.song_liked, shadowOf(like.getDrawable()).getCreatedFromResId());
        // The listener is removed after the like, so a second tap sends nothing.
        assertFalse(like.hasOnClickListeners());

        like = (ImageButton) openGuestPlayer(main, guest, player).findViewById(R.id.imageButtonClientSongLike);
        // This gives the reopened screen time to load the song; the liked state must come back
        // from the server.
        idle(1000);
        assertEquals(R.drawable.song_liked, shadowOf(like.getDrawable()).getCreatedFromResId());
        assertFalse(like.hasOnClickListeners());
    }

    @Test
    public void menuAddsAndRemovesThePlayerFromTheGuestsFavorites() throws Exception {
        JSONObject owner = newUser("Jan"), guest = newUser("Gert");
        int player = playerOf(owner).getInt("player_id");
        final MainActivity main = openMain(guest);
        openGuestPlayer(main, guest, player);

        shadowOf(main).clickMenuItem(MainActivity.MENU_PLAYER_ADD_TO_FAVORITE);
        waitFor("the added snackbar", () -> texts(main.coordinatorLayout).contains(main.getString(R.string.snackbar_message_save_favorite_success_add)));
        // The favorites are read back from the server, not from the screen.
        JSONArray favorites = favoritesOf(guest);
        assertEquals(1, favorites.length());
        assertEquals(player, favorites.getJSONObject(0).getInt("player_id"));

        shadowOf(main).clickMenuItem(MainActivity.MENU_PLAYER_REMOVE_FROM_FAVORITE);
        waitFor("the removed snackbar", () -> texts(main.coordinatorLayout).contains(main.getString(R.string.snackbar_message_save_favorite_success_remove)));
        assertEquals(0, favoritesOf(guest).length());
    }

    @Test
    public void headerStatShowsTheServersVisitorAndVoteCounts() throws Exception {
        JSONObject owner = newUser("Kai"), other = newUser("Olli"), guest = newUser("Greta");
        int player = playerOf(owner).getInt("player_id");
        int session = newSession(owner, player);
        vote(other, player, session, "Counted song", "vidCounted1");
        // The other user's current-song request, together with the guest's own opening, should
        // make the two visitors expected below.
        call("player_current_song.php", other.getString("token"), new JSONObject().put("player_id", player).toString());
        MainActivity main = openMain(guest);
        final TextView stat = (TextView) openGuestPlayer(main, guest, player).findViewById(R.id.textViewClientPlayerStat);
        final String expected = main.getString(R.string.players_list_label_stat, "2", "1");
        waitFor("two visitors and one vote", () -> stat.getText().toString().equals(expected));
        // The count must still hold after a further second and not be overwritten by a later
        // update.
        idle(1000);
        assertEquals(expected, stat.getText().toString());
    }

    /** Goes back from a player screen shown, then opens the owner's player as the guest's players list gives it. */
    private View openGuestPlayer(final MainActivity main, JSONObject guest, int player) throws Exception {
        // The method goes back first only when a player screen is shown, and then waits until that
        // fragment has been replaced.
        if (main.getSupportFragmentManager().findFragmentById(R.id.fragmentSpace) instanceof PlayerFragment) {
            main.navigateToPreviousFragment();
            waitFor("the players list", () -> !(main.getSupportFragmentManager().findFragmentById(R.id.fragmentSpace) instanceof PlayerFragment));
        }
        // The player entry is the one the guest's players list returns, so the screen opens
        // exactly as it would from that list.
        View screen = openPlayer(main, playerAsSeenBy(guest, player)).getView();
        // Half a second is left for the screen's loading before the caller inspects it.
        idle(500);
        return screen;
    }

    private void assertHeader(View screen, String text, boolean equalizer) throws Exception {
        assertEquals(text, ((TextView) screen.findViewById(R.id.textViewClientPlayerSessionInfo)).getText().toString());
        // The private animating flag of the EqualizerView tells whether the equalizer is running.
        Field animating = EqualizerView.class.getDeclaredField("animating");
        animating.setAccessible(true);
        assertEquals(equalizer, animating.getBoolean(screen.findViewById(R.id.equalizerViewClientHeader)));
    }

    private JSONArray favoritesOf(JSONObject user) throws Exception {
        // The empty ids string is the same request body the login test sends to players.php.
        return call("favorite_players.php", user.getString("token"), "{\"ids\":\"\"}").getJSONObject("data").getJSONArray("items");
    }
}
