/*
 * Builds a player-and-session record from one JSON object, copying each key into a public field of
 * the same name and keeping the source object in jsonData. Most keys are read leniently, so an
 * absent key yields 0 or null, but the last two are required. Anything thrown inside the try is
 * logged and not rethrown, so callers always get an object back and must inspect its fields rather
 * than catch exceptions.
 */
package com.quasazo.model;

import com.quasazo.common.Debug;

import org.json.JSONObject;

public class PlayerItem {

    // ------------------------------------------------------------------------------------------------------------
    // HELPER CLASS TO TRANSPORT Player DATA
    // ------------------------------------------------------------------------------------------------------------
    public PlayerItem(JSONObject jsonData) {

        // Store the JSON
        this.jsonData = jsonData;

        // Field initializers have already run by this point, so a null input returns an object
        // whose ints are 0 and strings null, with jsonData also null.
        if (this.jsonData == null) {
            return;
        }

        // Parse the JSON
        try {
            // A missing or null key leaves only its own field at the default, so a player with no
            // session or vote still gets the fields after it.
            this.player_id                      = jsonData.optInt("player_id");
            // optInt coerces numeric strings, so "5" gives 5, while a non-numeric value gives 0
            // instead of throwing.
            this.isOwner                        = jsonData.optInt("isOwner");
            // optString turns non-string values into their text.
            this.player_name                    = jsonData.optString("player_name", null);
            // Passing null as the fallback means an absent text key comes back as null, so callers
            // must null-check before displaying it.
            this.user_name                      = jsonData.optString("user_name", null);
            this.player_description             = jsonData.optString("player_description", null);
            this.player_crypt_password          = jsonData.optString("player_crypt_password", null);
            this.player_image                   = jsonData.optString("player_image", null);
            this.player_last_signal             = jsonData.optInt("player_last_signal");
            this.session_id                     = jsonData.optInt("session_id");
            this.session_begin_time             = jsonData.optInt("session_begin_time");
            this.session_end_time               = jsonData.optInt("session_end_time");
            this.session_visitors               = jsonData.optInt("session_visitors");
            this.session_votes                  = jsonData.optInt("session_votes");
            this.song_id                        = jsonData.optInt("song_id");
            this.song_song                      = jsonData.optString("song_song", null);
            this.song_youtube_id                = jsonData.optString("song_youtube_id", null);
            this.song_youtube_thumbnail_url     = jsonData.optString("song_youtube_thumbnail_url", null);
            this.song_length                    = jsonData.optString("song_length", null);
            this.playlist_votes                 = jsonData.optInt("playlist_votes");
            this.vote_id                        = jsonData.optInt("vote_id");
            this.fav_id                         = jsonData.optInt("fav_id");
            // getInt throws JSONException when the key is absent or not numeric; every field above
            // is already set by then, and the throw only skips purchaseExpired before jumping to
            // the catch.
            this.availableNewSession            = jsonData.getInt("availableNewSession");
            this.purchaseExpired                = jsonData.getInt("purchaseExpired");
        }
        catch (Exception ex) {
            // jsonData cannot be null here because of the early return above; the whole object is
            // printed to show which payload failed.
            Debug.LogMessage("PlayerItem - construct, Could not parse malformed JSON: \"" + jsonData.toString() + "\"");
            Debug.LogError(ex);
        }
    }

    // Member variables
    public int player_id = 0;
    public int isOwner = 0;
    public String player_name;
    public String user_name;
    public String player_description;
    public String player_crypt_password;
    public String player_image;
    public int player_last_signal = 0;
    public int session_id = 0;
    public int session_begin_time;
    public int session_end_time = 0;
    public int session_visitors;
    public int session_votes;
    public int song_id = 0;
    public String song_song;
    public String song_youtube_id;
    public String song_youtube_thumbnail_url;
    public String song_length;
    public int playlist_votes = 0;

    public int vote_id = 0;
    public int fav_id = 0;
    public int availableNewSession = 0;
    public int purchaseExpired = 0;

    public JSONObject jsonData;
}
