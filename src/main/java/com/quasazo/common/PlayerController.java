/*
 * Drives the player screen's header and its embedded YouTube player for one player, showing an
 * owner (admin) header when playerItem.isOwner is 1 and a visitor (client) header otherwise.
 * Server calls made through RequestManager (current song, next song, vote, favorite, new session,
 * queue bind) answer with JSON whose "result" field is checked for "1"; successful answers update
 * the shared playerItem and the current playlistItem, then refresh the header text, like button
 * and stat counters. Local broadcasts for added votes, song changes and session changes feed the
 * same refresh methods. YouTube callbacks mirror play and pause into playerState and request the
 * next song when a video ends. initLayout and initFragment set up the role-specific views and
 * receivers, setViewpager builds the song tabs, and onDestroy releases the YouTube player.
 */
package com.quasazo.common;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.quasazo.adapter.ViewPagerPlayerAdapter;
import com.quasazo.app.MainActivity;
import com.quasazo.app.PartyPlayerApplication;
import com.quasazo.app.R;
import com.quasazo.backgroundworker.FixedNotificationService;
import com.quasazo.config.Config;
import com.quasazo.config.PlayerStateType;
import com.quasazo.customview.SlidingTabLayout;
import com.quasazo.fragment.PlayerFragment;
import com.quasazo.fragment.PlayerTabNextSongsFragment;
import com.quasazo.fragment.PlayerTabPreviousSongsFragment;
import com.quasazo.model.PlayerItem;
import com.quasazo.model.PlaylistItem;

import eu.gsottbauer.equalizerview.EqualizerView;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the header views of both roles; only the set that matches playerItem.isOwner is made
 * visible and updated, so every role-specific method branches on isOwner == 1 in the same way.
 */
public class PlayerController {
    /**
     * Shared model of the player, its session and the song the server last reported; responses and
     * receivers write into it, and after a new session its jsonData is handed to
     * MainActivity.reCreatePlayerFragment.
     */
    public PlayerItem playerItem;
    private MainActivity mainActivity;
    private final PlayerFragment playerFragment;
    private LinearLayout linearLayoutHeaderAdmin;
    private LinearLayout linearLayoutHeaderClient;
    private TextView textViewAdminPlayerSessionInfo;
    private ImageButton imageButtonPlayerStatePlayPause, imageButtonPlayerStateNext;
    private LinearLayout linearLayoutAdminPlayerStat;
    private TextView textViewAdminPlayerStat;
    private LinearLayout linearLayoutAdminSongStat;
    private TextView textViewAdminVotes;
    private ImageButton imageButtonAdminSongLike;
    private TextView textViewClientPlayerSessionInfo;
    private EqualizerView equalizerViewClientHeader;
    private LinearLayout linearLayoutClientPlayerStat;
    private TextView textViewClientPlayerStat;
    private LinearLayout linearLayoutClientSongStat;
    private TextView textViewClientVotes;
    private ImageButton imageButtonClientSongLike;
    /**
     * Current song entry, or null when no song is known. It is cleared at the start of
     * getPlayerCurrentSong and getNextSongAndSendMQMessage, and also when a fetched item has
     * playlist_id 0, so readers must check it for null.
     */
    private PlaylistItem playlistItem;
    private YouTubePlayer youTubePlayer;
    /**
     * Video id from the last onLoaded callback; playSong compares it with the song's id to choose
     * between play() and loadVideo().
     */
    private String youTubePlayerLoadedVideoId;
    /**
     * Null until setPlayerState or pauseSong first assigns it; initAdminFragment sets it to PAUSED
     * for owners.
     */
    private PlayerStateType playerState;
    private ProgressDialog progressDialogSaveVote;
    /**
     * Posts snackbars 600 ms after a save response so they appear after the progress dialog has
     * been dismissed.
     */
    private Handler showSnackBarHandler;
    private ProgressDialog progressDialogSaveFavorite;
    private ProgressDialog progressDialogSaveNewSession;
    /**
     * Dialog returned by alert.show() in showCreateNewSessionDialog; dismissed by the premium link
     * and by a successful save of a new session.
     */
    private AlertDialog alertDialogCreateNewSession;
    private ViewPager viewPagerPlayer;
    private SlidingTabLayout slidingTabLayoutPlayerTitle;
    private ViewPagerPlayerAdapter viewPagerPlayerAdapter;
    private Handler tabActivateHandler;
    /**
     * Most recently created tab worker thread; every new page selection waits for the previous
     * worker to terminate before starting its own.
     */
    private Thread pageSelectedThread;
    /**
     * Position of the tab that was last activated: -1 for none yet, 0 for the previous-songs tab,
     * 1 for the next-songs tab.
     */
    private int oldSelectedTabPosition;

    /**
     * Counts a vote broadcast: the session total always rises by one, then the song count rises
     * only on whichever item carries the voted song id. Example: playerItem.song_id 7 and extra 7
     * raise playerItem.playlist_votes and show the song stat from player data; extra 9 with
     * playlistItem.song_id 9 raises playlistItem instead; any other id changes only the session
     * total.
     */
    public BroadcastReceiver voteAddedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Add vote to player header hct
            playerItem.session_votes++;
            refreshHeaderPlayerStat();

            // Add vote to player header hcs
            Bundle bundle = intent.getExtras();
            // The player's own song id is tested first, so when playerItem and playlistItem hold
            // the same song only playerItem's count increases.
            if (bundle.getInt("INTENT_EXTRA_SONG_ID") == playerItem.song_id) {
                playerItem.playlist_votes++;
                refreshHeaderSongStat(true);
            } else if (playlistItem != null && bundle.getInt("INTENT_EXTRA_SONG_ID") == playlistItem.song_id) {
                playlistItem.playlist_votes++;
                refreshHeaderSongStat(false);
            }
        }
    };

    /**
     * Attached to the like button only while the song is shown as not liked;
     * setCurrentSongLiked(true) removes it, so one tap leads to at most one vote request from the
     * header.
     */
    private View.OnClickListener imageButtonSongLikeOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveVote();
        }
    };

    /**
     * Toggles on playerState: PAUSED plays, while PLAYING or a still-null state pauses. Passing
     * false makes playSong and pauseSong also drive the YouTube player, not only the icon.
     */
    private View.OnClickListener imageButtonPlayerStatePlayPauseOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (playerState == PlayerStateType.PAUSED) {
                playSong(playlistItem, false);
            } else {
                pauseSong(playlistItem, false);
            }
        }
    };

    /**
     * Removed by getNextSongAndSendMQMessage while its request runs and re-attached by the
     * response or error callback, so taps during the request do nothing.
     */
    private View.OnClickListener imageButtonPlayerStateNextOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            getNextSongAndSendMQMessage();
        }
    };

    /**
     * Registered only in initClientFragment; each song-change broadcast refetches the current song
     * with init false, so the client header is redrawn from playlistItem.
     */
    public BroadcastReceiver songChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            getPlayerCurrentSong(false);
        }
    };

    /**
     * Events coming from the player itself pass fromYouTubePlayer true, so only the button icon
     * and playerState follow the player and no play() or pause() call goes back into it. A stop is
     * treated the same as a pause; buffering and seeking are ignored.
     */
    public YouTubePlayer.PlaybackEventListener playbackEventListener = new YouTubePlayer.PlaybackEventListener() {

        @Override
        public void onPlaying() {
            playSong(playlistItem, true);
        }

        @Override
        public void onPaused() {
            pauseSong(playlistItem, true);
        }

        @Override
        public void onStopped() {
            pauseSong(playlistItem, true);
        }

        @Override
        public void onBuffering(boolean b) {

        }

        @Override
        public void onSeekTo(int newPositionMillis) {

        }
    };

    /**
     * Records the id of each loaded video for playSong and requests the next song whenever a video
     * finishes; the other player states are ignored.
     */
    private YouTubePlayer.PlayerStateChangeListener playerStateChangeListener = new YouTubePlayer.PlayerStateChangeListener() {
        @Override
        public void onLoading() {

        }

        @Override
        public void onLoaded(final String videoId) {
            youTubePlayerLoadedVideoId = videoId;
        }

        @Override
        public void onAdStarted() {

        }

        @Override
        public void onVideoStarted() {

        }

        @Override
        public void onVideoEnded() {
                // Clears playlistItem and asks the server for the next song; the response's
                // refreshHeader(false) cues it and, for an owner whose state is still PLAYING,
                // starts it, which keeps playback going from song to song.
                getNextSongAndSendMQMessage();
        }

        @Override
        public void onError(YouTubePlayer.ErrorReason errorReason) {

        }
    };

    /**
     * Stores the initialized player and attaches both listeners; until this runs youTubePlayer is
     * null and every player call elsewhere is skipped by a null check or caught.
     */
    public YouTubePlayer.OnInitializedListener youTubeInitializedListener = new YouTubePlayer.OnInitializedListener() {
        @Override
        public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer player, boolean wasRestored) {
            // Only a fresh player, not a restored one, is stored and given listeners.
            if (!wasRestored) {
                youTubePlayer = player;

                // PlaybackEventListerners
                youTubePlayer.setPlaybackEventListener(playbackEventListener);

                // PlayerStateChangelistener
                youTubePlayer.setPlayerStateChangeListener(playerStateChangeListener);

                // The video is cued only when a song is already known at initialization.
                // cueVideo prepares the video without starting it.
                if (playlistItem != null) {
                    // Cue video
                    youTubePlayer.cueVideo(playlistItem.song_youtube_id);
                }
            }
        }

        // On failure youTubePlayer stays null, so playSong, pauseSong and refreshAdminHeader make
        // no player calls and onDestroy's release attempt is caught.
        @Override
        public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {

        }
    };

    /**
     * Takes the new session id from the broadcast and rebuilds the tabs with the pager and tab
     * strip stored by setViewpager; those two fields stay null until setViewpager has run once.
     */
    public BroadcastReceiver sessionChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();

            playerItem.session_id = bundle.getInt("INTENT_EXTRA_SESSION_ID");

            setViewpager(viewPagerPlayer, slidingTabLayoutPlayerTitle);
        }
    };

    /**
     * Only stores the given views and model and creates the handlers; receivers, listeners and
     * requests are set up later by initLayout, initFragment, setViewpager and the refresh methods.
     */
    public PlayerController(MainActivity mainActivity, PlayerFragment playerFragment, PlayerItem playerItem, LinearLayout linearLayoutHeaderAdmin, LinearLayout linearLayoutHeaderClient,
                            TextView textViewAdminPlayerSessionInfo,
                            ImageButton imageButtonPlayerStatePlayPause,
                            ImageButton imageButtonPlayerStateNext,
                            LinearLayout linearLayoutAdminPlayerStat,
                            TextView textViewAdminPlayerStat,
                            LinearLayout linearLayoutAdminSongStat,
                            TextView textViewAdminVotes,
                            ImageButton imageButtonAdminSongLike,
                            TextView textViewClientPlayerSessionInfo,
                            EqualizerView equalizerViewClientHeader,
                            LinearLayout linearLayoutClientPlayerStat,
                            TextView textViewClientPlayerStat,
                            LinearLayout linearLayoutClientSongStat,
                            TextView textViewClientVotes,
                            ImageButton imageButtonClientSongLike) {
        this.mainActivity = mainActivity;
        this.playerFragment = playerFragment;
        this.playerItem = playerItem;

        this.linearLayoutHeaderAdmin = linearLayoutHeaderAdmin;
        this.linearLayoutHeaderClient = linearLayoutHeaderClient;

        this.textViewAdminPlayerSessionInfo = textViewAdminPlayerSessionInfo;
        this.imageButtonPlayerStatePlayPause = imageButtonPlayerStatePlayPause;
        this.imageButtonPlayerStateNext = imageButtonPlayerStateNext;
        this.linearLayoutAdminPlayerStat = linearLayoutAdminPlayerStat;
        this.textViewAdminPlayerStat = textViewAdminPlayerStat;
        this.linearLayoutAdminSongStat = linearLayoutAdminSongStat;
        this.textViewAdminVotes = textViewAdminVotes;
        this.imageButtonAdminSongLike = imageButtonAdminSongLike;

        this.textViewClientPlayerSessionInfo = textViewClientPlayerSessionInfo;
        this.equalizerViewClientHeader = equalizerViewClientHeader;
        this.linearLayoutClientPlayerStat = linearLayoutClientPlayerStat;
        this.textViewClientPlayerStat = textViewClientPlayerStat;
        this.linearLayoutClientSongStat = linearLayoutClientSongStat;
        this.textViewClientVotes = textViewClientVotes;
        this.imageButtonClientSongLike = imageButtonClientSongLike;

        // A Handler made with no arguments binds to the looper of the constructing thread, so the
        // delayed snackbars and tab activations run on that thread.
        showSnackBarHandler = new Handler();

        tabActivateHandler = new Handler();
        // Starting at -1 makes the first page selection skip tabInactivate, since no tab was
        // active before it.
        oldSelectedTabPosition = -1;
    }

    /**
     * isOwner 1 selects the owner header; any other value, including 0, selects the client header.
     */
    public void initLayout() {
        // Create the layout of player
        if (playerItem.isOwner == 1) {
            initAdminLayout();
        } else {
            initClientLayout();
        }
    }

    private void initAdminLayout() {
        // Set admin header visible
        linearLayoutHeaderAdmin.setVisibility(View.VISIBLE);
        linearLayoutHeaderClient.setVisibility(View.GONE);
    }

    private void initClientLayout() {
        // Set client header visble
        linearLayoutHeaderAdmin.setVisibility(View.GONE);
        linearLayoutHeaderClient.setVisibility(View.VISIBLE);
    }

    /**
     * Registers the vote receiver for both roles, then sets up the role. An owner whose session_id
     * is 0 has no session yet and is shown the create dialog without a cancel button.
     */
    public void initFragment() {
        // Broadcast receiver for vote added
        LocalBroadcastManager.getInstance(mainActivity.getApplicationContext()).registerReceiver(voteAddedReceiver, new IntentFilter("INTENT_PLAYER_VOTE_ADDED"));

        // Init the admin or client fragment
        if (playerItem.isOwner == 1) {
            initAdminFragment();

            // When session is new (0)
            if (playerItem.session_id == 0) {
                // With false the dialog cannot be closed by back or an outside tap; it closes
                // through its create button or the premium link.
                showCreateNewSessionDialog(false);
            }
        } else {
            initClientFragment();
        }
    }

    /**
     * Builds the create-session dialog: a line about remaining sessions or purchase state, a
     * premium link, a name field preset to a date, an optional cancel button and a create button
     * that validates through initSaveNewSession.
     */
    public void showCreateNewSessionDialog(boolean allowCancel) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity, R.style.Dialog);

        alert.setCancelable(allowCancel);

        alert.setTitle(R.string.player_dialog_create_new_session_title);

        // Get dialog layout
        View dialog = View.inflate(mainActivity, R.layout.dialog_create_new_session, null);

        // Get textviews
        final TextView textViewCreateNewSessionAvailableNewSessionNumber = (TextView) dialog.findViewById(R.id.textViewCreateNewSessionAvailableNewSessionNumber);
        // purchaseExpired is compared with the current Unix time. Positive and still in the future
        // shows the unlimited text with the expiry date; exactly 0 shows only the count; anything
        // else, a past or negative time, shows the count plus an expired-on date. Example:
        // purchaseExpired 0 and availableNewSession 3 give just "3".
        if (playerItem.purchaseExpired > 0 && playerItem.purchaseExpired > DeviceInfo.getUnixTimestampUTC0()) {
            String message = mainActivity.getString(R.string.player_dialog_create_new_session_unlimited);
            // "\r\n" puts the expiry line under the first line in the same text view.
            message += "\r\n";
            message += mainActivity.getString(R.string.player_dialog_create_new_session_purchase_expire, DeviceInfo.getDateFromUnixTimestamp(mainActivity, playerItem.purchaseExpired));
            textViewCreateNewSessionAvailableNewSessionNumber.setText(message);
        } else if (playerItem.purchaseExpired == 0) {
            textViewCreateNewSessionAvailableNewSessionNumber.setText(String.valueOf(playerItem.availableNewSession));
        } else {
            String message = String.valueOf(playerItem.availableNewSession);
            message += "\r\n";
            message += mainActivity.getString(R.string.player_dialog_create_new_session_purchase_expired, DeviceInfo.getDateFromUnixTimestamp(mainActivity, playerItem.purchaseExpired));

            textViewCreateNewSessionAvailableNewSessionNumber.setText(message);
        }

        // Tapping the description closes this dialog and opens the premium screen; the dismiss
        // uses the field assigned by alert.show() at the end of this method, which has run before
        // any tap is possible.
        final TextView textViewCreateNewSessionAvailableNewSessionNumberDescription = (TextView) dialog.findViewById(R.id.textViewCreateNewSessionAvailableNewSessionNumberDescription);
        textViewCreateNewSessionAvailableNewSessionNumberDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialogCreateNewSession.dismiss();

                mainActivity.addPremiumFragment(new Bundle());
            }
        });

        // Get edittext PlaylistName, and preset the text
        final EditText editTextPlaylistName = (EditText) dialog.findViewById(R.id.editTextPlaylistName);
        // The name field starts with a date string built by DeviceInfo from a timestamp, so the
        // create button can be pressed without typing.
        String defaultName = DeviceInfo.getDateFromUnixTimestamp(mainActivity, DeviceInfo.getDateUnixTimestampUTC0());
        editTextPlaylistName.setText(defaultName);

        alert.setView(dialog);

        // The cancel button exists only when cancelling is allowed, matching setCancelable above.
        if (allowCancel == true) {
            alert.setNegativeButton(R.string.player_dialog_create_new_session_button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
        }

        // Setup save button
        alert.setPositiveButton(R.string.player_dialog_create_new_session_button_create, new DialogInterface.OnClickListener() {
            // AlertDialog closes itself after a button click, so when initSaveNewSession rejects
            // the input only its toast remains and the dialog is not shown again by this code.
            public void onClick(DialogInterface dialog, int whichButton) {
                initSaveNewSession(editTextPlaylistName.getText().toString());
            }
        });

        // show() returns the dialog, kept so the premium link and the save response can dismiss it
        // later.
        alertDialogCreateNewSession = alert.show();
    }

    /**
     * Checks run in order: no sessions left, whatever purchaseExpired holds, then an empty name;
     * only input passing both reaches saveNewSession. Example: availableNewSession 2 and an empty
     * name give the name-required toast, while availableNewSession 0 gives the no-session toast
     * even when a purchase is still active.
     */
    private void initSaveNewSession(String playlistName) {
        if (playerItem.purchaseExpired > 0 && playerItem.purchaseExpired <= DeviceInfo.getUnixTimestampUTC0() && playerItem.availableNewSession == 0) {
            // No more new sessions available
            Toast.makeText(mainActivity, mainActivity.getString(R.string.player_dialog_create_new_session_no_available_new_session), Toast.LENGTH_LONG).show();
        } else if (playerItem.availableNewSession == 0) {
            // No more new sessions available
            Toast.makeText(mainActivity, mainActivity.getString(R.string.player_dialog_create_new_session_no_available_new_session), Toast.LENGTH_LONG).show();
        } else if (TextUtils.isEmpty(playlistName)) {
            // Playlistname is required
            Toast.makeText(mainActivity, mainActivity.getString(R.string.player_dialog_create_new_session_playlist_name_required), Toast.LENGTH_LONG).show();
        } else {
            // Save the new session
            saveNewSession(playlistName);
        }
    }

    /**
     * Sends player_id and playlist_name, shows a non-cancelable progress dialog until either
     * callback dismisses it, and on success writes the new session into playerItem and its
     * jsonData before asking MainActivity to rebuild the player screen.
     */
    private void saveNewSession(String playlistName) {
        PartyPlayerApplication app = (PartyPlayerApplication) mainActivity.getApplication();

        JSONObject data = new JSONObject();
        // A JSONException from put is swallowed, so the request is sent with whatever keys were
        // added before it.
        try {
            data.put("player_id", playerItem.player_id);
            data.put("playlist_name", playlistName);
        } catch (Exception ex) {
        }

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String responseJSON) {
                Debug.LogMessage("PlayerTController - saveNewSession -> responseListener, response: " + responseJSON);
                try {
                    // Dismissal is wrapped so a dialog that is already gone cannot stop the
                    // response from being handled.
                    progressDialogSaveNewSession.dismiss();
                } catch (Exception ex) {

                }

                try {
                    JSONObject responseObject = new JSONObject(responseJSON);

                    // With result "1", data is either an error code string or, for a created
                    // session, an object; getJSONObject on the data key is only reached after both
                    // error codes have been ruled out.
                    if (responseObject.getString("result").equals("1")) {
                        // Set the like display song like be default
                        setCurrentSongLiked(true);

                        // Check response data
                        if (responseObject.getString("data").equals("DATA_INVALID_PLAYER_ID")) {
                            Toast.makeText(mainActivity, mainActivity.getString(R.string.player_dialog_create_new_session_invalid_player), Toast.LENGTH_LONG).show();
                        } else if (responseObject.getString("data").equals("DATA_NEW_SESSION__NEED_PURCHASE")) {
                            Toast.makeText(mainActivity, mainActivity.getString(R.string.player_dialog_create_new_session_need_purchase), Toast.LENGTH_LONG).show();
                        } else {
                            // Session added
                            try {
                                // Remove dialog create new session
                                alertDialogCreateNewSession.dismiss();
                            } catch (Exception ex) {

                            }

                            // Set data on the playerObject
                            final JSONObject jsonObjectData = responseObject.getJSONObject("data");
                            // The new session starts with the server's id and begin time, and end
                            // time, votes and song are reset to 0, so the rebuilt screen shows an
                            // open session with no song.
                            playerItem.session_id = jsonObjectData.getInt("session_id");
                            playerItem.session_begin_time = jsonObjectData.getInt("begin_time");
                            playerItem.session_end_time = 0;
                            playerItem.session_votes = 0;
                            playerItem.song_id = 0;

                            // The rebuilt screen reads the player from jsonData
                            playerItem.jsonData.put("session_id", playerItem.session_id);
                            playerItem.jsonData.put("session_begin_time", playerItem.session_begin_time);
                            playerItem.jsonData.put("session_end_time", 0);
                            playerItem.jsonData.put("session_votes", 0);
                            playerItem.jsonData.put("song_id", 0);

                            // Set the playlistTabs
                            mainActivity.reCreatePlayerFragment(playerItem);
                        }
                    } else {
                        // Any result other than "1" shows the generic create-session error.
                        Toast.makeText(mainActivity, mainActivity.getString(R.string.player_dialog_create_new_session_unknown_error), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException ex) {
                    Debug.LogMessage("PlayerTController - saveNewSession -> responseListener, exception:");
                    Debug.LogError(ex);

                    Toast.makeText(mainActivity, mainActivity.getString(R.string.snackbar_message_save_vote_unknown_error), Toast.LENGTH_LONG).show();
                }
            }
        };

        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    progressDialogSaveNewSession.dismiss();
                } catch (Exception ex) {

                }

                Debug.LogMessage("PlayerController - saveNewSession -> responseErrorListener:");
                Debug.LogMessage(error.toString());

                Toast.makeText(mainActivity, mainActivity.getString(R.string.snackbar_message_save_vote_unknown_error), Toast.LENGTH_LONG).show();
            }
        };

        // A new dialog is created for each call and stored in the field, so the callbacks dismiss
        // whichever dialog the field holds when the response arrives.
        progressDialogSaveNewSession = new ProgressDialog(mainActivity, R.style.Dialog);
        progressDialogSaveNewSession.setCancelable(false);
        progressDialogSaveNewSession.setMessage(mainActivity.getString(R.string.dialog_message_save_new_session));
        progressDialogSaveNewSession.show();
        RequestManager.saveNewSession(mainActivity, mainActivity.getApplicationContext(), app, data, responseListener, responseErrorListener);
    }

    /**
     * Resets the per-session tab data, stores the pager and tab strip for later rebuilds, attaches
     * a fresh adapter and a page listener, links the tab strip and selects page 1. The listener
     * activates a tab only after its fragment exists and after the previous selection has
     * finished.
     */
    public void setViewpager(ViewPager viewPagerPlayer, SlidingTabLayout slidingTabLayoutPlayerTitle) {
        // Reset the static fields for playerTabs
        mainActivity.playerTabNextSongsFragmentExpandedListViewNextSongs = null;
        mainActivity.playerTabNextSongsFragmentItems = null;
        mainActivity.playerTabNextSongsFragmentIds = "";

        mainActivity.playerTabPreviousSongsFragmentExpandedListViewPreviousSongs = null;
        mainActivity.playerTabPreviousSongsFragmentItems = null;
        mainActivity.playerTabPreviousSongsFragmentLastBeginTime = "";
        mainActivity.playerTabPreviousSongsFragmentIds = "";

        // Clearing the sessionChanged mark for this player means initClientFragment will not
        // rebuild the tabs again until the mark is set anew.
        PartyPlayerApplication app = (PartyPlayerApplication) mainActivity.getApplication();

        // Reset the sessionChanged value
        app.localVariable.resetSessionChanged(playerItem.player_id);

        // Save the viewpager in local variable
        this.viewPagerPlayer = viewPagerPlayer;
        this.slidingTabLayoutPlayerTitle = slidingTabLayoutPlayerTitle;

        // The adapter uses the PlayerFragment's child fragment manager, so the tab fragments
        // belong to that fragment.
        viewPagerPlayerAdapter = new ViewPagerPlayerAdapter(playerFragment.getChildFragmentManager(), mainActivity, playerItem);
        viewPagerPlayer.setAdapter(viewPagerPlayerAdapter);

        // When a page is selected, inactivate the old tab and activate the new one
        viewPagerPlayer.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            // Runs each selection on a worker thread that waits for the selected tab's fragment,
            // inactivates the old tab, records the new position and posts the activation. A second
            // starter thread delays that worker until the previous worker has terminated, so
            // selections are handled one at a time in the order they happened. synchronized keeps
            // two selections from swapping pageSelectedThread at once.
            @Override
            public synchronized void onPageSelected(final int position) {
                Debug.LogMessage("PlayerController - setViewpager, OnPageChangeListener -> onPageSelected, position: " + position);

                // The previous worker is captured before the field is replaced, so the starter
                // thread below can wait on it.
                final Thread previousPageSelectedThread = pageSelectedThread;
                // When the adapter's fragments are null the worker ends at once, without
                // inactivating the old tab or activating a new one.
                pageSelectedThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Wait until fragment is created, when current tab exist
                        if (viewPagerPlayerAdapter.fragments != null) {
                            boolean waitingToTabCreate = true;
                            while (waitingToTabCreate == true) {
                                // Polls every 200 ms until the adapter holds a fragment at the
                                // selected position; only then is the old tab handled and the new
                                // one scheduled.
                                if (viewPagerPlayerAdapter.fragments.get(position) != null) {
                                    // Step out while loop, tab is activated
                                    waitingToTabCreate = false;

                                    // Inactivate tab oldtab is set
                                    if (oldSelectedTabPosition > -1) {
                                        // A missing fragment or a failed cast is caught, and the
                                        // old tab is then left without tabInactivate.
                                        try {
                                            // Position 0 holds a PlayerTabPreviousSongsFragment
                                            // and position 1 a PlayerTabNextSongsFragment, as the
                                            // casts here and below require.
                                            if (oldSelectedTabPosition == 0) {
                                                PlayerTabPreviousSongsFragment playerTabPreviousSongsFragment = (PlayerTabPreviousSongsFragment) viewPagerPlayerAdapter.fragments.get(oldSelectedTabPosition);
                                                playerTabPreviousSongsFragment.tabInactivate(mainActivity);
                                            } else if (oldSelectedTabPosition == 1) {
                                                PlayerTabNextSongsFragment playerTabNextSongsFragment = (PlayerTabNextSongsFragment) viewPagerPlayerAdapter.fragments.get(oldSelectedTabPosition);
                                                playerTabNextSongsFragment.tabInactivate(mainActivity);
                                            }
                                        } catch (Exception ex) {
                                            // Don't do anythink fragment doesn't exist
                                        }
                                    }

                                    // Create the new oldpos
                                    oldSelectedTabPosition = position;

                                    // Init the list view of next tab
                                    if (position == 0) {
                                        // Activation is posted through tabActivateHandler with a
                                        // 500 ms delay, so tabActivate runs on the handler's
                                        // thread instead of this worker, and the fragment is
                                        // fetched again when the runnable runs.
                                        tabActivateHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                PlayerTabPreviousSongsFragment playerTabPreviousSongsFragment = (PlayerTabPreviousSongsFragment) viewPagerPlayerAdapter.fragments.get(0);
                                                playerTabPreviousSongsFragment.tabActivate(mainActivity);
                                            }
                                        }, 500);
                                    } else if (position == 1) {
                                        tabActivateHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                PlayerTabNextSongsFragment playerTabNextSongsFragment = (PlayerTabNextSongsFragment) viewPagerPlayerAdapter.fragments.get(1);
                                                playerTabNextSongsFragment.tabActivate(mainActivity);
                                            }
                                        }, 500);
                                    }
                                } else {
                                    try {
                                        Debug.LogMessage("PlayerController - setViewpager, OnPageChangeListener -> onPageSelected, waiting for fragment create, sleep(200), position: " + position);
                                        // Sleeps 200 ms between checks; an interrupt is swallowed
                                        // and the loop simply checks again.
                                        Thread.sleep(200);
                                    } catch (Exception ex) {
                                        // Don't do anythink exception thread.sleep
                                    }
                                }
                            }
                        }
                    }
                });
                // Final copy of the new worker for the starter thread, which must not read the
                // field because a later selection may already have replaced it.
                final Thread currentPageSelectedThread = pageSelectedThread;

                // Starter thread: it keeps the UI callback short by doing the waiting off it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean waitingToThreadTerminated = true;
                        while (waitingToThreadTerminated == true) {
                            // A null previous worker, as on the first selection, or a terminated
                            // one lets the new worker start at once. Example: selecting 1, 0 and 1
                            // quickly starts the third worker only after the second ends, and the
                            // second only after the first.
                            if (previousPageSelectedThread != null && previousPageSelectedThread.getState() != Thread.State.TERMINATED) {
                                try {
                                    Thread.sleep(200);
                                } catch (Exception ex) {
                                    // Don't do anything, Thread.sleep exception
                                }
                            } else {
                                waitingToThreadTerminated = false;
                            }
                        }

                        // Each worker is started only here and only once, as a Thread can be
                        // started a single time.
                        currentPageSelectedThread.start();
                    }
                }).start();
            }
        });

        // Fix the tablayout
        slidingTabLayoutPlayerTitle.setViewPager(viewPagerPlayer);

        // Set the current selected tab
        int selectPageIndex = 1;

        // Set page count in viewpager
        viewPagerPlayer.setOffscreenPageLimit(1);

        // Page 1 is the next-songs tab; keeping one offscreen page holds the neighboring tab in
        // memory. When this changes the current page, the listener above handles it like a swipe.
        viewPagerPlayer.setCurrentItem(selectPageIndex);
    }

    /**
     * Leaves both owner buttons without listeners and sets PAUSED with the play icon;
     * refreshAdminHeader attaches the listeners once the current song is known.
     */
    private void initAdminFragment() {
        Debug.LogMessage("PlayerController - initAdminFragment");
        // Admin send message request button
        imageButtonPlayerStatePlayPause.setOnClickListener(null);
        imageButtonPlayerStatePlayPause.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.player_play));
        setPlayerState(PlayerStateType.PAUSED);

        imageButtonPlayerStateNext.setOnClickListener(null);
    }

    /**
     * Listens for song and session changes, and rebuilds the tabs when the app marked this
     * player's session as changed; that rebuild uses the pager and tab strip stored by an earlier
     * setViewpager call.
     */
    private void initClientFragment() {
        // Broadcast receiver for song change
        LocalBroadcastManager.getInstance(mainActivity.getApplicationContext()).registerReceiver(songChangedReceiver, new IntentFilter("INTENT_PLAYER_SONG_CHANGED"));

        // Broadcast receiver for session change
        LocalBroadcastManager.getInstance(mainActivity.getApplicationContext()).registerReceiver(sessionChangedReceiver, new IntentFilter("INTENT_PLAYER_SESSION_CHANGED"));

        // Check if session is changed destroy the old playertabs and create new
        PartyPlayerApplication app = (PartyPlayerApplication) mainActivity.getApplication();
        // A value above 0 means the session changed; setViewpager resets it afterwards.
        if (app.localVariable.getSessionChanged(playerItem.player_id) > 0) {
            // Setup viewpaer
            setViewpager(viewPagerPlayer, slidingTabLayoutPlayerTitle);
        }
    }

    /**
     * Marks the song as not liked first so that each role's header can set it back to liked from
     * vote_id; then the role header, the session stat and the song stat are redrawn.
     * fromPlayerData chooses whether song data comes from playerItem or from playlistItem.
     */
    public void refreshHeader(boolean fromPlayerData) {
        // Set like display as not like, the role's header sets it liked from vote_id
        setCurrentSongLiked(false);

        // Refresh player header
        if (playerItem.isOwner == 1) {
            refreshAdminHeader(fromPlayerData);
        } else {
            refreshClientHeader(fromPlayerData);
        }

        // Refresh header player stat
        refreshHeaderPlayerStat();

        // Refresh header song stat
        refreshHeaderSongStat(fromPlayerData);
    }

    /**
     * When the player was never initialized, release() throws a NullPointerException, which is
     * caught and logged here.
     */
    public void onDestroy() {
        try {
            youTubePlayer.release();
            youTubePlayer = null;
        } catch (Exception ex) {
            Debug.LogMessage("PlayerController - onDestroy, exception:");
            Debug.LogError(ex);
        }
    }

    /**
     * Re-attaches both owner buttons, then branches on whether a real song is current. With a song
     * it cues it, shows its title, sets the like state from the song's vote_id and keeps playing
     * if already PLAYING; without one it cues a random default video, shows blinking no-song text,
     * drops to PAUSED and takes the like state from playerItem.
     */
    private void refreshAdminHeader(boolean fromPlayerData) {
        if (playerState != null) {
            Debug.LogMessage("PlayerController - refreshAdminHeader, playerState: " + playerState.getValue());
        } else {
            Debug.LogMessage("PlayerController - refreshAdminHeader, playerState IS NULL ");
        }
        // If main header was visible cleared animation
        textViewAdminPlayerSessionInfo.clearAnimation();

        Debug.LogMessage("PlayerController - refreshAdminHeader, fromPlayerData: " + fromPlayerData);

        textViewAdminPlayerSessionInfo.setVisibility(View.GONE);
        imageButtonPlayerStatePlayPause.setOnClickListener(imageButtonPlayerStatePlayPauseOnClickListener);
        imageButtonPlayerStateNext.setOnClickListener(imageButtonPlayerStateNextOnClickListener);

        // A non-null playlistItem with song_id 0 is treated as having no song.
        if (playlistItem != null && playlistItem.song_id > 0) {
            Debug.LogMessage("PlayerController - refreshAdminHeader, playlistItem is NOT null");

            // cueVideo prepares the song without starting it; playback starts only through
            // playSong below or the play button.
            if (youTubePlayer != null) {
                // Cue the song
                youTubePlayer.cueVideo(playlistItem.song_youtube_id);
            }
            textViewAdminPlayerSessionInfo.setText(playlistItem.song_song);

            // Check if user is liked
            if (playlistItem.vote_id > 0) {
                setCurrentSongLiked(true);
            } else {
                setCurrentSongLiked(false);
            }

            // When is already Playing start song because it is lead from the next
            if (playerState == PlayerStateType.PLAYING) {
                // playSong with false calls play() when the loaded id already equals this song's
                // id, otherwise loadVideo(), which loads and starts the new song.
                playSong(playlistItem, false);
            }
        } else {
            if (youTubePlayer != null) {
                Debug.LogMessage("PlayerController - refreshAdminHeader, load video from default");
                // Get one random playlistid
                String youtubeIds[] = Config.DEFAULT_YOUTUBE_VIDEO_IDS.split(",");

                // The index ranges from 0 to length - 1 of the comma-split default ids; with 4 ids
                // it is one of 0 to 3.
                Random rn = new Random();
                int rand_num = rn.nextInt(youtubeIds.length);
                String randomYoutubeId = youtubeIds[rand_num];

                // Cue the song
                youTubePlayer.cueVideo(randomYoutubeId);

                // Set textview for display no song
                textViewAdminPlayerSessionInfo.setVisibility(View.VISIBLE);
                textViewAdminPlayerSessionInfo.setText(mainActivity.getString(R.string.player_session_admin_no_song));

                // Start blinking animation for textiew
                Animation anim = new AlphaAnimation(0.1f, 1.0f);
                // Alpha moves between 0.1 and 1.0 every 450 ms and reverses forever; the
                // clearAnimation call at the top of this method stops it on the next refresh.
                anim.setDuration(450); //You can manage the blinking time with this parameter
                anim.setStartOffset(0);
                anim.setRepeatMode(Animation.REVERSE);
                anim.setRepeatCount(Animation.INFINITE);
                textViewAdminPlayerSessionInfo.startAnimation(anim);
            }

            // With no song the header cannot stay in PLAYING, so the state and icon return to
            // paused.
            if (playerState == PlayerStateType.PLAYING) {
                setPlayerState(PlayerStateType.PAUSED);
                imageButtonPlayerStatePlayPause.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.player_play));
            }

            // Without a playlistItem the liked state comes from playerItem's vote_id.
            if (playerItem.vote_id > 0) {
                setCurrentSongLiked(true);
            } else {
                setCurrentSongLiked(false);
            }
        }
    }

    /**
     * Picks the client header text: no session when session_id is not above 0; with
     * fromPlayerData, ended, waiting or the playing song from playerItem's times and song_id;
     * otherwise the song or waiting text by playlistItem; and ended when there is no playlistItem
     * and an end time exists. In the remaining case the text is left as it was. The stat line is
     * always rewritten.
     */
    private void refreshClientHeader(boolean fromPlayerData) {
        if (playerItem.session_id > 0) {
            if (fromPlayerData == true) {
                if (playerItem.session_end_time == 0) {
                    if (playerItem.song_id > 0) {
                        // The equalizer bars move only while a song is shown and stop for every
                        // other state.
                        equalizerViewClientHeader.animateBars();
                        textViewClientPlayerSessionInfo.setText(playerItem.song_song);
                        textViewClientPlayerSessionInfo.setTextColor(ContextCompat.getColor(mainActivity, R.color.player_song_text_color));

                        // Check if user is liked
                        if (playerItem.vote_id > 0) {
                            setCurrentSongLiked(true);
                        } else {
                            setCurrentSongLiked(false);
                        }
                    } else {
                        equalizerViewClientHeader.stopBars();
                        textViewClientPlayerSessionInfo.setText(mainActivity.getString(R.string.player_session_started_shortly));
                        textViewClientPlayerSessionInfo.setTextColor(ContextCompat.getColor(mainActivity, R.color.players_list_item_label_now_playing_text_color));
                    }
                } else {
                    equalizerViewClientHeader.stopBars();
                    textViewClientPlayerSessionInfo.setText(mainActivity.getString(R.string.player_session_ended));
                    textViewClientPlayerSessionInfo.setTextColor(ContextCompat.getColor(mainActivity, R.color.players_list_item_label_now_playing_text_color));
                }
            } else if (playlistItem != null) {
                if (playlistItem.song_id > 0) {
                    equalizerViewClientHeader.animateBars();
                    textViewClientPlayerSessionInfo.setText(playerItem.song_song);
                    textViewClientPlayerSessionInfo.setTextColor(ContextCompat.getColor(mainActivity, R.color.player_song_text_color));

                    // Check if user is liked
                    if (playlistItem.vote_id > 0) {
                        setCurrentSongLiked(true);
                    } else {
                        setCurrentSongLiked(false);
                    }
                } else {
                    equalizerViewClientHeader.stopBars();
                    textViewClientPlayerSessionInfo.setText(mainActivity.getString(R.string.player_session_started_shortly));
                    textViewClientPlayerSessionInfo.setTextColor(ContextCompat.getColor(mainActivity, R.color.players_list_item_label_now_playing_text_color));
                }
            } else if (playerItem.session_end_time > 0) {
                equalizerViewClientHeader.stopBars();
                textViewClientPlayerSessionInfo.setText(mainActivity.getString(R.string.player_session_ended));
                textViewClientPlayerSessionInfo.setTextColor(ContextCompat.getColor(mainActivity, R.color.players_list_item_label_now_playing_text_color));
            }
        } else {
            equalizerViewClientHeader.stopBars();
            textViewClientPlayerSessionInfo.setText(mainActivity.getString(R.string.player_no_session));
            textViewClientPlayerSessionInfo.setTextColor(ContextCompat.getColor(mainActivity, R.color.players_list_item_label_no_session_text_color));
        }

        // Fills the stat line with visitors and session votes, each formatted by
        // DeviceInfo.formatNumber with 0 as its second argument.
        textViewClientPlayerStat.setText(mainActivity.getString(R.string.players_list_label_stat, DeviceInfo.formatNumber(playerItem.session_visitors, 0).toString(), DeviceInfo.formatNumber(playerItem.session_votes, 0).toString()));
    }

    /**
     * Redraws the session stat for the current role and flashes its background.
     */
    public void refreshHeaderPlayerStat() {
        if (playerItem.isOwner == 1) {
            refreshAdminHeaderPlayerStat();
        } else {
            refreshClientHeaderPlayerStat();
        }
    }

    private void refreshAdminHeaderPlayerStat() {
        // Same visitors and votes line as the client header, written into the owner's view.
        textViewAdminPlayerStat.setText(mainActivity.getString(R.string.players_list_label_stat, DeviceInfo.formatNumber(playerItem.session_visitors, 0).toString(), DeviceInfo.formatNumber(playerItem.session_votes, 0).toString()));

        // Play blink on linearLayoutAdminPlayerStat
        ObjectAnimator colorFade = ObjectAnimator.ofObject(linearLayoutAdminPlayerStat, "backgroundColor", new ArgbEvaluator(), 0x80FFFFFF, Color.TRANSPARENT);
        // The background fades from white at alpha 0x80 (128 of 255) to transparent over 1.5 s,
        // flashing the block each time it is refreshed.
        colorFade.setDuration(1500);
        colorFade.start();
    }

    private void refreshClientHeaderPlayerStat() {
        textViewClientPlayerStat.setText(mainActivity.getString(R.string.players_list_label_stat, DeviceInfo.formatNumber(playerItem.session_visitors, 0).toString(), DeviceInfo.formatNumber(playerItem.session_votes, 0).toString()));

        // Play blink on linearLayoutClientPlayerStat
        ObjectAnimator colorFade = ObjectAnimator.ofObject(linearLayoutClientPlayerStat, "backgroundColor", new ArgbEvaluator(), 0x80FFFFFF, Color.TRANSPARENT);
        colorFade.setDuration(1500);
        colorFade.start();
    }

    /**
     * Redraws the song vote count for the current role; fromPlayerData reads playerItem, otherwise
     * playlistItem or 0 when it is null.
     */
    public void refreshHeaderSongStat(boolean fromPlayerData) {
        if (playerItem.isOwner == 1) {
            refreshAdminHeaderSongStat(fromPlayerData);
        } else {
            refreshClientHeaderSongStat(fromPlayerData);
        }
    }

    /**
     * Also rewrites the session stat text, without flashing it, so a count changed just before
     * this call shows up here. Example: fromPlayerData false and no playlistItem shows 0 votes.
     */
    private void refreshAdminHeaderSongStat(boolean fromPlayerData) {
        textViewAdminPlayerStat.setText(mainActivity.getString(R.string.players_list_label_stat, DeviceInfo.formatNumber(playerItem.session_visitors, 0).toString(), DeviceInfo.formatNumber(playerItem.session_votes, 0).toString()));
        if (fromPlayerData == true) {
            textViewAdminVotes.setText(DeviceInfo.formatNumber(playerItem.playlist_votes, 0).toString());
        } else if (playlistItem != null) {
            textViewAdminVotes.setText(DeviceInfo.formatNumber(playlistItem.playlist_votes, 0).toString());
        } else {
            textViewAdminVotes.setText(DeviceInfo.formatNumber(0, 0).toString());
        }

        // Play blink on linearLayoutAdminSongStat
        ObjectAnimator colorFade = ObjectAnimator.ofObject(linearLayoutAdminSongStat, "backgroundColor", new ArgbEvaluator(), 0x80FFFFFF, Color.TRANSPARENT);
        colorFade.setDuration(1500);
        colorFade.start();
    }

    /**
     * Client version of the song stat, with the same source order: playerItem, then playlistItem,
     * then 0.
     */
    private void refreshClientHeaderSongStat(boolean fromPlayerData) {
        textViewClientPlayerStat.setText(mainActivity.getString(R.string.players_list_label_stat, DeviceInfo.formatNumber(playerItem.session_visitors, 0).toString(), DeviceInfo.formatNumber(playerItem.session_votes, 0).toString()));
        if (fromPlayerData == true) {
            textViewClientVotes.setText(DeviceInfo.formatNumber(playerItem.playlist_votes, 0).toString());
        } else if (playlistItem != null) {
            textViewClientVotes.setText(DeviceInfo.formatNumber(playlistItem.playlist_votes, 0).toString());
        } else {
            textViewClientVotes.setText(DeviceInfo.formatNumber(0, 0).toString());
        }

        // Play blink on linearLayoutClientSongStat
        ObjectAnimator colorFade = ObjectAnimator.ofObject(linearLayoutClientSongStat, "backgroundColor", new ArgbEvaluator(), 0x80FFFFFF, Color.TRANSPARENT);
        colorFade.setDuration(1500);
        colorFade.start();
    }

    /**
     * Clears playlistItem before requesting, so until the response arrives readers see no song.
     * Only the first item of the answer is used; its session and song fields are copied into
     * playerItem, and the finally block refreshes the header and stats even when parsing failed.
     */
    public void getPlayerCurrentSong(final boolean init) {
        PartyPlayerApplication app = (PartyPlayerApplication) mainActivity.getApplication();

        JSONObject data = new JSONObject();
        try {
            data.put("player_id", playerItem.player_id);
        } catch (Exception ex) {
        }

        // Destroy the old playlistitem
        playlistItem = null;

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String responseJSON) {
                Debug.LogMessage("PlayerController - getPlayerCurrentSong -> responseListener, response: " + responseJSON);
                try {
                    JSONObject responseObject = new JSONObject(responseJSON);

                    if (responseObject.getString("result").equals("1")) {
                        // First get data object
                        final JSONObject jsonObjectData = responseObject.getJSONObject("data");

                        if (jsonObjectData.has("items")) {
                            // Get all items
                            final JSONArray jsonArrayItems = jsonObjectData.getJSONArray("items");

                            // Check items to loop
                            if (jsonArrayItems.length() > 0) {
                                // The bound is 1, so only index 0 is read; the length check above
                                // guarantees it exists.
                                for (int i = 0; i < 1; i++) {
                                    final JSONObject jsonObjecPlaylistItem = (JSONObject) jsonArrayItems.get(i);
                                    playlistItem = new PlaylistItem(jsonObjecPlaylistItem);

                                    // Alter the playerItem
                                    playerItem.session_id = playlistItem.session_id;
                                    playerItem.session_begin_time = playlistItem.session_begin_time;
                                    playerItem.session_end_time = playlistItem.session_end_time;
                                    playerItem.session_visitors = playlistItem.session_visitors;
                                    playerItem.session_votes = playlistItem.session_votes;
                                    playerItem.song_id = playlistItem.song_id;
                                    playerItem.song_song = playlistItem.song_song;

                                    // An item with playlist_id 0 still updates playerItem above,
                                    // but playlistItem is cleared so the header falls back to
                                    // playerItem's data.
                                    if (playlistItem.playlist_id == 0) {
                                        playlistItem = null;
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException ex) {
                    Debug.LogMessage("PlayerController - getPlayerCurrentSong -> responseListener, exception:");
                    Debug.LogError(ex);
                } finally {
                    // Owner on init with no song asks the server for the next song, whose response
                    // refreshes the header; otherwise the owner header is drawn from playlistItem.
                    // A client reads playerItem on init and playlistItem after a song change.
                    if (playerItem.isOwner == 1) {
                        // Getnext of init and playlistItem is null, else refresh header
                        if (init == true && playlistItem == null) {
                            getNextSongAndSendMQMessage();
                        } else {
                            refreshHeader(false);
                        }
                    } else {
                        if (init == true) {
                            refreshHeader(true);
                        } else {
                            refreshHeader(false);
                        }
                    }

                    // Set stats
                    if (playlistItem == null) {
                        // With no playlistItem the song stat is read from playerItem; otherwise
                        // from playlistItem.
                        refreshHeaderPlayerStat();
                        refreshHeaderSongStat(true);
                    } else {
                        refreshHeaderPlayerStat();
                        refreshHeaderSongStat(false);
                    }
                }
            }
        };

        // A failed request is only logged; playlistItem stays null and the header is not redrawn.
        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Debug.LogMessage("PlayerFragment - getPlayerCurrentSong -> responseErrorListener:");
                Debug.LogMessage(error.toString());
            }
        };

        RequestManager.getPlayerCurrentSong(mainActivity, mainActivity.getApplicationContext(), app, data, responseListener, responseErrorListener);
    }

    /**
     * Asks the server to bind this player's queue, then on result "1" starts
     * FixedNotificationService with the start type, player id, session id and owner flag. The
     * finally block redraws the header from player data after any response, while a network error
     * is only logged.
     */
    public void queueBindToExchange() {
        PartyPlayerApplication app = (PartyPlayerApplication) mainActivity.getApplication();

        JSONObject data = new JSONObject();
        try {
            data.put("player_id", playerItem.player_id);
        } catch (Exception ex) {
        }

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String responseJSON) {
                Debug.LogMessage("PlayerController - queueBindToExchange -> responseListener, response: " + responseJSON);
                try {
                    JSONObject responseObject = new JSONObject(responseJSON);

                    // Only result "1" starts the notification service; any other result goes
                    // straight to the header refresh.
                    if (responseObject.getString("result").equals("1")) {
                        // Start the fixed notification service
                        Intent intent = new Intent(mainActivity, FixedNotificationService.class);
                        intent.putExtra(FixedNotificationService.FIXED_NOTIFICATION_INTENT_TYPE_KEY, FixedNotificationService.FIXED_NOTIFICATION_INTENT_TYPE_START);
                        intent.putExtra(FixedNotificationService.FIXED_NOTIFICATION_PLAYER_ID_KEY, playerItem.player_id);
                        intent.putExtra(FixedNotificationService.FIXED_NOTIFICATION_SESSION_ID_KEY, playerItem.session_id);
                        intent.putExtra(FixedNotificationService.FIXED_NOTIFICATION_IS_OWNER_KEY, playerItem.isOwner);
                        FixedNotificationService.sendDataToService(mainActivity, intent);
                    }
                } catch (JSONException ex) {
                    Debug.LogMessage("PlayerController - queueBindToExchange -> responseListener, exception:");
                    Debug.LogError(ex);
                } finally {
                    // Runs even when the response could not be parsed, so the header always
                    // reflects playerItem after a response.
                    refreshHeader(true);
                }
            }
        };

        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Debug.LogMessage("PlayerController - queueBindToExchange -> responseErrorListener:");
                Debug.LogMessage(error.toString());
            }
        };

        RequestManager.queueBindToExchange(mainActivity, mainActivity.getApplicationContext(), app, data, responseListener, responseErrorListener);
    }

    /**
     * Clears the current song and blocks the next button, then requests the next song for this
     * player and session. When the answer's current_song has a playlist_id it becomes playlistItem
     * and its session and song fields are copied into playerItem; the finally block restores the
     * button and redraws the header. A network error restores the button only.
     */
    public void getNextSongAndSendMQMessage() {
        Debug.LogMessage("PlayerController - getNextSongAndSendMQMessage");
        Debug.LogMessage("PlayerController - getNextSongAndSendMQMessage -> playerState:" + playerState.getValue());

        // Disable button until request is finish
        playlistItem = null;
        // Taps during the request do nothing; both callbacks re-attach the listener.
        imageButtonPlayerStateNext.setOnClickListener(null);

        PartyPlayerApplication app = (PartyPlayerApplication) mainActivity.getApplication();

        JSONObject data = new JSONObject();
        try {
            data.put("player_id", playerItem.player_id);
            data.put("session_id", playerItem.session_id);
        } catch (Exception ex) {
        }

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String responseJSON) {
                Debug.LogMessage("PlayerController - getNextSongAndSendMQMessage -> responseListener, response: " + responseJSON);
                try {
                    JSONObject responseObject = new JSONObject(responseJSON);

                    if (responseObject.getString("result").equals("1")) {
                        // First get data object
                        final JSONObject jsonObjectData = responseObject.getJSONObject("data");

                        // Get song object
                        JSONObject jsonObjectCurrentSong = jsonObjectData.getJSONObject("current_song");

                        // A current_song without playlist_id leaves playlistItem null, so
                        // refreshHeader shows the no-song state, which for an owner cues a default
                        // video.
                        if (jsonObjectCurrentSong.has("playlist_id")) {
                            playlistItem = new PlaylistItem(jsonObjectCurrentSong);

                            // Alter the playerItem
                            playerItem.session_id = playlistItem.session_id;
                            playerItem.session_begin_time = playlistItem.session_begin_time;
                            playerItem.session_end_time = playlistItem.session_end_time;
                            playerItem.session_visitors = playlistItem.session_visitors;
                            playerItem.session_votes = playlistItem.session_votes;
                            playerItem.song_id = playlistItem.song_id;
                            playerItem.song_song = playlistItem.song_song;
                        }
                    }
                } catch (JSONException ex) {
                    Debug.LogMessage("PlayerController - getNextSongAndSendMQMessage -> responseListener, exception:");
                    Debug.LogError(ex);
                } finally {
                    // Enable button when request is finished
                    imageButtonPlayerStateNext.setOnClickListener(imageButtonPlayerStateNextOnClickListener);
                    Debug.LogMessage("PlayerController - getNextSongAndSendMQMessage -> responseListener, finally playerState:" + playerState.getValue());
                    // For an owner this cues the new song and, when playerState is still PLAYING,
                    // starts it.
                    refreshHeader(false);
                }
            }
        };

        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Enable button when request is finished
                imageButtonPlayerStateNext.setOnClickListener(imageButtonPlayerStateNextOnClickListener);

                Debug.LogMessage("PlayerController - getNextSongAndSendMQMessage -> responseErrorListener:");
                Debug.LogMessage(error.toString());
            }
        };

        RequestManager.getNextSongAndSendMQMessage(mainActivity, mainActivity.getApplicationContext(), app, data, responseListener, responseErrorListener);
    }

    /**
     * Three cases: with a song and a player, set PLAYING and, unless the call came from the
     * player, play or load the song; with no song, play a video the player already has or else
     * request the next song; with a song but no player, nothing happens. The playlistItem
     * parameter is the one passed in, not the field. synchronized keeps the state and icon updates
     * of concurrent calls from interleaving.
     */
    private synchronized void playSong(PlaylistItem playlistItem, boolean fromYouTubePlayer) {
        if (playlistItem != null && youTubePlayer != null) {
            imageButtonPlayerStatePlayPause.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.player_state_paused));
            setPlayerState(PlayerStateType.PLAYING);

            // Start the song when is not from playbackEventListener
            if (fromYouTubePlayer == false) {
                Debug.LogMessage("PlayerController - playSong, youTubePlayerLoadedVideoId: " + youTubePlayerLoadedVideoId + ", song_youtube_id: " + playlistItem.song_youtube_id);
                // Example: loaded id "a" and song id "a" resume with play(); loaded id "a" or none
                // and song id "b" call loadVideo("b").
                if (TextUtils.isEmpty(youTubePlayerLoadedVideoId) == false && youTubePlayerLoadedVideoId.equals(playlistItem.song_youtube_id)) {
                    // Start the song
                    youTubePlayer.play();
                } else {
                    // Load video
                    youTubePlayer.loadVideo(playlistItem.song_youtube_id);
                }
            }
        } else if (playlistItem == null) {
            // Check if default video ID is loaded
            if (youTubePlayer != null && youTubePlayer.getDurationMillis() > 0) {
                // A positive duration means the player already holds a video, such as a default
                // one cued by refreshAdminHeader, so that video is played instead of asking the
                // server.
                imageButtonPlayerStatePlayPause.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.player_state_paused));
                setPlayerState(PlayerStateType.PLAYING);

                // Start the song
                youTubePlayer.play();
            } else {
                getNextSongAndSendMQMessage();
            }
        }
    }

    /**
     * With a song and a player, set PAUSED and pause the player unless the event came from it;
     * with no song, the same happens only when the player holds a video with positive duration.
     * With a song but no player, nothing happens.
     */
    private synchronized void pauseSong(PlaylistItem playlistItem, boolean fromYouTubePlayer) {
        if (playlistItem != null && youTubePlayer != null) {
            imageButtonPlayerStatePlayPause.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.player_play));
            setPlayerState(PlayerStateType.PAUSED);

            // Pause the song when is not from playbackEventListener
            if (fromYouTubePlayer == false) {
                youTubePlayer.pause();
            }
        } else if (youTubePlayer != null && youTubePlayer.getDurationMillis() > 0) {
            imageButtonPlayerStatePlayPause.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.player_play));
            // Sets the field directly, so unlike setPlayerState no log line is written for this
            // change.
            playerState = PlayerStateType.PAUSED;

            // Pause the song when is not from playbackEventListener
            if (fromYouTubePlayer == false) {
                youTubePlayer.pause();
            }
        }
    }

    /**
     * Builds the vote body from playlistItem when set, else from playerItem, and shows a
     * non-cancelable progress dialog until either callback dismisses it. A parsed response shows
     * its snackbar 600 ms later; a network error shows one at once.
     */
    private void saveVote() {
        PartyPlayerApplication app = (PartyPlayerApplication) mainActivity.getApplication();

        JSONObject data = new JSONObject();
        try {
            data.put("player_id", playerItem.player_id);
            data.put("session_id", playerItem.session_id);
            // The song source is always sent as "YOUTUBE".
            data.put("type", "YOUTUBE");
            if (playlistItem != null) {
                data.put("song", playlistItem.song_song);
                data.put("id", playlistItem.song_youtube_id);
                data.put("thumbnail_url", playlistItem.song_youtube_thumbnail_url);
                data.put("duration", playlistItem.song_length);
            } else {
                data.put("song", playerItem.song_song);
                data.put("id", playerItem.song_youtube_id);
                data.put("thumbnail_url", playerItem.song_youtube_thumbnail_url);
                data.put("duration", playerItem.song_length);
            }
        } catch (Exception ex) {
        }

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String responseJSON) {
                Debug.LogMessage("PlayerTController - saveVote -> responseListener, response: " + responseJSON);
                try {
                    progressDialogSaveVote.dismiss();
                } catch (Exception ex) {

                }

                Snackbar snackbar = null;
                try {
                    JSONObject responseObject = new JSONObject(responseJSON);

                    if (responseObject.getString("result").equals("1")) {
                        // Any result "1", including the session-ended, already-voted and
                        // already-added warnings, shows the song as liked and removes the like
                        // listener.
                        setCurrentSongLiked(true);

                        // Check response data
                        if (responseObject.getString("data").equals("DATA_SONG_VOTE__SESSION_ENDED")) {
                            snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_vote_session_ended), Snackbar.LENGTH_LONG);
                            snackbar.getView().setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_warning));
                        } else if (responseObject.getString("data").equals("DATA_SONG_VOTE__ALREADY_VOTE")) {
                            snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_vote_already_vote), Snackbar.LENGTH_LONG);
                            snackbar.getView().setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_warning));
                        } else if (responseObject.getString("data").equals("DATA_SONG_VOTE__SONG_ALREADY_ADDED")) {
                            snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_vote_song_already_added), Snackbar.LENGTH_LONG);
                            snackbar.getView().setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_warning));
                        } else if (responseObject.getString("data").equals("DATA_SONG_VOTE__VOTE_ADDED") || responseObject.getString("data").equals("DATA_SONG_VOTE__SONG_ADDED")) {
                            // A new vote and a newly added song are both counted as success and
                            // raise the counts below.
                            snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_vote_success), Snackbar.LENGTH_LONG);
                            snackbar.getView().setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_success));

                            // Adjust the votes
                            refreshHeaderPlayerStat();

                            // The session total goes to playerItem, which the header's stat line
                            // reads; the song's own count to playlistItem when it is set.
                            if (playlistItem != null) {
                                // refreshHeaderPlayerStat ran before this increment, but
                                // refreshHeaderSongStat rewrites the same stat text afterwards.
                                // Example: session_votes 10 shows 10 first, then 11 once the song
                                // stat is redrawn.
                                playerItem.session_votes += 1;
                                playlistItem.playlist_votes += 1;
                                refreshHeaderSongStat(false);
                            } else {
                                playerItem.session_votes += 1;
                                playerItem.playlist_votes += 1;
                                refreshHeaderSongStat(true);
                            }
                        }
                    } else {
                        snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_vote_unknown_error), Snackbar.LENGTH_LONG);
                        snackbar.getView().setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_error));
                    }
                } catch (JSONException ex) {
                    Debug.LogMessage("PlayerTController - saveVote -> responseListener, exception:");
                    Debug.LogError(ex);

                    snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_vote_unknown_error), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_error));
                } finally {
                    if (snackbar != null) {
                        final Snackbar finalSnackbar = snackbar;

                        // The 600 ms delay runs through showSnackBarHandler; a response with no
                        // matching data code leaves snackbar null and shows nothing.
                        showSnackBarHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finalSnackbar.show();
                            }
                        }, 600);
                    }
                }
            }
        };

        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    progressDialogSaveVote.dismiss();
                } catch (Exception ex) {

                }

                Debug.LogMessage("PlayerController - saveVote -> responseErrorListener:");
                Debug.LogMessage(error.toString());

                // Network errors show the error snackbar at once, without the delay used for
                // parsed responses.
                Snackbar snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_vote_unknown_error), Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_error));
                snackbar.show();
            }
        };

        // A new dialog is stored for each vote, so the callbacks dismiss whichever dialog the
        // field holds when they run.
        progressDialogSaveVote = new ProgressDialog(mainActivity, R.style.Dialog);
        progressDialogSaveVote.setCancelable(false);
        progressDialogSaveVote.setMessage(mainActivity.getString(R.string.dialog_message_save_vote_player_header));
        progressDialogSaveVote.show();
        RequestManager.saveVote(mainActivity, mainActivity.getApplicationContext(), app, data, responseListener, responseErrorListener);
    }

    /**
     * Liked shows the filled icon with no listener, so the header cannot send a second vote; not
     * liked shows the outline icon with the vote listener. Only the current role's button is
     * changed.
     */
    private void setCurrentSongLiked(boolean liked) {
        if (liked == true) {
            if (playerItem.isOwner == 1) {
                imageButtonAdminSongLike.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.song_liked));
                imageButtonAdminSongLike.setOnClickListener(null);
            } else {
                imageButtonClientSongLike.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.song_liked));
                imageButtonClientSongLike.setOnClickListener(null);
            }
        } else {
            if (playerItem.isOwner == 1) {
                imageButtonAdminSongLike.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.song_like));
                imageButtonAdminSongLike.setOnClickListener(imageButtonSongLikeOnClickListener);
            } else {
                imageButtonClientSongLike.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.song_like));
                imageButtonClientSongLike.setOnClickListener(imageButtonSongLikeOnClickListener);
            }
        }
    }

    /**
     * Stores 1 or 0 in fav_id; manageFavorite reads that value to choose its progress message.
     */
    private void setPlayerIsFavorite(boolean favorite) {
        if (favorite == true) {
            playerItem.fav_id = 1;
        } else {
            playerItem.fav_id = 0;
        }
    }

    /**
     * Every change to playerState except the one in pauseSong goes through here and is logged;
     * state must not be null because getValue() is called on it.
     */
    private void setPlayerState(PlayerStateType state) {
        Debug.LogMessage("PlayerController - setPlayerState, state: " + state.getValue());
        playerState = state;
    }

    /**
     * Sends the requested state as "1" or "0"; fav_id changes only after result "1". Success and
     * failure snackbars are delayed 600 ms like the vote ones, while a network error shows its
     * snackbar at once.
     */
    public void manageFavorite(final boolean favorite) {
        PartyPlayerApplication app = (PartyPlayerApplication) mainActivity.getApplication();

        JSONObject data = new JSONObject();
        try {
            data.put("player_id", playerItem.player_id);
            data.put("favorite", favorite == true ? "1" : "0");
        } catch (Exception ex) {
        }

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String responseJSON) {
                Debug.LogMessage("PlayerTController - manageFavorite -> responseListener, response: " + responseJSON);
                try {
                    progressDialogSaveFavorite.dismiss();
                } catch (Exception ex) {

                }

                Snackbar snackbar = null;
                try {
                    JSONObject responseObject = new JSONObject(responseJSON);

                    if (responseObject.getString("result").equals("1")) {
                        setPlayerIsFavorite(favorite);

                        if (favorite == true) {
                            snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_favorite_success_add), Snackbar.LENGTH_LONG);
                        } else {
                            snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_favorite_success_remove), Snackbar.LENGTH_LONG);
                        }
                        snackbar.getView().setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_success));
                    } else {
                        snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_favorite_unknown_error), Snackbar.LENGTH_LONG);
                        snackbar.getView().setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_error));
                    }
                } catch (JSONException ex) {
                    Debug.LogMessage("PlayerTController - manageFavorite -> responseListener, exception:");
                    Debug.LogError(ex);

                    snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_favorite_unknown_error), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_error));
                } finally {
                    if (snackbar != null) {
                        final Snackbar finalSnackbar = snackbar;

                        showSnackBarHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finalSnackbar.show();
                            }
                        }, 600);
                    }
                }
            }
        };

        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    progressDialogSaveFavorite.dismiss();
                } catch (Exception ex) {

                }

                Debug.LogMessage("PlayerController - manageFavorite -> responseErrorListener:");
                Debug.LogMessage(error.toString());

                Snackbar snackbar = Snackbar.make(mainActivity.coordinatorLayout, mainActivity.getString(R.string.snackbar_message_save_favorite_unknown_error), Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.snackbar_background_error));
                snackbar.show();
            }
        };

        progressDialogSaveFavorite = new ProgressDialog(mainActivity, R.style.Dialog);
        progressDialogSaveFavorite.setCancelable(false);

        // The message comes from the stored fav_id, not from the favorite argument. Example:
        // fav_id 0 shows the add message even when favorite is false.
        if (playerItem.fav_id == 0) {
            progressDialogSaveFavorite.setMessage(mainActivity.getString(R.string.dialog_message_save_favorite_add));
        } else {
            progressDialogSaveFavorite.setMessage(mainActivity.getString(R.string.dialog_message_save_favorite_remove));
        }
        progressDialogSaveFavorite.show();
        RequestManager.saveFavorite(mainActivity, mainActivity.getApplicationContext(), app, data, responseListener, responseErrorListener);
    }
}
