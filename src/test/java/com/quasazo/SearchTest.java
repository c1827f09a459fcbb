/*
 * Drives the player's search tab from a guest's side through Robolectric. Each test first calls
 * openSearchTab, which creates an owner with a started session and a guest, opens the owner's
 * player for the guest and moves the pager to index 2. openSearchTab also stores the owner, the
 * activity and the player fragment in fields that later steps read. Searches go through search,
 * which fills the edit text and clicks the search button. Results are read from the list adapter
 * through count, and vote outcomes are checked by the snackbar text they leave in the coordinator
 * layout.
 */
package com.quasazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;

import com.quasazo.adapter.PlayerTabNextSongsListAdapter;
import com.quasazo.adapter.PlayerTabSearchListAdapter;
import com.quasazo.app.MainActivity;
import com.quasazo.app.R;
import com.quasazo.config.Config;
import com.quasazo.fragment.PlayerFragment;
import com.quasazo.fragment.PlayerTabNextSongsFragment;
import com.quasazo.fragment.PlayerTabSearchFragment;
import com.quasazo.model.PlaylistItem;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;

public class SearchTest extends AppTestCase {

    /**
     * Set by openSearchTab; the third test uses its token to start another session on the same
     * player, which ends the guest's session.
     */
    private JSONObject owner;
    private MainActivity main;
    /**
     * The player fragment opened for the guest; its playerItem supplies the player id and its view
     * holds the tab pager.
     */
    private PlayerFragment screen;

    @Test
    public void searchListsVideosPagesOnScrollAndCachesThumbnails() throws Exception {
        View search = openSearchTab();
        final ListView list = (ListView) search.findViewById(R.id.expandedListViewSearch);
        final ScrollView scroll = (ScrollView) search.findViewById(R.id.scrollViewBottomDetect);

        search(search, "party");
        // Both conditions are needed: the adapter count shows the data arrived, and the child
        // count shows the rows were laid out, so getChildAt(0) below is not null.
        waitFor("the first page of results", () -> count(list) == 10 && list.getChildCount() == 10);
        PlayerTabSearchListAdapter results = (PlayerTabSearchListAdapter) list.getAdapter();
        assertEquals("PT3M42S", results.getItem(0).getDuration());
        assertTrue(texts(list.getChildAt(0)).contains("Neon Harbour - Party Lights (Official Video)"));
        // The view count is expected already grouped with spaces between thousands and placed into
        // the app's string resource.
        assertTrue(texts(list.getChildAt(0)).contains(main.getString(R.string.player_tab_search_view_count, "1 843 221")));
        // The thumbnail is expected in Config.CACHE_DIR under a name containing the first result's
        // video id; File.list returns null while the directory does not exist, hence the null
        // check.
        waitFor("the thumbnail in the file cache", () -> {
            String[] files = new File(Config.CACHE_DIR).list();
            return files != null && String.join(",", files).contains("qZ3kP9wLm2A");
        });

        // a page still on its way when the search starts again is dropped
        Gate gate = new Gate(youtube.url());
        try {
            // With the YouTube URL pointed at the gate, the next page request is held there, and
            // the held counter reaching 1 shows the scroll to the bottom asked for page two.
            Config.YOUTUBE_API_URL = gate.url();
            scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
            waitFor("the second page asked", () -> gate.held.get() == 1);
            // The URL is restored before searching again, so the new first page goes straight to
            // the service and finishes while the old page is still held.
            Config.YOUTUBE_API_URL = youtube.url();
            search(search, "party");
            // The refresh indicator turning off marks the new search's first page as loaded.
            waitFor("the first page again", () -> !((SwipeRefreshLayout) search.findViewById(R.id.swipeRefreshLayoutSearch)).isRefreshing());
            gate.open();
            waitFor("the late page", () -> gate.answered.get() == 2);
            // The pause lets a late page be applied if it would be; a count still at 10 shows the
            // old search's page was not appended.
            idle(300);
            assertEquals(10, count(list));
        } finally {
            // Closing in finally runs even when an assertion above fails.
            gate.close();
        }

        // A scroll to the top followed by one to the bottom asks for the next page; 10 rows plus a
        // last page of 3 gives 13.
        scroll.scrollTo(0, 0);
        idle(100);
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        waitFor("the second page appended", () -> count(list) == 13);
        // the last page has no next one
        idle(300);
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        // After a full second the count is still 13, so the scroll past the last page appended
        // nothing.
        idle(1000);
        assertEquals(13, count(list));

        // A query with no results leaves an adapter with 0 items, which count tells apart from the
        // -1 it returns when there is no adapter.
        search(search, "zebra");
        waitFor("the empty result", () -> count(list) == 0);
    }

    @Test
    public void aVoteOnAResultAddsTheSongToTheNextSongs() throws Exception {
        View search = openSearchTab();
        final ListView list = (ListView) search.findViewById(R.id.expandedListViewSearch);
        search(search, "love");
        // This query is expected to give exactly 4 results, all laid out as rows.
        waitFor("the results", () -> count(list) == 4 && list.getChildCount() == 4);
        String title = ((PlayerTabSearchListAdapter) list.getAdapter()).getItem(0).getTitle();

        final View like = list.getChildAt(0).findViewById(R.id.imageButtonSongLike);
        like.performClick();
        waitFor("the vote saved snackbar", () -> texts(main.coordinatorLayout).contains(main.getString(R.string.snackbar_message_save_vote_success)));
        // A saved vote removes the like button's click listener, which is how the row shows as
        // liked.
        waitFor("the result shown as liked", () -> !list.getChildAt(0).findViewById(R.id.imageButtonSongLike).hasOnClickListeners());

        ((ViewPager) screen.getView().findViewById(R.id.viewPagerPlayer)).setCurrentItem(1);
        // Pager index 1 is the next songs tab; its fragment is looked up after the switch.
        final PlayerTabNextSongsFragment next = tab(main, PlayerTabNextSongsFragment.class);
        idle(1000);
        // A pull to refresh reloads the queue so it can include the song just voted for.
        pullToRefresh((SwipeRefreshLayout) next.getView().findViewById(R.id.swipeRefreshLayoutNextSongs));
        final ListView nextSongs = (ListView) next.getView().findViewById(R.id.expandedListViewNextSongs);
        // The search result and the queue entry are linked only by title, matched against each
        // item's song_song.
        waitFor("the voted song in the next songs", () -> {
            if (count(nextSongs) <= 0) return false;
            for (PlaylistItem item : ((PlayerTabNextSongsListAdapter) nextSongs.getAdapter()).getItems()) {
                if (title.equals(item.song_song)) return true;
            }
            return false;
        });
    }

    @Test
    public void aRepeatedVoteOrAVoteAfterTheSessionEndedShowsItsWarning() throws Exception {
        View search = openSearchTab();
        final ListView list = (ListView) search.findViewById(R.id.expandedListViewSearch);
        search(search, "love");
        waitFor("the results", () -> count(list) == 4 && list.getChildCount() == 4);
        // The first vote on row 0 is saved.
        voteAndWaitFor(list, 0, R.string.snackbar_message_save_vote_success);

        search(search, "love");
        // A new search rebuilds the rows, so row 0's button has a listener again and can be
        // clicked for the song already voted; that vote shows the already-voted message.
        waitFor("the results again", () -> list.getChildCount() == 4 && list.getChildAt(0).findViewById(R.id.imageButtonSongLike).hasOnClickListeners());
        voteAndWaitFor(list, 0, R.string.snackbar_message_save_vote_already_vote);

        // A new session started by the owner ends the one the guest votes in, so the vote on row 1
        // gets the session-ended message.
        call("player_save_new_session.php", owner.getString("token"),
                new JSONObject().put("player_id", screen.playerItem.player_id).put("playlist_name", "Later").toString());
        voteAndWaitFor(list, 1, R.string.snackbar_message_save_vote_session_ended);
        // After a session-ended vote the button keeps its click listener, unlike after a saved
        // one.
        assertTrue("a vote after the session ended shows as liked", list.getChildAt(1).findViewById(R.id.imageButtonSongLike).hasOnClickListeners());
    }

    /**
     * Clicks the like button on the given row and waits for the snackbar to show the given string
     * resource, whose text also names the wait.
     */
    private void voteAndWaitFor(ListView list, int row, int message) throws Exception {
        list.getChildAt(row).findViewById(R.id.imageButtonSongLike).performClick();
        waitFor(main.getString(message), () -> texts(main.coordinatorLayout).contains(main.getString(message)));
    }

    /** A guest opens a player whose owner has started a session, and turns to the search tab. */
    private View openSearchTab() throws Exception {
        owner = newUser("Olga");
        JSONObject player = playerOf(owner);
        // The session is started before the guest opens the player, so the guest sees a player
        // with a running session.
        call("player_save_new_session.php", owner.getString("token"),
                new JSONObject().put("player_id", player.getInt("player_id")).put("playlist_name", "Tonight").toString());
        JSONObject guest = newUser("Gus");
        main = openMain(guest);
        screen = (PlayerFragment) openPlayer(main, playerAsSeenBy(guest, player.getInt("player_id")));
        // Waits for the search fragment and its view to exist before moving the pager to index 2,
        // the search tab.
        waitFor("the search tab", () -> tab(main, PlayerTabSearchFragment.class) != null && tab(main, PlayerTabSearchFragment.class).getView() != null);
        ((ViewPager) screen.getView().findViewById(R.id.viewPagerPlayer)).setCurrentItem(2);
        idle(1000);
        return tab(main, PlayerTabSearchFragment.class).getView();
    }

    private static void search(View tab, String words) {
        ((EditText) tab.findViewById(R.id.editTextSearch)).setText(words);
        // The button click, not the text change, starts the search.
        tab.findViewById(R.id.imageButtonPlayerSearch).performClick();
    }

    private static int count(ListView list) {
        // Returning -1 when no adapter is set lets a wait tell a list that has not loaded from an
        // empty result of 0.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }
}
