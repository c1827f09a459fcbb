/*
 * Hosts every screen of the app in one fragment container under a custom toolbar. onCreate may
 * first resend the Firebase token, then builds the toolbar or hands off to MainPermissionActivity,
 * and on first creation shows the main view pager with no back-stack entry; every other screen
 * replaces it and is pushed on the back stack. While resumed, five receivers guarded by the
 * C2D_MESSAGE permission relay network, song, vote and session events to fragments as local
 * broadcasts. setCurrentFragment records the visible fragment, which drives the options menu and
 * the casts in onOptionsItemSelected.
 */
package com.quasazo.app;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.quasazo.backgroundworker.FixedNotificationService;
import com.quasazo.backgroundworker.MyFirebaseInstanceIdService;
import com.quasazo.common.Debug;
import com.quasazo.common.DeviceInfo;
import com.quasazo.config.FragmentType;
import com.quasazo.fragment.MainViewPagerFragment;
import com.quasazo.fragment.PlayerFragment;
import com.quasazo.fragment.PlayerSettingsFragment;
import com.quasazo.fragment.PremiumFragment;
import com.quasazo.fragment.ProfileFragment;
import com.quasazo.model.PlayerItem;
import com.quasazo.model.PlaylistItem;
import com.quasazo.model.Transition;

import java.util.ArrayList;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    /**
     * Item ids shared by onPrepareOptionsMenu, which adds them, and onOptionsItemSelected, which
     * dispatches on them; they must stay distinct from each other and from android.R.id.home.
     */
    public final static int MENU_PLAYER_CREATE_NEW_SESSION = 1;
    public final static int MENU_PLAYER_SETTINGS = 2;
    public final static int MENU_PLAYER_ADD_TO_FAVORITE = 3;
    public final static int MENU_PLAYER_REMOVE_FROM_FAVORITE = 4;
    public final static int MENU_PROFILE = 5;

    /**
     * Both are replaced on every reCreatePlayerFragment call; the delayed runnable dismisses
     * whichever dialog this field holds at the moment it runs.
     */
    private ProgressDialog progressDialogReCreatePlayerFragment = null;
    private Handler reCreatePlayerFragmentHandler = null;

    //layout
    public CoordinatorLayout coordinatorLayout;

    /**
     * Looked up by initLayout; setToolbarInfo shows either linearLayoutDefaultToolbar or
     * linearLayoutPlayerInfo, never both at once.
     */
    private ImageView imageViewLogo;
    private LinearLayout linearLayoutDefaultToolbar;
    private TextView textViewPlayerName;
    private ImageView imageViewCover;
    private LinearLayout linearLayoutPlayerInfo;

    /**
     * Both are loaded from the same Roboto-Regular asset in initLayout.
     */
    public Typeface fontRegular;
    public Typeface fontDigit;

    /**
     * The fragment last passed to setCurrentFragment; player menu ids are only added while it is a
     * PlayerFragment, which is what keeps the PlayerFragment casts in onOptionsItemSelected valid.
     */
    private Fragment currentFragment;

    /**
     * Made visible by onResume when there is no network and by networkChangedReceiver on status
     * "0"; only the receiver hides it.
     */
    private LinearLayout linearLayoutNoNetwork;

    /**
     * Holds the latest intent delivered through onNewIntent.
     */
    private Intent notificationIntent = null;

    //Network change receiver
    private final BroadcastReceiver networkChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both keys must be present or the event is dropped. Worked: NETWORK_STATUS "0" shows
            // the banner; any other value hides it.
            Bundle b = intent.getExtras();
            if (b != null && !b.isEmpty() && b.containsKey("NETWORK_CHANGE") && b.containsKey("NETWORK_STATUS")) {
                Debug.LogMessage("network change recieved: " + b.getString("NETWORK_STATUS"));
                if(b.getString("NETWORK_STATUS").equals("0")) {
                    linearLayoutNoNetwork.setVisibility(View.VISIBLE);
                } else {
                    linearLayoutNoNetwork.setVisibility(View.GONE);
                }
                //sent al fragment
                Intent i = new Intent("NETWORK_CHANGE");
                // The relayed intent carries an empty bundle, so local listeners learn only that
                // the network changed, not the new status.
                Bundle newB = new Bundle();
                i.putExtras(newB);

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
            }
        }
    };

    //song changed receiver
    private final BroadcastReceiver songChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
                // Relayed with the action only; no extras are forwarded.
                Debug.LogMessage("song changed recieved");
                //sent al fragment
                Intent i = new Intent("INTENT_PLAYER_SONG_CHANGED");
                Bundle newB = new Bundle();

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
        }
    };

    //song added receiver
    private final BroadcastReceiver songAddedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            Debug.LogMessage("song added recieved");
            //sent al fragment
            Intent i = new Intent("INTENT_PLAYER_SONG_ADDED");
            // All extras of the incoming broadcast are copied onto the local one, so listeners
            // read the same keys under the same action name.
            i.putExtras(intent.getExtras());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
        }
    };

    //vote added receiver
    private final BroadcastReceiver voteAddedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Debug.LogMessage("vote added recieved");
            //sent al fragment
            Intent i = new Intent("INTENT_PLAYER_VOTE_ADDED");
            // Forwards the vote's extras unchanged, now on the app-local bus.
            i.putExtras(intent.getExtras());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
        }
    };

    //session changed receiver
    private final BroadcastReceiver sessionChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            Debug.LogMessage("session changed recieved");
            //sent al fragment
            Intent i = new Intent("INTENT_PLAYER_SESSION_CHANGED");
            // Forwards the session extras unchanged, like the song and vote receivers.
            i.putExtras(intent.getExtras());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
        }
    };

    /**
     * Cached per list screen: the id string, loaded items and saved layout or list state, kept on
     * the activity so they outlive the fragment being replaced; setCurrentFragment clears only the
     * next-songs set.
     */
    public String playersFragmentIds;
    public ArrayList<PlayerItem> playersFragmentItems;
    public Parcelable playersFragmentLayoutManager;

    public String favoritesFragmentIds;
    public ArrayList<PlayerItem> favoritesFragmentItems;
    public Parcelable favoritesFragmentLayoutManager;

    public String playerTabNextSongsFragmentIds;
    public ArrayList<PlaylistItem> playerTabNextSongsFragmentItems;
    public Parcelable playerTabNextSongsFragmentExpandedListViewNextSongs;

    public String playerTabPreviousSongsFragmentIds;
    public String playerTabPreviousSongsFragmentLastBeginTime;
    public ArrayList<PlaylistItem> playerTabPreviousSongsFragmentItems;
    public Parcelable playerTabPreviousSongsFragmentExpandedListViewPreviousSongs;

    public String playerTabFavoriteSongsFragmentIds;
    public ArrayList<PlaylistItem> playerTabFavoriteSongsFragmentItems;
    public Parcelable playerTabFavoriteSongsFragmentExpandedListViewFavoriteSongs;

    @Override
    protected void onNewIntent(Intent intent) {
        // With the FLAG_ACTIVITY_SINGLE_TOP set by getStartIntent, a launch while this activity is
        // on top arrives here instead of creating a new instance.
        super.onNewIntent(intent);
        Debug.LogMessage("MainActivity - onNewIntent");
        notificationIntent = intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the application class to be PartyPlayerApplication. A FCMIDNeedSend
        // flag of "1" triggers resending the token; an empty token is only logged, and the flag is
        // not changed here.
        PartyPlayerApplication partyPlayerApplication = ((PartyPlayerApplication) this.getApplication());

        //Local variable need send?
        if(partyPlayerApplication.localVariable.getFCMIDNeedSend().equals("1")){
            String FCMID = partyPlayerApplication.getFirebaseToken();
            if(!TextUtils.isEmpty(FCMID)){
                MyFirebaseInstanceIdService.sendFCMID(this, FCMID, (PartyPlayerApplication) this.getApplication() );
            } else {
                Debug.LogMessage("MainActivity - onCreate, FCMID is EMPTY, not send");
            }
        }

        // The content view must be set before initLayout, which looks views up in it.
        setContentView(R.layout.activity_main);
        initLayout();

        //If first, add main view pager fragment
        if (savedInstanceState == null) {
            // savedInstanceState is non-null after recreation, when the fragment manager restores
            // the previous fragments itself; adding here too would stack a second copy.
            addMainViewPagerFragment(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so events arrive only while the activity
        // is in the foreground; the permission argument limits senders to those holding
        // C2D_MESSAGE.
        registerReceiver(networkChangedReceiver,new IntentFilter("NETWORK_CHANGE"), Manifest.permission.C2D_MESSAGE, null);
        registerReceiver(songChangedReceiver,new IntentFilter("INTENT_PLAYER_SONG_CHANGED"), Manifest.permission.C2D_MESSAGE, null);
        registerReceiver(songAddedReceiver,new IntentFilter("INTENT_PLAYER_SONG_ADDED"), Manifest.permission.C2D_MESSAGE, null);
        registerReceiver(voteAddedReceiver,new IntentFilter("INTENT_PLAYER_VOTE_ADDED"), Manifest.permission.C2D_MESSAGE, null);
        registerReceiver(sessionChangedReceiver,new IntentFilter("INTENT_PLAYER_SESSION_CHANGED"), Manifest.permission.C2D_MESSAGE, null);

        // This check only shows the banner and never hides it; hiding is left to
        // networkChangedReceiver.
        if (!DeviceInfo.isNetworkEnabled(this)) {
            linearLayoutNoNetwork.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home, the toolbar up arrow, pops one back-stack entry.
            navigateToPreviousFragment();
        } else if (item.getItemId() ==  MENU_PLAYER_CREATE_NEW_SESSION) {
            ((PlayerFragment)currentFragment).playerController.showCreateNewSessionDialog(true);
        } else if(item.getItemId() ==  MENU_PLAYER_ADD_TO_FAVORITE) {
            ((PlayerFragment)currentFragment).playerController.manageFavorite(true);
        } else if(item.getItemId() ==  MENU_PLAYER_REMOVE_FROM_FAVORITE) {
            ((PlayerFragment)currentFragment).playerController.manageFavorite(false);
        } else if(item.getItemId() == MENU_PLAYER_SETTINGS) {
            //switch to player settings fragment
            Bundle bundle = new Bundle();
            // Settings and profile screens get an empty argument bundle.
            addPlayerSettingsFragment(bundle);
        } else if(item.getItemId() == MENU_PROFILE) {
            //switch to profile fragment
            Bundle bundle = new Bundle();
            addProfileFragment(bundle);
        }
        // Every item, handled here or not, is passed on to the superclass as well.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are built in onPrepareOptionsMenu, which runs each time the menu is shown or
        // invalidated, so nothing is added here.
        menu.clear();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cleared first because onPrepareOptionsMenu runs repeatedly on the same Menu; without it
        // items would pile up.
        menu.clear();

        if(currentFragment instanceof PlayerFragment) {
            // Worked: an owner (isOwner 1) gets create-session, settings and profile; a non-owner
            // with fav_id 0 gets add-to-favorite and profile, with any other fav_id
            // remove-from-favorite and profile; on ProfileFragment the menu is empty.
            if(((PlayerFragment)currentFragment).playerController.playerItem.isOwner == 1) {
                //own player
                menu.add(0, MENU_PLAYER_CREATE_NEW_SESSION, 0, R.string.menu_player_create_new_session);
                menu.add(0, MENU_PLAYER_SETTINGS, 0, R.string.menu_player_settings);
            } else {
                if(((PlayerFragment)currentFragment).playerController.playerItem.fav_id == 0) {
                    //not favorite yet
                    menu.add(0, MENU_PLAYER_ADD_TO_FAVORITE, 0, R.string.menu_player_add_to_favorite);
                } else {
                    menu.add(0, MENU_PLAYER_REMOVE_FROM_FAVORITE, 0, R.string.menu_player_remove_from_favorite);
                }
            }
        }

        if(!(currentFragment instanceof ProfileFragment)) {
            menu.add(0, MENU_PROFILE, 0, R.string.menu_profile);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Each call has its own try so one failure, such as the IllegalArgumentException for a
            // receiver that is not registered, does not skip the rest.
            unregisterReceiver(networkChangedReceiver);
        } catch(Exception e){}

        try {
            unregisterReceiver(songChangedReceiver);
        } catch(Exception e){}

        try {
            unregisterReceiver(songAddedReceiver);
        } catch(Exception e){}

        try {
            unregisterReceiver(voteAddedReceiver);
        } catch(Exception e){}

        try {
            unregisterReceiver(sessionChangedReceiver);
        } catch(Exception e){}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //tell the background notification service to exit
        Intent intent = new Intent(this, FixedNotificationService.class);
        // The same exit request that setCurrentFragment sends when the player screen is left.
        intent.putExtra(FixedNotificationService.FIXED_NOTIFICATION_INTENT_TYPE_KEY, FixedNotificationService.FIXED_NOTIFICATION_INTENT_TYPE_EXIT);
        FixedNotificationService.sendDataToService(this, intent);
    }

    public static Intent getStartIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // SINGLE_TOP reuses an instance already on top of the task rather than starting another.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public void navigateToPreviousFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // popBackStack is asynchronous; the main view pager has no back-stack entry, so at the
        // root this does nothing.
        fragmentManager.popBackStack();
    }

    public void reCreatePlayerFragment(final PlayerItem playerItem) {
        // pop current fragment
        getSupportFragmentManager().popBackStackImmediate();

        // A Handler made this way posts to the calling thread's looper, so the runnable runs on
        // that same thread.
        reCreatePlayerFragmentHandler = new Handler();

        //progress dialog
        progressDialogReCreatePlayerFragment = new ProgressDialog(this, R.style.Dialog);
        progressDialogReCreatePlayerFragment.setCancelable(false);
        progressDialogReCreatePlayerFragment.setMessage(getString(R.string.label_loading));
        progressDialogReCreatePlayerFragment.show();

        reCreatePlayerFragmentHandler.postDelayed(new Runnable() {
            public void run() {
                try{
                    // A failing dismiss is ignored so the player fragment is still added.
                    progressDialogReCreatePlayerFragment.dismiss();
                } catch(Exception e){}
                //add player fragment
                Bundle bundle = new Bundle();
                bundle.putString("PLAYER_DATA", playerItem.jsonData.toString());
                addPlayerFragment(bundle);
            }
        }, 3000);
    }

    //private methods

    private void initLayout(){

        //fonts
        fontRegular = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Regular.ttf");
        // Loads the fonts, then either redirects to MainPermissionActivity and finishes, or looks
        // up the layout views; in the redirect case the view fields stay null while onCreate goes
        // on.
        fontDigit = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Regular.ttf");

        //permissions required on first enter
        Map<String, Integer> permissionList = DeviceInfo.getMainPermissionList();
        // If any main permission still needs a check, MainPermissionActivity takes over, and that
        // activity starts a new MainActivity once everything is granted.
        if(DeviceInfo.needCheckPermission(this, permissionList)){
            //Start the request permission activity
            Intent intent = new Intent(this, MainPermissionActivity.class);
            startActivity(intent);
            finish();
        } else {

            // init layout
            coordinatorLayout = (CoordinatorLayout)findViewById(R.id.coordinatorLayout);

            //toolbar
            Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
            // setSupportActionBar must come before getSupportActionBar, which otherwise returns
            // null; the title is hidden because the toolbar shows its own views.
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            imageViewLogo = (ImageView)toolbar.findViewById(R.id.imageViewLogo);
            linearLayoutDefaultToolbar = (LinearLayout)toolbar.findViewById(R.id.linearLayoutDefaultToolbar);
            TextView textViewAppName = (TextView)toolbar.findViewById(R.id.textViewAppName);
            textViewAppName.setTypeface(fontRegular);
            linearLayoutPlayerInfo = (LinearLayout)toolbar.findViewById(R.id.linearLayoutPlayerInfo);
            imageViewCover = (ImageView)toolbar.findViewById(R.id.imageViewCover);
            textViewPlayerName = (TextView)toolbar.findViewById(R.id.textViewPlayerName);
            textViewPlayerName.setTypeface(fontRegular);

            // Starts in the default toolbar state, matching the main view pager.
            setToolbarInfo(FragmentType.MAIN_VIEWPAGER_FRAGMENT, null);

            //no network
            linearLayoutNoNetwork = (LinearLayout)this.findViewById(R.id.linearLayoutNoNetwork);
        }
    }

    /**
     * Resets to the default state first, so each call fully replaces the previous look.
     * PLAYER_FRAGMENT with a non-null item shows the up arrow, cover and name; with a null item it
     * stays default; PROFILE_FRAGMENT only adds the up arrow; other types stay default.
     */
    public void setToolbarInfo(FragmentType fragmentType, PlayerItem playerItem){

        //clear
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        linearLayoutPlayerInfo.setVisibility(View.GONE);
        linearLayoutDefaultToolbar.setVisibility(View.VISIBLE);

        if(fragmentType == FragmentType.PLAYER_FRAGMENT){
            if(playerItem != null){
                //up
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);

                //image
                ImageLoader imageLoader = ((PartyPlayerApplication)MainActivity.this.getApplication()).getImageLoader();
                String imageUrl;
                try{
                    // Worked: an empty player_image shows the default cover; a non-empty one shows
                    // the loading cover, then the listener puts in the fetched image or the
                    // default cover on error. Any exception is swallowed so the name is still set.
                    if (!TextUtils.isEmpty(playerItem.player_image)) {
                        imageViewCover.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.cover_photo_loading));
                        imageUrl = playerItem.player_image;
                        imageLoader.get(imageUrl,
                                ImageLoader.getImageListener(imageViewCover,
                                        R.drawable.cover_photo_loading,
                                        R.drawable.cover_photo_default));
                    } else {
                        imageViewCover.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.cover_photo_default));
                    }
                } catch(Exception e) {
                }

                //Player name
                textViewPlayerName.setText(playerItem.player_name);

                //info
                linearLayoutPlayerInfo.setVisibility(View.VISIBLE);
                linearLayoutDefaultToolbar.setVisibility(View.GONE);
            }
        } else
        if(fragmentType == FragmentType.PROFILE_FRAGMENT){
            //only up
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    public void setCurrentFragment(Fragment fragment) {
        // fragment must be non-null, since getClass is called on it.
        Debug.LogMessage("MainActivity - setCurrentFragment, fragment: " + fragment.getClass().getName());

        // Checks the fragment being left, before currentFragment is overwritten below; the player
        // screen resuming itself leaves nothing.
        if(currentFragment instanceof PlayerFragment && currentFragment != fragment){
            //clear player fragment children data

            //context, Remove notifications
            Intent intent = new Intent(this, FixedNotificationService.class);
            // The same exit request as onDestroy sends to FixedNotificationService.
            intent.putExtra(FixedNotificationService.FIXED_NOTIFICATION_INTENT_TYPE_KEY, FixedNotificationService.FIXED_NOTIFICATION_INTENT_TYPE_EXIT);
            FixedNotificationService.sendDataToService(this, intent);

            //next songs
            playerTabNextSongsFragmentExpandedListViewNextSongs = null;
            playerTabNextSongsFragmentItems = null;
            playerTabNextSongsFragmentIds = null;
        }

        // invalidateOptionsMenu then leads onPrepareOptionsMenu to rebuild the items for the new
        // fragment.
        currentFragment = fragment;

        //refresh the menu
        invalidateOptionsMenu();
    }

    private void addMainViewPagerFragment(Bundle bundle) {
        // Called from onCreate with a null bundle, so the view pager gets no arguments.
        Debug.LogMessage("MainActivity - addMainViewPagerFragment");

        Fragment hostingFragment = newHostingFragment(FragmentType.MAIN_VIEWPAGER_FRAGMENT, bundle);
        addFragment(hostingFragment, FragmentType.MAIN_VIEWPAGER_FRAGMENT, null);
    }

    public void addPlayerFragment(Bundle bundle) {
        // reCreatePlayerFragment passes the player's JSON under PLAYER_DATA.
        Debug.LogMessage("MainActivity - addPlayerFragment");

        Fragment hostingFragment = newHostingFragment(FragmentType.PLAYER_FRAGMENT, bundle);
        addFragment(hostingFragment, FragmentType.PLAYER_FRAGMENT, null);
    }

    public void addPlayerSettingsFragment(Bundle bundle) {
        Debug.LogMessage("MainActivity - addPlayerSettingsFragment");

        Fragment hostingFragment = newHostingFragment(FragmentType.PLAYER_SETTINGS_FRAGMENT, bundle);
        addFragment(hostingFragment, FragmentType.PLAYER_SETTINGS_FRAGMENT, null);
    }

    public void addPremiumFragment(Bundle bundle) {
        Debug.LogMessage("MainActivity - addPremiumFragment");

        Fragment hostingFragment = newHostingFragment(FragmentType.PREMIUM_FRAGMENT, bundle);
        addFragment(hostingFragment, FragmentType.PREMIUM_FRAGMENT, null);
    }

    public void addProfileFragment(Bundle bundle) {
        Debug.LogMessage("MainActivity - addProfileFragment");

        Fragment hostingFragment = newHostingFragment(FragmentType.PROFILE_FRAGMENT, bundle);
        addFragment(hostingFragment, FragmentType.PROFILE_FRAGMENT, null);
    }

    //private methods

    private Fragment newHostingFragment(FragmentType type, Bundle bundle) {
        // Maps each listed FragmentType to a new fragment carrying the given arguments; any other
        // type returns null. setArguments happens before the fragment is attached.
        Fragment fragment = null;
        if(type.equals(FragmentType.MAIN_VIEWPAGER_FRAGMENT)) {
            fragment = new MainViewPagerFragment();
            fragment.setArguments(bundle);
        } else if(type.equals(FragmentType.PLAYER_FRAGMENT)) {
            fragment = new PlayerFragment();
            fragment.setArguments(bundle);
        } else if(type.equals(FragmentType.PLAYER_SETTINGS_FRAGMENT)) {
            fragment = new PlayerSettingsFragment();
            fragment.setArguments(bundle);
        } else if(type.equals(FragmentType.PREMIUM_FRAGMENT)) {
            fragment = new PremiumFragment();
            fragment.setArguments(bundle);
        } else if(type.equals(FragmentType.PROFILE_FRAGMENT)) {
            fragment = new ProfileFragment();
            fragment.setArguments(bundle);
        }

        return fragment;
    }

    private void addFragment(Fragment fragment, FragmentType type, ArrayList<Transition> arrTransitions) {
        try {
            // The main view pager is not put on the back stack, so Back from it leaves the
            // activity; every other type is pushed under its value. Exceptions, such as committing
            // after state is saved, are only logged and the screen stays as it was.
            Debug.LogMessage("addFragment start");
            Debug.LogMessage("type: " + type);
            //change layout
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if(type.equals(FragmentType.MAIN_VIEWPAGER_FRAGMENT)) {
                //main fragment is not added to the back stack
            } else if(type.equals(FragmentType.PLAYER_FRAGMENT)) {
                transaction.addToBackStack(type.getValue());
            } else if(type.equals(FragmentType.PLAYER_SETTINGS_FRAGMENT)) {
                transaction.addToBackStack(type.getValue());
            } else if(type.equals(FragmentType.PREMIUM_FRAGMENT)) {
                transaction.addToBackStack(type.getValue());
            } else if(type.equals(FragmentType.PROFILE_FRAGMENT)) {
                transaction.addToBackStack(type.getValue());
            }

            // replace swaps out whatever is in fragmentSpace and tags the new one with the type
            // value; popping the entry restores the previous fragment.
            transaction.replace(R.id.fragmentSpace, fragment, type.getValue());
            // commit is asynchronous; the fragment appears once the transaction runs on the main
            // thread.
            transaction.commit();
        } catch (Exception ex) {
            Debug.LogMessage("MainActivity - addFragment, exception:");
            Debug.LogError(ex);
        }
    }
}
