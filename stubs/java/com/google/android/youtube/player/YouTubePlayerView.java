/*
 * Stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi.jar), which no registry
 * serves. The real view binds to the YouTube app and renders the video; this one reports a
 * player at once (or INVALID_API_KEY for an empty key) that only records what it is told.
 * No playback.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        if (developerKey == null || developerKey.length() == 0) {
            listener.onInitializationFailure(this, YouTubeInitializationResult.INVALID_API_KEY);
        } else {
            listener.onInitializationSuccess(this, new RecordingPlayer(), false);
        }
    }

    /**
     * Keeps the loaded video, start time and fullscreen state; time does not advance.
     */
    private static class RecordingPlayer implements YouTubePlayer {
        private String mVideoId;
        private int mTimeMillis;
        private boolean mFullscreen;
        private OnFullscreenListener mFullscreenListener;

        @Override
        public void setFullscreen(boolean fullscreen) {
            boolean changed = mFullscreen != fullscreen;
            mFullscreen = fullscreen;
            if (changed && mFullscreenListener != null) {
                mFullscreenListener.onFullscreen(fullscreen);
            }
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            mFullscreenListener = listener;
        }

        @Override
        public void setFullscreenControlFlags(int flags) {
        }

        @Override
        public void loadVideo(String videoId, int timeMillis) {
            mVideoId = videoId;
            mTimeMillis = timeMillis;
        }

        @Override
        public int getCurrentTimeMillis() {
            return mTimeMillis;
        }

        @Override
        public boolean isPlaying() {
            return mVideoId != null;
        }

        @Override
        public void release() {
        }
    }
}
