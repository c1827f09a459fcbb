package com.quasazo;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quasazo.app.MainActivity;
import com.quasazo.app.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TabsTest extends AppTestCase {

    @Test
    public void nextSongsTabIsSelectedFirstAndListsTheQueueAndARowVoteIsCounted() throws Exception {
        JSONObject owner = newUser("Nora"), fan = newUser("Fan"), guest = newUser("Gabe");
        int player = playerOf(owner).getInt("player_id");
        int session = newSession(owner, player);
        vote(fan, player, session, "Song A", "vidSongA001");
        vote(fan, player, session, "Song B", "vidSongB001");
        final MainActivity main = openMain(guest);
        View screen = openGuestPlayer(main, guest, player);
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.viewPagerPlayer)).getCurrentItem());
        final ListView list = (ListView) screen.findViewById(R.id.expandedListViewNextSongs);
        waitFor("the queue", () -> songs(list).equals(Arrays.asList("Song A", "Song B")));

        row(list, "Song B").findViewById(R.id.imageButtonSongLike).performClick();
        waitFor("the vote snackbar", () -> texts(main.coordinatorLayout).contains(main.getString(R.string.snackbar_message_save_vote_success)));
        JSONObject top = queue(owner, session).getJSONObject(0);
        assertEquals("Song B", top.getString("song_song"));
        assertEquals(2, top.getInt("playlist_votes"));
    }

    @Test
    public void previousSongsTabListsThePlayedSongs() throws Exception {
        JSONObject owner = newUser("Pete"), fan = newUser("Fan"), guest = newUser("Gail");
        int player = playerOf(owner).getInt("player_id");
        int session = newSession(owner, player);
        vote(fan, player, session, "Played song", "vidPlayed01");
        vote(fan, player, session, "Current song", "vidCurrent1");
        vote(fan, player, session, "Queued song", "vidQueued01");
        for (int i = 0; i < 2; i++) {
            call("get_next_song_and_send_mq_message.php", owner.getString("token"), new JSONObject().put("player_id", player).put("session_id", session).toString());
        }
        MainActivity main = openMain(guest);
        View screen = openGuestPlayer(main, guest, player);
        selectTab(screen, 0);
        final ListView list = (ListView) screen.findViewById(R.id.expandedListViewPreviousSongs);
        waitFor("the played songs", () -> songs(list).equals(Arrays.asList("Played song")));
    }

    @Test
    public void favoriteSongsTabListsTheUsersVotedSongsAndAVoteAddsOneToTheNewSession() throws Exception {
        JSONObject owner = newUser("Fritz"), fan = newUser("Fan"), guest = newUser("Gloria");
        int player = playerOf(owner).getInt("player_id");
        int first = newSession(owner, player);
        vote(guest, player, first, "My old song", "vidMyOld001");
        vote(fan, player, first, "Not my song", "vidNotMine1");
        int second = newSession(owner, player);
        final MainActivity main = openMain(guest);
        View screen = openGuestPlayer(main, guest, player);
        selectTab(screen, 3);
        final ListView list = (ListView) screen.findViewById(R.id.expandedListViewFavoriteSongs);
        waitFor("the voted songs", () -> songs(list).equals(Arrays.asList("My old song")));

        row(list, "My old song").findViewById(R.id.imageButtonSongLike).performClick();
        waitFor("the vote snackbar", () -> texts(main.coordinatorLayout).contains(main.getString(R.string.snackbar_message_save_vote_success)));
        JSONArray queue = queue(owner, second);
        assertEquals(1, queue.length());
        assertEquals("My old song", queue.getJSONObject(0).getString("song_song"));
        assertEquals(1, queue.getJSONObject(0).getInt("playlist_votes"));
    }

    @Test
    public void fifthTabShowsItsPageTitle() throws Exception {
        JSONObject owner = newUser("Ella"), guest = newUser("Gil");
        MainActivity main = openMain(guest);
        final View screen = openGuestPlayer(main, guest, playerOf(owner).getInt("player_id"));
        selectTab(screen, 4);
        waitFor("the fifth tab", () -> screen.findViewById(R.id.textViewExample) != null);
        idle(100);
        assertEquals(main.getString(R.string.player_tab_5), ((TextView) screen.findViewById(R.id.textViewExample)).getText().toString());
    }

    private View openGuestPlayer(MainActivity main, JSONObject guest, int player) throws Exception {
        return openPlayer(main, playerAsSeenBy(guest, player)).getView();
    }

    /** Clicks the player tab's title. */
    private static void selectTab(View screen, int tab) throws Exception {
        ViewGroup strip = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.slidingTabLayoutPlayerTitle)).getChildAt(0);
        strip.getChildAt(tab).performClick();
        idle(100);
        assertEquals(tab, ((ViewPager) screen.findViewById(R.id.viewPagerPlayer)).getCurrentItem());
    }

    /** The song titles of the list's rows shown. */
    private static List<String> songs(ListView list) {
        List<String> songs = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            songs.add(((TextView) list.getChildAt(i).findViewById(R.id.textViewSong)).getText().toString());
        }
        return songs;
    }

    private static View row(ListView list, String song) {
        return list.getChildAt(songs(list).indexOf(song));
    }

    private JSONArray queue(JSONObject owner, int session) throws Exception {
        return call("player_next_songs.php", owner.getString("token"), new JSONObject().put("session_id", session).put("ids", "").toString())
                .getJSONObject("data").getJSONArray("items");
    }
}
