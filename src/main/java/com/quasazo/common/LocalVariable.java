/*
 * Keeps small persistent state in a key-value store from SecurePreferences. It holds plain strings
 * and booleans, an FCM ID with a flag saying whether it must still be sent, a login token, and
 * user data and queue settings parsed from server JSON replies. It also holds counters kept per
 * player. Every write goes through an editor and commit, so the value is stored before the setter
 * returns. The JSON setters accept a reply only when its result field is 1 and store a smaller
 * JSON object rebuilt from its data field; the matching getters parse it back and return null when
 * nothing usable is stored.
 */
package com.quasazo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quasazo.app.PartyPlayerApplication;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class LocalVariable {

    private Context context;
    private PartyPlayerApplication partyPlayerApplication;
    private SecurePreferences pref;

    public LocalVariable(Context context, PartyPlayerApplication partyPlayerApplication) {
        this.context = context;
        this.partyPlayerApplication = partyPlayerApplication;
        // The store is built from the application-wide context rather than the caller's context.
        pref = new SecurePreferences(context.getApplicationContext());
    }

    public void setString(String id, String val) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(id, val);
        // commit writes synchronously, so the caller waits until the write finishes; its boolean
        // result is ignored.
        editor.commit();
    }

    public String getString(String id) {
        // A missing key reads as an empty string, so callers cannot tell an unset key from a
        // stored empty value.
        return pref.getString(id, "");
    }

    public String getString(String id, String defaultValue) {
        return pref.getString(id, defaultValue);
    }

    public void deleteString(String id) {
        // "-1" serves as the marker for a missing key, so nothing is removed or committed when the
        // key is absent; a key whose stored value is exactly "-1" is also left in place.
        if (!(pref.getString(id, "-1")).equals("-1")) {
            SharedPreferences.Editor editor = pref.edit();
            editor.remove(id);
            editor.commit();
        }
    }

    public void setBoolean(String id, boolean val) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(id, val);
        editor.commit();
    }

    public boolean getBoolean(String id) {
        // A missing key reads as false.
        return pref.getBoolean(id, false);
    }

    public boolean getBoolean(String id, boolean defaultValue) {
        return pref.getBoolean(id, defaultValue);
    }

    public void setFCMID(String val) {
        // Storing an ID also sets the send flag to "1", so every new ID is marked to be sent;
        // setFCMIDNeedSend can later overwrite that flag.
        setString("KEY_FCM_ID", val);
        setString("KEY_FCM_ID_NEED_SEND", "1");
    }

    public String getFCMID() {
        return getString("KEY_FCM_ID", "");
    }

    public void setFCMIDNeedSend(String val) {
        setString("KEY_FCM_ID_NEED_SEND", val);
    }

    public String getFCMIDNeedSend() {
        // An unset flag reads as "1", so before anything is stored the ID counts as still needing
        // to be sent.
        return getString("KEY_FCM_ID_NEED_SEND", "1");
    }

    /**
     * Returns true only when the reply has result 1 and a data.token string that then gets stored;
     * in every other case any earlier token stays unchanged.
     */
    public boolean setToken(String response) {
        JSONObject jsnobject;
        boolean valid_json = false;
        try {
            jsnobject = new JSONObject(response);

            // getInt throws when result is missing or not numeric, and the catch turns that into
            // false; for example {"result":0} simply returns false.
            if (jsnobject.getInt("result") == 1) {
                valid_json = true;
            } else {
                valid_json = false;
            }

            if (valid_json) {
                // A missing data object or token still throws here, so the method returns false
                // even though the result check passed.
                String token = jsnobject.getJSONObject("data").getString("token");

                Debug.LogMessage("LocalVariable - setToken, token saved");

                setString("KEY_TOKEN", token);
            }
        } catch (Exception e) {
            valid_json = false;
            Debug.LogMessage("LocalVariable - setToken, exception:");
            Debug.LogError(e);
        }

        return valid_json;
    }

    public String getToken() {
        String token = getString("KEY_TOKEN", "");
        Debug.LogMessage("LocalVariable - getToken");
        return token;
    }

    /**
     * Uses the same acceptance rule as setToken, but any failure also blanks the stored user data,
     * so getUserData afterwards returns null instead of an earlier user.
     */
    public boolean setUserData(String response) {
        JSONObject jsnobject;
        boolean valid_json = false;
        try {
            jsnobject = new JSONObject(response);

            if (jsnobject.getInt("result") == 1) {
                valid_json = true;
            } else {
                valid_json = false;
            }

            if (valid_json) {
                JSONObject data = jsnobject.getJSONObject("data");

                // getString turns a numeric id into its text, so the stored copy holds id as a
                // string that getUserDataId converts back.
                String id = data.getString("id");
                String name = data.getString("name");
                String email = data.getString("email");

                // Only these three fields are kept; any other field of data is dropped.
                JSONObject user_data = new JSONObject();
                user_data.put("id", id);
                user_data.put("name", name);
                user_data.put("email", email);

                setString("KEY_USER_DATA", user_data.toString());
            }
        } catch (Exception e) {
            valid_json = false;
            setString("KEY_USER_DATA", "");
            Debug.LogMessage("LocalVariable - setUserData, exception:");
            Debug.LogError(e);
        }

        return valid_json;
    }

    /**
     * An empty stored string, as after resetUserData or a failed setUserData, cannot be parsed, so
     * the result is null and callers must check for it.
     */
    public JSONObject getUserData() {
        JSONObject jsonobject = null;
        try {
            jsonobject = new JSONObject(getString("KEY_USER_DATA"));
        } catch (Exception e) {
            Debug.LogMessage("LocalVariable - getUserData, exception:");
            Debug.LogError(e);
        }

        return jsonobject;
    }

    /**
     * A null data object or a missing name is caught and yields null.
     */
    public String getUserDataName(JSONObject data) {
        String name = null;
        try {
            name = data.getString("name");
        } catch (Exception e) {
            Debug.LogMessage("LocalVariable - getUserDataName, exception:");
            Debug.LogError(e);
        }

        return name;
    }

    public String getUserDataEmail(JSONObject data) {
        String email = null;
        try {
            email = data.getString("email");
        } catch (Exception e) {
            Debug.LogMessage("LocalVariable - getUserDataEmail, exception:");
            Debug.LogError(e);
        }

        return email;
    }

    /**
     * Returns 0 when data is null or id is missing or not numeric; a stored string such as "42" is
     * parsed to 42 by getInt.
     */
    public int getUserDataId(JSONObject data) {
        int id = 0;
        try {
            id = data.getInt("id");
        } catch (Exception e) {
            Debug.LogMessage("LocalVariable - getUserDataId, exception:");
            Debug.LogError(e);
        }

        return id;
    }

    public void resetUserData() {
        setString("KEY_USER_DATA", "");
    }

    /**
     * On result 1 all six fields must be present, or nothing new is stored and the stored settings
     * are blanked.
     */
    public boolean setMQData(String response) {
        JSONObject jsnobject;
        boolean valid_json = false;
        try {
            jsnobject = new JSONObject(response);

            if (jsnobject.getInt("result") == 1) {
                valid_json = true;
            } else {
                valid_json = false;
            }

            if (valid_json) {
                JSONObject data = jsnobject.getJSONObject("data");

                String mq_address = data.getString("mq_address");
                String mq_username = data.getString("mq_username");
                String mq_password = data.getString("mq_password");
                String mq_exchange_for_player = data.getString("mq_exchange_for_player");
                String mq_queue_for_player = data.getString("mq_queue_for_player");
                String mq_queue_for_client = data.getString("mq_queue_for_client");

                JSONObject MQData = new JSONObject();
                MQData.put("mq_address", mq_address);
                MQData.put("mq_username", mq_username);
                MQData.put("mq_password", mq_password);
                MQData.put("mq_exchange_for_player", mq_exchange_for_player);
                MQData.put("mq_queue_for_player", mq_queue_for_player);
                MQData.put("mq_queue_for_client", mq_queue_for_client);

                setString("KEY_MQ_DATA", MQData.toString());
            }
        } catch (Exception e) {
            valid_json = false;
            setString("KEY_MQ_DATA", "");
            Debug.LogMessage("LocalVariable - setMQData, exception:");
            Debug.LogError(e);
        }

        return valid_json;
    }

    /**
     * Returns null when the settings are unset or blanked; MQConnection reads them once in its
     * constructor.
     */
    public JSONObject getMQData() {
        JSONObject jsonobject = null;
        try {
            jsonobject = new JSONObject(getString("KEY_MQ_DATA"));
        } catch (Exception e) {
            Debug.LogMessage("LocalVariable - getMQData, exception:");
            Debug.LogError(e);
        }

        return jsonobject;
    }

    /**
     * Increments by reading the counter and writing it back as a decimal string under a per-player
     * key. For example, player 7 with nothing stored reads "0" under KEY_SONG_ADDED7 and stores
     * "1", and the next call stores "2".
     */
    public void setSongAdded(int player_id) {
        String key = "KEY_SONG_ADDED" + String.valueOf(player_id);
        setString(key, String.valueOf(getSongAdded(player_id) + 1));
    }

    public int getSongAdded(int player_id) {
        String key = "KEY_SONG_ADDED" + String.valueOf(player_id);
        // Integer.valueOf throws NumberFormatException, which is not caught here, if the stored
        // text is not an integer.
        return Integer.valueOf(getString(key, "0"));
    }

    public void resetSongAdded(int player_id) {
        String key = "KEY_SONG_ADDED" + String.valueOf(player_id);
        setString(key, "0");
    }

    public void setVoteAdded(int player_id) {
        String key = "KEY_VOTE_ADDED" + String.valueOf(player_id);
        setString(key, String.valueOf(getVoteAdded(player_id) + 1));
    }

    public int getVoteAdded(int player_id) {
        String key = "KEY_VOTE_ADDED" + String.valueOf(player_id);
        return Integer.valueOf(getString(key, "0"));
    }

    public void resetVoteAdded(int player_id) {
        String key = "KEY_VOTE_ADDED" + String.valueOf(player_id);
        setString(key, "0");
    }

    /**
     * Unlike the counters, this stores the given session ID itself and overwrites any earlier one;
     * reset sets it back to "0".
     */
    public void setSessionChanged(int player_id, int session_id) {
        String key = "KEY_SESSION_CHANGED" + String.valueOf(player_id);
        setString(key, String.valueOf(session_id));
    }

    public int getSessionChanged(int player_id) {
        String key = "KEY_SESSION_CHANGED" + String.valueOf(player_id);
        return Integer.valueOf(getString(key, "0"));
    }

    public void resetSessionChanged(int player_id) {
        String key = "KEY_SESSION_CHANGED" + String.valueOf(player_id);
        setString(key, "0");
    }

    /**
     * Follows the same increment pattern as setSongAdded, with one counter per player for each of
     * the three song lists; reset writes "0" rather than removing the key.
     */
    public void setSongChangedPlayerTabPreviousSongsFragment(int player_id) {
        String key = "KEY_SONG_CHANGED_PLAYER_TAB_PREVIOUS_SONGS_FRAGMENT" + String.valueOf(player_id);
        setString(key, String.valueOf(getSongChangedPlayerTabPreviousSongsFragment(player_id) + 1));
    }

    public int getSongChangedPlayerTabPreviousSongsFragment(int player_id) {
        String key = "KEY_SONG_CHANGED_PLAYER_TAB_PREVIOUS_SONGS_FRAGMENT" + String.valueOf(player_id);
        return Integer.valueOf(getString(key, "0"));
    }

    public void resetSongChangedPlayerTabPreviousSongsFragment(int player_id) {
        String key = "KEY_SONG_CHANGED_PLAYER_TAB_PREVIOUS_SONGS_FRAGMENT" + String.valueOf(player_id);
        setString(key, "0");
    }

    public void setSongChangedPlayerTabNextSongsFragment(int player_id) {
        String key = "KEY_SONG_CHANGED_PLAYER_TAB_NEXT_SONGS_FRAGMENT" + String.valueOf(player_id);
        setString(key, String.valueOf(getSongChangedPlayerTabNextSongsFragment(player_id) + 1));
    }

    public int getSongChangedPlayerTabNextSongsFragment(int player_id) {
        String key = "KEY_SONG_CHANGED_PLAYER_TAB_NEXT_SONGS_FRAGMENT" + String.valueOf(player_id);
        return Integer.valueOf(getString(key, "0"));
    }

    public void resetSongChangedPlayerTabNextSongsFragment(int player_id) {
        String key = "KEY_SONG_CHANGED_PLAYER_TAB_NEXT_SONGS_FRAGMENT" + String.valueOf(player_id);
        setString(key, "0");
    }

    public void setSongChangedPlayerTabFavoriteSongsFragment(int player_id) {
        String key = "KEY_SONG_CHANGED_PLAYER_TAB_FAVORITE_SONGS_FRAGMENT" + String.valueOf(player_id);
        setString(key, String.valueOf(getSongChangedPlayerTabFavoriteSongsFragment(player_id) + 1));
    }

    public int getSongChangedPlayerTabFavoriteSongsFragment(int player_id) {
        String key = "KEY_SONG_CHANGED_PLAYER_TAB_FAVORITE_SONGS_FRAGMENT" + String.valueOf(player_id);
        return Integer.valueOf(getString(key, "0"));
    }

    public void resetSongChangedPlayerTabFavoriteSongsFragment(int player_id) {
        String key = "KEY_SONG_CHANGED_PLAYER_TAB_FAVORITE_SONGS_FRAGMENT" + String.valueOf(player_id);
        setString(key, "0");
    }

    /**
     * Deletes every counter key for all players; session keys match none of the names, so they
     * stay. Any exception is logged and swallowed, and if it happens before the commit nothing is
     * removed.
     */
    public void removeUnusedVariables() {
        try {
            
            // Keys are collected first and removed afterwards, so the store is not edited while
            // its entries are being walked, and all removals go out in one commit.
            ArrayList<String> keysToRemove = new ArrayList<String>();

            Map<String, ?> keys = pref.getAll();
            for (Map.Entry<String, ?> entry : keys.entrySet()) {

                String key = entry.getKey();
                Debug.LogMessage("LocalVariable - removeUnusedVariables, key: " + key);

                // Empty keys and the literal key "null" are skipped rather than matched.
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                if (key.equals("null")) {
                    continue;
                }

                // contains matches the name anywhere in the key, so KEY_VOTE_ADDED12 is removed,
                // and so is any other key that holds one of these names.
                if (
                        key.contains("KEY_SONG_ADDED") ||
                                key.contains("KEY_SONG_ADDED") ||
                                key.contains("KEY_VOTE_ADDED") ||
                                key.contains("KEY_SONG_CHANGED_PLAYER_TAB_PREVIOUS_SONGS_FRAGMENT") ||
                                key.contains("KEY_SONG_CHANGED_PLAYER_TAB_NEXT_SONGS_FRAGMENT") ||
                                key.contains("KEY_SONG_CHANGED_PLAYER_TAB_FAVORITE_SONGS_FRAGMENT")
                ) {
                    keysToRemove.add(key);
                }
            }

            SharedPreferences.Editor editor = pref.edit();
            for(String str : keysToRemove) {
                editor.remove(str);
            }
            editor.commit();

        } catch (Exception e) {
            Debug.LogMessage("LocalVariable - removeUnusedVariables, Exception:");
            Debug.LogError(e);
        }
    }
}
