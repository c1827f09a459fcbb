/*
 * Logs each incoming Firebase Cloud Messaging message: its sender, its data map when that map has
 * entries, and its notification body when a notification payload is present. Nothing else is done
 * with a message; it is neither stored, forwarded nor shown to the user.
 */
package com.quasazo.backgroundworker;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quasazo.common.Debug;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Debug.LogMessage("MyFirebaseMessagingService - onMessageReceived, From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Debug.LogMessage("MyFirebaseMessagingService - onMessageReceived, Message data payload: " + remoteMessage.getData());

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Debug.LogMessage("MyFirebaseMessagingService - onMessageReceived, Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }
}
