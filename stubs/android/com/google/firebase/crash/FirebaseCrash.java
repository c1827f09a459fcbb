/*
 * Stand-in for Firebase Crash Reporting's FirebaseCrash, because the Firebase SDK is not served by
 * any registry this build can use. Nothing is uploaded: messages and reports go to android.util.Log.
 */
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

    private static final String TAG = "FirebaseCrash";

    private FirebaseCrash() {
    }

    public static void log(String message) {
        Log.i(TAG, "log: " + message);
    }

    public static void report(Throwable throwable) {
        Log.e(TAG, "report", throwable);
    }
}
