/*
 * Runs a YouTube keyword search tab: each search runs YouTubeSearch on a background thread and
 * posts its result back through a Handler to the main thread, where setListData either replaces
 * the list adapter (new search) or appends to it (next page). The search button, swipe-to-refresh
 * and reaching the bottom of the scroll view all call youTubeSearch, and they share
 * loadingInProgress, nextPageToken and searchNumber to decide whether a request starts, which page
 * it asks for and whether its result is kept. Tapping a row's like control opens a blocking
 * progress dialog and sends a vote through RequestManager. The response marks the item liked,
 * writes it back into the adapter and shows a snackbar.
 */
package com.quasazo.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quasazo.adapter.PlayerTabSearchListAdapter;
import com.quasazo.app.MainActivity;
import com.quasazo.app.PartyPlayerApplication;
import com.quasazo.app.R;
import com.quasazo.common.Debug;
import com.quasazo.common.DeviceInfo;
import com.quasazo.common.RequestManager;
import com.quasazo.common.YouTubeSearch;
import com.quasazo.customview.ExpandedListView;
import com.quasazo.customview.ScrollViewBottomDetect;
import com.quasazo.model.PlayerItem;
import com.quasazo.model.PlaylistItem;
import com.quasazo.model.SearchItem;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerTabSearchFragment extends Fragment {

	/**
	 * Supplies player_id and session_id for every vote request; this class never assigns it, so it
	 * must be set from outside before a like tap.
	 */
	public PlayerItem playerItem;
	public PlaylistItem playlistItem;

	private View contentView;
	/**
	 * Built once in initLayout and handed to every adapter setListData creates; it finds the
	 * tapped row through the clicked view's tag.
	 */
	private View.OnClickListener addLikeClickListener;
	private EditText editTextSearch;
	private ImageButton imageButtonPlayerSearch;
	private SwipeRefreshLayout swipeRefreshLayoutSearch;
	private ExpandedListView expandedListViewSearch;
	/**
	 * True while a search is outstanding; bottom-reached page loads are skipped while it is set.
	 * setListData clears it only on a non-empty result with the network enabled, so an empty or
	 * offline page leaves it set until a button search, a refresh or onResume clears it.
	 */
	public boolean loadingInProgress = false;
	private boolean needRunRefreshList;
	private String ids;
	/**
	 * Null means either "request the first page" or "no further page"; it is overwritten only by
	 * the latest accepted search result.
	 */
	private String nextPageToken = null;
	/**
	 * Counts the searches; the result of any but the latest one is dropped.
	 */
	private int searchNumber = 0;
	/**
	 * Created anew on each like tap and shared with saveVote's two listeners and onStop, each of
	 * which dismisses it.
	 */
	private ProgressDialog progressDialogSaveVote;
	/**
	 * Created in initLayout on the thread running onCreateView, so Runnables posted from the
	 * search thread run on that thread and may touch the views.
	 */
	private Handler handlerYouTubeSearch;


	// //////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Events

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Debug.LogMessage("PlayerTabSearchFragment - onCreate");


		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Debug.LogMessage("PlayerTabSearchFragment - onCreateView");

		// attachToRoot is false because the fragment returns the view and the framework attaches
		// it to the container.
		contentView = inflater.inflate(R.layout.fragment_player_tab_search, container, false);

		// Must come after inflation, because initLayout looks up every view inside contentView.
		initLayout();

		return contentView;
	}

	@Override
	public void onResume() {
		super.onResume();

		final MainActivity mainActivity = (MainActivity) getActivity();
		if (mainActivity != null) {
			Debug.LogMessage("PlayerTabSearchFragment - onResume");

			// Clearing the flag lets a bottom-reached load start again after resuming, even if an
			// earlier request has not yet delivered its result.
			loadingInProgress = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		final MainActivity mainActivity = (MainActivity) getActivity();
		if (mainActivity != null) {
			Debug.LogMessage("PlayerTabSearchFragment - onPause");
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// The catch also absorbs the NullPointerException raised when no like has been tapped yet
		// and the dialog field is still null.
		try {
			progressDialogSaveVote.dismiss();
		} catch (Exception ex) {}
	}


	// //////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Functions

	private void initLayout() {
		final MainActivity mainActivity = (MainActivity) getActivity();
		if (mainActivity != null) {
			Debug.LogMessage("PlayerTabSearchFragment - initLayout");

			// Handler needed to fix error java.lang.RuntimeException: Only the original thread that created a view hierarchy can touch its views.
			handlerYouTubeSearch = new Handler();

			addLikeClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final MainActivity mainActivity = (MainActivity) getActivity();
					if (mainActivity != null) {
						// The cast requires the row view's tag to be an Integer holding the row's
						// adapter position.
						int position = (Integer) v.getTag();

						if (expandedListViewSearch.getAdapter() != null) {
							PlayerTabSearchListAdapter adapter = (PlayerTabSearchListAdapter) expandedListViewSearch.getAdapter();
							final SearchItem searchItem = adapter.getItem(position);

							// The dialog cannot be cancelled, so it stays up until a saveVote
							// listener or onStop dismisses it.
							progressDialogSaveVote = new ProgressDialog(mainActivity, R.style.Dialog);
							progressDialogSaveVote.setCancelable(false);
							progressDialogSaveVote.setMessage(mainActivity.getString(R.string.dialog_message_save_vote_player_tab_search));
							progressDialogSaveVote.show();

							// The position is passed on so that the response can write the updated
							// item back into the same row.
							saveVote(position, searchItem);
						}
					}
				}
			};

			editTextSearch = (EditText) contentView.findViewById(R.id.editTextSearch);
			editTextSearch.setTypeface(mainActivity.fontRegular);

			imageButtonPlayerSearch = (ImageButton) contentView.findViewById(R.id.imageButtonPlayerSearch);
			imageButtonPlayerSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Clearing the flag lets a new search start while an older one is pending; the
					// older result is then dropped by the searchNumber check in youTubeSearch.
					loadingInProgress = false;
					youTubeSearch(editTextSearch.getText().toString(), true);
				}
			});

			final ScrollViewBottomDetect scrollViewBottomDetect = (ScrollViewBottomDetect) contentView.findViewById(R.id.scrollViewBottomDetect);
			scrollViewBottomDetect.setOnBottomReachedListener(new ScrollViewBottomDetect.OnBottomReachedListener() {
				@Override
				public void onBottomReached() {
					Debug.LogMessage("PlayerTabSearchFragment - scrollViewBottomDetect -> onBottomReached");

					// Guards against overlapping page loads while the bottom keeps being reported
					// during one request, and after the last page, which has no next page token.
					if (!loadingInProgress && nextPageToken != null) {
						loadingInProgress = true;
						swipeRefreshLayoutSearch.setRefreshing(true);
						// false makes the search continue from the stored nextPageToken and append
						// the results rather than replace the list.
						youTubeSearch(editTextSearch.getText().toString(), false);
					}
				}
			});

			swipeRefreshLayoutSearch = (SwipeRefreshLayout) contentView.findViewById(R.id.swipeRefreshLayoutSearch);
			swipeRefreshLayoutSearch.setColorSchemeResources(android.R.color.holo_green_light);
			swipeRefreshLayoutSearch.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					final MainActivity mainActivity = (MainActivity) getActivity();
					if (mainActivity != null) {
						// Clear data
						ids = "";
						loadingInProgress = false;
						nextPageToken = null;

						// Search
						youTubeSearch(editTextSearch.getText().toString(), true);
					}
				}
			});

			expandedListViewSearch = (ExpandedListView) contentView.findViewById(R.id.expandedListViewSearch);
			expandedListViewSearch.setExpanded(true);
			expandedListViewSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					final MainActivity mainActivity = (MainActivity) getActivity();
				}
			});
		}
	}

	/**
	 * Starts one search request. fromBegin asks for the first page and later replaces the list;
	 * otherwise the next page is requested and its rows are appended. Example: the first search
	 * sets searchNumber to 1; if the user taps search before it returns, searchNumber becomes 2.
	 * When result 1 arrives, 1 != 2, so it is discarded without touching nextPageToken or the
	 * list.
	 */
	private void youTubeSearch(final String keywords, final boolean fromBegin) {
		final MainActivity mainActivity = (MainActivity) getActivity();
		if (mainActivity != null) {
			Debug.LogMessage("PlayerTabSearchFragment - youTubeSearch");

			if(fromBegin)
			{
				// A fresh search must send no page token so that the first page is returned.
				nextPageToken = null;
			}

			loadingInProgress = true;
			swipeRefreshLayoutSearch.setRefreshing(true);

			// The token is read here, so a later page continues from the token the previous
			// search stored, and a fresh search sends null.
			final String pageToken = nextPageToken;
			// Captured per request so the posted Runnable can tell whether a newer search has been
			// started since.
			final int requestNumber = ++searchNumber;
			new Thread() {
				public void run() {
					// The same YouTubeSearch instance is read again on the main thread for its
					// next page token, so the token belongs to this request's result.
					final YouTubeSearch youTubeSearch = new YouTubeSearch(mainActivity);
					final ArrayList<SearchItem> searchResults = youTubeSearch.search(keywords, pageToken);

					// Handler needed to fix error java.lang.RuntimeException: Only the original thread that created a view hierarchy can touch its views.
					handlerYouTubeSearch.post(new Runnable() {
						@Override
						public void run() {
							// a search started since: its result is the one shown
							if (requestNumber != searchNumber) {
								return;
							}

							// Save next page token
							nextPageToken = youTubeSearch.getNextPageToken();
							Debug.LogMessage("PlayerTabSearchFragment - youTubeSearch, nextPageToken after result: " + nextPageToken);

							// Set data
							setListData(searchResults, fromBegin);
						}
					});
				}
			}.start();
		}
	}

	/**
	 * Runs on the main thread, via the Handler post in youTubeSearch. A later page is appended
	 * only when an adapter already exists; a first page or a new search builds a new adapter,
	 * which discards the old rows.
	 */
	public void setListData(ArrayList<SearchItem> listItems, final boolean fromBegin) {
		final MainActivity mainActivity = (MainActivity) getActivity();
		if (mainActivity != null) {
			swipeRefreshLayoutSearch.setRefreshing(false);

			if (expandedListViewSearch.getAdapter() != null && !fromBegin) {
				Debug.LogMessage("PlayerTabSearchFragment - setListData, adapter is NOT null");
				PlayerTabSearchListAdapter adapter = (PlayerTabSearchListAdapter) expandedListViewSearch.getAdapter();
				adapter.addAll(listItems);
			}
			else
			{
				Debug.LogMessage("PlayerTabSearchFragment - setListData, adapter is null");
				PlayerTabSearchListAdapter adapter = new PlayerTabSearchListAdapter(mainActivity, listItems, addLikeClickListener);
				// Gives the adapter a back-reference to this fragment.
				adapter.playerTabSearchFragment = this;
				expandedListViewSearch.setAdapter(adapter);
			}

			// Data list is not empty so we can turn off flag to get data from server
			if (DeviceInfo.isNetworkEnabled(mainActivity) && listItems.size() != 0) {
				loadingInProgress = false;
			}
		}
	}


	// //////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Server functions

	private void saveVote(final int position, final SearchItem searchItem) {
		final MainActivity mainActivity = (MainActivity) getActivity();
		if (mainActivity != null) {
			final PartyPlayerApplication partyPlayerApplication = (PartyPlayerApplication) mainActivity.getApplication();

			JSONObject jsonRequest = new JSONObject();
			try {
				jsonRequest.put("player_id", playerItem.player_id);
				jsonRequest.put("session_id", playerItem.session_id);
				// The source type is always sent as "YOUTUBE", since every item comes from the
				// YouTube search.
				jsonRequest.put("type", "YOUTUBE");
				jsonRequest.put("song", searchItem.getTitle());
				jsonRequest.put("id", searchItem.getId());
				jsonRequest.put("thumbnail_url", searchItem.getThumbnailURL());
				jsonRequest.put("duration", searchItem.getDuration());
			} catch (Exception ignore) {}

			Response.Listener<String> responseListener = new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					// The activity is fetched again because the fragment may be detached by the
					// time the response arrives; in that case the response is ignored.
					final MainActivity mainActivity = (MainActivity) getActivity();
					if (mainActivity != null) {
						try {
							progressDialogSaveVote.dismiss();
						} catch (Exception ignore) {}

						Debug.LogMessage("PlayerTabSearchFragment - saveVote -> responseListener, response: " + response);

						try {
							// A body that is not valid JSON, or that lacks "result" or "data",
							// throws a JSONException and ends in the unknown-error snackbar below.
							JSONObject jsonResponse = new JSONObject(response);

							Snackbar snackbar;
							View snackbarView;

							// Only an added vote or song marks the row liked; an ended session or
							// a repeated vote only shows its snackbar. A data value not listed
							// here shows no snackbar.
							if (jsonResponse.getString("result").equals("1"))
							{
								if (jsonResponse.getString("data").equals("DATA_SONG_VOTE__VOTE_ADDED") || jsonResponse.getString("data").equals("DATA_SONG_VOTE__SONG_ADDED")) {
									searchItem.setLiked(true);
								}

								// The item is written back whether or not it was marked liked, so
								// the row redraws from the current item state.
								if (expandedListViewSearch.getAdapter() != null) {
									PlayerTabSearchListAdapter adapter = (PlayerTabSearchListAdapter) expandedListViewSearch.getAdapter();
									adapter.setItem(position, searchItem);
								}

								// Check data field
								if (jsonResponse.getString("data").equals("DATA_SONG_VOTE__SESSION_ENDED")) {
									snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_vote_session_ended), Snackbar.LENGTH_LONG);
									snackbarView = snackbar.getView();
									snackbarView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_warning));
									snackbar.show();
								} else if (jsonResponse.getString("data").equals("DATA_SONG_VOTE__ALREADY_VOTE")) {
									snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_vote_already_vote), Snackbar.LENGTH_LONG);
									snackbarView = snackbar.getView();
									snackbarView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_warning));
									snackbar.show();
								} else if (jsonResponse.getString("data").equals("DATA_SONG_VOTE__SONG_ALREADY_ADDED")) {
									snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_vote_song_already_added), Snackbar.LENGTH_LONG);
									snackbarView = snackbar.getView();
									snackbarView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_warning));
									snackbar.show();
								} else if (jsonResponse.getString("data").equals("DATA_SONG_VOTE__VOTE_ADDED") || jsonResponse.getString("data").equals("DATA_SONG_VOTE__SONG_ADDED")){
									snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_vote_success), Snackbar.LENGTH_LONG);
									snackbarView = snackbar.getView();
									snackbarView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_success));
									snackbar.show();
								}
							} else {
								// Any "result" other than "1" counts as a failure, whatever "data"
								// holds.
								snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_vote_unknown_error), Snackbar.LENGTH_LONG);
								snackbarView = snackbar.getView();
								snackbarView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_error));
								snackbar.show();
							}
						} catch (JSONException ex) {
							Debug.LogMessage("PlayerTabNextSongsFragment - saveVote -> responseListener, exception:");
							Debug.LogError(ex);

							Snackbar snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_vote_unknown_error), Snackbar.LENGTH_LONG);
							View snackbarView = snackbar.getView();
							snackbarView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_error));
							snackbar.show();
						}
					}
				}
			};

			// Called for network failures and error responses; it shows the same unknown-error
			// snackbar as a failed result.
			Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					final MainActivity mainActivity = (MainActivity) getActivity();
					if (mainActivity != null) {
						try {
							progressDialogSaveVote.dismiss();
						} catch (Exception ignore) {}

						Debug.LogMessage("PlayerTabSearchFragment - saveVote -> responseErrorListener:");
						Debug.LogMessage(error.toString());

						Snackbar snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_vote_unknown_error), Snackbar.LENGTH_LONG);
						View snackbarView = snackbar.getView();
						snackbarView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_error));
						snackbar.show();
					}
				}
			};

			// The outcome of the request reaches this fragment only through the two listeners.
			RequestManager.saveVote(mainActivity, mainActivity.getApplicationContext(), partyPlayerApplication, jsonRequest, responseListener, responseErrorListener);
		}
	}
}
