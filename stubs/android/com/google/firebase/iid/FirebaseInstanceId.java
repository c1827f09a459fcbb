/*
 * Stand-in for Firebase's FirebaseInstanceId, because the Firebase SDK is not served by any registry
 * this build can use. The token of this install is made once (from a random UUID) and kept in the
 * app's private SharedPreferences, so it stays the same across starts. When it is first made, the
 * app's instance-id service is started with the INSTANCE_ID_EVENT action, as the real SDK would, so
 * its onTokenRefresh runs.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String TAG = "FirebaseInstanceId";
    private static final String PREFERENCES_NAME = "com.google.firebase.iid.stand_in";
    private static final String KEY_TOKEN = "token";
    private static FirebaseInstanceId instance = null;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * The token of this install, made and stored on the first call. Throws IllegalStateException
     * when FirebaseApp.initializeApp was not called.
     */
    public String getToken() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        String token;
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            token = preferences.getString(KEY_TOKEN, null);
            if (token != null) {
                return token;
            }
            token = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(KEY_TOKEN, token).commit();
        }
        Log.i(TAG, "getToken, new token made: " + token);

        // A new token: tell the app's instance-id service, as the SDK does on a token refresh.
        try {
            context.startService(new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT).setPackage(context.getPackageName()));
        } catch (Exception ex) {
            Log.w(TAG, "getToken, the instance-id service could not be started", ex);
        }
        return token;
    }
}
