/*
 * Stand-in for Firebase's FirebaseApp, because the Firebase SDK is not served by any registry this
 * build can use. Here it only remembers the application context, so the other Firebase stand-ins
 * (FirebaseInstanceId) can reach the app's storage.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance = null;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Remembers the application context; a later call replaces the earlier app.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            applicationContext = context;
        }
        instance = new FirebaseApp(applicationContext);
        return instance;
    }

    /**
     * The app made by initializeApp; throws IllegalStateException before that.
     */
    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FirebaseApp is not initialized, call FirebaseApp.initializeApp(Context) first");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
