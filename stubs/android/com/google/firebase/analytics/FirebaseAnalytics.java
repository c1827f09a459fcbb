/*
 * Stand-in for Firebase Analytics' FirebaseAnalytics, because the Firebase SDK is not served by any
 * registry this build can use. Events are not sent anywhere: logEvent writes them to android.util.Log.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance = null;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        String paramString = "";
        if (params != null) {
            for (String key : params.keySet()) {
                if (paramString.length() > 0) {
                    paramString += ", ";
                }
                paramString += key + "=" + params.get(key);
            }
        }
        Log.i(TAG, "logEvent, name: " + name + ", params: {" + paramString + "}");
    }
}
