/*
 * Shows the queue of upcoming songs for one player as a paged list with pull-to-refresh, automatic
 * reloads and voting. The hosting activity calls tabActivate and tabInactivate as the tab gains
 * and loses focus. Activation registers three local broadcast receivers and then either loads the
 * list from scratch or reacts to changes counted while the tab was away; inactivation unregisters
 * them and saves the list state in the activity. refreshList posts a request carrying the session
 * and the ids already shown, and setListData either replaces the adapter or appends the page to
 * it. The fields ids, loadingInProgress and listRequestNumber are shared by the scroll, refresh
 * and broadcast paths, and they decide whether a new request starts and whether its answer is
 * used.
 */
package com.quasazo.fragment;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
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
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quasazo.adapter.PlayerTabNextSongsListAdapter;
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
 * The lifecycle callbacks only log. The list work is driven by the tab callbacks, and the
 * receivers registered in tabActivate are removed only in tabInactivate.
 */
public class PlayerTabNextSongsFragment extends Fragment
{
    /**
     * Root view inflated in onCreateView. initLayout finds every child view through it, so it has
     * to be set before initLayout runs.
     */
    private View contentView;

    /**
     * The host must set playerItem before tabActivate runs, because every load, counter lookup and
     * vote reads its player_id or session_id.
     */
    public PlayerItem playerItem;
    public PlaylistItem playlistItem;
    /**
     * Comma-joined ids of the songs already loaded, sent with each request so the server returns
     * the next page. It is reset to empty before any reload from the start, and each successful
     * answer appends a comma and the returned ids. For example, empty followed by an answer of
     * "5,7" gives ",5,7", and a further answer of "9" gives ",5,7,9".
     */
    private String ids;
    /**
     * Counts the list requests; an answer to any but the latest one is dropped.
     */
    private int listRequestNumber = 0;

    /**
     * The content and the loading overlay are swapped. initFragment shows the overlay for the
     * first load, and setListData and tabInactivate bring the content back.
     */
    private LinearLayout linearLayoutContent;
    private RelativeLayout relativeLayoutLoading;
    private AVLoadingIndicatorView aVLoadingIndicatorViewLoading;

    /**
     * Banner that counts songs and votes added while the list was scrolled away from the top or
     * the tab was inactive. It is hidden whenever the list reloads from the start.
     */
    private LinearLayout linearLayoutNewSongAndVote;
    private TextView textViewNewSongAndVote;

    private ExpandedListView expandedListViewNextSongs;
    private ScrollViewBottomDetect scrollViewBottomDetect;
    private SwipeRefreshLayout swipeRefreshLayoutNextSongs;
    /**
     * Used by tabActivate to delay the automatic reload by one second.
     */
    private Handler refreshListHandler;

    /**
     * True while a list request is in flight. It also stays true after an empty page or while the
     * network is off, which stops the bottom-of-scroll trigger from asking again. Full reloads
     * clear it before calling refreshList.
     */
    public boolean loadingInProgress = false;

    /**
     * Shown by the like click listener before saveVote runs, and dismissed by whichever of
     * saveVote's listeners answers.
     */
    private ProgressDialog progressDialogSaveVote;

    private boolean needRunRefreshList;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Debug.LogMessage("PlayerTabNextSongsFragment - onCreate");
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates and wires the layout. The list itself is not requested until tabActivate.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Debug.LogMessage("PlayerTabNextSongsFragment - onCreateView");

        contentView = inflater.inflate(R.layout.fragment_player_tab_next_songs, container, false);

        initLayout();

        return contentView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null)
        {
            Debug.LogMessage("PlayerTabNextSongsFragment - onResume");
        }
    }

    /**
     * Called when the tab becomes visible. The list state saved in MainActivity stays null until a
     * tabInactivate finds a loaded adapter, so it tells a first activation from a return. A first
     * activation resets the per-player counters and loads; a return only reacts to what changed in
     * the meantime.
     */
    public void tabActivate(final MainActivity mainActivity)
    {
        Debug.LogMessage("PlayerTabNextSongsFragment - tabActivate");

        // These receivers stay registered until tabInactivate.
        LocalBroadcastManager.getInstance(mainActivity.getApplicationContext()).registerReceiver(songChangedReceiver, new IntentFilter("INTENT_PLAYER_SONG_CHANGED"));
        LocalBroadcastManager.getInstance(mainActivity.getApplicationContext()).registerReceiver(songAddedReceiver, new IntentFilter("INTENT_PLAYER_SONG_ADDED"));
        LocalBroadcastManager.getInstance(mainActivity.getApplicationContext()).registerReceiver(voteAddedReceiver, new IntentFilter("INTENT_PLAYER_VOTE_ADDED"));

        // A flag left set by the previous activation, for example after an empty page, would
        // otherwise keep blocking the bottom-of-scroll load.
        loadingInProgress = false;

        if (mainActivity.playerTabNextSongsFragmentExpandedListViewNextSongs != null)
        {
            final PartyPlayerApplication partyPlayerApplication = (PartyPlayerApplication) mainActivity.getApplication();
            // New songs or votes take priority over a reload. When either count is above zero, the
            // banner shows both numbers; for example, 2 songs and 0 votes still shows the banner.
            if (partyPlayerApplication.localVariable.getSongAdded(playerItem.player_id) > 0 || partyPlayerApplication.localVariable.getVoteAdded(playerItem.player_id) > 0)
            {
                linearLayoutNewSongAndVote.setVisibility(View.VISIBLE);
                textViewNewSongAndVote.setText(
                        mainActivity.getString(
                                R.string.player_tab_next_song_new_song_and_vote,
                                DeviceInfo.formatNumber(partyPlayerApplication.localVariable.getSongAdded(playerItem.player_id), 0),
                                DeviceInfo.formatNumber(partyPlayerApplication.localVariable.getVoteAdded(playerItem.player_id), 0)
                        )
                );

                //create ObjectAnimator, set target view, properties, colours and duration
                ObjectAnimator colorFade = ObjectAnimator.ofObject(linearLayoutNewSongAndVote, "backgroundColor", new ArgbEvaluator(), 0x80ffffff, Color.TRANSPARENT);
                // The background fades from a translucent white to transparent over 1500 ms,
                // flashing the banner.
                colorFade.setDuration(1500);
                colorFade.start();

            }
            else
            {
                linearLayoutNewSongAndVote.setVisibility(View.GONE);
                // When there are no new songs or votes, a counted song change triggers a reload.
                // This happens only when the list is within 10 pixels of the top, so a user
                // reading further down keeps their position.
                if (partyPlayerApplication.localVariable.getSongChangedPlayerTabNextSongsFragment(playerItem.player_id) > 0)
                {
                    if (scrollViewBottomDetect.getScrollY() < 10)
                    {
                        // Posting to the swipe layout runs the refresh from its UI queue once the
                        // current work has finished.
                        swipeRefreshLayoutNextSongs.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                swipeRefreshLayoutNextSongs.setRefreshing(true);
                                // Clearing ids and the flag makes the request start from the first
                                // page even if another request is in flight. The request counter
                                // then drops the older answer.
                                ids = "";
                                loadingInProgress = false;

                                // The reload waits one second while the spinner is already
                                // showing.
                                refreshListHandler.postDelayed(new Runnable()
                                {
                                    public void run()
                                    {
                                        final MainActivity mainActivity = (MainActivity) getActivity();
                                        // the fragment may have left the activity during the delay
                                        if (mainActivity != null)
                                        {
                                            // refreshList touches views, so it is run on the UI
                                            // thread.
                                            mainActivity.runOnUiThread(new Runnable()
                                            {
                                                public void run()
                                                {
                                                    refreshList(true);
                                                }
                                            });
                                        }
                                    }
                                }, 1000);
                            }
                        });
                    }
                }
            }
        }
        else
        {
            // First activation. Start with no ids and zeroed counters so the banner and reload
            // checks begin fresh, then show the loading overlay and fetch the first page.
            ids = "";

            final PartyPlayerApplication partyPlayerApplication = (PartyPlayerApplication) mainActivity.getApplication();
            // Anything counted before the first load is already part of the fresh list.
            partyPlayerApplication.localVariable.resetSongAdded(playerItem.player_id);
            partyPlayerApplication.localVariable.resetVoteAdded(playerItem.player_id);
            partyPlayerApplication.localVariable.resetSongChangedPlayerTabNextSongsFragment(playerItem.player_id);

            initFragment();
        }

    }


    @Override
    public void onPause()
    {
        super.onPause();
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null)
        {
            Debug.LogMessage("PlayerTabNextSongsFragment - onPause");
        }
    }

    /**
     * Called when the tab is left. The loading overlay is hidden so that a return shows the
     * content. Each unregister has its own try, so an exception from one still lets the others
     * run.
     */
    public void tabInactivate(final MainActivity mainActivity)
    {
        Debug.LogMessage("PlayerTabNextSongsFragment - tabInactivate");

        linearLayoutContent.setVisibility(View.VISIBLE);
        relativeLayoutLoading.setVisibility(View.GONE);
        aVLoadingIndicatorViewLoading.hide();

        try
        {
            LocalBroadcastManager.getInstance(mainActivity.getApplicationContext()).unregisterReceiver(songChangedReceiver);
        } catch (Exception e) {}
        try
        {
            LocalBroadcastManager.getInstance(mainActivity.getApplicationContext()).unregisterReceiver(songAddedReceiver);
        } catch (Exception e) {}
        try
        {
            LocalBroadcastManager.getInstance(mainActivity.getApplicationContext()).unregisterReceiver(voteAddedReceiver);
        } catch (Exception e) {}

        // Saving the list state here makes it non-null, which is what tabActivate checks to tell a
        // return from a first activation. Before the first page has arrived there is no adapter
        // and nothing is saved, so the next activation loads the list again.
        if (expandedListViewNextSongs.getAdapter() != null)
        {
            mainActivity.playerTabNextSongsFragmentExpandedListViewNextSongs = expandedListViewNextSongs.onSaveInstanceState();
            PlayerTabNextSongsListAdapter adapter = (PlayerTabNextSongsListAdapter) expandedListViewNextSongs.getAdapter();
            // The items and the accumulated ids are kept in MainActivity alongside the list state.
            mainActivity.playerTabNextSongsFragmentItems = adapter.getItems();
            mainActivity.playerTabNextSongsFragmentIds = ids;
        }
    }

    /**
     * Finds the views and wires the listeners once per view creation. When the fragment is not
     * attached it does nothing, and the view fields stay null.
     */
    private void initLayout()
    {
        final MainActivity mainActivity = (MainActivity) getActivity();

        if (mainActivity != null)
        {
            Debug.LogMessage("PlayerTabNextSongsFragment - initLayout");

            // Created here on the UI thread, so its delayed runnables run on that thread too.
            refreshListHandler = new Handler();

            // Handed to each new adapter in setListData so that each row's like control can start
            // a vote.
            addLikeClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    final MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity != null)
                    {
                        // The row view's tag must hold its Integer position in the adapter. A
                        // missing tag would fail when it is unboxed.
                        int position = (Integer) view.getTag();

                        if (expandedListViewNextSongs.getAdapter() != null)
                        {
                            PlayerTabNextSongsListAdapter adapter = (PlayerTabNextSongsListAdapter) expandedListViewNextSongs.getAdapter();
                            PlaylistItem playlistItem = adapter.getItem(position);

                            // The dialog cannot be cancelled, so the user waits until one of
                            // saveVote's listeners dismisses it.
                            progressDialogSaveVote = new ProgressDialog(mainActivity, R.style.Dialog);
                            progressDialogSaveVote.setCancelable(false);
                            progressDialogSaveVote.setMessage(mainActivity.getString(R.string.dialog_message_save_vote_player_tab_next));
                            progressDialogSaveVote.show();

                            saveVote(position, playlistItem);
                        }
                    }
                }
            };

            linearLayoutContent = (LinearLayout) contentView.findViewById(R.id.linearLayoutContent);
            relativeLayoutLoading = (RelativeLayout) contentView.findViewById(R.id.relativeLayoutLoading);
            aVLoadingIndicatorViewLoading = (AVLoadingIndicatorView) contentView.findViewById(R.id.aVLoadingIndicatorViewLoading);

            linearLayoutNewSongAndVote = (LinearLayout) contentView.findViewById(R.id.linearLayoutNewSongAndVote);
            textViewNewSongAndVote = (TextView) contentView.findViewById(R.id.textViewNewSongAndVote);

            scrollViewBottomDetect = (ScrollViewBottomDetect) contentView.findViewById(R.id.scrollViewBottomDetect);
            // Reaching the bottom of the scroll view loads the next page and appends it. ids holds
            // what has already been loaded so the server can skip it.
            scrollViewBottomDetect.setOnBottomReachedListener(new ScrollViewBottomDetect.OnBottomReachedListener()
            {
                @Override
                public void onBottomReached()
                {
                    Debug.LogMessage("PlayerTabNextSongsFragment - scrollViewBottomDetect -> onBottomReached");

                    // While a request is in flight, or after an empty page left the flag set,
                    // reaching the bottom does nothing.
                    if (!loadingInProgress)
                    {
                        // The spinner shows during the page load, and setListData turns it off.
                        swipeRefreshLayoutNextSongs.setRefreshing(true);
                        refreshList(false);
                    }
                }
            });
            swipeRefreshLayoutNextSongs = (SwipeRefreshLayout) contentView.findViewById(R.id.swipeRefreshLayoutNextSongs);
            swipeRefreshLayoutNextSongs.setColorSchemeResources(android.R.color.holo_green_light);
            // Pull-to-refresh clears ids and the flag, then reloads from the first page and
            // replaces the adapter.
            swipeRefreshLayoutNextSongs.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity != null)
                    {
                        ids = "";
                        loadingInProgress = false;
                        refreshList(true);
                    }
                }
            });
            relativeLayoutLoading = (RelativeLayout) contentView.findViewById(R.id.relativeLayoutLoading);

            expandedListViewNextSongs = (ExpandedListView) contentView.findViewById(R.id.expandedListViewNextSongs);
            expandedListViewNextSongs.setExpanded(true);
            expandedListViewNextSongs.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
                {
                    MainActivity mainActivity = (MainActivity) getActivity();
                }
            });

        }
    }

    // region initFragment
    private void initFragment()
    {
        // Runs on first activation only. It hides the banner, swaps the content for the loading
        // overlay and posts a full reload with the pull spinner showing.
        final MainActivity mainActivity = (MainActivity) getActivity();

        if (mainActivity != null)
        {
            Debug.LogMessage("PlayerTabNextSongsFragment - initFragment");

            linearLayoutNewSongAndVote.setVisibility(View.GONE);

            linearLayoutContent.setVisibility(View.GONE);
            relativeLayoutLoading.setVisibility(View.VISIBLE);
            aVLoadingIndicatorViewLoading.show();

            swipeRefreshLayoutNextSongs.post(new Runnable()
            {
                @Override
                public void run()
                {
                    swipeRefreshLayoutNextSongs.setRefreshing(true);
                    refreshList(true);
                }
            });
        }
    }

    /**
     * Loads one page: fromBegin true replaces the list, and false appends to it. A call made while
     * loadingInProgress is set is dropped, so callers that want a reload clear the flag first.
     * Each call takes a new request number, and only the answer whose number still matches the
     * counter is shown.
     */
    public void refreshList(final boolean fromBegin)
    {
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null)
        {
            if (!loadingInProgress)
            {
                loadingInProgress = true;
                // The number is captured per request. For example, a page request numbered 3 is
                // followed by a pull-to-refresh numbered 4. The answer for 3 then arrives with the
                // counter at 4 and is dropped.
                final int requestNumber = ++listRequestNumber;

                final PartyPlayerApplication partyPlayerApplication = (PartyPlayerApplication) mainActivity.getApplication();

                // The request body carries the session and the ids already shown. An exception
                // while building it is ignored, and the request is sent anyway.
                JSONObject data = new JSONObject();
                try
                {
                    data.put("session_id", playerItem.session_id);
                    data.put("ids", ids);
                }
                catch (Exception e) { }

                Response.Listener<String> responseListener = new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        Debug.LogMessage("PlayerTabNextSongsFragment - getItems -> responseListener, response: " + response);
                        // a reload started since: its answer is the one shown
                        if (requestNumber != listRequestNumber)
                        {
                            return;
                        }

                        // Starts empty, so a failed or malformed answer yields an empty page.
                        ArrayList<PlaylistItem> itemList = new ArrayList<>();

                        try
                        {
                            JSONObject responseObject = new JSONObject(response);
                            // Only a result of "1" reads the data. Any other result leaves
                            // itemList empty and ids unchanged.
                            if (responseObject.getString("result").equals("1"))
                            {
                                JSONObject data = responseObject.getJSONObject("data");
                                // Appended before the items are parsed, so ids grows even when
                                // items is absent or empty.
                                ids += "," + data.getString("ids");
                                if (data.has("items"))
                                {
                                    JSONArray items = data.getJSONArray("items");
                                    if (items.length() > 0)
                                    {
                                        JSONObject jsonObject;
                                        PlaylistItem playlistItem;
                                        for (int i = 0; i < items.length(); i++)
                                        {
                                            jsonObject = (JSONObject) items.get(i);
                                            playlistItem = new PlaylistItem(jsonObject);
                                            itemList.add(playlistItem);
                                        }
                                    }
                                }

                                Debug.LogMessage("PlayerTabNextSongsFragment - getItems, ids: " + ids);
                            }
                        }
                        catch (JSONException ex)
                        {
                            Debug.LogMessage("PlayerTabNextSongsFragment - getItems -> responseListener, exception:");
                            Debug.LogError(ex);
                        }
                        finally
                        {
                            // Runs on every path, including a JSON error part-way through the
                            // items, so the indicators stop. Items parsed before the error are
                            // still shown.
                            setListData(itemList, fromBegin);
                        }
                    }
                };

                Response.ErrorListener responseErrorListener = new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Debug.LogMessage("PlayerTabNextSongsFragment - getItems -> responseErrorListener:");
                        Debug.LogMessage(error.toString());
                        if (requestNumber == listRequestNumber)
                        {
                            // A failed request is treated as an empty page: the indicators stop.
                            setListData(new ArrayList<PlaylistItem>(), fromBegin);
                        }
                    }
                };

                // RequestManager sends the request and calls back one of the two listeners.
                RequestManager.getPlayerNextSongs(mainActivity, mainActivity.getApplicationContext(), partyPlayerApplication, data, responseListener, responseErrorListener);
            }
        }
    }

    /**
     * Puts a page into the list and stops every loading indicator. With fromBegin set, the
     * per-player counters and the banner are cleared, since the reload already contains those
     * additions. The page replaces the list unless an adapter already exists and fromBegin is
     * false; in that case it is appended.
     */
    public void setListData(ArrayList<PlaylistItem> listItems, boolean fromBegin)
    {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null)
        {
            swipeRefreshLayoutNextSongs.setRefreshing(false);
            linearLayoutContent.setVisibility(View.VISIBLE);
            relativeLayoutLoading.setVisibility(View.GONE);
            aVLoadingIndicatorViewLoading.hide();

            if (fromBegin)
            {
                final PartyPlayerApplication partyPlayerApplication = (PartyPlayerApplication) mainActivity.getApplication();
                partyPlayerApplication.localVariable.resetSongAdded(playerItem.player_id);
                partyPlayerApplication.localVariable.resetVoteAdded(playerItem.player_id);
                partyPlayerApplication.localVariable.resetSongChangedPlayerTabNextSongsFragment(playerItem.player_id);

                linearLayoutNewSongAndVote.setVisibility(View.GONE);
            }

            // An append needs both an existing adapter and fromBegin false. For example, a bottom
            // load before any adapter exists builds a new adapter from that page.
            if (expandedListViewNextSongs.getAdapter() != null && !fromBegin)
            {
                Debug.LogMessage("PlayerTabNextSongsFragment - setListData, adapter is NOT null");

                PlayerTabNextSongsListAdapter adapter = (PlayerTabNextSongsListAdapter) expandedListViewNextSongs.getAdapter();
                adapter.addAll(listItems);
            }
            else
            {
                Debug.LogMessage("PlayerTabNextSongsFragment - setListData, adapter is null");

                PlayerTabNextSongsListAdapter adapter = new PlayerTabNextSongsListAdapter(mainActivity, listItems, addLikeClickListener);
                // The adapter keeps a reference back to this fragment.
                adapter.playerTabNextSongsFragment = this;
                expandedListViewNextSongs.setAdapter(adapter);
            }

            // Only a non-empty page with the network on clears the flag. For example, a bottom
            // load that returns no items leaves the flag set, so later bottom loads do not fire
            // until a reload clears it.
            if (DeviceInfo.isNetworkEnabled(mainActivity) && listItems.size() != 0)
            {
                loadingInProgress = false;
            }
        }
    }
    // endregion

    private void saveVote(final int position, final PlaylistItem playlistItem)
    {
        // Sends a vote for the item at position and, on success, updates that row. The progress
        // dialog must already be showing, because both listeners dismiss it.
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null)
        {
            final PartyPlayerApplication partyPlayerApplication = (PartyPlayerApplication) mainActivity.getApplication();

            JSONObject data = new JSONObject();
            try
            {
                data.put("player_id", playerItem.player_id);
                data.put("session_id", playerItem.session_id);
                // The song is sent as a YouTube item, identified by its YouTube id, name and
                // length.
                data.put("type", "YOUTUBE");
                data.put("song", playlistItem.song_song);
                data.put("id", playlistItem.song_youtube_id);
                data.put("duration", playlistItem.song_length);
            }
            catch (Exception e) { }

            Response.Listener<String> responseListener = new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity !=null)
                    {
                        Debug.LogMessage("PlayerTabNextSongsFragment - saveVote -> responseListener, response: " + response);

                        // The dismiss is wrapped so that a failure while dismissing cannot stop
                        // the rest of the handling.
                        try {progressDialogSaveVote.dismiss();} catch (Exception e) { }
                        try
                        {
                            JSONObject responseObject = new JSONObject(response);
                            if (responseObject.getString("result").equals("1"))
                            {
                                // Only an added vote or song marks the item as voted and adds
                                // one vote locally. The row is then replaced at the same position.
                                if (responseObject.getString("data").equals("DATA_SONG_VOTE__VOTE_ADDED") || responseObject.getString("data").equals("DATA_SONG_VOTE__SONG_ADDED"))
                                {
                                    // The adapter sees vote_id set to 1 and the count raised by
                                    // one; for example, 4 votes become 5.
                                    playlistItem.vote_id = 1;
                                    playlistItem.playlist_votes += 1;
                                }

                                if (expandedListViewNextSongs.getAdapter() != null)
                                {
                                    PlayerTabNextSongsListAdapter adapter = (PlayerTabNextSongsListAdapter) expandedListViewNextSongs.getAdapter();
                                    // setItem runs for every answer with result "1", even when the
                                    // item was not changed.
                                    adapter.setItem(position, playlistItem);
                                }

                                // Each known data code gets its own message. An ended session, a
                                // duplicate vote and a song already added show warnings; an added
                                // vote or song shows success. Any other code shows nothing.
                                if (responseObject.getString("data").equals("DATA_SONG_VOTE__SESSION_ENDED"))
                                {
                                    final Snackbar snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_vote_session_ended), Snackbar.LENGTH_LONG);
                                    View view = snackbar.getView();
                                    view.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_warning));
                                    snackbar.show();
                                }
                                else if (responseObject.getString("data").equals("DATA_SONG_VOTE__ALREADY_VOTE"))
                                {
                                    final Snackbar snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_vote_already_vote), Snackbar.LENGTH_LONG);
                                    View view = snackbar.getView();
                                    view.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_warning));
                                    snackbar.show();
                                }
                                else if (responseObject.getString("data").equals("DATA_SONG_VOTE__SONG_ALREADY_ADDED"))
                                {
                                    final Snackbar snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_vote_song_already_added), Snackbar.LENGTH_LONG);
                                    View view = snackbar.getView();
                                    view.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_warning));
                                    snackbar.show();
                                }
                                else if (responseObject.getString("data").equals("DATA_SONG_VOTE__VOTE_ADDED") || responseObject.getString("data").equals("DATA_SONG_VOTE__SONG_ADDED"))
                                {
                                    final Snackbar snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_vote_success), Snackbar.LENGTH_LONG);
                                    View view = snackbar.getView();
                                    view.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_success));
                                    snackbar.show();
                                }
                            }
                            else
                            {
                                // Any result other than "1" is reported as an unknown error.
                                final Snackbar snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_vote_unknown_error), Snackbar.LENGTH_LONG);
                                View view = snackbar.getView();
                                view.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_error));
                                snackbar.show();
                            }
                        }
                        catch (JSONException ex)
                        {
                            Debug.LogMessage("PlayerTabNextSongsFragment - saveVote -> responseListener, exception:");
                            Debug.LogError(ex);

                            // A malformed answer is logged and then also reported as an unknown
                            // error.
                            final Snackbar snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_vote_unknown_error), Snackbar.LENGTH_LONG);
                            View view = snackbar.getView();
                            view.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_error));
                            snackbar.show();
                        }
                    }
                }
            };

            // Network or server errors dismiss the dialog and show the same unknown-error message.
            // The row is left unchanged.
            Response.ErrorListener responseErrorListener = new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity !=null)
                    {
                        try {progressDialogSaveVote.dismiss();} catch (Exception e) { }

                        Debug.LogMessage("PlayerTabSearchFragment - saveVote -> responseErrorListener:");
                        Debug.LogMessage(error.toString());

                        final Snackbar snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_vote_unknown_error), Snackbar.LENGTH_LONG);
                        View view = snackbar.getView();
                        view.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_error));
                        snackbar.show();
                    }
                }
            };

            RequestManager.saveVote(mainActivity, mainActivity.getApplicationContext(), partyPlayerApplication, data, responseListener, responseErrorListener);
        }
    }

    private View.OnClickListener addLikeClickListener;

    // region songChangedReceiver
    private BroadcastReceiver songChangedReceiver = new BroadcastReceiver()
    {
        // On a song change, reloads from the first page when the list is within 10 pixels of the
        // top; further down, the broadcast is ignored here. It does not wait for a running
        // request. It clears the flag instead, and the request counter drops the older answer.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity !=null)
            {
                if (scrollViewBottomDetect.getScrollY() < 10)
                {
                    swipeRefreshLayoutNextSongs.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            swipeRefreshLayoutNextSongs.setRefreshing(true);
                            ids = "";
                            loadingInProgress = false;

                            refreshList(true);
                        }
                    });
                }
            }
        }
    };
    // endregion

    // region songAddedReceiver
    private BroadcastReceiver songAddedReceiver = new BroadcastReceiver()
    {
        // On an added song, does nothing while the pull spinner is showing, since a reload is then
        // under way. Near the top it reloads. Further down it updates the banner with the counts
        // kept by the application, showing the banner the first time and flashing it on later
        // broadcasts.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity !=null)
            {
                Debug.LogMessage("PlayerTabNextSongsFragment - songAddedReceiver");

                if (swipeRefreshLayoutNextSongs.isRefreshing())
                {
                    Debug.LogMessage("PlayerTabNextSongsFragment - songAddedReceiver, swipeRefreshLayoutNextSongs is refreshing -> return");
                }
                else
                {
                    if (scrollViewBottomDetect.getScrollY() < 10)
                    {
                        Debug.LogMessage("PlayerTabNextSongsFragment - songAddedReceiver, refresh list");

                        swipeRefreshLayoutNextSongs.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                swipeRefreshLayoutNextSongs.setRefreshing(true);
                                ids = "";
                                loadingInProgress = false;

                                refreshList(true);
                            }
                        });
                    }
                    else
                    {
                        Debug.LogMessage("PlayerTabNextSongsFragment - songAddedReceiver, list in scroll, show song_new_song_and_vote layout");

                        // The counts are read from the application's per-player store, not from
                        // the intent.
                        PartyPlayerApplication partyPlayerApplication = (PartyPlayerApplication) mainActivity.getApplication();
                        textViewNewSongAndVote.setText(
                                mainActivity.getString(
                                        R.string.player_tab_next_song_new_song_and_vote,
                                        DeviceInfo.formatNumber(partyPlayerApplication.localVariable.getSongAdded(playerItem.player_id), 0),
                                        DeviceInfo.formatNumber(partyPlayerApplication.localVariable.getVoteAdded(playerItem.player_id), 0)
                                )
                        );

                        if (linearLayoutNewSongAndVote.getVisibility() == View.GONE)
                        {
                            Debug.LogMessage("PlayerTabNextSongsFragment - songAddedReceiver, set song_new_song_and_vote VISIBLE");
                            linearLayoutNewSongAndVote.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            Debug.LogMessage("PlayerTabNextSongsFragment - songAddedReceiver, song_new_song_and_vote is VISIBLE, animate changes");

                            //create ObjectAnimator, set target view, properties, colours and duration
                            ObjectAnimator colorFade = ObjectAnimator.ofObject(linearLayoutNewSongAndVote, "backgroundColor", new ArgbEvaluator(), 0x80ffffff, Color.TRANSPARENT);
                            colorFade.setDuration(1500);
                            colorFade.start();
                        }
                    }
                }

            }
        }
    };
    // endregion

    // region voteAddedReceiver
    private BroadcastReceiver voteAddedReceiver = new BroadcastReceiver()
    {
        // Works like songAddedReceiver, but it skips while any list request is in flight rather
        // than only while the spinner shows. A bottom page load, or a flag left set by an empty
        // page, therefore also suppresses it.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity !=null)
            {
                if (!loadingInProgress)
                {
                    if (scrollViewBottomDetect.getScrollY() < 10)
                    {
                        swipeRefreshLayoutNextSongs.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                swipeRefreshLayoutNextSongs.setRefreshing(true);
                                ids = "";
                                loadingInProgress = false;

                                refreshList(true);
                            }
                        });
                    }
                    else
                    {
                        PartyPlayerApplication partyPlayerApplication = (PartyPlayerApplication) mainActivity.getApplication();
                        textViewNewSongAndVote.setText(
                                mainActivity.getString(
                                        R.string.player_tab_next_song_new_song_and_vote,
                                        DeviceInfo.formatNumber(partyPlayerApplication.localVariable.getSongAdded(playerItem.player_id), 0),
                                        DeviceInfo.formatNumber(partyPlayerApplication.localVariable.getVoteAdded(playerItem.player_id), 0)
                                )
                        );

                        // The first broadcast reveals the banner; later ones keep it visible and
                        // flash its background.
                        if (linearLayoutNewSongAndVote.getVisibility() == View.GONE)
                        {
                            linearLayoutNewSongAndVote.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            //create ObjectAnimator, set target view, properties, colours and duration
                            ObjectAnimator colorFade = ObjectAnimator.ofObject(linearLayoutNewSongAndVote, "backgroundColor", new ArgbEvaluator(), 0x80ffffff, Color.TRANSPARENT);
                            colorFade.setDuration(1500);
                            colorFade.start();
                        }
                    }
                }
            }
        }
    };
    // endregion
}
