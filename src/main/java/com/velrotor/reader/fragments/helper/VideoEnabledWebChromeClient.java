/*
 * Moves full-screen HTML5 video from a WebView into a given container. onShowCustomView hides the
 * normal content and adds the video view, and onHideCustomView reverses this. onBackPressed lets
 * an activity route the back key to leaving full screen. The video view and the WebView's callback
 * are held between show and hide, and an optional listener hears each switch.
 */
package com.velrotor.reader.fragments.helper;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * WebChromeClient that plays HTML5 video full screen: the video view the WebView hands over is
 * shown in the given container while the normal content is hidden.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    private static final String TAG = VideoEnabledWebChromeClient.class.getSimpleName();

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private final View mActivityNonVideoView;
    private final ViewGroup mActivityVideoView;
    private View mVideoView;
    private CustomViewCallback mVideoViewCallback;
    private ToggledFullscreenCallback mToggledFullscreenCallback;

    public VideoEnabledWebChromeClient(final View activityNonVideoView, final ViewGroup activityVideoView) {
        mActivityNonVideoView = activityNonVideoView;
        mActivityVideoView = activityVideoView;
    }

    public void setOnToggledFullscreen(final ToggledFullscreenCallback callback) {
        mToggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(final View view, final CustomViewCallback callback) {
        // A second video while one is already shown, or no container to show it in, is refused by
        // reporting it hidden at once, so the WebView does not wait on a view that never appears.
        if (mVideoView != null || mActivityVideoView == null) {
            callback.onCustomViewHidden();
            return;
        }
        mVideoView = view;
        mVideoViewCallback = callback;
        // INVISIBLE rather than GONE keeps the content's layout space in place while the video
        // covers it.
        mActivityNonVideoView.setVisibility(View.INVISIBLE);
        mActivityVideoView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mActivityVideoView.setVisibility(View.VISIBLE);
        if (mToggledFullscreenCallback != null) {
            mToggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        // With no video shown there is nothing to undo, so a stray hide call leaves the views and
        // listener untouched.
        if (mVideoView == null) {
            return;
        }
        mActivityVideoView.removeView(mVideoView);
        mActivityNonVideoView.setVisibility(View.VISIBLE);
        if (mVideoViewCallback != null) {
            mVideoViewCallback.onCustomViewHidden();
        }
        // Clearing both fields lets the next onShowCustomView pass its guard.
        mVideoView = null;
        mVideoViewCallback = null;
        if (mToggledFullscreenCallback != null) {
            mToggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    /**
     * Leaves full screen video if it is showing.
     *
     * @return true when the back press was used for that
     */
    public boolean onBackPressed() {
        // The activity should call this first in its back handling and carry on only when it
        // returns false.
        if (mVideoView != null) {
            onHideCustomView();
            return true;
        }
        return false;
    }
}
