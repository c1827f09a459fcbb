/*
 * Shows a two-column grid of players that is loaded from the server one page at a time.
 * onCreateView inflates the layout and hands off to initLayout. initLayout restores the items, ids
 * and scroll state that onPause parked on MainActivity, or calls initFragment for a first load.
 * refreshList sends the accumulated ids string. Each answer extends that string and passes its
 * items to setListData, which replaces the adapter on a reload or appends to it on a scroll load.
 * loadingInProgress gates new requests, and a local "NETWORK_CHANGE" broadcast, listened for only
 * between onResume and onPause, retries the load while the list is empty.
 */
package com.quasazo.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quasazo.adapter.PlayersAdapter;
import com.quasazo.app.MainActivity;
import com.quasazo.app.PartyPlayerApplication;
import com.quasazo.app.R;
import com.quasazo.common.Debug;
import com.quasazo.common.DeviceInfo;
import com.quasazo.common.RequestManager;
import com.quasazo.customview.GridSpacingItemDecoration;
import com.quasazo.model.PlayerItem;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayersFragment extends Fragment {
    /**
     * Bundle key under which a player's JSON text is passed to addPlayerFragment when a grid item
     * is clicked.
     */
    public static final String PLAYER_DATA = "PLAYER_DATA";

    private View contentView;

    private RecyclerView recyclerViewPlayers;
    private LinearLayout linearLayoutContent;
    private RelativeLayout relativeLayoutLoading;
    private AVLoadingIndicatorView aVLoadingIndicatorViewLoading;
    private SwipeRefreshLayout swipeRefreshLayoutPlayersList;

    private GridLayoutManager layoutManager;

    /**
     * Scroll metrics, rewritten on each downward scroll and read only inside onScrolled.
     */
    int pastVisiblesItems = 0, visibleItemCount = 0, totalItemCount = 0;

    private PlayersAdapter playersAdapter;

    private View.OnClickListener itemClickListener;
    /**
     * Comma-joined ids returned by earlier answers, sent as "ids" with every list request. For
     * example, it starts as "", becomes ",a" after an answer whose ids are "a", then ",a,b" after
     * one with "b". A reload resets it to "".
     */
    private String ids;
    /**
     * Counts the list requests; an answer to any but the latest one is dropped.
     */
    private int listRequestNumber = 0;
    private boolean needRunRefreshList = false;
    /**
     * True from the moment a request is sent. It also stays true after an empty answer or while
     * the network is off, which stops scroll-triggered loads until a reload or initFragment clears
     * it.
     */
    public boolean loadingInProgress = false;

    /**
     * Retries the first load when connectivity returns. It does nothing if the list already has
     * items or the fragment is detached.
     */
    private BroadcastReceiver networkStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final MainActivity mainActivity = (MainActivity) getActivity();

            if (mainActivity != null) {
                if (DeviceInfo.isNetworkEnabled(mainActivity)) {
                    Debug.LogMessage("PlayersFragment - networkStateChangedReceiver, network enabled");
                    // If list is empty then run init again
                    if (playersAdapter != null && playersAdapter.getItems().size() == 0) {
                        // initFragment clears loadingInProgress, so it runs even while an older
                        // request is pending; that request's answer is then dropped.
                        initFragment();
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Debug.LogMessage("PlayersFragment - onCreate");
        Debug.LogMessage("PlayersFragment - onCreate, savedInstanceState: " + savedInstanceState);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Debug.LogMessage("PlayersFragment - onCreateView");
        Debug.LogMessage("PlayersFragment - onCreateView, savedInstanceState: " + savedInstanceState);

        // Inflate the layout for this fragment
        contentView = inflater.inflate(R.layout.fragment_players, container, false);

        // Init layouts
        initLayout();

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // getActivity is null once the fragment is detached, so every activity-dependent step here
        // and below is guarded.
        MainActivity mainActivity = (MainActivity) getActivity();

        if (mainActivity != null) {
            // Set current fragment
            mainActivity.setCurrentFragment(this);

            // Register network change received
            LocalBroadcastManager.getInstance(mainActivity.getApplicationContext()).registerReceiver(
                    networkStateChangedReceiver, new IntentFilter("NETWORK_CHANGE")
            );
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        MainActivity mainActivity = (MainActivity) getActivity();

        if (mainActivity != null) {
            // Show content and hide loading views
            linearLayoutContent.setVisibility(View.VISIBLE);
            relativeLayoutLoading.setVisibility(View.GONE);
            aVLoadingIndicatorViewLoading.hide();

            // Save layout manager state; an empty list, as before the first answer, is not kept,
            // so the next view loads it
            if (playersAdapter.getItemCount() > 0) {
                // The saved state is consumed only once, by the next initLayout, which then clears
                // these activity fields.
                mainActivity.playersFragmentLayoutManager = layoutManager.onSaveInstanceState();
                mainActivity.playersFragmentItems = playersAdapter.getItems();
                mainActivity.playersFragmentIds = ids;
            }

            try {
                // Any exception from unregistering is ignored.
                LocalBroadcastManager.getInstance(mainActivity.getApplicationContext()).unregisterReceiver(networkStateChangedReceiver);
            } catch (Exception ex) {
            }
        }
    }

    private void initLayout() {
        final MainActivity mainActivity = (MainActivity) getActivity();

        if (mainActivity != null) {
            // Resolves the clicked item through the current playersAdapter field, so after
            // setListData swaps adapters it reads the new one. The view tag must hold the item's
            // position as an Integer.
            itemClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if(mainActivity != null) {
                        int position = (int) view.getTag();
                        PlayerItem playerItem = playersAdapter.getItem(position);
                        Bundle bundle = new Bundle();
                        bundle.putString(PLAYER_DATA, playerItem.jsonData.toString());

                        mainActivity.addPlayerFragment(bundle);
                    }
                }
            };

            // Layouts
            linearLayoutContent = (LinearLayout) contentView.findViewById(R.id.linearLayoutContent);
            relativeLayoutLoading = (RelativeLayout) contentView.findViewById(R.id.relativeLayoutLoading);
            aVLoadingIndicatorViewLoading = (AVLoadingIndicatorView) contentView.findViewById(R.id.aVLoadingIndicatorViewLoading);
            swipeRefreshLayoutPlayersList = (SwipeRefreshLayout) contentView.findViewById(R.id.swipeRefreshLayoutPlayersList);

            swipeRefreshLayoutPlayersList.setColorSchemeResources(android.R.color.holo_green_light);
            swipeRefreshLayoutPlayersList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Debug.LogMessage("PlayersFragment - initLayout, swipeRefreshLayoutPlayersList -> onRefresh");
                    // Pull-to-refresh forces a fresh first page: ids are cleared and the loading
                    // gate is opened even if a request is pending. The pending request's answer is
                    // then discarded because listRequestNumber has moved on.
                    ids = "";
                    loadingInProgress = false;
                    refreshList(true);
                }
            });

            recyclerViewPlayers = (RecyclerView) contentView.findViewById(R.id.recyclerViewPlayers);

            // Defaults to an empty list; the branch below either takes the parked items and ids or
            // starts from nothing.
            ArrayList<PlayerItem> items = new ArrayList<>();
            // Keep the saved state, the activity field is cleared below
            Parcelable layoutManagerState = mainActivity.playersFragmentLayoutManager;
            if (mainActivity.playersFragmentLayoutManager != null) {
                Debug.LogMessage("PlayersFragment - initLayout, mainActivity.playersFragmentLayoutManager is NOT NULL");
                items = mainActivity.playersFragmentItems;
                ids = mainActivity.playersFragmentIds;

                mainActivity.playersFragmentLayoutManager = null;
                mainActivity.playersFragmentItems = null;
                mainActivity.playersFragmentIds = null;
            } else {
                Debug.LogMessage("PlayersFragment - initLayout, mainActivity.playersFragmentLayoutManager is NULL");
                items = new ArrayList<>();
                ids = "";
            }
            playersAdapter = new PlayersAdapter(mainActivity, items, itemClickListener);

            // Eight dp are converted to pixels and used as the gap between and around the cells of
            // the two columns.
            int spanCount = 2; // 2 columns
            int spacing = DeviceInfo.dpToPx(mainActivity, 8);
            boolean includeEdge = true;
            layoutManager = new GridLayoutManager(getActivity(), spanCount);
            recyclerViewPlayers.setLayoutManager(layoutManager);
            recyclerViewPlayers.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, includeEdge));
            recyclerViewPlayers.setItemAnimator(new DefaultItemAnimator());
            recyclerViewPlayers.setAdapter(playersAdapter);
            recyclerViewPlayers.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy)
                {
                    // Upward scrolls never trigger a load.
                    if (dy > 0) //check for scroll down
                    {
                        visibleItemCount = layoutManager.getChildCount();
                        totalItemCount = layoutManager.getItemCount();
                        pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                        Debug.LogMessage("PlayersFragment - initLayout, onScrollListener");
                        // Fires when the last item is on screen. For example, 6 visible children
                        // starting at position 14 of 20 items gives 6 + 14 = 20 >= 20, so the next
                        // page is requested.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount)
                        {
                            Debug.LogMessage("PlayersFragment - initLayout, onScrollListener -> onBottomReached");
                            // load more activity logic

                            if (!loadingInProgress) {
                                Debug.LogMessage("PlayersFragment - initLayout, onScrollListener -> call refreshList");

                                // The refresh spinner marks the append load; setListData turns it
                                // off when the answer arrives.
                                swipeRefreshLayoutPlayersList.setRefreshing(true);
                                refreshList(false);
                            }
                        }
                    }
                }
            });

            // Restore layout state and fill data
            if (layoutManagerState != null) {
                // Restoring the scroll position is enough here, since the adapter already holds
                // the parked items; no request is sent.
                recyclerViewPlayers.getLayoutManager().onRestoreInstanceState( layoutManagerState );
            } else {
                // Without parked state, the first page is fetched.
                initFragment();
            }
        }
    }

    /**
     * Starts a first-page load from scratch, with the loading overlay shown until setListData
     * hides it again.
     */
    private void initFragment() {
        MainActivity mainActivity = (MainActivity) getActivity();

        if (mainActivity != null) {
            Debug.LogMessage("PlayersFragment - initFragment");

            ids = "";
            loadingInProgress = false;
            linearLayoutContent.setVisibility(View.GONE);
            relativeLayoutLoading.setVisibility(View.VISIBLE);
            aVLoadingIndicatorViewLoading.show();

            refreshList(true);
        }
    }

    /**
     * fromBegin chooses whether the answer replaces the list or is appended to it. Nothing happens
     * while loadingInProgress is true or when detached, so only one request is out at a time.
     */
    public synchronized void refreshList(final boolean fromBegin) {
        Debug.LogMessage("PlayersFragment - refreshList, fromBegin: " + fromBegin);

        MainActivity mainActivity = (MainActivity) getActivity();
        if(mainActivity != null && !loadingInProgress) {
            loadingInProgress = true;
            // Each request captures its own number, which the callbacks compare with the latest.
            final int requestNumber = ++listRequestNumber;

            final PartyPlayerApplication partyPlayerApplication = (PartyPlayerApplication) mainActivity.getApplication();

            JSONObject data = new JSONObject();
            try {
                data.put("ids", ids);
            } catch (Exception ex) {
            }

            // The answer has the form result/data/ids/items. Any result other than "1" yields an
            // empty page.
            Response.Listener<String> responseListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Debug.LogMessage("PlayersFragment - getItems -> responseListener, response: " + response);
                    // a reload started since: its answer is the one shown
                    if (requestNumber != listRequestNumber) {
                        return;
                    }

                    ArrayList<PlayerItem> items = new ArrayList<>();

                    try {
                        JSONObject responseJson = new JSONObject(response);
                        // A missing key throws JSONException, which lands in the catch below and
                        // still delivers the items collected so far.
                        if (responseJson.getString("result").equals("1")) {
                            JSONObject dataJson = responseJson.getJSONObject("data");
                            // Appends the ids of this page even when it has no items.
                            ids += "," + dataJson.getString("ids");

                            if (dataJson.has("items")) {
                                JSONArray playersArr = dataJson.getJSONArray("items");
                                if (playersArr.length() > 0) {
                                    // Fill playersData
                                    for (int i = 0; i < playersArr.length(); i++) {
                                        JSONObject playerJson = (JSONObject) playersArr.get(i);
                                        // Each array element is wrapped as a PlayerItem, whose
                                        // jsonData later supplies the click bundle.
                                        PlayerItem playerItem = new PlayerItem(playerJson);

                                        items.add(playerItem);
                                    }
                                }
                            }

                            Debug.LogMessage("PlayersFragment - getItems, ids: " + ids);
                        }
                    } catch (JSONException e) {
                        Debug.LogMessage("PlayersFragment - getItems -> responseListener, exception:");
                        Debug.LogError(e);
                    } finally {
                        // Runs on success and on parse failure alike, so the spinners always stop.
                        // On a reload a failed parse leaves the grid empty.
                        setListData(items, fromBegin);
                    }
                }
            };

            Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Debug.LogMessage("PlayersFragment - getItems -> responseErrorListener:");
                    Debug.LogMessage(error.toString());
                    // A stale error is ignored just like a stale answer.
                    if (requestNumber != listRequestNumber) {
                        return;
                    }
                    // An error is treated as an empty page. This clears the spinners, replaces the
                    // list when fromBegin is set, and leaves loadingInProgress true.
                    ArrayList<PlayerItem> items = new ArrayList<>();
                    setListData(items, fromBegin);
                }
            };

            // The request body and both callbacks are handed to RequestManager; results reach this
            // fragment only through the listeners above.
            RequestManager.getPlayers(mainActivity, mainActivity.getApplicationContext(), partyPlayerApplication, data, responseListener, responseErrorListener);
        }
    }

    /**
     * Applies one page to the grid and hides every loading indicator. It returns without touching
     * the views when the fragment is detached.
     */
    public synchronized void setListData(final ArrayList<PlayerItem> listItems, final boolean fromBegin) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            // Stop refresh
            swipeRefreshLayoutPlayersList.setRefreshing(false);

            linearLayoutContent.setVisibility(View.VISIBLE);
            relativeLayoutLoading.setVisibility(View.GONE);
            aVLoadingIndicatorViewLoading.hide();

            // Replace adapter data or append to it
            if (fromBegin) {
                Debug.LogMessage("PlayersFragment - setListData, adapter is null");
                // A reload replaces all items with a new adapter rather than clearing the old one,
                // and sets the adapter's back reference to this fragment.
                playersAdapter = new PlayersAdapter(mainActivity, listItems, itemClickListener);
                playersAdapter.playersFragment = this;

                recyclerViewPlayers.setAdapter(playersAdapter);
            } else {
                Debug.LogMessage("PlayersFragment - setListData, adapter is NOT null");
                // Scroll loads append the page to the existing adapter.
                playersAdapter.addAll(listItems);
            }

            // Allow further loading only when data was received
            if (DeviceInfo.isNetworkEnabled(mainActivity) && listItems.size() != 0) {
                loadingInProgress = false;
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Adds nothing of its own to the options menu; the call is only passed on to the
        // superclass.
        super.onPrepareOptionsMenu(menu);
    }
}
