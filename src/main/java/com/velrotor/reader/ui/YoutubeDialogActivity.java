/*
 * Plays one YouTube video full screen and reports back where playback stopped. The launching
 * intent carries a video id and a start time; onCreate reads them and initializes the player view
 * with the API key, and onInitializationSuccess forces full screen and loads the video from that
 * time. Pressing back or leaving full screen both go through finishWithResponse, which puts the
 * current position and playing state into the result and releases the player. On an initialization
 * error, a recoverable one shows the library's recovery dialog, whose result starts initialization
 * again; any other shows a toast.
 */
package com.velrotor.reader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.ApplicationTrackerHelper;

public class YoutubeDialogActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener, YouTubePlayer.OnFullscreenListener {

    public static final String YOUTUBE_VIDEO_ID_DIALOG = "YOUTUBE_VIDEO_ID_DIALOG";
    /**
     * Used in both directions: the start time read from the launching intent and the stopping time
     * written into the result, both in milliseconds.
     */
    public static final String YOUTUBE_TIMESTAMP_DIALOG = "YOUTUBE_TIMESTAMP_DIALOG";
    public static final String YOUTUBE_VIDEO_PLAYING_STATE = "YOUTUBE_VIDEO_PLAYING_STATE";
    /**
     * Request code for the recovery dialog, matched in onActivityResult to start initialization
     * again.
     */
    private static final int YOUTUBE_RECOVERY_RESULT = 1;

    /**
     * Null until initialization succeeds; finishWithResponse reads it only when set.
     */
    private YouTubePlayer mYouTubePlayer;

    private String mYouTubeVideoId;

    /**
     * getInt gives 0 when the extra is absent, so playback then starts from the beginning.
     */
    private int mTimeStamp;

    @Override
    public void onBackPressed(){
        finishWithResponse();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.youtube_dialog);
        // Zero for both animations makes the activity appear without a transition.
        overridePendingTransition(0, 0);

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras, since getExtras is dereferenced directly.
        mYouTubeVideoId = extras.getString(YOUTUBE_VIDEO_ID_DIALOG);
        mTimeStamp = extras.getInt(YOUTUBE_TIMESTAMP_DIALOG);

        String androidDeveloperKey = getString(R.string.google_developer_api_key);

        YouTubePlayerView youTubeView = (YouTubePlayerView) findViewById(R.id.youtube_player_view);
        youTubeView.initialize(androidDeveloperKey, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume reports a start and each pause a stop, so the tracker gets matched pairs
        // while this screen is visible.
        ApplicationTrackerHelper.getInstance().applicationStarted(AbstractTracker.StartingMethods.Background);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ApplicationTrackerHelper.getInstance().applicationStopped();
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        mYouTubePlayer = youTubePlayer;
        youTubePlayer.setFullscreen(true);
        youTubePlayer.setOnFullscreenListener(YoutubeDialogActivity.this);
        // Zero clears all full-screen control flags, so the player applies none of its own
        // full-screen handling.
        youTubePlayer.setFullscreenControlFlags(0);
        // With no video id, the player is still set up but nothing is loaded.
        if (!TextUtils.isEmpty(mYouTubeVideoId)){
            youTubePlayer.loadVideo(mYouTubeVideoId, mTimeStamp);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                        YouTubeInitializationResult errorReason) {
        if (errorReason.isUserRecoverableError()) {
            errorReason.getErrorDialog(this, YOUTUBE_RECOVERY_RESULT).show();
        } else {
            String errorMessage = getString(R.string.session_livestream_error_init, errorReason.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the error dialog's fix: the player is set up again
        if (requestCode == YOUTUBE_RECOVERY_RESULT) {
            ((YouTubePlayerView) findViewById(R.id.youtube_player_view)).initialize(getString(R.string.google_developer_api_key), this);
        }
    }

    @Override
    public void onFullscreen(boolean isFullscreen) {
        // Leaving full screen ends the activity, so the user cannot fall back to an embedded
        // player.
        if (!isFullscreen){
            finishWithResponse();
        }
    }

    /**
     * The result is always RESULT_OK; if the player never initialized, the intent carries no
     * extras. The position and state are read before release because they cannot be queried from
     * the player after that.
     */
    private void finishWithResponse(){
        Intent resultIntent = new Intent();
        if (mYouTubePlayer != null) {
            resultIntent.putExtra(YOUTUBE_TIMESTAMP_DIALOG, mYouTubePlayer.getCurrentTimeMillis());
            resultIntent.putExtra(YOUTUBE_VIDEO_PLAYING_STATE, mYouTubePlayer.isPlaying());
            mYouTubePlayer.release();
        }
        setResult(RESULT_OK, resultIntent);
        finish();
    }
}
