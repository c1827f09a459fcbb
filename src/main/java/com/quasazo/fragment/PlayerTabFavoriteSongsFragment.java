/*
 * Shows a paged list of a player session's favorite songs, loaded from the server, and lets the
 * user add a vote for any song in it. refreshList sends the session id plus the comma-joined ids
 * already received, and setListData either replaces the adapter (a load from the beginning) or
 * appends the page to it. Reaching the bottom of the scroll view fetches the next page, while a
 * swipe, a song-added broadcast near the top, or a first resume with nothing saved restarts from
 * an empty ids string. onPause stores the list state, items and ids on MainActivity so onResume
 * can rebuild the list without a request. The loadingInProgress flag gates every page request, and
 * listRequestNumber discards answers to requests that a reload has overtaken.
 */
package com.quasazo.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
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
import com.quasazo.adapter.PlayerTabFavoriteSongsListAdapter;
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

/**
 * The views are looked up in initLayout, called from onCreateView, so they and
 * addLikeClickListener exist before onResume builds an adapter or starts a load.
 */
public class PlayerTabFavoriteSongsFragment extends Fragment {
    /**
     * Read directly by refreshList, setListData and saveVote for session_id and player_id, so it
     * must be set before the first resume starts a load.
     */
    public PlayerItem playerItem;
    public PlaylistItem playlistItem;
    private View contentView;
    private LinearLayout linearLayoutContent;
    private RelativeLayout relativeLayoutLoading;
    private AVLoadingIndicatorView aVLoadingIndicatorViewLoading;
    private ScrollViewBottomDetect scrollViewBottomDetect;
    private SwipeRefreshLayout swipeRefreshLayoutFavoriteSongs;
    /**
     * Comma-joined ids of every song received so far, sent with each page request and reset to an
     * empty string on every reload from the beginning. Each answer appends a comma plus the
     * answer's ids, so starting from an empty string with pages carrying "5,7" and then "9" gives
     * ",5,7" and then ",5,7,9".
     */
    private String ids;
    /**
     * Counts the list requests; an answer to any but the latest one is dropped.
     */
    private int listRequestNumber = 0;
    private Handler refreshListHandler;
    private View.OnClickListener addLikeClickListener;
    private ExpandedListView expandedListViewFavoriteSongs;
    /**
     * Set when a page request starts. It is cleared by setListData only when the network is up and
     * the page had items, and also by a swipe, a reloading broadcast or onResume. While it stays
     * set, onBottomReached requests nothing, so an empty page ends paging.
     */
    public boolean loadingInProgress = false;
    private boolean needRunRefreshList = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Debug.LogMessage("PlayerTabFavoriteSongsFragment - onCreate");

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Debug.LogMessage("PlayerTabFavoriteSongsFragment - onCreateView");

        // Inflated without attaching to the container. contentView must be set before initLayout,
        // which finds every child view inside it.
        contentView = inflater.inflate(R.layout.fragment_player_tab_favorite_songs, container, false);
        initLayout();

        return contentView;
    }

    /**
     * Runs on every return to the fragment. It either restores the list kept by onPause or, when
     * nothing was kept, starts a load from the beginning.
     */
    @Override
    public void onResume() {
        super.onResume();

        final MainActivity mainActivity = (MainActivity) PlayerTabFavoriteSongsFragment.this.getActivity();
        if (mainActivity != null) {
            Debug.LogMessage("PlayerTabFavoriteSongsFragment - onResume");

            // Registered here and unregistered in onPause, so song-added broadcasts are handled
            // only while the fragment is resumed.
            LocalBroadcastManager.getInstance(mainActivity.getApplicationContext()).registerReceiver(songAddedReceiver, new IntentFilter("INTENT_PLAYER_SONG_ADDED"));

            // init variables
            loadingInProgress = false;

            // A saved list state means an earlier onPause ran while an adapter existed. The list
            // is rebuilt from the saved items and its scroll state restored without any request,
            // and the saved ids let the next bottom-reached event continue where paging stopped.
            if (mainActivity.playerTabFavoriteSongsFragmentExpandedListViewFavoriteSongs != null) {
                PlayerTabFavoriteSongsListAdapter listAdapter = new PlayerTabFavoriteSongsListAdapter(mainActivity, mainActivity.playerTabFavoriteSongsFragmentItems, addLikeClickListener);
                expandedListViewFavoriteSongs.setAdapter(listAdapter);
                expandedListViewFavoriteSongs.onRestoreInstanceState(mainActivity.playerTabFavoriteSongsFragmentExpandedListViewFavoriteSongs);

                ids = mainActivity.playerTabFavoriteSongsFragmentIds;
                PartyPlayerApplication partyPlayerApplication = (PartyPlayerApplication) mainActivity.getApplication();
            } else {
                // With nothing saved, ids starts empty and initFragment covers the content with
                // the full-screen loader until the first page arrives.
                ids = "";
                initFragment();
            }
        }
    }

    /**
     * Mirrors onResume: it drops any loading display, stops listening for broadcasts and, when a
     * list exists, hands its state to MainActivity.
     */
    @Override
    public void onPause() {
        super.onPause();

        MainActivity mainActivity = (MainActivity) PlayerTabFavoriteSongsFragment.this.getActivity();
        if (mainActivity != null) {
            Debug.LogMessage("PlayerTabFavoriteSongsFragment - onPause");

            // reset the loading state and unregister the receiver
            linearLayoutContent.setVisibility(View.VISIBLE);
            relativeLayoutLoading.setVisibility(View.GONE);
            aVLoadingIndicatorViewLoading.hide();
            try {
                LocalBroadcastManager.getInstance(mainActivity.getApplicationContext()).unregisterReceiver(songAddedReceiver);
            } catch (Exception e) {
            }

            // The list state, items and ids are kept on MainActivity because this fragment's views
            // are rebuilt when it returns. onResume reads them back to avoid reloading. Before the
            // first page has arrived there is no adapter and nothing is kept, so onResume loads.
            if (expandedListViewFavoriteSongs.getAdapter() != null) {
                // Stored as the list view's saved state. onResume passes it back through
                // onRestoreInstanceState on the rebuilt view.
                mainActivity.playerTabFavoriteSongsFragmentExpandedListViewFavoriteSongs = expandedListViewFavoriteSongs.onSaveInstanceState();

                // save items for get last item and variables ids
                PlayerTabFavoriteSongsListAdapter playerTabFavoriteSongsListAdapter = (PlayerTabFavoriteSongsListAdapter) expandedListViewFavoriteSongs.getAdapter();
                // onResume builds a new adapter around these items, and addLikeClickListener is
                // passed in again there.
                mainActivity.playerTabFavoriteSongsFragmentItems = playerTabFavoriteSongsListAdapter.getItems();
                mainActivity.playerTabFavoriteSongsFragmentIds = ids;
            }
        }
    }

    /**
     * Finds the views and wires the like button, bottom-reached and swipe listeners.
     * swipeRefreshLayoutFavoriteSongs is assigned after the bottom-reached listener is registered.
     * That order works because the listener reads the field only when it fires.
     */
    private void initLayout() {

        MainActivity mainActivity = (MainActivity) PlayerTabFavoriteSongsFragment.this.getActivity();
        if (mainActivity != null) {
            Debug.LogMessage("PlayerTabFavoriteSongsFragment - initLayout");

            // init values
            refreshListHandler = new Handler(); // Create a new Handler for the refresh

            // set addLikeClickListener
            addLikeClickListener = new View.OnClickListener() {
                // Each like button carries its row index as its tag. The click looks that row up
                // in the current adapter, shows a dialog the user cannot cancel, and calls
                // saveVote, whose answer or error closes the dialog. When there is no adapter, the
                // click does nothing.
                public void onClick(View view) {

                    MainActivity mainActivity = (MainActivity) PlayerTabFavoriteSongsFragment.this.getActivity();
                    if (mainActivity != null) {
                        // The cast unboxes the tag, so the tag must be an Integer; a missing tag
                        // or another type throws here.
                        int playlistItemIndex = (int) view.getTag();

                        if (expandedListViewFavoriteSongs.getAdapter() != null) {
                            PlayerTabFavoriteSongsListAdapter playerTabFavoriteSongsListAdapter = (PlayerTabFavoriteSongsListAdapter) expandedListViewFavoriteSongs.getAdapter();
                            PlaylistItem playlistItem = playerTabFavoriteSongsListAdapter.getItem(playlistItemIndex);
                            // Kept in a field so that saveVote's asynchronous callbacks can
                            // dismiss it. Each click replaces the field with a new dialog.
                            progressDialogSaveVote = new ProgressDialog(mainActivity, R.style.Dialog);
                            progressDialogSaveVote.setCancelable(false);
                            progressDialogSaveVote.setMessage(mainActivity.getString(R.string.dialog_message_save_vote_player_tab_favorite));
                            progressDialogSaveVote.show();
                            // add vote to playlist
                            saveVote(playlistItemIndex, playlistItem);
                        }
                    }
                }
            };

            linearLayoutContent = (LinearLayout) contentView.findViewById(R.id.linearLayoutContent);
            relativeLayoutLoading = (RelativeLayout) contentView.findViewById(R.id.relativeLayoutLoading);
            aVLoadingIndicatorViewLoading = (AVLoadingIndicatorView) contentView.findViewById(R.id.aVLoadingIndicatorViewLoading);

            scrollViewBottomDetect = (ScrollViewBottomDetect) contentView.findViewById(R.id.scrollViewBottomDetect);
            scrollViewBottomDetect.setOnBottomReachedListener(new ScrollViewBottomDetect.OnBottomReachedListener() {
                @Override
                public void onBottomReached() {
                    Debug.LogMessage("PlayerTabFavoriteSongsFragment - scrollViewBottomDetect -> onBottomReached");

                    // only when no add call
                    if (loadingInProgress == false) {
                        // The swipe indicator marks the append while it runs, and setListData
                        // turns it off. Passing false keeps ids, so the server receives everything
                        // already listed.
                        swipeRefreshLayoutFavoriteSongs.setRefreshing(true);
                        refreshList(false);
                    }
                }
            });

            swipeRefreshLayoutFavoriteSongs = (SwipeRefreshLayout) contentView.findViewById(R.id.swipeRefreshLayoutFavoriteSongs);
            swipeRefreshLayoutFavoriteSongs.setColorSchemeResources(android.R.color.holo_green_light);
            swipeRefreshLayoutFavoriteSongs.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                public void onRefresh() {
                    MainActivity mainActivity = (MainActivity) PlayerTabFavoriteSongsFragment.this.getActivity();
                    if (mainActivity != null) {
                        // Clearing ids and the flag lets refreshList start even while an append is
                        // still out. The older answer is then dropped by the request-number check.
                        ids = "";
                        loadingInProgress = false;
                        refreshList(true);
                    }
                }
            });

            relativeLayoutLoading = (RelativeLayout) contentView.findViewById(R.id.relativeLayoutLoading);
            expandedListViewFavoriteSongs = (ExpandedListView) contentView.findViewById(R.id.expandedListViewFavoriteSongs);
            expandedListViewFavoriteSongs.setExpanded(true);
            expandedListViewFavoriteSongs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    MainActivity mainActivity = (MainActivity) PlayerTabFavoriteSongsFragment.this.getActivity();
                }
            });
        }
    }

    private void initFragment() {

        // Hides the content behind the full-screen loader and queues a load from the beginning.
        // setListData later reverses both visibility changes.
        MainActivity mainActivity = (MainActivity) PlayerTabFavoriteSongsFragment.this.getActivity();
        if (mainActivity != null) {
            Debug.LogMessage("PlayerTabFavoriteSongsFragment - initFragment");

            linearLayoutContent.setVisibility(View.GONE);
            relativeLayoutLoading.setVisibility(View.VISIBLE);
            aVLoadingIndicatorViewLoading.show();

            // Posted to the swipe layout, so setRefreshing and the request run later on the UI
            // thread, after the view is attached, rather than inside the lifecycle call.
            swipeRefreshLayoutFavoriteSongs.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayoutFavoriteSongs.setRefreshing(true);
                    refreshList(true);
                }
            });
        }
    }

    /**
     * Handles INTENT_PLAYER_SONG_ADDED broadcasts from the local broadcast manager while the
     * fragment is resumed. It reloads the list from the beginning only when no load is showing and
     * the list is at its top.
     */
    private BroadcastReceiver songAddedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity mainActivity = (MainActivity) PlayerTabFavoriteSongsFragment.this.getActivity();
            if (mainActivity != null) {
                Debug.LogMessage("PlayerTabFavoriteSongsFragment - songAddedReceiver");

                // no refresh at time
                if (swipeRefreshLayoutFavoriteSongs.isRefreshing()) {
                    Debug.LogMessage("PlayerTabFavoriteSongsFragment - songAddedReceiver, swipeRefreshLayoutNextSongs is refreshing -> return");
                } else {

                    // scroll is on top
                    if (scrollViewBottomDetect.getScrollY() < 10) {

                        // update list
                        Debug.LogMessage("PlayerTabFavoriteSongsFragment - songAddedReceiver, refresh list");

                        // Same reset as a swipe. ids and the flag are cleared so that the reload
                        // starts from the beginning even while an append is outstanding.
                        swipeRefreshLayoutFavoriteSongs.post(new Runnable() {
                            @Override
                            public void run() {
                                swipeRefreshLayoutFavoriteSongs.setRefreshing(true);
                                ids = "";
                                loadingInProgress = false;
                                refreshList(true);
                            }
                        });
                    }
                    // list is scrolled down, only log
                    else {
                        Debug.LogMessage("PlayerTabFavoriteSongsFragment - songAddedReceiver, list in scroll, show song_new_song_and_vote layout");
                    }
                }
            }
        }
    };

    /**
     * Sends one page request unless one is already marked as running, and does nothing without an
     * activity. from_begin is carried to setListData, where it decides whether the page replaces
     * the list or is appended. Both listeners compare the number captured at send time with
     * listRequestNumber, so only the latest request reaches setListData. A dropped answer leaves
     * loadingInProgress set for the newer request.
     */
    public void refreshList(final boolean from_begin) {

        MainActivity mainActivity = (MainActivity) PlayerTabFavoriteSongsFragment.this.getActivity();
        if (mainActivity != null) {

            if (loadingInProgress == false) {
                loadingInProgress = true;
                // Example: an append is sent as request 3, then a swipe sends request 4. The
                // answer to 3 finds listRequestNumber at 4 and is ignored.
                final int requestNumber = ++listRequestNumber;
                PartyPlayerApplication partyPlayerApplication = (PartyPlayerApplication) mainActivity.getApplication();

                JSONObject params = new JSONObject();
                // Any exception from put is swallowed, and the request is still sent with whatever
                // keys were added.
                try {
                    params.put("session_id", playerItem.session_id);
                    params.put("ids", ids);
                } catch (Exception e) {
                }

                // Request a json response from the provided URL
                Response.Listener<String> responseListener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Debug.LogMessage("PlayerTabFavoriteSongsFragment - getItems -> responseListener, response: " + response);
                        // a reload started since: its answer is the one shown
                        if (requestNumber != listRequestNumber) {
                            return;
                        }

                        // init variables
                        ArrayList<PlaylistItem> listItems = new ArrayList<PlaylistItem>();

                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            // Any result other than "1" leaves listItems empty, which setListData
                            // treats as an empty page that stops further paging.
                            if (jsonObject.getString("result").equals("1")) {

                                JSONObject data_obj = jsonObject.getJSONObject("data");
                                // ids grows before the items are parsed, so a failure while
                                // reading the items still keeps the new ids for the next request.
                                ids = ids + "," + data_obj.getString("ids");

                                // A missing or empty items array yields an empty page, which
                                // leaves loadingInProgress set and ends paging.
                                if (data_obj.has("items")) {
                                    JSONArray items_obj = data_obj.getJSONArray("items");

                                    // count items
                                    if (items_obj.length() > 0) {
                                        for (int i = 0; i < items_obj.length(); i++) {
                                            JSONObject item_obj = (JSONObject) items_obj.get(i);
                                            PlaylistItem playlistItem = new PlaylistItem(item_obj);
                                            listItems.add(playlistItem);
                                        }
                                    }
                                }

                                Debug.LogMessage("PlayerTabFavoriteSongsFragment - getItems, ids: " + ids);
                            }

                        } catch (JSONException e) {
                            Debug.LogMessage("PlayerTabFavoriteSongsFragment - getItems -> responseListener, exception:");
                            Debug.LogError(e);
                        } finally {
                            // set data in list
                            setListData(listItems, from_begin);
                        }
                    }
                };

                Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Debug.LogMessage("PlayerTabFavoriteSongsFragment - getItems -> responseErrorListener:");
                        Debug.LogMessage(error.toString());
                        // Only the latest request may end the loading state or touch the list. An
                        // error from an overtaken request is ignored.
                        if (requestNumber == listRequestNumber) {
                            // A failed request is treated as an empty page: the indicators stop.
                            setListData(new ArrayList<PlaylistItem>(), from_begin);
                        }
                    }
                };

                // The call returns at once and the listeners run later. Until one of them reaches
                // setListData, loadingInProgress stays true and blocks further page requests.
                RequestManager.getPlayerFavoriteSongs(mainActivity, mainActivity.getApplicationContext(), partyPlayerApplication, params, responseListener, responseErrorListener);
            }
        }
    }

    /**
     * Ends every loading display and puts one page into the list. With from_begin, or while no
     * adapter exists, a new adapter holding only this page replaces the list; otherwise the page
     * is appended to the current adapter. It can be called with an empty list, which still stops
     * the indicators.
     */
    public void setListData(ArrayList<PlaylistItem> listItems, boolean from_begin) {
        MainActivity mainActivity = (MainActivity) PlayerTabFavoriteSongsFragment.this.getActivity();
        if (mainActivity != null) {

            // swipe refresh
            swipeRefreshLayoutFavoriteSongs.setRefreshing(false);
            linearLayoutContent.setVisibility(View.VISIBLE);
            relativeLayoutLoading.setVisibility(View.GONE);
            aVLoadingIndicatorViewLoading.hide();

            if (from_begin) {
                // A load from the beginning clears the player's song-added, vote-added and
                // song-changed markers, keyed by player_id, in the application's local variables.
                PartyPlayerApplication partyPlayerApplication = (PartyPlayerApplication) mainActivity.getApplication();
                partyPlayerApplication.localVariable.resetSongAdded(playerItem.player_id);
                partyPlayerApplication.localVariable.resetVoteAdded(playerItem.player_id);
                partyPlayerApplication.localVariable.resetSongChangedPlayerTabFavoriteSongsFragment(playerItem.player_id);
            }

            if ((expandedListViewFavoriteSongs.getAdapter() != null) && (from_begin == false)) {
                Debug.LogMessage("PlayerTabFavoriteSongsFragment - setListData, adapter is NOT null");
                PlayerTabFavoriteSongsListAdapter playerTabFavoriteSongsListAdapter = (PlayerTabFavoriteSongsListAdapter) expandedListViewFavoriteSongs.getAdapter();
                playerTabFavoriteSongsListAdapter.addAll(listItems);
            } else {
                Debug.LogMessage("PlayerTabFavoriteSongsFragment - setListData, adapter is null");
                PlayerTabFavoriteSongsListAdapter playerTabFavoriteSongsListAdapter = new PlayerTabFavoriteSongsListAdapter(mainActivity, listItems, addLikeClickListener);
                // Gives the adapter a reference back to this fragment. Only adapters created here
                // are given it.
                playerTabFavoriteSongsListAdapter.playerTabFavoriteSongsFragment = PlayerTabFavoriteSongsFragment.this;
                expandedListViewFavoriteSongs.setAdapter(playerTabFavoriteSongsListAdapter);
            }

            // Paging is unblocked only by a non-empty page while the network is up. Example: a
            // first page of 20 items clears the flag, while a later page of 0 items, or any page
            // while the network is off, leaves it set. onBottomReached then stops fetching until a
            // swipe, a reloading broadcast or onResume clears it.
            if (DeviceInfo.isNetworkEnabled(mainActivity) && (listItems.size() != 0)) {
                loadingInProgress = false;
            }
        }
    }

    /**
     * Opened by the like click and closed by whichever saveVote callback runs.
     */
    private ProgressDialog progressDialogSaveVote;
    /**
     * Posts one vote for the song at playlistItemIndex with the player, session and song details.
     * On a server answer the dialog closes on the list's next layout pass, after the row may have
     * changed; on a request error it closes at once. The snackbar color shows the outcome:
     * warning, success or error.
     */
    private void saveVote(final int playlistItemIndex, final PlaylistItem playlistItem) {
        MainActivity mainActivity = (MainActivity) PlayerTabFavoriteSongsFragment.this.getActivity();
        if (mainActivity != null) {
            PartyPlayerApplication partyPlayerApplication = (PartyPlayerApplication) mainActivity.getApplication();

            JSONObject params = new JSONObject();
            try {
                params.put("player_id", playerItem.player_id);
                params.put("session_id", playerItem.session_id);
                // The type is fixed to "YOUTUBE", and the id sent is the song's YouTube id, with
                // its length as the duration.
                params.put("type", "YOUTUBE");
                params.put("song", playlistItem.song_song);
                params.put("id", playlistItem.song_youtube_id);
                params.put("duration", playlistItem.song_length);
            } catch (Exception e) {
            }

            // Request a json response from the provided URL
            Response.Listener<String> responseListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    MainActivity mainActivity = (MainActivity) PlayerTabFavoriteSongsFragment.this.getActivity();
                    // mainActivity is null when activity has finished but not everything is updated
                    if (mainActivity != null) {
                        Debug.LogMessage("PlayerTabFavoriteSongsFragment - saveVote -> responseListener, response: " + response);

                        // wait until the visible change in listview change has been visible
                        expandedListViewFavoriteSongs.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {

                                try {
                                    progressDialogSaveVote.dismiss();
                                } catch (Exception ex) {
                                }

                                PlayerTabFavoriteSongsFragment.this.expandedListViewFavoriteSongs.removeOnLayoutChangeListener(this);
                            }
                        });
                        // a layout pass comes even when the answer leaves the list unchanged
                        expandedListViewFavoriteSongs.requestLayout();

                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            if (jsonObject.getString("result").equals("1")) {

                                // Only an added vote or song marks the item as voted and adds one
                                // to its count; the already-voted and session-ended answers only
                                // change the snackbar shown.
                                if ((jsonObject.getString("data").equals("DATA_SONG_VOTE__VOTE_ADDED")) || (jsonObject.getString("data").equals("DATA_SONG_VOTE__SONG_ADDED"))) {
                                    playlistItem.vote_id = 1;
                                    playlistItem.playlist_votes++;
                                }

                                // Writes the item back at the clicked index so the row shows the
                                // new vote state. This happens for every answer whose result is
                                // "1", including those that changed nothing.
                                if (expandedListViewFavoriteSongs.getAdapter() != null) {
                                    PlayerTabFavoriteSongsListAdapter playerTabFavoriteSongsListAdapter = (PlayerTabFavoriteSongsListAdapter) expandedListViewFavoriteSongs.getAdapter();
                                    playerTabFavoriteSongsListAdapter.setItem(playlistItemIndex, playlistItem);
                                }

                                // session ended
                                if (jsonObject.getString("data").equals("DATA_SONG_VOTE__SESSION_ENDED")) {
                                    Snackbar snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_vote_session_ended), Snackbar.LENGTH_LONG);
                                    View snackBarView = snackbar.getView();
                                    snackBarView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_warning));
                                    snackbar.show();
                                }
                                // already voted
                                else if (jsonObject.getString("data").equals("DATA_SONG_VOTE__ALREADY_VOTE")) {
                                    Snackbar snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_vote_already_vote), Snackbar.LENGTH_LONG);
                                    View snackBarView = snackbar.getView();
                                    snackBarView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_warning));
                                    snackbar.show();
                                }
                                // song already added
                                else if (jsonObject.getString("data").equals("DATA_SONG_VOTE__SONG_ALREADY_ADDED")) {
                                    Snackbar snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_vote_song_already_added), Snackbar.LENGTH_LONG);
                                    View snackBarView = snackbar.getView();
                                    snackBarView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_warning));
                                    snackbar.show();
                                }
                                // vote or song added
                                else if ((jsonObject.getString("data").equals("DATA_SONG_VOTE__VOTE_ADDED")) || (jsonObject.getString("data").equals("DATA_SONG_VOTE__SONG_ADDED"))) {
                                    Snackbar snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_vote_success), Snackbar.LENGTH_LONG);
                                    View snackBarView = snackbar.getView();
                                    snackBarView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_success));
                                    snackbar.show();
                                }
                            } else {
                                // A result other than "1" leaves the item unchanged and shows the
                                // error snackbar.
                                Snackbar snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_vote_unknown_error), Snackbar.LENGTH_LONG);
                                View snackBarView = snackbar.getView();
                                snackBarView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_error));
                                snackbar.show();
                            }
                        } catch (JSONException e) {
                            Debug.LogMessage("PlayerTabFavoriteSongsFragment - saveVote -> responseListener, exception:");
                            Debug.LogError(e);

                            // getString throws when result or data is missing, so such answers and
                            // malformed text both end here with the error snackbar.
                            Snackbar snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_vote_unknown_error), Snackbar.LENGTH_LONG);
                            View snackBarView = snackbar.getView();
                            snackBarView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_error));
                            snackbar.show();
                        }
                    }
                }
            };

            Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    MainActivity mainActivity = (MainActivity) PlayerTabFavoriteSongsFragment.this.getActivity();
                    // mainActivity is null when activity has finished but not everything is updated
                    if (mainActivity != null) {

                        try {
                            // A request error produces no list change to wait for, so the dialog
                            // is closed directly, and any exception from dismiss is ignored.
                            progressDialogSaveVote.dismiss();
                        } catch (Exception ex) {
                        }

                        // log error
                        Debug.LogMessage("PlayerTabSearchFragment - saveVote -> responseErrorListener:");
                        Debug.LogMessage(error.toString());

                        Snackbar snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_vote_unknown_error), Snackbar.LENGTH_LONG);
                        View snackBarView = snackbar.getView();
                        snackBarView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_error));
                        snackbar.show();
                    }
                }
            };

            // add song voting request
            RequestManager.saveVote(mainActivity, mainActivity.getApplicationContext(), partyPlayerApplication, params, responseListener, responseErrorListener);
        }
    }
}
