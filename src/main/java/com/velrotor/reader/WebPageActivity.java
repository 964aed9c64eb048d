/*
 * Shows a web page or a bundled asset page inside an in-app WebView, and provides static helpers
 * that start it, open an email composer or hand a URL to an external browser. Callers build the
 * launch intent with createIntent or startWebPageActivity; onCreate reads those extras back,
 * rewrites the URL with the configured regex pairs and falls back to an asset file when the URL
 * cannot be loaded. The nested WebViewClient routes every link click back through the same
 * rewriting and mail handling, and refreshes the options menu after each page so back and forward
 * match the WebView history. The chrome client handles full-screen video, and the back key, the
 * pause step and the action bar all defer to it first.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.velrotor.reader.fragments.helper.VideoEnabledWebChromeClient;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Timer;
import java.util.TimerTask;

public class WebPageActivity extends BaseActivity implements VideoEnabledWebChromeClient.ToggledFullscreenCallback{
    private static final String TAG = WebPageActivity.class.getSimpleName();
    /**
     * Fixed once in onCreate from the final URL; gates the home, back and forward menu items.
     */
    private boolean canNavigate;
    /**
     * Starting page after regex rewriting, or the fallback asset path; the home menu item reloads
     * it.
     */
    private String url;
    private WebView webView;
    /**
     * Kept so that back presses and pauses can leave full-screen video before the WebView acts.
     */
    private VideoEnabledWebChromeClient webChromeClient;

    /**
     * Static so it does not hold an implicit reference to the activity; it reaches the activity
     * only through the soft reference, which may already be cleared.
     */
    public static final class WebPageActivityClient extends WebViewClient {
        private SoftReference<WebPageActivity> activitySoftReference;

        public WebPageActivityClient(WebPageActivity activity) {
            this.activitySoftReference = new SoftReference<WebPageActivity>(activity);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String clickedUrl) {
            // If the activity has been collected, the link is loaded below without rewriting or
            // mail handling.
            WebPageActivity activity = activitySoftReference.get();
            if (activity != null) {
                Context context = activity.getApplicationContext();
                clickedUrl = activity.stringReplaceURL(clickedUrl);
                // Links with the configured mail prefix open an email composer instead of
                // navigating, and the current page is reloaded in place.
                if (clickedUrl != null && clickedUrl.startsWith(context.getString(R.string.mailto))) {
                    MailTo mt = MailTo.parse(clickedUrl);
                    Intent i = WebPageActivity.newEmailIntent(context, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                    activity.startActivity(i);
                    view.reload();
                    return true;
                }
          }
            // Returning true means the WebView does not handle the link itself, so every other
            // link is loaded explicitly in this same view.
            view.loadUrl(clickedUrl);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            WebPageActivity activity = activitySoftReference.get();
            if (activity != null) {
                // Forces onPrepareOptionsMenu to run again, so back and forward reflect the
                // history after this page.
                activity.invalidateOptionsMenu();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favIcon) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtility.addIndeterminateProgress(this);
        // The intent extras and the saved state are both passed, together with a default, for each
        // setting read here.
        url = stringReplaceURL(ActivityUtility.get(getIntent(), savedInstanceState, "com.velrotor.reader.link", null));
        String fallbackFile = ActivityUtility.get(getIntent(), savedInstanceState, "com.velrotor.reader.link_fallback", null);

        setContentView(R.layout.webpage_view);
        webView = (WebView) findViewById(R.id.webview);

        // The fallback is used only when the main URL cannot be loaded and the fallback asset
        // really exists; otherwise the user is told there is no network and the activity closes.
        if (!canLoadURL()) {
            if (!existsAssetFile(fallbackFile)) {
                Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            url = fallbackFile;
        }

        // Computed after any fallback swap, so it judges the page that will actually be shown.
        canNavigate = canNavigateWebPage();
        if (getResources().getBoolean(R.bool.webView_zoomControls)) {
            webView.getSettings().setBuiltInZoomControls(true);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebPageActivityClient(this));

        webChromeClient = new VideoEnabledWebChromeClient(webView, (ViewGroup)findViewById(R.id.webpage_view_root));
        webChromeClient.setOnToggledFullscreen(this);
        webView.setWebChromeClient(webChromeClient);

        // Scale the page so that its given width fits the display width
        int displayWidth = Application.getAppContext().getResources().getDisplayMetrics().widthPixels;
        int width = ActivityUtility.get(getIntent(), savedInstanceState, "com.velrotor.reader.width", 0);
        // A width of 0, the default from the shorter start helpers, leaves the WebView's own
        // scaling and keeps getScale from dividing by zero.
        if (width > 0) {
            webView.setInitialScale(getScale(displayWidth, width));
        }

        if (ActivityUtility.get(getIntent(), savedInstanceState, "com.velrotor.reader.show_action_bar", true)) {
            int titleId = ActivityUtility.get(getIntent(), savedInstanceState, "com.velrotor.reader.title_id", R.string.empty);
        } else {
            ActivityUtility.removeActionBar(this);
        }

        // Restoring brings back the WebView history and current page after recreation, instead of
        // starting again at the initial URL.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
	public void onBackPressed() {
        // Notify the VideoEnabledWebChromeClient, and handle it ourselves if it doesn't handle it
        if (!webChromeClient.onBackPressed()) {
            // Order matters: the chrome client may consume the press to leave full-screen video,
            // then the page history is walked, and only then does the activity close.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
        if (getIntent() != null) {
            Intent intent = getIntent();
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                // Only VIEW intents are passed on, and this runs on every resume while the intent
                // stays the same.
                handleDeepLinking(intent);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaves any full-screen video view before the WebView pauses.
        webChromeClient.onHideCustomView();
        webView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the WebView history so that onCreate can restore it.
        webView.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (webView != null) {
            // The clients are cleared so that late callbacks no longer reach this finished
            // activity, and the page is emptied and stopped before teardown.
            webView.getSettings().setDisplayZoomControls(false);
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.loadDataWithBaseURL("", "", "", "", "");
            webView.stopLoading();

            // Destroy the WebView after the zoom controls timeout
            final Handler handler = new Handler();
            final long delay = ViewConfiguration.getZoomControlsTimeout();
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.destroy();
                        }
                    });
                }
            }, delay);
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    MenuItem menuHome = menu.findItem(R.id.menu_home);
	    if (menuHome != null) {
	    	// Pages that forbid navigation hide the home item entirely instead of showing it
	    	// disabled.
	    	menuHome.setVisible(canNavigate);
	    	menuHome.setEnabled(canNavigate);
	    }
	    return true;
	}
	
	public boolean canNavigate() {
		return this.canNavigate;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    super.onPrepareOptionsMenu(menu);
	    MenuItem menuBack = menu.findItem(R.id.menu_back);
	    MenuItem menuForward = menu.findItem(R.id.menu_forward);
	    if (menuBack != null) {
	    	// Each item needs both navigation allowed and history in that direction; for example,
	    	// on the first page only forward can appear, and only after going back.
	    	menuBack.setVisible(canNavigate && webView.canGoBack());
	    	menuBack.setEnabled(canNavigate && webView.canGoBack());
	    }
	    if (menuForward != null) {
	    	menuForward.setVisible(canNavigate && webView.canGoForward());
	    	menuForward.setEnabled(canNavigate && webView.canGoForward());
	    }
	    return true;
	}

	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean returnValue = false;

        // Only a back key with history is taken here; otherwise the default key handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            // Full screen video is left first, as onBackPressed does
            onBackPressed();
            returnValue = true;
        } else {
            returnValue = super.onKeyDown(keyCode, event);
        }
        return returnValue;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) { // handle home button
            finish();
        } else if (itemId == R.id.menu_kiosk) {
      	} else if (itemId == R.id.menu_back) {
                webView.goBack();
        } else if (itemId == R.id.menu_forward) {
                webView.goForward();
        } else if (itemId == R.id.menu_home) {
                // Reloads the stored starting URL, not the current page, as it stood after
                // rewriting or fallback.
                webView.loadUrl(url);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

	/**
	 * Get URL that is really loaded 
	 * 
	 * @return the real URL
	 */
    public String getURL() {
    	// Returns the stored URL with its customer and version placeholders filled in by
    	// enrichUrl.
    	return enrichUrl(url);
    }

    private boolean canLoadURL() {
		// Web URLs need a network connection; any other URL counts only if it names an existing
		// asset.
		if (url.startsWith(getString(R.string.http)) || url.startsWith(getString(R.string.https))) {
			return NetworksUtility.isNetworkAvailable();
		} else {
			return existsAssetFile(url);
		}
	}

    private boolean existsAssetFile(String file) {
    	boolean exists = false;
    	try {
    		final String assetsPath = getApplicationContext().getString(R.string.android_assets);
    		// Only paths with the assets prefix are checked; the prefix is stripped and the asset
    		// is opened and closed just to prove it exists, and null, other paths or an
    		// IOException give false.
    		if (file != null && file.startsWith(assetsPath)) {
    			file = file.substring(assetsPath.length());
				InputStream inputStream = getApplicationContext().getAssets().open(file);
				inputStream.close();
				exists = true;
    		}
    	} catch (IOException e) {
    		L.d(TAG, Log.getStackTraceString(e));
    	}
    	return exists;
    }
    
	private boolean canNavigateWebPage() {
		// The info and help URLs are enriched before comparing because start helpers store URLs
		// already enriched.
		return !url.startsWith(getString(R.string.file_path)) && !url.equals(enrichUrl(getString(R.string.info_url))) && !url.equals(enrichUrl(getString(R.string.help_url)));
	}
    
	private String stringReplaceURL(String clickedUrl) {
		String[] regex = getResources().getStringArray(R.array.web_page_link_regex);
		String[] replacement = getResources().getStringArray(R.array.web_page_link_replacement);
		// A null URL or an empty regex array returns the input unchanged.
		if (regex.length != 0 && clickedUrl != null) {
			if (regex.length != replacement.length) {
				throw new IllegalArgumentException(getString(R.string.log_error_web_string_array_unmatched_size, TAG));
			}
			
			// Pairs apply in array order, so each pattern sees the output of the ones before it.
			for (int i = 0; i < regex.length; i++) {
				clickedUrl = clickedUrl.replaceAll(regex[i], replacement[i]);
			}
		}
		return clickedUrl;
	}

    /**
     * Called by the VideoEnabledWebChromeClient
     */
    @Override
    public void toggledFullscreen(boolean fullscreen)
    {
        // Hide the action bar while in full screen
        ActivityUtility.setActionBarVisibility(this, !fullscreen);
    }

    private static int getScale(int displayWidth, int pageWidth) {
        // Gives a percentage truncated to an int; for example, a 1080 pixel display and a 720
        // pixel page give 1.5 × 100 = 150, and an 800 pixel page gives 135.
        return (int) (((double) displayWidth / pageWidth) * 100);
    }


    public static Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		// The address and CC extras are wrapped in single-element arrays, and CC is null when the
		// mail link has none.
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { address });
		intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(android.content.Intent.EXTRA_CC, cc == null ? null : new String[] { cc });
		intent.setType(context.getString(R.string.message_rfc822));
		return intent;
	}

	public static void startWebPageActivity(Activity activity, String webPage) {
	    // Width 0 means no initial scaling is applied.
	    startWebPageActivity(activity, webPage, 0);
	}

	public static void startWebPageActivity(Activity activity, String webPage, int width) {
	    startWebPageActivity(activity, webPage, width, true);
	}

	public static void startExternalBrowser(Activity activity, String url) {
		// Hands the URL to whichever app handles VIEW for it, outside this activity.
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(intent);
	}
	
    private static void startWebPageActivity(Activity activity, String url, int width, boolean showActionBar) {
		// A null URL fails at once with an IllegalArgumentException.
		if (url == null) {
			throw new IllegalArgumentException(activity.getString(R.string.log_error_url_is_null));
		}
		Context context = activity.getApplicationContext();
		// Mail links never open this activity; they go straight to the email composer.
		if (url.startsWith(context.getString(R.string.mailto))) {
			MailTo mt = MailTo.parse(url);
			Intent intent = WebPageActivity.newEmailIntent(context, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
			activity.startActivity(intent);
		} else {
            url = enrichUrl(url);
            // No fallback file is passed, so a page that cannot load ends the activity with the
            // no-network message.
            Intent intent = createIntent(activity, url, null, width, showActionBar);
			activity.startActivity(intent);
		}
    }
    private static String enrichUrl(String url) {
        // Fills literal placeholders; for example "a?customer=%s&version=%s" with prefix "xy" and
        // version "2.1" becomes "a?customer=xy&version=2.1", while null, empty or placeholder-free
        // URLs come back unchanged.
        if (url != null && url.length()>0 && url.contains("customer=%s")) {
            String customer = Application.getAppContext().getResources().getString(R.string.customer_prefix);
            url = url.replaceAll("customer=%s", "customer="+customer);
        }
        if (url != null && url.length()>0 && url.contains("version=%s")) {
            String version = Application.getVersionName();
            url = url.replaceAll("version=%s", "version="+version);
        }
        return url;
    }

    public static Intent createIntent(Context context, String url, String file, int width, boolean showActionBar) {
        // The extra keys must match those read in onCreate; a null file means no fallback page.
        Intent intent = new Intent(context, WebPageActivity.class);
        intent.putExtra("com.velrotor.reader.link", url);
        intent.putExtra("com.velrotor.reader.link_fallback", file);
        intent.putExtra("com.velrotor.reader.width", width);
        intent.putExtra("com.velrotor.reader.show_action_bar", showActionBar);
        return intent;
    }
}
