/*
 * Shows a player's previously played songs as a paged list that loads the next page when the
 * scroll view reaches its bottom, and reloads from the start on a swipe or on a song-changed local
 * broadcast. The host activity calls tabActivate and tabInactivate: tabInactivate stores the list
 * scroll state, adapter items and paging cursors in MainActivity fields, and tabActivate restores
 * them or, when none are stored, shows a loading screen and fetches the first page. Each fetch in
 * refreshList sends the session id with the cursors lastBeginTime and ids, and setListData either
 * replaces the adapter or appends to it. The loadingInProgress flag lets one fetch run at a time,
 * and a request counter drops answers to requests that a newer reload has superseded.
 */
package com.quasazo.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quasazo.adapter.PlayerTabPreviousSongsListAdapter;
import com.quasazo.app.MainActivity;
import com.quasazo.app.PartyPlayerApplication;
import com.quasazo.app.R;
import com.quasazo.common.Debug;
import com.quasazo.common.DeviceInfo;
import com.quasazo.common.RequestManager;
import com.quasazo.customview.ExpandedListView;
import com.quasazo.customview.ScrollViewBottomDetect;
import com.quasazo.model.PlayerItem;
import com.quasazo.model.PlaylistItem;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerTabPreviousSongsFragment extends Fragment {

    /**
     * Supplies the session id for every request and the player id for the song-changed counter, so
     * it must be set before tabActivate or refreshList runs.
     */
    public PlayerItem playerItem;
    public PlaylistItem playlistItem;
    private View contentView;
    private LinearLayout linearLayoutContent;
    private RelativeLayout relativeLayoutLoading;
    private AVLoadingIndicatorView aVLoadingIndicatorViewLoading;
    private ScrollViewBottomDetect scrollViewBottomDetect;
    /**
     * True from the start of a fetch until setListData accepts a non-empty page with the network
     * up; while true, refreshList and the bottom-reached listener do nothing.
     */
    public boolean loadingInProgress = false;
    private SwipeRefreshLayout swipeRefreshLayoutPreviousSongs;
    private ExpandedListView expandedListViewPreviousSongs;
    private boolean needRunRefreshList;
    /**
     * Paging cursor taken from each successful answer and sent with the next request; the empty
     * string asks for the first page.
     */
    private String lastBeginTime;
    /**
     * Accumulated ids of pages already received, sent back with each request; each answer appends
     * a comma and its own ids, so starting from "" and receiving "5,6" then "7" gives ",5,6,7".
     */
    private String ids;
    /**
     * Counts the list requests; an answer to any but the latest one is dropped.
     */
    private int listRequestNumber = 0;
    /**
     * Created in initLayout on the thread running onCreateView, so the delayed reload in
     * tabActivate is posted to that thread's message queue.
     */
    private Handler refreshListHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Debug.LogMessage("PlayerTabPreviousSongsFragment - onCreate");

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Debug.LogMessage("PlayerTabPreviousSongsFragment - onCreateView");

        contentView = inflater.inflate(R.layout.fragment_player_tab_previous_songs, container, false);

        // Must run after inflation, because it looks up every view inside contentView.
        initLayout();

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            Debug.LogMessage("PlayerTabPreviousSongsFragment - onResume");

        }
    }

    /**
     * Registers the song-changed receiver, then either restores the state saved by tabInactivate
     * or, with nothing saved, clears the cursors and starts a fresh load through initFragment.
     */
    public void tabActivate(MainActivity mainActivity) {
        Debug.LogMessage("PlayerTabPreviousSongsFragment - tabActivate");

        // The receiver stays registered until tabInactivate unregisters it.
        LocalBroadcastManager.getInstance(mainActivity.getApplicationContext()).registerReceiver(songChangedReceiver, new IntentFilter("INTENT_PLAYER_SONG_CHANGED"));

        // Cleared so that a fetch still pending when the tab was left cannot block loading in the
        // reactivated tab.
        loadingInProgress = false;
        // A saved list state exists only after tabInactivate ran while the list had an adapter.
        if (mainActivity.playerTabPreviousSongsFragmentExpandedListViewPreviousSongs != null) {
            PlayerTabPreviousSongsListAdapter adapter = new PlayerTabPreviousSongsListAdapter(mainActivity, mainActivity.playerTabPreviousSongsFragmentItems);
            expandedListViewPreviousSongs.setAdapter(adapter);
            expandedListViewPreviousSongs.onRestoreInstanceState(mainActivity.playerTabPreviousSongsFragmentExpandedListViewPreviousSongs);

            // Restored cursors let paging continue after the last page that was shown before the
            // tab was left.
            lastBeginTime = mainActivity.playerTabPreviousSongsFragmentLastBeginTime;
            ids = mainActivity.playerTabPreviousSongsFragmentIds;

            PartyPlayerApplication partyPlayerApplication = (PartyPlayerApplication) mainActivity.getApplication();
            // A positive song-changed count for this player means the songs may have changed while
            // the tab was inactive; the list is reloaded only if it is scrolled within 10 pixels
            // of the top, otherwise the restored list is left as it is.
            if (partyPlayerApplication.localVariable.getSongChangedPlayerTabPreviousSongsFragment(playerItem.player_id) > 0)
                if (scrollViewBottomDetect.getScrollY() < 10) {
                    // Posted so the refresh indicator is set after the layout has handled the new
                    // adapter.
                    swipeRefreshLayoutPreviousSongs.post(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayoutPreviousSongs.setRefreshing(true);
                            lastBeginTime = "";
                            ids = "";
                            loadingInProgress = false;
                            // The reload from the start runs 1.5 seconds after the indicator
                            // appears; the fragment may be detached by then, hence the activity
                            // check below.
                            refreshListHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    final MainActivity mainActivity = (MainActivity) getActivity();
                                    if (mainActivity == null)
                                        return;
                                    mainActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshList(true);
                                        }
                                    });
                                }
                            }, 1500);
                        }
                    });
                }
        } else {
            // No saved state, so paging starts from the first page.
            lastBeginTime = "";
            ids = "";

            PartyPlayerApplication partyPlayerApplication = (PartyPlayerApplication) mainActivity.getApplication();
            // A fresh load shows the current songs, so any song change counted for this player is
            // discarded.
            partyPlayerApplication.localVariable.resetSongChangedPlayerTabPreviousSongsFragment(playerItem.player_id);

            initFragment();
        }

    }

    /**
     * On a song-changed broadcast, reloads from the first page only when the list is scrolled
     * within 10 pixels of the top; further down, nothing is reloaded.
     */
    private BroadcastReceiver songChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null)
                if (scrollViewBottomDetect.getScrollY() < 10)
                    swipeRefreshLayoutPreviousSongs.post(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayoutPreviousSongs.setRefreshing(true);
                            lastBeginTime = "";
                            ids = "";
                            loadingInProgress = false;
                            refreshList(true);
                        }
                    });

        }
    };

    @Override
    public void onPause() {
        super.onPause();

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            Debug.LogMessage("PlayerTabPreviousSongsFragment - onPause");

        }
    }

    /**
     * Saves the list state, adapter items and paging cursors into MainActivity so tabActivate can
     * restore them. Before a page has been shown there is no adapter and nothing is saved.
     */
    public void tabInactivate(MainActivity mainActivity) {
        Debug.LogMessage("PlayerTabPreviousSongsFragment - tabInactivate");

        linearLayoutContent.setVisibility(View.VISIBLE);
        relativeLayoutLoading.setVisibility(View.GONE);
        aVLoadingIndicatorViewLoading.hide();

        // Any exception from unregistering is ignored, so deactivation goes on to save the list
        // state.
        try {
            LocalBroadcastManager.getInstance(mainActivity.getApplicationContext()).unregisterReceiver(songChangedReceiver);
        } catch (Exception e) {
        }

        // A null adapter means no page has been shown, and the previously saved values are left in
        // MainActivity untouched.
        if (expandedListViewPreviousSongs.getAdapter() != null) {
            mainActivity.playerTabPreviousSongsFragmentExpandedListViewPreviousSongs = expandedListViewPreviousSongs.onSaveInstanceState();
            PlayerTabPreviousSongsListAdapter adapter = (PlayerTabPreviousSongsListAdapter) expandedListViewPreviousSongs.getAdapter();
            mainActivity.playerTabPreviousSongsFragmentItems = adapter.getItems();

            mainActivity.playerTabPreviousSongsFragmentLastBeginTime = lastBeginTime;
            mainActivity.playerTabPreviousSongsFragmentIds = ids;
        }

    }

    /**
     * Looks up the views and wires the bottom-reached, swipe and item-click listeners; it does
     * nothing if the fragment has no activity yet.
     */
    private void initLayout() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            Debug.LogMessage("PlayerTabPreviousSongsFragment - initLayout");

            refreshListHandler = new Handler();

            linearLayoutContent = (LinearLayout) contentView.findViewById(R.id.linearLayoutContent);
            relativeLayoutLoading = (RelativeLayout) contentView.findViewById(R.id.relativeLayoutLoading);
            aVLoadingIndicatorViewLoading = (AVLoadingIndicatorView) contentView.findViewById(R.id.aVLoadingIndicatorViewLoading);

            scrollViewBottomDetect = (ScrollViewBottomDetect) contentView.findViewById(R.id.scrollViewBottomDetect);
            // Reaching the bottom requests the next page, with fromBegin false so the answer is
            // appended; it is skipped while a fetch is running or after an empty page has left
            // loadingInProgress set.
            scrollViewBottomDetect.setOnBottomReachedListener(
                    new ScrollViewBottomDetect.OnBottomReachedListener() {

                        @Override
                        public void onBottomReached() {
                            Debug.LogMessage("PlayerTabPreviousSongsFragment - scrollViewBottomDetect -> onBottomReached");

                            if (!loadingInProgress) {
                                swipeRefreshLayoutPreviousSongs.setRefreshing(true);
                                refreshList(false);
                            }
                        }
                    });

            swipeRefreshLayoutPreviousSongs = (SwipeRefreshLayout) contentView.findViewById(R.id.swipeRefreshLayoutPreviousSongs);
            swipeRefreshLayoutPreviousSongs.setColorSchemeResources(android.R.color.holo_green_light);
            // A swipe clears both cursors and the busy flag, so it reloads from the first page
            // even if an earlier fetch is still pending.
            swipeRefreshLayoutPreviousSongs.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity != null) {
                        lastBeginTime = "";
                        ids = "";
                        loadingInProgress = false;
                        refreshList(true);
                    }
                }
            });

            relativeLayoutLoading = (RelativeLayout) contentView.findViewById(R.id.relativeLayoutLoading);

            expandedListViewPreviousSongs = (ExpandedListView) contentView.findViewById(R.id.expandedListViewPreviousSongs);
            expandedListViewPreviousSongs.setExpanded(true);
            expandedListViewPreviousSongs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    MainActivity mainActivity = (MainActivity) getActivity();

                }
            });
        }
    }

    /**
     * Hides the content behind the loading indicator until setListData shows it again, then starts
     * the first-page fetch.
     */
    private void initFragment() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            Debug.LogMessage("PlayerTabPreviousSongsFragment - initFragment");

            linearLayoutContent.setVisibility(View.GONE);
            relativeLayoutLoading.setVisibility(View.VISIBLE);

            aVLoadingIndicatorViewLoading.show();

            // Posted so the refresh indicator starts after the layout pass.
            swipeRefreshLayoutPreviousSongs.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayoutPreviousSongs.setRefreshing(true);

                    refreshList(true);
                }
            });
        }
    }

    /**
     * Sends one request for the page after the current cursors; fromBegin tells setListData
     * whether to replace the list or extend it. Returns without a request when the fragment has no
     * activity or a fetch is in progress.
     */
    public void refreshList(final boolean fromBegin) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null)
            if (!loadingInProgress) {
                loadingInProgress = true;
                // Example: page request 3 is pending when a swipe resets the flag and sends
                // request 4; the later answer to 3 is then dropped because 3 differs from 4.
                final int requestNumber = ++listRequestNumber;

                PartyPlayerApplication partyPlayerApplication = (PartyPlayerApplication) mainActivity.getApplication();

                // Exceptions while building the body are ignored, so the request is sent with
                // whatever fields were added.
                JSONObject data = new JSONObject();
                try {
                    data.put("session_id", playerItem.session_id);
                    data.put("last_begin_time", lastBeginTime);
                    data.put("ids", ids);
                } catch (Exception e) {
                }

                Response.Listener<String> responseListener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Debug.LogMessage("PlayerTabPreviousSongsFragment - getItems -> responseListener, response: " + response);
                        // a reload started since: its answer is the one shown
                        if (requestNumber != listRequestNumber) {
                            return;
                        }

                        // Stays empty unless the answer has result "1" and parses; items parsed
                        // before a JSON error are kept.
                        ArrayList<PlaylistItem> itemList = new ArrayList<PlaylistItem>();

                        try {
                            JSONObject responseObject = new JSONObject(response);
                            // Any other result leaves itemList empty and the cursors unchanged.
                            if (responseObject.getString("result").equals("1")) {
                                JSONObject data = responseObject.getJSONObject("data");

                                // The cursors advance before the items are read, so a later parse
                                // error still keeps the new cursors.
                                lastBeginTime = data.getString("last_begin_time");
                                ids = ids + "," + data.getString("ids");

                                if (data.has("items")) {
                                    JSONArray items = data.getJSONArray("items");
                                    if (items.length() > 0) {
                                        for (int i = 0; i < items.length(); i++) {
                                            JSONObject playlistObj = (JSONObject) items.get(i);
                                            PlaylistItem playlistItem = new PlaylistItem(playlistObj);
                                            itemList.add(playlistItem);
                                        }
                                    }
                                }

                                Debug.LogMessage("PlayerTabPreviousSongsFragment - getItems, lastBeginTime: " + lastBeginTime);
                                Debug.LogMessage("PlayerTabPreviousSongsFragment - getItems, ids: " + ids);

                            }
                        } catch (JSONException ex) {
                            Debug.LogMessage("PlayerTabPreviousSongsFragment - getItems -> responseListener, exception:");
                            Debug.LogError(ex);
                        } finally {
                            // Runs on success, on a non-"1" result and after a JSON error, so the
                            // refresh indicator always stops for the latest request.
                            setListData(itemList, fromBegin);
                        }
                    }
                };

                // A failed request is treated as an empty page: the indicators stop.
                Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Debug.LogMessage("PlayerTabPreviousSongsFragment - getItems -> responseErrorListener:");
                        Debug.LogMessage(error.toString());
                        if (requestNumber == listRequestNumber) {
                            setListData(new ArrayList<PlaylistItem>(), fromBegin);
                        }
                    }
                };
                // The answer arrives later through one of the two listeners above.
                RequestManager.getPlayerPreviousSongs(mainActivity, mainActivity.getApplicationContext(), partyPlayerApplication, data, responseListener, responseErrorListener);
            }
    }

    /**
     * Ends a fetch: stops every loading indicator, shows the content, then replaces or extends the
     * list. Does nothing if the fragment has no activity.
     */
    public void setListData(ArrayList<PlaylistItem> listItems, boolean fromBegin) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            swipeRefreshLayoutPreviousSongs.setRefreshing(false);

            linearLayoutContent.setVisibility(View.VISIBLE);
            relativeLayoutLoading.setVisibility(View.GONE);

            aVLoadingIndicatorViewLoading.hide();

            // A reload from the start shows the current songs, so this player's song-changed count
            // is reset.
            if (fromBegin) {
                PartyPlayerApplication partyPlayerApplication = (PartyPlayerApplication) mainActivity.getApplication();
                partyPlayerApplication.localVariable.resetSongChangedPlayerTabPreviousSongsFragment(playerItem.player_id);
            }

            // Items are appended only for a follow-up page when an adapter already exists; a
            // reload from the start, or the first page, builds a new adapter from listItems.
            if (expandedListViewPreviousSongs.getAdapter() != null && !fromBegin) {
                Debug.LogMessage("PlayerTabPreviousSongsFragment - setListData, adapter is NOT null");

                PlayerTabPreviousSongsListAdapter adapter = (PlayerTabPreviousSongsListAdapter) expandedListViewPreviousSongs.getAdapter();
                adapter.addAll(listItems);
            } else {
                Debug.LogMessage("PlayerTabPreviousSongsFragment - setListData, adapter is null");

                // The adapter gets a reference back to this fragment.
                PlayerTabPreviousSongsListAdapter adapter = new PlayerTabPreviousSongsListAdapter(mainActivity, listItems);
                adapter.playerTabPreviousSongsFragment = this;
                expandedListViewPreviousSongs.setAdapter(adapter);
            }

            // further pages are only requested while the network is up and the last page was not empty
            if (DeviceInfo.isNetworkEnabled(mainActivity)) {
                // After an empty page or with no network the flag stays true, so paging stops
                // until a swipe, a song-changed broadcast or tabActivate clears it.
                if (listItems.size() != 0)
                    loadingInProgress = false;
            }
        }
    }

}
