/*
 * Shows the user's favourite players as a two-column grid filled page by page from the server,
 * with pull-to-refresh and loading more on scroll to the bottom. initLayout either rebuilds the
 * grid from items, ids and scroll state that onPause left on MainActivity, or calls initFragment
 * to load the first page. refreshList sends one request at a time, guarded by loadingInProgress,
 * and tags it with listRequestNumber so only the latest answer reaches setListData, which replaces
 * or extends the adapter. A network-change receiver, registered in onResume and removed in
 * onPause, reloads the list when the network comes back while the grid is empty.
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

public class FavoritesFragment  extends Fragment
{
    private View contentView;
    private RecyclerView recyclerViewPlayers;
    /**
     * Shared by the adapter built in initLayout and every adapter that setListData creates, so
     * clicks behave the same after a reload.
     */
    private View.OnClickListener itemClickListener;
    private GridLayoutManager layoutManager;
    private PlayersAdapter playersAdapter;
    /**
     * Bundle key under which a clicked player's JSON text is handed to
     * MainActivity.addPlayerFragment.
     */
    public static final String PLAYER_DATA = "PLAYER_DATA";

    private LinearLayout linearLayoutContent;
    private RelativeLayout relativeLayoutLoading;
    private AVLoadingIndicatorView aVLoadingIndicatorViewLoading;

    private SwipeRefreshLayout swipeRefreshLayoutPlayersList;

    /**
     * Comma-joined string sent as the "ids" parameter of each request; it is reset to "" for a
     * load from the start, and each successful answer appends "," plus its data.ids. For example,
     * "" becomes ",3,5" after an answer with ids "3,5", then ",3,5,7" after one with "7".
     */
    private String ids;
    /**
     * Counts the list requests; an answer to any but the latest one is dropped.
     */
    private int listRequestNumber = 0;

    /**
     * Set by the scroll listener on each downward scroll and used to tell when the last item is on
     * screen.
     */
    int pastVisiblesItems = 0;
    int visibleItemCount = 0;
    int totalItemCount = 0;
    private boolean needRunRefreshList = false;
    /**
     * True from the moment a request is sent. Only setListData clears it, and only when the
     * network is on and the answer held items, so an empty page or an offline answer stops further
     * scroll loads. After that, only pull-to-refresh, initFragment or the network receiver starts
     * a load again.
     */
    public boolean loadingInProgress = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Debug.LogMessage("FavoritesFragment - onCreate");
        Debug.LogMessage("FavoritesFragment - onCreate, savedInstanceState: " + savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Debug.LogMessage("FavoritesFragment - onCreateView");
        Debug.LogMessage("FavoritesFragment - onCreateView, savedInstanceState: " + savedInstanceState);
        contentView = inflater.inflate( R.layout.fragment_favorites, container, false );
        initLayout();
        return contentView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        MainActivity mainActivity = (MainActivity)getActivity();
        if(mainActivity != null)
        {
            // Tells the activity that this fragment is the one now in front.
            mainActivity.setCurrentFragment(FavoritesFragment.this);

            // Registered on every resume; onPause removes it, so only a resumed fragment reacts to
            // "NETWORK_CHANGE" broadcasts.
            LocalBroadcastManager.getInstance(mainActivity.getApplicationContext()).registerReceiver(networkStateChangedReceiver, new IntentFilter("NETWORK_CHANGE"));
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        MainActivity mainActivity = (MainActivity) getActivity();
        if(mainActivity != null)
        {
            // Leaves the content shown and the loading overlay hidden, so the view is not kept in
            // its loading state while paused.
            linearLayoutContent.setVisibility(View.VISIBLE);
            relativeLayoutLoading.setVisibility(View.GONE);
            aVLoadingIndicatorViewLoading.hide();

            // Saves the scroll state, items and ids for initLayout to reuse instead of reloading
            // from the server. An empty list, as before the first answer, is not kept, so the
            // next view loads it.
            if (playersAdapter.getItemCount() > 0)
            {
                mainActivity.favoritesFragmentLayoutManager = layoutManager.onSaveInstanceState();
                mainActivity.favoritesFragmentItems = playersAdapter.getItems();
                mainActivity.favoritesFragmentIds = ids;
            }

            try
            {
                // Any exception thrown while removing the receiver is ignored.
                LocalBroadcastManager.getInstance(mainActivity.getApplicationContext()).unregisterReceiver(networkStateChangedReceiver);
            }
            catch (Exception ex) {}
        }
    }

    private void initLayout()
    {
        MainActivity mainActivity = (MainActivity)getActivity();
        if(mainActivity != null)
        {
            // Opens the player screen for the clicked grid cell, passing that item's JSON data.
            itemClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if(mainActivity != null)
                    {
                        // The clicked view's tag is read as the item's adapter position.
                        final int position = (Integer) v.getTag();
                        PlayerItem item = playersAdapter.getItem(position);

                        Bundle bundle = new Bundle();
                        bundle.putString(PLAYER_DATA, item.jsonData.toString());

                        mainActivity.addPlayerFragment(bundle);
                    }
                }
            };

            linearLayoutContent = (LinearLayout)contentView.findViewById(R.id.linearLayoutContent);
            relativeLayoutLoading = (RelativeLayout)contentView.findViewById(R.id.relativeLayoutLoading);
            aVLoadingIndicatorViewLoading = (AVLoadingIndicatorView)contentView.findViewById(R.id.aVLoadingIndicatorViewLoading);

            swipeRefreshLayoutPlayersList = (SwipeRefreshLayout)contentView.findViewById(R.id.swipeRefreshLayoutPlayersList);
            swipeRefreshLayoutPlayersList.setColorSchemeResources(android.R.color.holo_green_light);
            swipeRefreshLayoutPlayersList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    Debug.LogMessage("FavoritesFragment - initLayout, swipeRefreshLayoutPlayersList -> onRefresh");
                    // The ids and the busy flag are cleared so that refreshList(true) is not
                    // blocked by an earlier load and asks for the list from the start. The new
                    // request number makes any answer to the earlier request be dropped.
                    ids = "";
                    loadingInProgress = false;
                    refreshList(true);
                }
            });

            recyclerViewPlayers = (RecyclerView)contentView.findViewById(R.id.recyclerViewPlayers);

            // Saved scroll state, kept before the activity's copy is cleared
            Parcelable savedLayoutState = mainActivity.favoritesFragmentLayoutManager;
            ArrayList<PlayerItem> arrayListPlayerItems = new ArrayList<PlayerItem>();
            // Saved state exists only if onPause kept a non-empty list. Those items and ids are
            // reused, and the activity's copies are cleared so a later view that had no new pause
            // loads from the server.
            if (mainActivity.favoritesFragmentLayoutManager != null)
            {
                Debug.LogMessage("FavoritesFragment - initLayout, mainActivity.favoritesFragmentLayoutManager is NOT NULL");
                arrayListPlayerItems = mainActivity.favoritesFragmentItems;
                ids = mainActivity.favoritesFragmentIds;

                mainActivity.favoritesFragmentLayoutManager = null;
                mainActivity.favoritesFragmentItems = null;
                mainActivity.favoritesFragmentIds = null;
            }
            else
            {
                Debug.LogMessage("FavoritesFragment - initLayout, mainActivity.FavoritesFragmentLayoutManager is NULL");
                // Without saved state the grid starts empty and ids starts from "".
                arrayListPlayerItems = new ArrayList<PlayerItem>();
                ids = "";
            }

            playersAdapter = new PlayersAdapter(mainActivity, arrayListPlayerItems, itemClickListener);
            layoutManager = new GridLayoutManager(getActivity(), 2);
            recyclerViewPlayers.setLayoutManager(layoutManager);
            // Two columns with 8 dp spacing, matching the span count of the grid layout manager.
            recyclerViewPlayers.addItemDecoration(new GridSpacingItemDecoration(2, DeviceInfo.dpToPx(mainActivity, 8), true));
            recyclerViewPlayers.setItemAnimator(new DefaultItemAnimator());
            recyclerViewPlayers.setAdapter(playersAdapter);

            recyclerViewPlayers.addOnScrollListener(new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy)
                {
                    // Upward scrolls (dy <= 0) never trigger a load.
                    if (dy > 0) //check for scroll down
                    {
                        visibleItemCount = layoutManager.getChildCount();
                        totalItemCount = layoutManager.getItemCount();
                        pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                        Debug.LogMessage("FavoritesFragment - initLayout, onScrollListener");
                        // Detects that the last item is on screen. For example, with 6 children
                        // visible from first position 14 in a list of 20 items, 6 + 14 = 20 >= 20,
                        // so the next page is requested.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount)
                        {
                            Debug.LogMessage("FavoritesFragment - initLayout, onScrollListener -> onBottomReached");
                            if(!loadingInProgress)
                            {
                                Debug.LogMessage("FavoritesFragment - initLayout, onScrollListener -> call refreshList");
                                // Shows the refresh spinner during the appended load; setListData
                                // hides it again.
                                swipeRefreshLayoutPlayersList.setRefreshing(true);
                                refreshList(false);
                            }
                        }
                    }
                }
            });

            // With saved state only the scroll position is restored and nothing is fetched;
            // otherwise initFragment loads the first page.
            if (savedLayoutState != null)
            {
                recyclerViewPlayers.getLayoutManager().onRestoreInstanceState(savedLayoutState);
            }
            else
            {
                initFragment();
            }
        }
    }

    private void initFragment()
    {
        MainActivity mainActivity = (MainActivity)getActivity();
        if(mainActivity != null)
        {
            Debug.LogMessage("FavoritesFragment - initFragment");
            // Starts over: ids and the busy flag are cleared, the loading overlay replaces the
            // content, and the first page is requested with a new adapter to follow.
            ids = "";
            loadingInProgress = false;
            linearLayoutContent.setVisibility(View.GONE);
            relativeLayoutLoading.setVisibility(View.VISIBLE);
            aVLoadingIndicatorViewLoading.show();

            refreshList(true);
        }
    }

    /**
     * Sends one favourites request unless a load is already running; such a call is dropped even
     * when fromBegin is true. fromBegin is passed on to setListData to choose between replacing
     * and appending the items.
     */
    public synchronized void refreshList(final boolean fromBegin)
    {
        Debug.LogMessage("FavoritesFragment - refreshList, fromBegin: " + fromBegin);
        MainActivity mainActivity = (MainActivity)getActivity();
        if(mainActivity != null)
        {
            if(!loadingInProgress)
            {
                loadingInProgress = true;
                // Each request gets the next number. Its callbacks compare it with the current
                // counter and drop the answer if a newer request was sent in the meantime.
                final int requestNumber = ++listRequestNumber;

                PartyPlayerApplication partyPlayerApplication = (PartyPlayerApplication) mainActivity.getApplication();

                JSONObject jsonObjectParams = new JSONObject();
                try
                {
                    // If putting the parameter fails, the exception is ignored and the request
                    // goes out with whatever the object holds.
                    jsonObjectParams.put("ids", ids);
                }
                catch (Exception ex) {}

                Response.Listener<String> responseListener = new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        Debug.LogMessage("FavoritesFragment - getItems -> responseListener, response: " + response);
                        // a reload started since: its answer is the one shown
                        if (requestNumber != listRequestNumber)
                        {
                            return;
                        }
                        ArrayList<PlayerItem> itemList = new ArrayList<PlayerItem>();
                        try
                        {
                            JSONObject resultObject = new JSONObject(response);
                            String result = resultObject.getString("result");
                            // Only a "result" of "1" adds ids and items; any other result passes
                            // an empty list to setListData and leaves ids unchanged.
                            if (result.equals("1"))
                            {
                                JSONObject dataObject = resultObject.getJSONObject("data");
                                ids += "," + dataObject.getString("ids");

                                if (dataObject.has("items"))
                                {
                                    JSONArray jsonArrayPlayers = dataObject.getJSONArray("items");
                                    if (jsonArrayPlayers.length() > 0)
                                    {
                                        for (int i = 0; i < jsonArrayPlayers.length(); i++)
                                        {
                                            JSONObject playerObject = (JSONObject) jsonArrayPlayers.get(i);
                                            PlayerItem item = new PlayerItem(playerObject);
                                            itemList.add(item);
                                        }
                                    }
                                }
                                Debug.LogMessage("FavoritesFragment - getItems, ids: " + ids);
                            }
                        }
                        catch (JSONException ex)
                        {
                            Debug.LogMessage("FavoritesFragment - getItems -> responseListener, exception:");
                            Debug.LogError(ex);
                            return;
                        }
                        finally
                        {
                            // Runs on success, on a non-"1" result and after a JSON error, so the
                            // spinner and overlay are always cleared for the current request.
                            setListData(itemList, fromBegin);
                        }
                    }
                };

                Response.ErrorListener responseErrorListener = new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Debug.LogMessage("FavoritesFragment - getItems -> responseErrorListener:");
                        Debug.LogMessage(error.toString());
                        // An error for an outdated request is ignored, like its answer would be.
                        if (requestNumber != listRequestNumber)
                        {
                            return;
                        }

                        // An error is shown as an empty page: it clears the spinners, and when
                        // loading from the start it empties the grid. Because the list is empty,
                        // loadingInProgress stays true.
                        ArrayList<PlayerItem> itemList = new ArrayList<PlayerItem>();
                        setListData(itemList, fromBegin);
                    }
                };

                // Sends the request with the "ids" parameter; the answer or error comes back to
                // the two listeners above.
                RequestManager.getFavorites(mainActivity, mainActivity.getApplicationContext(), partyPlayerApplication, jsonObjectParams, responseListener, responseErrorListener);
            }
        }
    }

    /**
     * Ends a load: it hides the spinners and either replaces the grid with a new adapter
     * (fromBegin) or appends the items to the current one.
     */
    public synchronized void setListData(final ArrayList<PlayerItem> data, final boolean fromBegin)
    {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null)
        {
            swipeRefreshLayoutPlayersList.setRefreshing(false);

            linearLayoutContent.setVisibility(View.VISIBLE);
            relativeLayoutLoading.setVisibility(View.GONE);
            aVLoadingIndicatorViewLoading.hide();

            if (fromBegin)
            {
                Debug.LogMessage("FavoritesFragment - setListData, adapter is null");
                playersAdapter = new PlayersAdapter(mainActivity, data, itemClickListener);
                // Only adapters built here carry a reference back to this fragment; the one
                // created in initLayout does not.
                playersAdapter.favoritesFragment = FavoritesFragment.this;
                recyclerViewPlayers.setAdapter(playersAdapter);
            }
            else
            {
                Debug.LogMessage("FavoritesFragment - setListData, adapter is NOT null");
                playersAdapter.addAll(data);
            }

            // Paging is unlocked only when the network is on and this page had items, which stops
            // endless requests at the end of the list or while offline.
            if(DeviceInfo.isNetworkEnabled(mainActivity) && data.size() != 0)
            {
                loadingInProgress = false;
            }
        }
    }

    /**
     * When the network comes back and the grid is empty, a full reload is started through
     * initFragment, which also clears loadingInProgress. Items already on screen are left as they
     * are.
     */
    private BroadcastReceiver networkStateChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null)
            {
                if (DeviceInfo.isNetworkEnabled(mainActivity))
                {
                    Debug.LogMessage("FavoritesFragment - networkStateChangedReceiver, network enabled");
                    if (playersAdapter != null && playersAdapter.getItems().size() == 0)
                    {
                        initFragment();
                    }
                }
            }
        }
    };

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
    }
}
