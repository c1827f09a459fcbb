/*
 * Wraps one SharedPreferences file opened in private mode and passes reads and edits straight
 * through to it; writes go through the returned Editor, so nothing is stored until the caller
 * applies or commits that Editor.
 */
package com.quasazo.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * The app's key-value store, kept in a SharedPreferences file in the app's private storage.
 */
public class SecurePreferences {
    private static final String FILE_NAME = "partyplayer_preferences";

    private final SharedPreferences preferences;

    public SecurePreferences(Context context) {
        preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public SharedPreferences.Editor edit() {
        return preferences.edit();
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    /**
     * The map comes straight from SharedPreferences.getAll, whose result must not be modified by
     * callers.
     */
    public Map<String, ?> getAll() {
        return preferences.getAll();
    }
}
