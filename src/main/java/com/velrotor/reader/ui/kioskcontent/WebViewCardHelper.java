/*
 * Loads a URL into the WebView inside a kiosk card and sets its caching, rendering, touch handling
 * and link behaviour from resource flags read at each setup. setupWebViewCard expects a
 * placeholder whose first child is a CardView holding a progress bar and a WebView; the spinner
 * shows until the first page finishes, and only then is the WebView revealed. A second
 * WebViewClient is installed only after that first load, so link interception applies to later
 * navigation and not to the initial load. The touch listener relies on mStartX and mStartY, which
 * ACTION_DOWN records and ACTION_MOVE compares against.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.WebPageActivity;
import com.velrotor.reader.utilities.L;

/**
 * Webview helper
 */
public class WebViewCardHelper {
    private static final String TAG = WebViewCardHelper.class.getSimpleName();

    public BaseActivity mActivity;
    private final Resources mResources;

    /**
     * Position of the last ACTION_DOWN; every listener created by this helper instance reads and
     * writes these same two fields.
     */
    float mStartY = 0;
    float mStartX = 0;

    public WebViewCardHelper(BaseActivity activity) {
        mActivity = activity;
        this.mResources = Application.getAppContext().getResources();
    }

    public void setupWebViewCard(String url, ViewGroup webViewCardViewPlaceHolder) {
        // The placeholder's first child must be a CardView, or the cast throws ClassCastException.
        CardView webCardView = (CardView) webViewCardViewPlaceHolder.getChildAt(0);
        final boolean openExternal = this.mResources.getBoolean(R.bool.kiosk_web_view_open_external);
        final boolean noScrolling = this.mResources.getBoolean(R.bool.kiosk_web_view_no_scrolling);
        final boolean hardwareAcceleration = this.mResources.getBoolean(R.bool.kiosk_web_view_hardware_acceleration);
        final boolean disableCache =  this.mResources.getBoolean(R.bool.kiosk_web_view_disable_caching);
        // An empty value means every clicked link is handled; a non-empty value limits handling to
        // URLs containing it.
        final String clickedUrlContains = this.mResources.getString(R.string.kiosk_web_view_clicked_urls_contains);
        final ProgressBar progressBar = (ProgressBar) webCardView.findViewById(R.id.card_webview_progress);

        // Start the spinner regardless of if we should use it afterwards or not, it'll be set to "GONE" if necessary
        progressBar.setVisibility(View.VISIBLE);

        // Make sure the webview is hidden until it's finished loading, and only show it once it's finished
        final WebView webView = (WebView) webCardView.findViewById(R.id.card_webview);
        // INVISIBLE rather than GONE keeps the WebView's place in the layout while the spinner
        // runs.
        webView.setVisibility(View.INVISIBLE);

        webView.setWebChromeClient(new WebChromeClient());

        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);

        // The application cache is only set up when caching isn't disabled
        if(!disableCache) {
            String cachePath = Application.getAppContext().getCacheDir().getAbsolutePath();
            webSettings.setAppCachePath(cachePath);
            webSettings.setAppCacheEnabled(true);
            webSettings.setAllowFileAccess(true);
        }

        // If we explicitly disable the cache, use LOAD_NO_CACHE as cache mode, otherwise use LOAD_DEFAULT
        webSettings.setCacheMode(disableCache ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);

        // Software rendering is forced only when the flag is false; otherwise the view keeps its
        // default layer type.
        if(!hardwareAcceleration) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Web contents debugging follows the app's debuggable flag; the API exists only from
            // KitKat onward, hence the version check.
            boolean debuggable = (Application.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            WebView.setWebContentsDebuggingEnabled(debuggable);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Remove progressbar now that the webpage is done loading
                progressBar.setVisibility(View.GONE);

                // Make the webview visible
                webView.setVisibility(View.VISIBLE);

                // Replacing the client here means navigation before the first onPageFinished loads
                // inside the card normally, and only clicks after it reach this override.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // A URL lacking the configured substring falls into this empty branch and,
                        // because true is still returned, is neither opened nor loaded in the
                        // card.
                        if (clickedUrlContains.length() > 0 && !url.contains(clickedUrlContains)) {
                            // Links not matching the configured filter are ignored
                        } else if (openExternal) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            try {
                                mActivity.startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                // A URL with no app to handle it is logged and otherwise ignored,
                                // so the click does nothing.
                                L.e(TAG, e.getMessage(), e);
                            }
                        } else {
                            view.getContext().startActivity(WebPageActivity.createIntent(view.getContext(), url, null, 0, true));
                        }
                        // Returning true in every branch keeps the card on the page it first
                        // loaded.
                        return true;
                    }
                });
            }
        });

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // In no-scrolling mode, move events are consumed so the WebView cannot scroll,
                // while down and up events still reach it for taps.
                if (noScrolling) {
                    return event.getAction() == MotionEvent.ACTION_MOVE;
                }

                int action = event.getAction();
                ViewParent viewParent = view.getParent();
                switch (action) {
                    case MotionEvent.ACTION_MOVE:
                        // Example: down at (50, 100); a move to y=110 stays inside the 25-pixel
                        // band, so the parent may not intercept and the WebView keeps a sideways
                        // drag; a move to (55, 140) leaves the band with x inside 10 pixels, so
                        // the parent may intercept a vertical drag.
                        if (mStartY - 25 < event.getY() && event.getY() < mStartY + 25) {
                            viewParent.requestDisallowInterceptTouchEvent(true);
                        } else if (mStartX - 10 < event.getX() && event.getX() < mStartX + 10) {
                            viewParent.requestDisallowInterceptTouchEvent(false);
                        }
                        // Returning false lets the WebView itself still process the event after
                        // the parent has been told what to do.
                        return false;
                    case MotionEvent.ACTION_DOWN:
                        mStartY = event.getY();
                        mStartX = event.getX();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // On cancel the parent gets interception back, so it is not left blocked
                        // after the gesture ends.
                        viewParent.requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // With focus disabled, the card's WebView does not take focus from the surrounding list.
        webView.setFocusable(false);
        webView.setFocusableInTouchMode(false);
        webView.loadUrl(url);

        // Transparent background
        webView.setBackgroundColor(Color.TRANSPARENT);
    }
}
