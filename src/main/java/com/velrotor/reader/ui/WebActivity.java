package com.velrotor.reader.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.L;

/**
 * Shows one web page inside the app (web cards in the kiosk and web items in the drawer). When the
 * page cannot be loaded the fallback url is shown instead.
 */
public class WebActivity extends BaseActivity {

    private static final String TAG = WebActivity.class.getSimpleName();
    public static final String EXTRA_URL = "com.velrotor.reader.web.url";
    public static final String EXTRA_FALLBACK_URL = "com.velrotor.reader.web.fallback_url";
    public static final String EXTRA_TITLE = "com.velrotor.reader.web.title";

    private WebView mWebView;

    public static void openWebActivity(Context context, String url, String fallbackUrl) {
        openWebActivity(context, url, fallbackUrl, null);
    }

    public static void openWebActivity(Context context, String url, String fallbackUrl, String title) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_FALLBACK_URL, fallbackUrl);
        intent.putExtra(EXTRA_TITLE, title);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void startExternalBrowser(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_activity);
        getActionBarToolbar();
        final String title = getIntent().getStringExtra(EXTRA_TITLE);
        setTitle(title != null ? title : getString(R.string.app_name));

        final String fallbackUrl = getIntent().getStringExtra(EXTRA_FALLBACK_URL);
        mWebView = (WebView) findViewById(R.id.web_activity_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                L.d(TAG, "Could not load " + failingUrl + ": " + description);
                if (fallbackUrl != null && !fallbackUrl.equals(failingUrl)) {
                    view.loadUrl(fallbackUrl);
                }
            }
        });

        if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        } else {
            mWebView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mWebView.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
