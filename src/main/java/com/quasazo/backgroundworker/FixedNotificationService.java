/*
 * Keeps a foreground notification showing the current and next song of one player, and broadcasts
 * player events to the rest of the app. A START intent stores the player, session and owner flag,
 * then init fetches a snapshot over HTTP and renders it through refreshNotification. Only a
 * successful response calls connectToMQ, whose background thread polls a message queue and feeds
 * each matching, non-stale message to refreshNotification. An EXIT intent or service destruction
 * interrupts that thread. A partial wake lock is held from onCreate to onDestroy, and the three
 * business methods share the service monitor, so the queue thread and the HTTP callback never run
 * refreshNotification at the same time.
 */
package com.quasazo.backgroundworker;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quasazo.app.MainActivity;
import com.quasazo.app.PartyPlayerApplication;
import com.quasazo.app.R;
import com.quasazo.common.Debug;
import com.quasazo.common.DeviceInfo;
import com.quasazo.common.MQConnection;
import com.quasazo.common.RequestManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FixedNotificationService extends Service {

    /**
     * Tag under which the partial wake lock appears in system diagnostics.
     */
    private static final String PARTYPLAYER_FIXED_NOTIFICATION_WAKELOCK = "PARTYPLAYER_FIXED_NOTIFICATION_WAKELOCK";

    /**
     * Intent extra keys and values read by onStartCommand: TYPE_KEY selects START or EXIT, and the
     * three id keys are read only with START, each defaulting to 0 when absent.
     */
    public static String FIXED_NOTIFICATION_INTENT_TYPE_KEY = "FIXED_NOTIFICATION_INTENT_TYPE_KEY";
    public static String FIXED_NOTIFICATION_INTENT_TYPE_START = "FIXED_NOTIFICATION_INTENT_TYPE_START";
    public static String FIXED_NOTIFICATION_INTENT_TYPE_EXIT = "FIXED_NOTIFICATION_INTENT_TYPE_EXIT";
    public static String FIXED_NOTIFICATION_PLAYER_ID_KEY = "FIXED_NOTIFICATION_PLAYER_ID_KEY";
    public static String FIXED_NOTIFICATION_SESSION_ID_KEY = "FIXED_NOTIFICATION_SESSION_ID_KEY";
    public static String FIXED_NOTIFICATION_IS_OWNER_KEY = "FIXED_NOTIFICATION_IS_OWNER_KEY";
    /**
     * Bundle key used both to read the stored player data from localVariable and to hand it to
     * MainActivity when the notification is tapped.
     */
    public static String NOTIFICATION_PLAYER_DATA = "NOTIFICATION_PLAYER_DATA";

    private PowerManager.WakeLock wakeLock;
    private PartyPlayerApplication partyPlayerApplication;
    /**
     * Current queue listener, null until the first connectToMQ; that is why every interrupt call
     * sits in a try that swallows the resulting exception.
     */
    private Thread MQThread;
    /**
     * Oldest queue timestamp still accepted. It is seeded with the device clock when init's
     * response arrives and raised to each accepted message's timestamp, so a message equal to it
     * passes and an older one is dropped.
     */
    private long lastMessageTime;
    private int playerId;
    private int sessionId;
    /**
     * 1 marks the owner, who is alerted only on the first showing; any other value, including the
     * default 0, gets full default alerts on every redraw.
     */
    private int isOwner;
    /**
     * Id of the signed-in user, 0 when no user name is stored; refreshNotification drops song,
     * vote and session events whose user_id equals it.
     */
    private int userId;
    /**
     * Set in onDestroy and read by init's response callback, so a late answer does not start a
     * queue thread.
     */
    private boolean destroyed;


    // Standard Service methods ####################################################################

    public static void sendDataToService(Context _context, Intent _intent) {
        // Each startService call delivers its intent to onStartCommand of the single running
        // instance, creating that instance first if needed.
        _context.startService(_intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Debug.LogMessage("FixedNotificationService - onCreate");

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PARTYPLAYER_FIXED_NOTIFICATION_WAKELOCK);
        // Held without a timeout for the whole life of the service, keeping the CPU awake so the
        // queue thread keeps polling while the screen is off; released only in onDestroy.
        wakeLock.acquire();

        userId = 0;
    }

    @Override
    public IBinder onBind(Intent _intent) {
        Debug.LogMessage("FixedNotificationService - onBind");
        // Binding is not supported; clients reach the service only through start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent _intent, int _flags, int _startId) {
        Debug.LogMessage("FixedNotificationService - onStartCommand");
        // A null intent comes from the system restarting this sticky service; no init runs then,
        // and the service idles until the next START.
        partyPlayerApplication = (PartyPlayerApplication) getApplication();

        // receive intent data
        if (_intent != null) {
            String type = _intent.getStringExtra(FIXED_NOTIFICATION_INTENT_TYPE_KEY);
            Debug.LogMessage("FixedNotificationService - onStartCommand, type: " + type);

            // A repeated START re-reads the ids and calls init again; the connectToMQ that follows
            // replaces the old listener.
            if (type != null && type.equals(FIXED_NOTIFICATION_INTENT_TYPE_START)) {
                // Missing extras fall back to 0, so a START without a player id asks for player 0
                // and filters queue messages for player 0.
                playerId = _intent.getIntExtra(FIXED_NOTIFICATION_PLAYER_ID_KEY, 0);
                sessionId = _intent.getIntExtra(FIXED_NOTIFICATION_SESSION_ID_KEY, 0);
                isOwner = _intent.getIntExtra(FIXED_NOTIFICATION_IS_OWNER_KEY, 0);
                init();
            } else if (type != null && type.equals(FIXED_NOTIFICATION_INTENT_TYPE_EXIT)) {
                try {
                    // Interrupting only flags the thread; the loop sees the flag at its next check
                    // and then closes its connection.
                    MQThread.interrupt();
                }
                catch (Exception e){}

                // stopSelf leads to onDestroy, which interrupts the thread again and releases the
                // wake lock.
                stopSelf();
            }


        }

        // keep running in the background until stopped explicitly
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Debug.LogMessage("FixedNotificationService - onDestroy");
        // Passing true also removes the notification posted by startForeground.
        stopForeground(true);
        // Set before the interrupt so an init response arriving afterwards skips connectToMQ.
        destroyed = true;
        try {
            MQThread.interrupt();
        }
        catch (Exception e){}

        // Balances the single acquire in onCreate.
        wakeLock.release();
    }

    // Service business methods  ###################################################################

    // we always put sync attribute to methods which can be called from different threads
    public synchronized void init() {
        Debug.LogMessage("FixedNotificationService - init");
        partyPlayerApplication = (PartyPlayerApplication) getApplication();

        JSONObject userData = partyPlayerApplication.localVariable.getUserData();
        // userId changes only when the stored user data has a name; otherwise it keeps its
        // previous value, which is 0 after onCreate.
        if (partyPlayerApplication.localVariable.getUserDataName(userData) != null) {
            userId = partyPlayerApplication.localVariable.getUserDataId(userData);
        }

        // Request body with the player and session from the last START, for example {"player_id":
        // 7, "session_id": 3}.
        JSONObject myParams = new JSONObject();
        try {
            myParams.put("player_id", playerId);
            myParams.put("session_id", sessionId);
        }
        catch (Exception e) {}

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String _response) {
                Debug.LogMessage("FixedNotificationService - init -> responseListener, response: " + _response);
                // Stamps the snapshot time before parsing, so the listener thread ignores queue
                // messages older than this response.
                lastMessageTime = DeviceInfo.getUnixTimestampUTC0();
                try {
                    JSONObject jsonObject = new JSONObject(_response);
                    // The data object is rendered like a queue message, so it needs its own type
                    // and player_name fields; without them refreshNotification logs and shows
                    // nothing.
                    JSONObject data = jsonObject.getJSONObject("data");
                    refreshNotification(data);
                } catch (JSONException e) {
                    Debug.LogMessage("FixedNotificationService - init -> responseListener, exception:");
                    Debug.LogError(e);
                }
                // Runs even when parsing the snapshot failed. An error response never reaches this
                // point, so no queue thread is started then, nor after the service was destroyed.
                if (!destroyed) {
                    connectToMQ();
                }
            }
        };


        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError _error) {
                Debug.LogMessage("FixedNotificationService - init -> responseErrorListener:");
                // Only logs; nothing retries the request, so the notification stays as it was
                // until another START.
                Debug.LogMessage(_error.toString());
            }
        };

        // Sends the request asynchronously: init returns at once and the listeners above run when
        // the answer arrives.
        RequestManager.getNotificationInitInformation(null, getApplicationContext(), partyPlayerApplication, myParams, responseListener, responseErrorListener);
    }


    /**
     * Each call interrupts the listener thread of an earlier call, then creates a new one and
     * stores it in MQThread, which onStartCommand and onDestroy interrupt. The loop exits only on
     * interrupt and then closes the connection.
     */
    public synchronized void connectToMQ() {
        Debug.LogMessage("FixedNotificationService - connectToMQ");
        partyPlayerApplication = (PartyPlayerApplication) getApplication();

        // A second START, or its init answer, replaces the listener: the old one stops polling
        try {
            MQThread.interrupt();
        }
        catch (Exception e){}

        MQThread =  new Thread(new Runnable() {
            @Override
            public void run() {
                // Each thread opens its own connection and closes it after its loop, so a replaced
                // thread and its successor never share one.
                MQConnection MQconnection = new MQConnection(partyPlayerApplication.localVariable);
                // we read all messages sent to MQ
                while (!Thread.currentThread().isInterrupted()) {
                    // An empty or null result is skipped and the loop polls again.
                    String messageFromQueue = MQconnection.listenToQUEUE();
                    JSONObject jsonMessage = null;
                    String message = null;
                    if (!TextUtils.isEmpty(messageFromQueue)) {
                        try {
                            // queue messages are Base64-encoded JSON
                            byte[] encodedDataBytes = Base64.decode(messageFromQueue, Base64.DEFAULT);
                            // Invalid Base64 or invalid JSON lands in the catch with jsonMessage
                            // still null, so that message is dropped.
                            message = new String(encodedDataBytes, "UTF-8");

                            Debug.LogMessage("FixedNotification - MQ message -> message: " + message);
                            jsonMessage = new JSONObject(message);

                            // we are  checking if this message is from user's player
                            // and if message is newer than last processed message
                            if (jsonMessage.getInt("player_id") != playerId) {
                                Debug.LogMessage("FixedNotification - MQ message -> player_id NOT MATCH, continue");
                                // continue skips refreshNotification below and goes straight to
                                // the next poll.
                                continue;
                            }
                            // With lastMessageTime at 1000, a timestamp of 999 is dropped, while
                            // 1000 or 1001 is accepted and becomes the new bound.
                            if (jsonMessage.getLong("timestamp") < lastMessageTime) {
                                Debug.LogMessage("FixedNotification - MQ message -> timestamp<lastMessageTime, continue");
                                continue;
                            }
                            lastMessageTime = jsonMessage.getLong("timestamp");
                        } catch (Exception e) {
                            Debug.LogMessage("FixedNotification - MQ message exception:");
                            Debug.LogError(e);
                        }

                        // Only messages with a type are rendered; refreshNotification decides per
                        // type what to broadcast and whether to redraw.
                        if (jsonMessage != null && jsonMessage.has("type")) {
                            refreshNotification(jsonMessage);
                        }
                    }
                }
                // Reached only after an interrupt ends the loop.
                MQconnection.close();
            }
        });
        MQThread.start();
    }


    /**
     * SONG_CHANGED rebuilds the notification text and flags the song lists, while SONG_ADDED,
     * VOTE_ADDED and NEW_SESSION_CREATED update localVariable and broadcast an intent unless the
     * event came from the signed-in user. Any missing field or bad number is caught and logged,
     * ending handling of that message.
     */
    public synchronized void refreshNotification(JSONObject _messageFromMQ) {
        Debug.LogMessage("FixedNotificationService - refreshNotification");
        partyPlayerApplication = (PartyPlayerApplication) getApplication();
        String messageSong = null;
        String messageVotes = null;
        String messageTitle = null;
        try {
            // Unknown types fall through every branch and leave messageSong null, so no
            // notification is drawn.
            String type = _messageFromMQ.getString("type");
            messageTitle = _messageFromMQ.getString("player_name");

            if (type.equals("SONG_CHANGED")) {
                // we display Now Playing SONG and Next song to play
                JSONObject oCurrentSong = _messageFromMQ.getJSONObject("current_song");
                // A current_song without song_song means nothing is playing yet; the waiting text
                // still triggers a redraw.
                if (oCurrentSong.has("song_song")) {

                    messageSong = getString(R.string.notification_song_now, oCurrentSong.getString("song_song"));
                    messageSong = messageSong + " - " + getString(R.string.notification_like, DeviceInfo.formatNumber((float) oCurrentSong.getDouble("playlist_votes"), 0).toString());
                } else {

                    messageSong = getString(R.string.notification_waiting_for_song);
                }


                JSONObject oNextSong = _messageFromMQ.getJSONObject("next_song");
                if (oNextSong.has("song_song")) {
                    messageVotes = getString(R.string.notification_song_next, oNextSong.getString("song_song"));
                    messageVotes = messageVotes + " - " + getString(R.string.notification_like, DeviceInfo.formatNumber((float) oNextSong.getDouble("playlist_votes"), 0).toString());
                } else {
                    messageVotes = getString(R.string.notification_waiting_for_next);
                }


                // player_id is read as a string and then parsed, so it may arrive as a number or
                // as numeric text; a non-numeric value throws and aborts this message.
                partyPlayerApplication.localVariable.setSongChangedPlayerTabPreviousSongsFragment(Integer.valueOf(_messageFromMQ.getString("player_id")));
                partyPlayerApplication.localVariable.setSongChangedPlayerTabNextSongsFragment(Integer.valueOf(_messageFromMQ.getString("player_id")));

                // notify listeners that the song has changed
                Intent intentToActivity = new Intent("INTENT_PLAYER_SONG_CHANGED");
                // The broadcast carries no extras; receivers learn only that a song changed, with
                // the player id already stored in localVariable.
                getApplicationContext().sendBroadcast(intentToActivity);
            } else if (type.equals("SONG_ADDED")) {
                // getInt on a missing or non-numeric user_id throws, so such a message is logged
                // and ignored.
                if (_messageFromMQ.getInt("user_id") != userId) { // ignore songs added by the current user
                    partyPlayerApplication.localVariable.setSongAdded(Integer.valueOf(_messageFromMQ.getString("player_id")));

                    // notify listeners about the added song
                    Intent intentToActivity = new Intent("INTENT_PLAYER_SONG_ADDED");
                    intentToActivity.putExtra("INTENT_EXTRA_SONG_ID", Integer.valueOf(_messageFromMQ.getString("song_id")));
                    getApplicationContext().sendBroadcast(intentToActivity);
                }
            } else if (type.equals("VOTE_ADDED")) {
                if (_messageFromMQ.getInt("user_id") != userId) { // ignore votes made by the current user

                    partyPlayerApplication.localVariable.setVoteAdded(Integer.valueOf(_messageFromMQ.getString("player_id")));

                    // notify listeners about the added vote
                    Intent intentToActivity = new Intent("INTENT_PLAYER_VOTE_ADDED");
                    intentToActivity.putExtra("INTENT_EXTRA_SONG_ID", Integer.valueOf(_messageFromMQ.getString("song_id")));
                    getApplicationContext().sendBroadcast(intentToActivity);
                }
            } else if (type.equals("NEW_SESSION_CREATED")) {

                if (_messageFromMQ.getInt("user_id") != userId) { // ignore sessions created by the current user

                    partyPlayerApplication.localVariable.setSessionChanged(Integer.valueOf(_messageFromMQ.getString("player_id")), Integer.valueOf(_messageFromMQ.getString("session_id")));

                    // notify listeners about the new session
                    Intent intentToActivity = new Intent("INTENT_PLAYER_SESSION_CHANGED");
                    intentToActivity.putExtra("INTENT_EXTRA_SESSION_ID", Integer.valueOf(_messageFromMQ.getString("session_id")));     // we change global sessionId
                    // Updating sessionId makes a later init request the new session.
                    sessionId = Integer.valueOf(_messageFromMQ.getString("session_id"));
                    getApplicationContext().sendBroadcast(intentToActivity);
                }
            }
        } catch (Exception e) {
            Debug.LogMessage("FixedNotificationService - refreshNotification, exception:");
            Debug.LogError(e);
        }

        // show notification only if we have messageSong (SONG_CHANGED)
        if (!TextUtils.isEmpty(messageSong)) {
            // The CR-LF puts the next-song line under the now-playing line in the expanded
            // BigTextStyle view.
            String messageFull = messageSong + "\r\n" + messageVotes;

            // open MainActivity after notification click, passing the stored player data
            Intent showPlayer = new Intent(getApplicationContext(), MainActivity.class);
            showPlayer.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Bundle bundle = new Bundle();
            bundle.putString(NOTIFICATION_PLAYER_DATA, partyPlayerApplication.localVariable.getString(NOTIFICATION_PLAYER_DATA, ""));
            showPlayer.putExtras(bundle);
            // The fixed request code 1001 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
            // replaces its extras with the latest player data on each redraw.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1001, showPlayer, PendingIntent.FLAG_UPDATE_CURRENT);

            // Build notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            // the owner is alerted only once, everyone else gets the default alerts
            if (isOwner == 1) {

                // Later updates of the same notification then make no sound or vibration for the
                // owner.
                builder.setOnlyAlertOnce(true);
            }
            else {

                // Sound, vibration and lights on every redraw for everyone but the owner.
                builder.setDefaults(Notification.DEFAULT_ALL);
            }
            builder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(messageFull));
            builder.setSmallIcon(R.drawable.logo);
            builder.setContentIntent(pendingIntent);
            builder.setContentTitle(messageTitle);
            builder.setContentText(messageFull);
            builder.setTicker(messageFull);
            // Tapping keeps the notification, and with FLAG_NO_CLEAR below it also survives a
            // clear-all.
            builder.setAutoCancel(false);

            builder.setWhen(System.currentTimeMillis());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Debug.LogMessage("set notification priority");
                builder.setPriority(Notification.PRIORITY_DEFAULT);
            }


            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_NO_CLEAR;
            notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
            // The same id 1 is used on every call, so each redraw replaces the one notification;
            // the first call also moves the service into the foreground, where it has not been
            // until then.
            startForeground(1, notification);
        }
    }
}
