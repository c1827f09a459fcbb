/*
 * Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment, because that library
 * is not served by any registry this build can use. A support fragment showing a black placeholder
 * where the video would be. initialize() hands a StandInYouTubePlayer to the listener once the
 * fragment is started (posted on the main looper when it already is; otherwise when it starts),
 * calling onInitializationSuccess exactly once per initialize() on the main thread. The player is released
 * when the fragment is destroyed.
 */
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private YouTubePlayer.OnInitializedListener pendingListener;
    private StandInYouTubePlayer player;
    private boolean started;

    private final Runnable handOverRunnable = new Runnable() {
        @Override
        public void run() {
            handOverPlayer();
        }
    };

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }
        pendingListener = listener;
        if (started) {
            mainHandler.post(handOverRunnable);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout videoView = new FrameLayout(inflater.getContext());
        videoView.setBackgroundColor(Color.BLACK);
        return videoView;
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
        handOverPlayer();
    }

    @Override
    public void onStop() {
        started = false;
        mainHandler.removeCallbacks(handOverRunnable);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        mainHandler.removeCallbacks(handOverRunnable);
        pendingListener = null;
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    // Runs on the main thread: gives the player to the listener waiting for it, if any.
    private void handOverPlayer() {
        YouTubePlayer.OnInitializedListener listener = pendingListener;
        if (listener == null || !started) {
            return;
        }
        pendingListener = null;
        if (player == null || player.isReleased()) {
            player = new StandInYouTubePlayer();
        }
        listener.onInitializationSuccess(this, player, false);
    }
}
