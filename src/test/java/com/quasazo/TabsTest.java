/*
 * Checks the tabs of a guest's player screen against data set up by direct calls. Each test
 * creates users, a player and sessions, casts votes with vote and opens the player through
 * openGuestPlayer. It then reads rows through songs, row and item: songs and row see only laid-out
 * rows, while item searches the adapter's models. Server state is read back through queue with the
 * owner's token. Several tests point Config.API_URL at a gate or at an unreachable address to hold
 * or fail list requests, then wait for requestsInFlight to reach 0 before checking what the tabs
 * show.
 */
package com.quasazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quasazo.app.MainActivity;
import com.quasazo.app.R;
import com.quasazo.config.Config;
import com.quasazo.fragment.MainViewPagerFragment;
import com.quasazo.fragment.PlayerTabFavoriteSongsFragment;
import com.quasazo.fragment.PlayerTabNextSongsFragment;
import com.quasazo.fragment.PlayerTabPreviousSongsFragment;
import com.quasazo.fragment.ProfileFragment;
import com.quasazo.model.PlaylistItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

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
        // The pager opens on index 1, the next songs tab, not on the first tab.
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.viewPagerPlayer)).getCurrentItem());
        final ListView list = (ListView) screen.findViewById(R.id.expandedListViewNextSongs);
        // Each song has one vote from the fan, and the order of the shown titles is compared
        // exactly.
        waitFor("the queue", () -> songs(list).equals(Arrays.asList("Song A", "Song B")));

        row(list, "Song B").findViewById(R.id.imageButtonSongLike).performClick();
        waitFor("the vote snackbar", () -> texts(main.coordinatorLayout).contains(main.getString(R.string.snackbar_message_save_vote_success)));
        // Song B now has 2 votes, the fan's and the guest's, and is at index 0 of the server's
        // queue.
        JSONObject top = queue(owner, session).getJSONObject(0);
        assertEquals("Song B", top.getString("song_song"));
        assertEquals(2, top.getInt("playlist_votes"));

        // after the session ended a vote counts nowhere
        newSession(owner, player);
        // The list is not reloaded after the new session, so it still shows the old rows, whose
        // buttons can be clicked.
        row(list, "Song A").findViewById(R.id.imageButtonSongLike).performClick();
        waitFor("the session ended snackbar", () -> texts(main.coordinatorLayout).contains(main.getString(R.string.snackbar_message_save_vote_session_ended)));
        // The row's model keeps its 1 vote and a vote_id of 0, so the rejected vote changed
        // nothing in the adapter.
        PlaylistItem songA = item(list, "Song A");
        assertEquals(1, songA.playlist_votes);
        assertEquals(0, songA.vote_id);
    }

    @Test
    public void previousSongsTabListsThePlayedSongs() throws Exception {
        JSONObject owner = newUser("Pete"), fan = newUser("Fan"), guest = newUser("Gail");
        int player = playerOf(owner).getInt("player_id");
        int session = newSession(owner, player);
        vote(fan, player, session, "Played song", "vidPlayed01");
        vote(fan, player, session, "Current song", "vidCurrent1");
        vote(fan, player, session, "Queued song", "vidQueued01");
        // After two next-song calls by the owner, the previous songs tab is expected to list only
        // the first voted song.
        for (int i = 0; i < 2; i++) {
            call("get_next_song_and_send_mq_message.php", owner.getString("token"), new JSONObject().put("player_id", player).put("session_id", session).toString());
        }
        MainActivity main = openMain(guest);
        View screen = openGuestPlayer(main, guest, player);
        // Tab 0 is the previous songs tab.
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
        vote(guest, player, first, "My other song", "vidMyOther1");
        vote(fan, player, first, "Not my song", "vidNotMine1");
        // The guest's two votes stay in the first session, and the second session starts with an
        // empty queue, so the favorites tab shows songs from an earlier session.
        int second = newSession(owner, player);
        final MainActivity main = openMain(guest);
        View screen = openGuestPlayer(main, guest, player);
        selectTab(screen, 3);
        final ListView list = (ListView) screen.findViewById(R.id.expandedListViewFavoriteSongs);
        // Order is not checked, only that exactly the guest's two songs are shown and the fan's
        // song is not.
        waitFor("the voted songs", () -> songs(list).size() == 2 && songs(list).containsAll(Arrays.asList("My old song", "My other song")));

        row(list, "My old song").findViewById(R.id.imageButtonSongLike).performClick();
        waitFor("the vote snackbar", () -> texts(main.coordinatorLayout).contains(main.getString(R.string.snackbar_message_save_vote_success)));
        // The favorite just voted becomes the only entry in the second session's queue, with 1
        // vote.
        JSONArray queue = queue(owner, second);
        assertEquals(1, queue.length());
        assertEquals("My old song", queue.getJSONObject(0).getString("song_song"));
        assertEquals(1, queue.getJSONObject(0).getInt("playlist_votes"));

        // after the session ended a vote counts nowhere, and its dialog closes
        newSession(owner, player);
        // The count is read before the click, so the assertion below shows that a session-ended
        // vote leaves it unchanged.
        int votes = item(list, "My other song").playlist_votes;
        row(list, "My other song").findViewById(R.id.imageButtonSongLike).performClick();
        waitFor("the session ended snackbar", () -> texts(main.coordinatorLayout).contains(main.getString(R.string.snackbar_message_save_vote_session_ended)));
        // ShadowDialog.getLatestDialog returns the most recently shown dialog, here the vote
        // dialog opened by the click.
        waitFor("the vote dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(votes, item(list, "My other song").playlist_votes);
        assertEquals(0, item(list, "My other song").vote_id);
    }

    @Test
    public void aFailedListRequestStopsTheTabsLoadingIndicators() throws Exception {
        JSONObject owner = newUser("Ida"), guest = newUser("Gert");
        int player = playerOf(owner).getInt("player_id");
        vote(owner, player, newSession(owner, player), "Song A", "vidSongA001");
        MainActivity main = openMain(guest);
        View screen = openGuestPlayer(main, guest, player);
        // Waiting for no request in flight and the queue's one song makes sure the failures below
        // come only from the changed URL.
        waitFor("the first loads", () -> requestsInFlight.get() == 0 && songs((ListView) screen.findViewById(R.id.expandedListViewNextSongs)).size() == 1);
        // A URL on port 1 of the loopback address makes the following list requests fail.
        Config.API_URL = "http://127.0.0.1:1/";

        SwipeRefreshLayout nextSongs = (SwipeRefreshLayout) screen.findViewById(R.id.swipeRefreshLayoutNextSongs);
        // The indicator is switched on by hand, so the test can see the failed refresh switch it
        // off.
        nextSongs.setRefreshing(true);
        pullToRefresh(nextSongs);
        selectTab(screen, 0);
        // Visiting tab 0 and then tab 3 starts the previous and favorite songs loads against the
        // failing URL; the pause gives the first one time to start.
        idle(700);
        selectTab(screen, 3);
        waitFor("the failed requests", () -> requestsInFlight.get() == 0);
        idle(100);
        // After its failed request each tab's indicator must be off: the refresh spinner for next
        // songs, and the loading layouts for the other two tabs.
        assertFalse(nextSongs.isRefreshing());
        assertEquals(View.GONE, tab(main, PlayerTabPreviousSongsFragment.class).getView().findViewById(R.id.relativeLayoutLoading).getVisibility());
        assertEquals(View.GONE, tab(main, PlayerTabFavoriteSongsFragment.class).getView().findViewById(R.id.relativeLayoutLoading).getVisibility());
    }

    @Test
    public void aPageOnItsWayWhenTheTabReloadsIsDropped() throws Exception {
        JSONObject owner = newUser("Una"), guest = newUser("Gus");
        int player = playerOf(owner).getInt("player_id");
        int session = newSession(owner, player);
        // Eleven songs fill a first page of 10 and leave 1 for the second page, which the gated
        // request asks for.
        for (int i = 1; i <= 11; i++) {
            vote(guest, player, session, "Song " + i, "vidSong" + (1000 + i));
        }
        final MainActivity main = openMain(guest);
        View screen = openGuestPlayer(main, guest, player);
        final ListView next = (ListView) screen.findViewById(R.id.expandedListViewNextSongs);
        waitFor("the first page of the queue", () -> requestsInFlight.get() == 0 && next.getAdapter() != null && next.getAdapter().getCount() == 10);

        // the next songs: a song change reloads the list while its second page is on its way
        ScrollView scroll = (ScrollView) tab(main, PlayerTabNextSongsFragment.class).getView().findViewById(R.id.scrollViewBottomDetect);
        // Only requests made while Config.API_URL points at the gate are held there.
        Gate gate = new Gate(api.url());
        try {
            Config.API_URL = gate.url();
            scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
            waitFor("the second page asked", () -> gate.held.get() >= 1);
            // The URL is restored before the reload, so the reload fetches its first page directly
            // while page two stays held.
            Config.API_URL = api.url();
            scroll.scrollTo(0, 0);
            // The adapter shown now is kept, so the wait can see the reload replace it.
            final Object shown = next.getAdapter();
            // The INTENT_PLAYER_SONG_CHANGED local broadcast triggers the next songs reload.
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("INTENT_PLAYER_SONG_CHANGED"));
            waitFor("the reloaded first page", () -> next.getAdapter() != shown);
            gate.open();
            waitFor("the late second page", () -> requestsInFlight.get() == 0);
            idle(100);
            // The held page is let through after the reload, and the count stays at 10; appending
            // the late page would have given 11.
            assertEquals(10, next.getAdapter().getCount());
        } finally {
            gate.close();
        }

        // the favorite songs: a pull to refresh while the second page is on its way
        selectTab(screen, 3);
        final ListView favorites = (ListView) tab(main, PlayerTabFavoriteSongsFragment.class).getView().findViewById(R.id.expandedListViewFavoriteSongs);
        // The guest voted all 11 songs, so the favorites tab also has a full first page of 10 and
        // one song left over.
        waitFor("the first page of the voted songs", () -> requestsInFlight.get() == 0 && favorites.getAdapter() != null && favorites.getAdapter().getCount() == 10);
        scroll = (ScrollView) tab(main, PlayerTabFavoriteSongsFragment.class).getView().findViewById(R.id.scrollViewBottomDetect);
        Gate second = new Gate(api.url());
        try {
            Config.API_URL = second.url();
            scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
            waitFor("the second page asked", () -> second.held.get() >= 1);
            Config.API_URL = api.url();
            final Object shown = favorites.getAdapter();
            // Here a pull to refresh, rather than a broadcast, replaces the adapter while page two
            // is held.
            pullToRefresh((SwipeRefreshLayout) tab(main, PlayerTabFavoriteSongsFragment.class).getView().findViewById(R.id.swipeRefreshLayoutFavoriteSongs));
            waitFor("the reloaded first page", () -> favorites.getAdapter() != shown);
            second.open();
            waitFor("the late second page", () -> requestsInFlight.get() == 0);
            idle(100);
            // The same check as above: 10, not 11.
            assertEquals(10, favorites.getAdapter().getCount());
        } finally {
            second.close();
        }
    }

    @Test
    public void aSongChangeReloadDueAfterThePlayerScreenClosedDoesNothing() throws Exception {
        JSONObject owner = newUser("Otto"), guest = newUser("Gina");
        int player = playerOf(owner).getInt("player_id");
        vote(guest, player, newSession(owner, player), "Song A", "vidSongA001");
        final MainActivity main = openMain(guest);
        View screen = openGuestPlayer(main, guest, player);
        waitFor("the queue", () -> requestsInFlight.get() == 0 && songs((ListView) screen.findViewById(R.id.expandedListViewNextSongs)).size() == 1);
        selectTab(screen, 0);
        idle(700);
        // Flags a song change for this player while tab 0 is shown, so going back to tab 1 is what
        // schedules the reload.
        app.localVariable.setSongChangedPlayerTabNextSongsFragment(player);
        selectTab(screen, 1);
        idle(700);
        // the reload is due a second after the tab came back; the screen closes before
        main.getSupportFragmentManager().popBackStack();
        // The 1.5 s pause runs past the reload's due time after the screen closed; the test needs
        // no exception and the main pager fragment back in fragmentSpace.
        idle(1500);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragmentSpace) instanceof MainViewPagerFragment);
    }

    @Test
    public void aTabLeftBeforeItsFirstPageLoadsItOnReturn() throws Exception {
        JSONObject owner = newUser("Vic"), guest = newUser("Gwen");
        int player = playerOf(owner).getInt("player_id");
        int session = newSession(owner, player);
        vote(guest, player, session, "Played song", "vidPlayed01");
        vote(guest, player, session, "Current song", "vidCurrent1");
        call("get_next_song_and_send_mq_message.php", owner.getString("token"), new JSONObject().put("player_id", player).put("session_id", session).toString());
        // Two next-song calls leave a played song for the previous songs tab.
        call("get_next_song_and_send_mq_message.php", owner.getString("token"), new JSONObject().put("player_id", player).put("session_id", session).toString());
        final MainActivity main = openMain(guest);
        View screen = openGuestPlayer(main, guest, player);
        waitFor("the first loads", () -> requestsInFlight.get() == 0);

        // the previous songs tab is left for another tab while its page is on its way
        Gate gate = new Gate(api.url());
        try {
            Config.API_URL = gate.url();
            // With the gate in place, opening tab 0 sends its first page request, which is held.
            selectTab(screen, 0);
            waitFor("the played songs asked", () -> gate.held.get() >= 1);
            final View loading = tab(main, PlayerTabPreviousSongsFragment.class).getView().findViewById(R.id.relativeLayoutLoading);
            selectTab(screen, 1);
            // Leaving the tab hides its loading layout even though its request is still held.
            waitFor("the tab left", () -> loading.getVisibility() == View.GONE);
            idle(300);
            gate.open();
            waitFor("the late answer", () -> requestsInFlight.get() == 0);
            selectTab(screen, 0);
            final ListView previous = (ListView) screen.findViewById(R.id.expandedListViewPreviousSongs);
            // Coming back to tab 0 after the late answer must end with the played song shown.
            waitFor("the played songs", () -> songs(previous).contains("Played song"));
        } finally {
            gate.close();
        }

        // the favorite songs tab is paused with the player screen while its page is on its way
        Gate second = new Gate(api.url());
        try {
            Config.API_URL = second.url();
            // Opening tab 3 sends the favorite songs request into the second gate.
            selectTab(screen, 3);
            waitFor("the voted songs asked", () -> second.held.get() >= 1);
            // Opening the profile replaces the player screen in fragmentSpace while the favorites
            // request is still held.
            main.addProfileFragment(new Bundle());
            waitFor("the profile", () -> main.getSupportFragmentManager().findFragmentById(R.id.fragmentSpace) instanceof ProfileFragment);
        } finally {
            // The gate is closed and the URL restored before going back, so the favorites load
            // after the return can go straight to the API.
            second.close();
        }
        Config.API_URL = api.url();
        // Popping the back stack brings the player screen back, and the favorites tab must then
        // show the song the guest voted for.
        main.getSupportFragmentManager().popBackStack();
        waitFor("the voted songs", () -> tab(main, PlayerTabFavoriteSongsFragment.class) != null && tab(main, PlayerTabFavoriteSongsFragment.class).getView() != null
                && songs((ListView) tab(main, PlayerTabFavoriteSongsFragment.class).getView().findViewById(R.id.expandedListViewFavoriteSongs)).contains("Played song"));
    }

    @Test
    public void fifthTabShowsItsPageTitle() throws Exception {
        JSONObject owner = newUser("Ella"), guest = newUser("Gil");
        MainActivity main = openMain(guest);
        final View screen = openGuestPlayer(main, guest, playerOf(owner).getInt("player_id"));
        selectTab(screen, 4);
        // Waits until textViewExample exists in the screen's view tree before its text is read.
        waitFor("the fifth tab", () -> screen.findViewById(R.id.textViewExample) != null);
        idle(100);
        assertEquals(main.getString(R.string.player_tab_5), ((TextView) screen.findViewById(R.id.textViewExample)).getText().toString());
    }

    private View openGuestPlayer(MainActivity main, JSONObject guest, int player) throws Exception {
        // Opens the player as the guest sees it and returns the fragment's root view.
        return openPlayer(main, playerAsSeenBy(guest, player)).getView();
    }

    /** Clicks the player tab's title. */
    private static void selectTab(View screen, int tab) throws Exception {
        // The tab strip is the first child of the sliding tab layout, and its children are the tab
        // titles in pager order, so clicking child tab selects that page.
        ViewGroup strip = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.slidingTabLayoutPlayerTitle)).getChildAt(0);
        strip.getChildAt(tab).performClick();
        idle(100);
        // The assertion confirms that the click moved the pager to the same index.
        assertEquals(tab, ((ViewPager) screen.findViewById(R.id.viewPagerPlayer)).getCurrentItem());
    }

    /** The song titles of the list's rows shown. */
    private static List<String> songs(ListView list) {
        // Only laid-out rows are read, so a list not yet drawn gives an empty result even when its
        // adapter has items.
        List<String> songs = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            songs.add(((TextView) list.getChildAt(i).findViewById(R.id.textViewSong)).getText().toString());
        }
        return songs;
    }

    private static View row(ListView list, String song) {
        // For a title that is not shown, indexOf gives -1 and getChildAt returns null, so the
        // caller's findViewById then fails.
        return list.getChildAt(songs(list).indexOf(song));
    }

    private static PlaylistItem item(ListView list, String song) {
        // Unlike row, this searches the adapter's items, so it also finds songs without a laid-out
        // row; it returns the model and throws an AssertionError if no title matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            PlaylistItem item = (PlaylistItem) list.getAdapter().getItem(i);
            if (song.equals(item.song_song)) {
                return item;
            }
        }
        throw new AssertionError("no " + song);
    }

    private JSONArray queue(JSONObject owner, int session) throws Exception {
        // Sends the session id with an empty ids string and returns the items array under data,
        // whose index 0 the tests treat as the top of the queue.
        return call("player_next_songs.php", owner.getString("token"), new JSONObject().put("session_id", session).put("ids", "").toString())
                .getJSONObject("data").getJSONArray("items");
    }
}
