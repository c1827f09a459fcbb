package com.quasazo.model;

import com.quasazo.common.Debug;

import org.json.JSONObject;

/**
 * One player row parsed from a server JSON object, joined with its session, current song and vote
 * data.
 */
public class PlayerItem {

    // ------------------------------------------------------------------------------------------------------------
    // HELPER CLASS TO TRANSPORT Player DATA
    // ------------------------------------------------------------------------------------------------------------
    public PlayerItem(JSONObject jsonData) {

        // Store the JSON
        this.jsonData = jsonData;

        // With null JSON, every field keeps its initial value: 0 for ints and null for strings.
        if (this.jsonData == null) {
            return;
        }

        // Parse the JSON
        try {
            // Keys are read in this order. The first missing or non-numeric key throws, so fields
            // before it are set and all later fields keep their defaults.
            this.player_id                      = jsonData.getInt("player_id");
            this.isOwner                        = jsonData.getInt("isOwner");
            // getString turns non-string values into their text, so these reads fail only when the
            // key is absent.
            this.player_name                    = jsonData.getString("player_name");
            this.user_name                      = jsonData.getString("user_name");
            this.player_description             = jsonData.getString("player_description");
            this.player_crypt_password          = jsonData.getString("player_crypt_password");
            this.player_image                   = jsonData.getString("player_image");
            // Read as an int here, while Player holds player_last_signal as a String.
            this.player_last_signal             = jsonData.getInt("player_last_signal");
            this.session_id                     = jsonData.getInt("session_id");
            this.session_begin_time             = jsonData.getInt("session_begin_time");
            this.session_end_time               = jsonData.getInt("session_end_time");
            this.session_visitors               = jsonData.getInt("session_visitors");
            this.session_votes                  = jsonData.getInt("session_votes");
            this.song_id                        = jsonData.getInt("song_id");
            this.song_song                      = jsonData.getString("song_song");
            this.song_youtube_id                = jsonData.getString("song_youtube_id");
            this.song_youtube_thumbnail_url     = jsonData.getString("song_youtube_thumbnail_url");
            // Kept as a String here, while PlaylistItem reads song_length as an int.
            this.song_length                    = jsonData.getString("song_length");
            this.playlist_votes                 = jsonData.getInt("playlist_votes");
            this.vote_id                        = jsonData.getInt("vote_id");
            this.fav_id                         = jsonData.getInt("fav_id");
            this.availableNewSession            = jsonData.getInt("availableNewSession");
            this.purchaseExpired                = jsonData.getInt("purchaseExpired");
        }
        catch (Exception ex) {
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

    /**
     * Keeps the raw JSON, including keys not parsed above. It is null when built from null.
     */
    public JSONObject jsonData;
}
