/*
 * Shows one party player, built from a JSON string in the fragment arguments, with a layout that
 * depends on whether the user is its owner (isOwner == 1) or a client. onCreateView parses that
 * string into playerItem. initLayout then looks up only the chosen role's views, passes them to a
 * new PlayerController together with the other role's fields, and, for owners, starts the embedded
 * YouTube player. After that the controller does the work. onResume registers the fragment with
 * MainActivity and has the controller refresh the header, fetch the current song and call
 * queueBindToExchange. onPause unregisters the controller's receivers and saves the party JSON in
 * the application's local variables, and onDestroy calls the controller's onDestroy.
 */
package com.quasazo.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.quasazo.app.MainActivity;
import com.quasazo.app.PartyPlayerApplication;
import com.quasazo.app.R;
import com.quasazo.backgroundworker.FixedNotificationService;
import com.quasazo.common.Debug;
import com.quasazo.common.PlayerController;
import com.quasazo.config.Config;
import com.quasazo.config.FragmentType;
import com.quasazo.customview.SlidingTabLayout;
import com.quasazo.model.PlayerItem;

import eu.gsottbauer.equalizerview.EqualizerView;

import org.json.JSONObject;

public class PlayerFragment extends Fragment {

    private View contentView;

    /**
     * Rebuilt from the PLAYER_DATA argument on every onCreateView. isOwner picks the layout and
     * jsonData is what onPause saves.
     */
    public PlayerItem playerItem;

    /**
     * Replaced by a new instance on every initLayout run, so a recreated view gets a controller
     * bound to its new views. onPause and onDestroy act on the most recent one.
     */
    public PlayerController playerController;

    //header
    private LinearLayout linearLayoutHeaderAdmin, linearLayoutHeaderClient;

    //player
    //admin
    private TextView textViewAdminPlayerSessionInfo;
    /**
     * Only the owner branch of initLayout assigns this, so for clients it stays null and
     * initLayout skips YouTube initialization.
     */
    private YouTubePlayerSupportFragment youTubePlayerFragment;
    private ImageButton imageButtonPlayerStatePlayPause, imageButtonPlayerStateNext;
    private LinearLayout linearLayoutAdminPlayerStat, linearLayoutAdminSongStat;
    private TextView textViewAdminPlayerStat, textViewAdminVotes;
    private ImageButton imageButtonAdminSongLike;

    //client
    private TextView textViewClientPlayerSessionInfo;
    /**
     * Client only. onPause stops its bars when the fragment leaves the screen.
     */
    private EqualizerView equalizerViewClientHeader;
    private LinearLayout linearLayoutClientPlayerStat, linearLayoutClientSongStat;
    private TextView textViewClientPlayerStat, textViewClientVotes;
    private ImageButton imageButtonClientSongLike;

    //viewpager
    private ViewPager viewPagerPlayer;
    private SlidingTabLayout slidingTabLayoutPlayerTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Debug.LogMessage("PlayerFragment - onCreate");

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Debug.LogMessage("PlayerFragment - onCreateView");

        // The fragment must be created with an arguments Bundle holding PLAYER_DATA as a JSON
        // string. A null Bundle throws here, before the try.
        String playerData = getArguments().getString("PLAYER_DATA");

        // A parse failure is only logged. playerItem then keeps its earlier value, which is null
        // on first creation, and initLayout still runs.
        try {
            JSONObject playerObj = new JSONObject(playerData);
            playerItem = new PlayerItem(playerObj);
            Debug.LogMessage("PlayerFragment - onCreateView, playerData: " + playerData);
        }
        catch (Exception ex) {
            Debug.LogMessage("PlayerFragment - onCreateView, exception:");
            Debug.LogError(ex);
        }

        // attachToRoot is false because the fragment manager attaches the returned view; the
        // container only supplies layout params.
        contentView = inflater.inflate(R.layout.fragment_player, container, false);

        initLayout();

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // getActivity() returns null once the fragment is detached, so each lifecycle method
        // checks it before using MainActivity or the controller.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.setCurrentFragment(this);

            // Runs on every resume, not just the first, so the toolbar, header and current song
            // are refreshed whenever the player returns to the foreground.
            initFragment();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            // The vote receiver is registered for both roles. Only the client branch stops the
            // equalizer and drops the song and session receivers. Each unregister has its own try
            // so one failure does not skip the rest.
            try {
                LocalBroadcastManager.getInstance(mainActivity.getApplicationContext()).unregisterReceiver(playerController.voteAddedReceiver);
            }
            catch (Exception ex) {}
            if (playerItem.isOwner != 1) {
                equalizerViewClientHeader.stopBars();

                try {
                    LocalBroadcastManager.getInstance(mainActivity.getApplicationContext()).unregisterReceiver(playerController.songChangedReceiver);
                }
                catch (Exception ex) {}
                try {
                    LocalBroadcastManager.getInstance(mainActivity.getApplicationContext()).unregisterReceiver(playerController.sessionChangedReceiver);
                }
                catch (Exception ex) {}
            }

            // Passing null here, while initFragment passes playerItem, means the toolbar shows the
            // player's info only between resume and pause.
            mainActivity.setToolbarInfo(FragmentType.PLAYER_FRAGMENT, null);

            //el kell eltárolni az aktuális party adatát
            PartyPlayerApplication partyPlayerApplication = (PartyPlayerApplication) mainActivity.getApplication();
            // Stores the party's JSON under the key constant declared on FixedNotificationService,
            // each time the fragment pauses.
            partyPlayerApplication.localVariable.setString(FixedNotificationService.NOTIFICATION_PLAYER_DATA, playerItem.jsonData.toString());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            // Skipped when already detached, in which case the controller's onDestroy is never
            // called.
            playerController.onDestroy();
        }
    }

    private void initLayout() {
        Debug.LogMessage("PlayerFragment - initLayout");

        MainActivity mainActivity = (MainActivity) getActivity();
        // Returning here leaves this view without looked-up widgets and leaves playerController
        // unassigned.
        if (mainActivity == null) {
            Debug.LogMessage("PlayerFragment - initLayout, mainActivity IS NULL, return!!!");
            return;
        }
        Debug.LogMessage("PlayerFragment - initLayout, mainActivity NOT NULL");

        linearLayoutHeaderAdmin = (LinearLayout) contentView.findViewById(R.id.linearLayoutHeaderAdmin);
        linearLayoutHeaderClient = (LinearLayout) contentView.findViewById(R.id.linearLayoutHeaderClient);

        // Exactly 1 selects the owner (admin) views; 0 or any other value selects the client
        // views.
        if (playerItem.isOwner == 1) {
            textViewAdminPlayerSessionInfo = (TextView) contentView.findViewById(R.id.textViewAdminPlayerSessionInfo);
            textViewAdminPlayerSessionInfo.setTypeface(mainActivity.fontRegular);

            FrameLayout layout = (FrameLayout) contentView.findViewById(R.id.frameLayoutYoutube);
            // The YouTube player is added as a child fragment into frameLayoutYoutube, for owners
            // only; a view rebuilt after rotation or from the back stack keeps the one it has.
            youTubePlayerFragment = (YouTubePlayerSupportFragment) getChildFragmentManager().findFragmentById(R.id.frameLayoutYoutube);
            if (youTubePlayerFragment == null) {
                youTubePlayerFragment = YouTubePlayerSupportFragment.newInstance();
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.add(R.id.frameLayoutYoutube, youTubePlayerFragment).commit();
            }

            imageButtonPlayerStatePlayPause = (ImageButton) contentView.findViewById(R.id.imageButtonPlayerStatePlayPause);
            imageButtonPlayerStateNext = (ImageButton) contentView.findViewById(R.id.imageButtonPlayerStateNext);

            linearLayoutAdminPlayerStat = (LinearLayout) contentView.findViewById(R.id.linearLayoutAdminPlayerStat);
            textViewAdminPlayerStat = (TextView) contentView.findViewById(R.id.textViewAdminPlayerStat);
            textViewAdminPlayerStat.setTypeface(mainActivity.fontRegular);

            linearLayoutAdminSongStat = (LinearLayout) contentView.findViewById(R.id.linearLayoutAdminSongStat);
            textViewAdminVotes = (TextView) contentView.findViewById(R.id.textViewAdminVotes);
            textViewAdminVotes.setTypeface(mainActivity.fontRegular);
            imageButtonAdminSongLike = (ImageButton) contentView.findViewById(R.id.imageButtonAdminSongLike);
        }
        else {
            //client

            textViewClientPlayerSessionInfo = (TextView) contentView.findViewById(R.id.textViewClientPlayerSessionInfo);
            textViewClientPlayerSessionInfo.setTypeface(mainActivity.fontRegular);

            equalizerViewClientHeader = (EqualizerView) contentView.findViewById(R.id.equalizerViewClientHeader);

            linearLayoutClientPlayerStat = (LinearLayout) contentView.findViewById(R.id.linearLayoutClientPlayerStat);
            textViewClientPlayerStat = (TextView) contentView.findViewById(R.id.textViewClientPlayerStat);
            textViewClientPlayerStat.setTypeface(mainActivity.fontRegular);

            linearLayoutClientSongStat = (LinearLayout) contentView.findViewById(R.id.linearLayoutClientSongStat);
            textViewClientVotes = (TextView) contentView.findViewById(R.id.textViewClientVotes);
            textViewClientVotes.setTypeface(mainActivity.fontRegular);
            imageButtonClientSongLike = (ImageButton) contentView.findViewById(R.id.imageButtonClientSongLike);
        }

        // Each field of the role branch not taken keeps whatever it already holds, which is null
        // for a fragment that has only ever had one role. The controller therefore receives nulls
        // for that role's views.
        playerController = new PlayerController(mainActivity, this, playerItem,
                linearLayoutHeaderAdmin, linearLayoutHeaderClient,
                textViewAdminPlayerSessionInfo, imageButtonPlayerStatePlayPause, imageButtonPlayerStateNext,
                linearLayoutAdminPlayerStat, textViewAdminPlayerStat, linearLayoutAdminSongStat, textViewAdminVotes, imageButtonAdminSongLike,
                textViewClientPlayerSessionInfo, equalizerViewClientHeader, linearLayoutClientPlayerStat, textViewClientPlayerStat, linearLayoutClientSongStat,
                textViewClientVotes, imageButtonClientSongLike);

        if (youTubePlayerFragment != null) {
            // Must follow the controller's construction because the listener passed in belongs to
            // it.
            youTubePlayerFragment.initialize(Config.GOOGLE_API_KEY, playerController.youTubeInitializedListener);
        }

        viewPagerPlayer = (ViewPager) contentView.findViewById(R.id.viewPagerPlayer);
        slidingTabLayoutPlayerTitle = (SlidingTabLayout) contentView.findViewById(R.id.slidingTabLayoutPlayerTitle);
        // Tabs share the strip width equally and use the activity's regular font in bold.
        slidingTabLayoutPlayerTitle.setDistributeEvenly(true);
        slidingTabLayoutPlayerTitle.setFont(mainActivity.fontRegular, Typeface.BOLD);

        slidingTabLayoutPlayerTitle.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // The colorizer can be called after the fragment is detached; it then returns a
                // fully transparent indicator.
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity == null) {
                    return Color.TRANSPARENT;
                }
                return ContextCompat.getColor(mainActivity, R.color.indicator_device_viewpager_title);
            }
        });

        LinearLayout linearLayoutPlayerViewpager = (LinearLayout) contentView.findViewById(R.id.linearLayoutPlayerViewpager);

        // The pager and tab strip are handed over before playerController.initLayout runs.
        playerController.setViewpager(viewPagerPlayer, slidingTabLayoutPlayerTitle);

        playerController.initLayout();
    }

    private void initFragment() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.setToolbarInfo(FragmentType.PLAYER_FRAGMENT, playerItem);

            // On each resume the four controller calls run in this fixed order, with true passed
            // to both refreshHeader and getPlayerCurrentSong.
            playerController.refreshHeader(true);

            playerController.getPlayerCurrentSong(true);

            playerController.queueBindToExchange();

            playerController.initFragment();
        }
    }
}
