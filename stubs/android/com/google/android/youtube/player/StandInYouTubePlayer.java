/*
 * Part of the stand-in for the YouTube Android Player API, because that library is not served by any
 * registry this build can use. This is the player YouTubePlayerSupportFragment hands over, in place
 * of the real video renderer. No video data exists here, so every cued or loaded video lasts a fixed
 * stand-in length of 3 minutes (VIDEO_LENGTH_MILLIS); the duration is 0 while no video is cued or
 * loaded. cueVideo reports onLoading and onLoaded(id) and does not play; loadVideo does the same,
 * then plays. Playing reports onPlaying (and onVideoStarted from a video's beginning), pausing
 * reports onPaused, and when the playing video reaches its end (timed by a Handler on the main
 * looper) onVideoEnded is reported. release() stops everything; calls after it are ignored.
 */
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

class StandInYouTubePlayer implements YouTubePlayer {

    static final int VIDEO_LENGTH_MILLIS = 3 * 60 * 1000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PlaybackEventListener playbackEventListener;
    private PlayerStateChangeListener playerStateChangeListener;
    private String videoId;
    private boolean playing;
    private boolean released;
    // Position when not playing, or where the current play started.
    private long positionMillis;
    private long playStartUptimeMillis;

    private final Runnable videoEndedRunnable = new Runnable() {
        @Override
        public void run() {
            if (!playing) {
                return;
            }
            playing = false;
            positionMillis = VIDEO_LENGTH_MILLIS;
            if (playerStateChangeListener != null) {
                playerStateChangeListener.onVideoEnded();
            }
        }
    };

    boolean isReleased() {
        return released;
    }

    @Override
    public void setPlaybackEventListener(PlaybackEventListener listener) {
        if (!released) {
            playbackEventListener = listener;
        }
    }

    @Override
    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        if (!released) {
            playerStateChangeListener = listener;
        }
    }

    @Override
    public void cueVideo(String videoId) {
        if (released) {
            return;
        }
        newVideo(videoId);
    }

    @Override
    public void loadVideo(String videoId) {
        if (released) {
            return;
        }
        newVideo(videoId);
        play();
    }

    @Override
    public void play() {
        if (released || videoId == null || playing) {
            return;
        }
        if (positionMillis >= VIDEO_LENGTH_MILLIS) {
            positionMillis = 0;
        }
        boolean fromBeginning = positionMillis == 0;
        playing = true;
        playStartUptimeMillis = SystemClock.uptimeMillis();
        mainHandler.postDelayed(videoEndedRunnable, VIDEO_LENGTH_MILLIS - positionMillis);
        if (playbackEventListener != null) {
            playbackEventListener.onPlaying();
        }
        if (fromBeginning && playing && playerStateChangeListener != null) {
            playerStateChangeListener.onVideoStarted();
        }
    }

    @Override
    public void pause() {
        if (released || !playing) {
            return;
        }
        positionMillis = Math.min(VIDEO_LENGTH_MILLIS, positionMillis + SystemClock.uptimeMillis() - playStartUptimeMillis);
        mainHandler.removeCallbacks(videoEndedRunnable);
        playing = false;
        if (playbackEventListener != null) {
            playbackEventListener.onPaused();
        }
    }

    @Override
    public int getDurationMillis() {
        if (released || videoId == null) {
            return 0;
        }
        return VIDEO_LENGTH_MILLIS;
    }

    @Override
    public void release() {
        mainHandler.removeCallbacks(videoEndedRunnable);
        released = true;
        playing = false;
        videoId = null;
        positionMillis = 0;
        playbackEventListener = null;
        playerStateChangeListener = null;
    }

    // Stops what plays and makes videoId the video at its beginning, not playing.
    private void newVideo(String videoId) {
        mainHandler.removeCallbacks(videoEndedRunnable);
        playing = false;
        positionMillis = 0;
        this.videoId = videoId;
        if (playerStateChangeListener != null) {
            playerStateChangeListener.onLoading();
        }
        if (playerStateChangeListener != null) {
            playerStateChangeListener.onLoaded(videoId);
        }
    }
}
