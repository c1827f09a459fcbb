/*
 * Checks the players and favorites tabs of the main screen: ten items per page with the next page
 * loaded on scroll, pull-to-refresh from the first page, a tap opening the player, and how
 * PlayersAdapter binds a reused row. listOf picks a tab by clicking its title, and fragmentOf then
 * finds the page among the child fragments of the fragment in fragmentSpace. The favorites test
 * points Config.API_URL at a Gate in front of the API for a time, so the screen can be left or
 * refreshed while a page request is still pending, and sets the URL back afterwards.
 */
package com.quasazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quasazo.app.MainActivity;
import com.quasazo.adapter.PlayersAdapter;
import com.quasazo.app.R;
import com.quasazo.config.Config;
import com.quasazo.fragment.FavoritesFragment;
import com.quasazo.fragment.MainViewPagerFragment;
import com.quasazo.fragment.PlayerFragment;
import com.quasazo.fragment.PlayersFragment;
import com.quasazo.fragment.ProfileFragment;
import com.quasazo.holder.PlayerViewHolder;
import com.quasazo.model.PlayerItem;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;


public class PlayersTest extends AppTestCase {

    /**
     * Eleven other owners plus the user make 12 players: the first page has 10, the second 2. The
     * list starts with the newest player: Owner 11 is row 0 and Paul, created first, is row 11.
     */
    @Test
    public void playersTabListsTenPlayersThenTheNextPageOnScrollAndATapOpensThePlayer() throws Exception {
        JSONObject me = newUser("Paul");
        for (int i = 1; i <= 11; i++) {
            newUser("Owner " + i);
        }
        MainActivity main = openMain(me);
        final RecyclerView list = listOf(main, 1, PlayersFragment.class);
        waitFor("the first page", () -> list.getAdapter().getItemCount() == 10);
        idle(100);
        assertTrue(texts(list).contains("Owner 11"));

        // Scrolling far past the end reaches the last row, which makes the list ask for the next
        // page.
        list.scrollBy(0, 100000);
        waitFor("the second page", () -> list.getAdapter().getItemCount() == 12);
        // Only laid-out rows give texts, so the list scrolls to row 11 before it is read.
        list.scrollToPosition(11);
        idle(100);
        assertTrue(texts(list).contains("Paul"));

        list.scrollToPosition(0);
        idle(100);
        list.getChildAt(0).findViewById(R.id.relativeLayoutPlayerItem).performClick();
        waitFor("the player screen", () -> main.getSupportFragmentManager().findFragmentById(R.id.fragmentSpace) instanceof PlayerFragment);
        PlayerFragment player = (PlayerFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragmentSpace);
        assertEquals("Owner 11", player.playerItem.player_name);
    }

    /**
     * Eleven favorites plus one other owner: 10 favorites on the first page and 1 on the second,
     * with the other owner never listed.
     */
    @Test
    public void favoritesTabListsTheUsersFavoritesPagedOnScroll() throws Exception {
        JSONObject me = newUser("Fay");
        for (int i = 1; i <= 11; i++) {
            JSONObject owner = newUser("Fav " + i);
            call("player_save_favorite.php", me.getString("token"),
                    new JSONObject().put("player_id", playerOf(owner).getInt("player_id")).put("favorite", 1).toString());
        }
        newUser("Not a favorite");
        // the list is left for the profile before its first page has come
        Gate first = new Gate(api.url());
        Config.API_URL = first.url();
        final MainActivity main = openMain(me);
        try {
            // Waits until at least two requests have reached the gate, so the main tabs are left
            // while their first pages are still pending.
            waitFor("the first pages asked", () -> first.held.get() >= 2);
            main.addProfileFragment(new Bundle());
            waitFor("the profile", () -> main.getSupportFragmentManager().findFragmentById(R.id.fragmentSpace) instanceof ProfileFragment);
        } finally {
            first.close();
        }
        // With the URL back on the API, returning from the profile must give a favorites page that
        // loads its first page again to 10 rows.
        Config.API_URL = api.url();
        main.getSupportFragmentManager().popBackStack();
        waitFor("the main tabs again", () -> main.getSupportFragmentManager().findFragmentById(R.id.fragmentSpace) instanceof MainViewPagerFragment
                && fragmentOf(main, FavoritesFragment.class).getView() != null);
        final RecyclerView list = listOf(main, 0, FavoritesFragment.class);
        waitFor("the first page", () -> list.getAdapter().getItemCount() == 10);
        idle(100);
        assertTrue(texts(list).contains("Fav 11"));

        // a page still on its way when the list is pulled to refresh is dropped
        Gate gate = new Gate(api.url());
        try {
            Config.API_URL = gate.url();
            list.scrollBy(0, 100000);
            waitFor("the second page asked", () -> gate.held.get() >= 1);
            Config.API_URL = api.url();
            SwipeRefreshLayout swipe = (SwipeRefreshLayout) fragmentOf(main, FavoritesFragment.class).getView().findViewById(R.id.swipeRefreshLayoutPlayersList);
            pullToRefresh(swipe);
            waitFor("the reloaded first page", () -> list.getAdapter().getItemCount() == 10 && !swipe.isRefreshing());
            gate.open();
            // requestsInFlight reaching 0 shows the late second-page answer has come back before
            // the count is checked.
            waitFor("the late second page", () -> requestsInFlight.get() == 0);
            idle(100);
            assertEquals(10, list.getAdapter().getItemCount());
        } finally {
            gate.close();
        }

        // With the gate closed, paging works as usual: 10 + 1 = 11 rows, and Fav 1, the oldest
        // favorite, is row 10.
        list.scrollBy(0, 100000);
        waitFor("the second page", () -> list.getAdapter().getItemCount() == 11);
        list.scrollToPosition(10);
        idle(100);
        assertTrue(texts(list).contains("Fav 1"));
    }

    /**
     * One holder is bound first to a player with session statistics and then to a player without;
     * the second bind must clear the stat text to "" and set that row's own cover, cover_2.
     */
    @Test
    public void aRecycledRowShowsItsOwnCoverAndNoStatisticsOfAnother() throws Exception {
        JSONObject me = newUser("Rob");
        MainActivity main = openMain(me);
        List<PlayerItem> players = new ArrayList<>();
        // The session fields are put on a parsed copy of the player JSON, so only the first item
        // carries them.
        players.add(new PlayerItem(new JSONObject(playerOf(me).toString()).put("session_id", 5).put("song_id", 3)
                .put("session_visitors", 2).put("session_votes", 4)));
        for (int i = 1; i <= 5; i++) {
            players.add(new PlayerItem(playerOf(me)));
        }
        PlayersAdapter adapter = new PlayersAdapter(main, players, null);
        // A bare FrameLayout serves as the parent and 0 as the view type, so the adapter builds a
        // holder without the list.
        PlayerViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(main), 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals(main.getString(R.string.players_list_label_stat, "2", "4"), holder.textViewPlayerStat.getText().toString());

        adapter.onBindViewHolder(holder, 5);
        assertEquals("", holder.textViewPlayerStat.getText().toString());
        assertEquals(R.drawable.cover_2, shadowOf(holder.imageViewCover.getDrawable()).getCreatedFromResId());
    }

    /**
     * After two pages (12 rows) a new user is added; pull-to-refresh must reload from page one,
     * giving 10 rows with Newcomer among the first.
     */
    @Test
    public void pullToRefreshReloadsThePlayersFromTheFirstPage() throws Exception {
        JSONObject me = newUser("Rita");
        for (int i = 1; i <= 11; i++) {
            newUser("Owner " + i);
        }
        MainActivity main = openMain(me);
        final RecyclerView list = listOf(main, 1, PlayersFragment.class);
        waitFor("the first page", () -> list.getAdapter().getItemCount() == 10);
        list.scrollBy(0, 100000);
        waitFor("the second page", () -> list.getAdapter().getItemCount() == 12);

        newUser("Newcomer");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) ((Fragment) fragmentOf(main, PlayersFragment.class)).getView().findViewById(R.id.swipeRefreshLayoutPlayersList);
        pullToRefresh(swipe);
        waitFor("the reloaded first page", () -> list.getAdapter().getItemCount() == 10 && !swipe.isRefreshing());
        list.scrollToPosition(0);
        idle(100);
        assertTrue(texts(list).contains("Newcomer"));
    }

    /** Selects the main tab by a click on its title, then answers the tab's list. */
    private RecyclerView listOf(MainActivity main, int tab, Class<? extends Fragment> page) throws Exception {
        // The first child of the sliding tab layout is the title strip, holding one view per tab
        // in page order.
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.slidingTabLayoutTitle)).getChildAt(0);
        strip.getChildAt(tab).performClick();
        idle(100);
        assertEquals(tab, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
        return (RecyclerView) fragmentOf(main, page).getView().findViewById(R.id.recyclerViewPlayers);
    }

    /**
     * Searches only the direct children of the fragment in fragmentSpace and returns the first of
     * the given class; with no match it fails the test with an AssertionError.
     */
    private Fragment fragmentOf(MainActivity main, Class<? extends Fragment> page) {
        Fragment host = main.getSupportFragmentManager().findFragmentById(R.id.fragmentSpace);
        for (Fragment f : host.getChildFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError("no " + page.getSimpleName());
    }
}
