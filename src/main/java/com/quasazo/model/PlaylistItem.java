/*
 * Turns one JSON object describing a playlist entry, its song, a vote and its session into public
 * fields, keeping the source object in jsonData. Every key is required: the reads run in order,
 * and the first missing or unconvertible key throws. The catch logs that instead of rethrowing, so
 * a partly filled object is still returned.
 */
package com.quasazo.model;

import com.quasazo.common.Debug;

import org.json.JSONObject;

public class PlaylistItem {

    // ------------------------------------------------------------------------------------------------------------
    // HELPER CLASS TO TRANSPORT Playlist DATA
    // ------------------------------------------------------------------------------------------------------------
    public PlaylistItem(JSONObject jsonData) {

        // Store the JSON
        this.jsonData = jsonData;

        // With null input the fields keep their initializer values of 0 or null.
        if (this.jsonData == null) {
            return;
        }

        // Parse the JSON
        try {
            // Order matters on failure: if, say, vote_id is missing, everything from playlist_id
            // to song_youtube_thumbnail_url is set, while vote_id and all session fields stay 0.
            this.playlist_id                    = jsonData.getInt("playlist_id");
            this.playlist_session_id            = jsonData.getInt("playlist_session_id");
            this.playlist_song_id               = jsonData.getInt("playlist_song_id");
            this.playlist_begin_time            = jsonData.getInt("playlist_begin_time");
            this.playlist_votes                 = jsonData.getInt("playlist_votes");
            this.song_id                        = jsonData.getInt("song_id");
            this.song_song                      = jsonData.getString("song_song");
            // Read as an int here, unlike PlayerItem, which keeps song_length as a string; a
            // non-numeric value throws and leaves the remaining fields unset.
            this.song_length                    = jsonData.getInt("song_length");
            this.song_youtube_id                = jsonData.getString("song_youtube_id");
            this.song_youtube_thumbnail_url     = jsonData.getString("song_youtube_thumbnail_url");
            this.vote_id                        = jsonData.getInt("vote_id");
            this.session_id                     = jsonData.getInt("session_id");
            this.session_begin_time             = jsonData.getInt("session_begin_time");
            this.session_end_time               = jsonData.getInt("session_end_time");
            this.session_visitors               = jsonData.getInt("session_visitors");
            this.session_votes                  = jsonData.getInt("session_votes");
        }
        catch (Exception ex) {
            // Logs the full payload; the object is still handed back to the caller.
            Debug.LogMessage("PlaylistItem - construct, Could not parse malformed JSON: \"" + jsonData.toString() + "\"");
            Debug.LogError(ex);
        }
    }

    // Member variables
    public int playlist_id = 0;
    public int playlist_session_id = 0;
    public int playlist_song_id = 0;
    public int playlist_begin_time = 0;
    public int playlist_votes = 0;

    public int song_id = 0;
    public String song_song;
    public int song_length = 0;
    public String song_youtube_id;
    public String song_youtube_thumbnail_url;

    public int vote_id = 0;

    public int session_id = 0;
    public int session_begin_time;
    public int session_end_time = 0;
    public int session_visitors;
    public int session_votes;

    public JSONObject jsonData;
}
