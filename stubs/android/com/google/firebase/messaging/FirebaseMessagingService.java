/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, because the Firebase SDK is not
 * served by any registry this build can use. Nothing arrives from Google here: a message is an
 * intent with the MESSAGING_EVENT action started at this service. Its string extra "from" is the
 * sender, "gcm.notification.body" makes the notification payload, and
 * the other string extras are the data map. onMessageReceived (empty here, the app overrides it)
 * gets it, then the service stops itself. It cannot be bound.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    static final String EXTRA_FROM = "from";
    static final String EXTRA_NOTIFICATION_PREFIX = "gcm.notification.";
    static final String EXTRA_NOTIFICATION_BODY = "gcm.notification.body";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            onMessageReceived(toRemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Called for each message received.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static RemoteMessage toRemoteMessage(Bundle extras) {
        String from = null;
        String body = null;
        Map<String, String> data = new HashMap<String, String>();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (!(value instanceof String)) {
                    continue;
                }
                if (EXTRA_FROM.equals(key)) {
                    from = (String) value;
                } else if (EXTRA_NOTIFICATION_BODY.equals(key)) {
                    body = (String) value;
                } else if (!key.startsWith(EXTRA_NOTIFICATION_PREFIX)) {
                    data.put(key, (String) value);
                }
            }
        }
        RemoteMessage.Notification notification = null;
        if (body != null) {
            notification = new RemoteMessage.Notification(body);
        }
        return new RemoteMessage(from, data, notification);
    }
}
