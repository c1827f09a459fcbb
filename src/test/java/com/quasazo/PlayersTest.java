package com.quasazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.quasazo.app.MainActivity;
import com.quasazo.app.R;
import com.quasazo.fragment.FavoritesFragment;
import com.quasazo.fragment.PlayerFragment;
import com.quasazo.fragment.PlayersFragment;

import org.json.JSONObject;
import org.junit.Test;


public class PlayersTest extends AppTestCase {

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

        list.scrollBy(0, 100000);
        waitFor("the second page", () -> list.getAdapter().getItemCount() == 12);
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

    @Test
    public void favoritesTabListsTheUsersFavoritesPagedOnScroll() throws Exception {
        JSONObject me = newUser("Fay");
        for (int i = 1; i <= 11; i++) {
            JSONObject owner = newUser("Fav " + i);
            call("player_save_favorite.php", me.getString("token"),
                    new JSONObject().put("player_id", playerOf(owner).getInt("player_id")).put("favorite", 1).toString());
        }
        newUser("Not a favorite");
        MainActivity main = openMain(me);
        final RecyclerView list = listOf(main, 0, FavoritesFragment.class);
        waitFor("the first page", () -> list.getAdapter().getItemCount() == 10);
        idle(100);
        assertTrue(texts(list).contains("Fav 11"));

        list.scrollBy(0, 100000);
        waitFor("the second page", () -> list.getAdapter().getItemCount() == 11);
        list.scrollToPosition(10);
        idle(100);
        assertTrue(texts(list).contains("Fav 1"));
    }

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
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.slidingTabLayoutTitle)).getChildAt(0);
        strip.getChildAt(tab).performClick();
        idle(100);
        assertEquals(tab, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
        return (RecyclerView) fragmentOf(main, page).getView().findViewById(R.id.recyclerViewPlayers);
    }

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
