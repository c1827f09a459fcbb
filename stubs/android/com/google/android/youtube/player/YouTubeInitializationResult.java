/*
 * Stand-in for the YouTube Android Player API's YouTubeInitializationResult, because that library is
 * not served by any registry this build can use. The outcome of initializing a player; the stand-in
 * fragment always succeeds, so only onInitializationFailure's signature needs it.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS,
    NETWORK_ERROR,
    INTERNAL_ERROR,
    UNKNOWN_ERROR
}
