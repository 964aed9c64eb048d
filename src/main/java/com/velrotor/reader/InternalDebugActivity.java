/*
 * Shows app identification on a debug screen and, after a hidden swipe sequence on an overlay,
 * reveals an HTML page of build, configuration and feature details in a WebView that a button can
 * send by mail. onCreate fills the package, version and device id fields, builds the feature list
 * from preferences and boolean resources, and wires a gesture detector to the overlay. Flings are
 * classified into directions and appended to a history, and after each right swipe the last eight
 * entries are compared with the required pattern. The revealed state survives recreation, while
 * the HTML is built once per instance and cached in content.
 */
package com.velrotor.reader;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.providers.AdProviderFactory;
import com.velrotor.reader.receivers.CloudMessagingUtilities;
import com.velrotor.reader.utilities.AdUtility;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.android.SystemUtil;

import java.util.ArrayList;
import java.util.List;

public class InternalDebugActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = InternalDebugActivity.class.getSimpleName();
    /**
     * Bundle key under which the revealed state is kept across activity recreation.
     */
    private static final String STATE_OF_SHOW_KEY = "com.velrotor.reader.debug_show_info";
    private static final String LINE_BREAK = "<br/>";
    /**
     * Minimum travel along one axis, in touch coordinates, for a fling to count as a swipe.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;

    private Context context;

    /**
     * Set once the hidden info is shown, and saved in onSaveInstanceState.
     */
    boolean showInfo = false;
    /**
     * Cached HTML built on the first reveal, then reused by later reveals and by the email button.
     */
    private String content;

    /**
     * Every classified fling in order; cleared only when the full pattern matches.
     */
    List<Direction> swipes = new ArrayList<Direction>();
    /**
     * Feature names filled once in onCreate and rendered by getActiveFeatures.
     */
    List<String> features = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internal_debug);

        context = Application.getAppContext();

        Button email = (Button) findViewById(R.id.send_debug_data_button);
        email.setOnClickListener(new SecretEmailOnClickListener());

        // The detector is created before the touch listener that forwards events to it; that
        // listener is attached to the overlay further down.
        gestureDetector = new GestureDetector(this, new SwipeGestureListener());
    	gestureListener = new View.OnTouchListener()
    	{
    		public boolean onTouch(View v, MotionEvent event) {
    			return gestureDetector.onTouchEvent(event);
    		}
    	};
    	
        TextView textView = (TextView) findViewById(R.id.app_id);
        textView.setText(getPackageName());
        textView = (TextView) findViewById(R.id.version);
        String version = Application.getVersionName();
        int versionCode = Application.getVersionCode();
        // A fixed tag string, passed as the third format argument after the version name and code.
        String gitVersion = "v2.15.09-6-g2e1f05c";
        String entireVersion = getString(R.string.preference_app_version_summary, version, versionCode, gitVersion);
        textView.setText(entireVersion);
        
        textView = (TextView) findViewById(R.id.device_id);
        // Reads the stored unique id from the reader preferences.
        String deviceId = ReaderPreferenceUtilities.getPreferencesString("preference_unique_id");
        textView.setText(deviceId);

        View overlay = findViewById(R.id.internal_overlay);
        overlay.setOnClickListener(this);
        // onTouch returns the detector's result, which is true on the down event because
        // SwipeGestureListener.onDown returns true, so the overlay keeps receiving the move and up
        // events that make up a fling.
        overlay.setOnTouchListener(gestureListener);

        // Features are listed before a restored reveal, because showSecretInfo renders them into
        // the page.
        setupFeaturesList();
        // Restores the revealed view after recreation; content is not saved, so it is rebuilt
        // here.
        if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_OF_SHOW_KEY)) {
            showSecretInfo();
        }
    }

    @Override
    public void onClick(View v) {
    }

    public class SecretEmailOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Sends the cached HTML, converted to styled text, as the mail body through a chooser,
            // with the MIME type taken from a string resource.
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType(getString(R.string.text_html));
            email.putExtra(Intent.EXTRA_SUBJECT, "Debug data from " + getString(R.string.app_name));
            email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content));
            try {
                startActivity(Intent.createChooser(email, "Send mail..."));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(InternalDebugActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(getIntent() != null) {
            Intent intent = getIntent();
            // Only view intents reach handleDeepLinking; because this runs on every resume, the
            // same intent is handled again each time the screen comes back to the front.
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                handleDeepLinking(intent);
            }
        }
    }

	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;

	class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // Vertical travel is tested before horizontal, so a diagonal fling of 150 up and
                // 150 left counts as Up; a fling under 120 on both axes is not recorded.
                if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE) {
                	swipes.add(Direction.Up);
                } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE) {
                	swipes.add(Direction.Down);
                } else if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) {
                	swipes.add(Direction.Left);
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) {
                	swipes.add(Direction.Right);
                	// The pattern ends with Right, so it only needs checking after a right swipe.
                	checkForCorrectSwipeOrder();
                }
            } catch (Exception e) {
            }
            // Returning false reports the fling as not consumed.
            return false;
        }

        // The secret info is revealed by swiping up, up, down, down, left, right, left, right
        private void checkForCorrectSwipeOrder() {
        	// Compares only the last eight entries with the pattern, so earlier stray swipes don't
        	// matter: Left, Up, Up, Down, Down, Left, Right, Left, Right matches on its final
        	// entry. Clearing the history then requires all eight swipes again.
        	if (swipes.size() > 7 &&
        		swipes.get(swipes.size() - 8) == Direction.Up &&
        		swipes.get(swipes.size() - 7) == Direction.Up &&
        		swipes.get(swipes.size() - 6) == Direction.Down &&
        		swipes.get(swipes.size() - 5) == Direction.Down &&
        		swipes.get(swipes.size() - 4) == Direction.Left &&
        		swipes.get(swipes.size() - 3) == Direction.Right &&
        		swipes.get(swipes.size() - 2) == Direction.Left &&
        		swipes.get(swipes.size() - 1) == Direction.Right) {
        		swipes.clear();
        		showSecretInfo();
        	}
        }
        
        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event is what lets GestureDetector go on to report onFling for the
            // rest of the gesture.
            return true;
        }
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the flag is saved; the HTML is rebuilt on the next reveal.
		outState.putBoolean(STATE_OF_SHOW_KEY, showInfo);
	}
	
	private void showSecretInfo() {
        showInfo = true;
		// Shows the content pane and hides the basic app-info block in its place.
		View view = findViewById(R.id.content);
		view.setVisibility(View.VISIBLE);
        
        findViewById(R.id.internal_app_info).setVisibility(View.GONE);

        // getText returns a labelled HTML block for the resource rather than its raw value, and it
        // is used when the debug preference holds the DEFAULT marker.
        final String analyticsId = getText(context, R.string.google_analytics_property_id);
        final String debugId = DebugPrefsUtil.getAnalyticsId();
        // The debug preference overrides the resource value unless it equals the marker DEFAULT.
        final String usedAnalyticsId = "DEFAULT".equals(debugId) ? analyticsId : debugId;

        if (!"DEFAULT".equals(debugId)) {
            L.d(TAG, "Using GA id " + debugId);
        }

        // Test page link carrying the app's scheme, package name and customer prefix as query
        // parameters, shown as a link in the page.
        final String pushDebugUrl = "http://deeplink-test.example/clh/index.php?"
                + "prefix=" + Application.getAppContext().getString(R.string.scheme)
                + "&packageId=" + Application.getAppContext().getPackageName()
                + "&customer=" + StringHelper.getCustomerPrefix();

        // Built only once per activity instance; later reveals reuse the same string, so the
        // values read here are not refreshed.
        if (this.content == null) {
            // Fixed tag and build-time strings that are written into the page.
            String version = "v2.15.09-6-g2e1f05c";
            String timestamp = "2015-11-04 08:13 CET";

            StringBuilder html = new StringBuilder();
            html.append("<!DOCTYPE HTML>");
            html.append("<html>");
            html.append("<body>");
            html.append(getText(context, R.string.app_name));

            html.append(LINE_BREAK + "<b>Generic version tag:</b>" + LINE_BREAK);
            html.append(version);
            html.append(LINE_BREAK);

            html.append(LINE_BREAK + "<b>Build time:</b>" + LINE_BREAK);
            html.append(timestamp);
            html.append(LINE_BREAK);

            // Appended straight after the build block, with no label or line break of its own.
            html.append(usedAnalyticsId);

            html.append(getText(context, R.string.customer_prefix));
            html.append(getText(context, R.string.main_prefix));

            html.append(LINE_BREAK + LINE_BREAK + "<b>Ads URL:</b>" + LINE_BREAK);
            html.append(getAdsUrl());

            html.append(LINE_BREAK + LINE_BREAK + "<b>Available URL:</b>");
            html.append(LINE_BREAK)
                .append(StringHelper.getKioskSourceLog(getApplicationContext()));

            html.append(LINE_BREAK + LINE_BREAK + "<b>Authenticate URL:</b>" + LINE_BREAK);
            html.append(getAuthenticateUrl());

            html.append(LINE_BREAK + LINE_BREAK + "<b>Features:</b>" + LINE_BREAK);
            html.append(getActiveFeatures());
            html.append(LINE_BREAK + LINE_BREAK + "<b>Push notification registration id:</b>" + LINE_BREAK);
            html.append(CloudMessagingUtilities.getRegistrationId(this));
            html.append(LINE_BREAK + LINE_BREAK + "<b>Device id:</b>" + LINE_BREAK);
            html.append(SystemUtil.getDeviceId());

            html.append(LINE_BREAK + LINE_BREAK + "<b>Deep link examples:</b>" + LINE_BREAK);
            html.append("<a href=\"" + pushDebugUrl + "\">Open deep-linking test page</a>");

            // Heap limit in whole megabytes, shown only for debug builds; for example, 268435456
            // bytes divided by 1048576 gives 256.
            if (Application.isDebugBuildType()) {
                html.append(LINE_BREAK + LINE_BREAK + "<b>Heap space:</b>" + LINE_BREAK);
                html.append(Runtime.getRuntime().maxMemory() / (1024 * 1024));
            }

            html.append("</body>");
            html.append("</html>");
            content = html.toString();
        }

		WebView webView = (WebView) view.findViewById(R.id.webview);
		// The WebView loads the HTML string directly, with the MIME type from resources and UTF-8
		// as the encoding.
		webView.loadData(this.content, context.getString(R.string.text_html), "UTF-8");
	}


    /**
     * Turns a string resource into a labelled HTML block: the entry name, with underscores turned
     * into spaces and passed through StringHelper.upperCaseFirstLetter, becomes the bold label,
     * and the resource value follows on the next line.
     */
    private String getText(Context context, int resource) {
        String name = context.getResources().getResourceEntryName(resource).replaceAll("_", " ");
        return String.format(LINE_BREAK + "<b>%s:</b>" + LINE_BREAK + "%s" + LINE_BREAK,
                StringHelper.upperCaseFirstLetter(name), context.getString(resource));
    }
	
	private String getAdsUrl() {
        return AdUtility.getAdsUrl();
    }

    /**
     * Puts each feature on its own line with a break after it, including the last; an empty list
     * gives an empty string.
     */
    private String getActiveFeatures() {
        StringBuilder stringBuilder = new StringBuilder();
        for (String string : features) {
            stringBuilder.append(string);
            stringBuilder.append(LINE_BREAK);
        }
		return stringBuilder.toString();
	}

    /**
     * Called once from onCreate; features is never cleared, so a second call would add every entry
     * again.
     */
    private void setupFeaturesList() {
        if (DebugPrefsUtil.isArchiveEnabled()) {
            features.add("Archive");
        }

        if (DebugPrefsUtil.isArchiveSearchEnabled()) {
            //Indicate if the SEARCH feature is active
            features.add("Archive search");
        }

        //Indicate if the GALLERY feature is active
        features.add("Pictures in article view");

        //Indicate if the SOCIAL SHARING feature is active
        boolean socialSharing = context.getResources().getBoolean(R.bool.enable_article_sharing);
         if (socialSharing) {
            features.add("Email and Social Sharing");
        }
        // Added regardless of any setting, like the pictures entry above.
        features.add("Picture galleries in the article view");

        //Indicate if the PAGE BAR feature is active
        boolean pageBar = context.getResources().getBoolean(R.bool.use_page_bar);
        if (pageBar) {
            features.add("Horizontal Page Overview");
        }

        //Indicate if the BOOKMARKS feature is active
        boolean bookmarks = context.getResources().getBoolean(R.bool.use_bookmarks);
        if (bookmarks) {
            features.add("Bookmarks");
        }

        //Indicate if the CLICKABLE ADS feature is active
        boolean clickableAds = context.getResources().getBoolean(R.bool.show_enrichment_blinks);
        if (clickableAds) {
            features.add("Clickable Ads");
        }

        //Indicate if the AUTOMATIC DELETE feature is active
        boolean autoDeleteEnable = context.getResources().getBoolean(R.bool.auto_delete_enable);
        if (autoDeleteEnable) {
            features.add("Auto delete");
        }

        //Indicate if the AUTOMATIC DOWNLOAD feature is active
        boolean autoDownloadEnable = context.getResources().getBoolean(R.bool.auto_download_enable);
        if (autoDownloadEnable) {
            features.add("Automatic download");
        }

        //Indicate if the NEWSTICKER feature is active
        boolean newsticker = context.getResources().getBoolean(R.bool.rss_enabled);
        if (newsticker) {
            features.add("Newsticker");
        }

        //Indicate if the PUSH NOTIFICATIONS feature is initialized
        CharSequence senderId = context.getResources().getString(R.string.google_cloud_messaging_app_sender_id);
        // An empty sender id string means push is not set up, so the entry is left out.
        if (senderId.length() > 0) {
            features.add("Push Notifications");
        }

        //Indicate if the REGION PICKER feature is active
        boolean regionPicker = context.getResources().getBoolean(R.bool.region_picker);
        if (regionPicker) {
            features.add("Region Picker");
        }

        // Indicate if the RATE THIS APP link is active
        boolean rateThisApp = context.getResources().getBoolean(R.bool.rate_this_app_enabled);
        if (rateThisApp) {
            features.add("Rate this app");
        }

        // Is Cxense SDK in classpath
        try {
            // Each SDK lookup may throw ClassNotFoundException when that class is not on the
            // classpath; that, or a null result, just leaves the entry out.
            if (AdProviderFactory.getCxenseClass() != null) {
                features.add("Cxense SDK integration");
            }
        } catch (ClassNotFoundException cnfe) {}

        // Is Adtech SDK in classpath
        try {
            if (AdProviderFactory.getAdtechClass() != null) {
                features.add("Adtech SDK integration");
            }
        } catch (ClassNotFoundException cnfe) {}
    }

	@SuppressWarnings("deprecation")
	public String getAuthenticateUrl() {
		String emptyString = context.getString(R.string.empty);
		return String.format(context.getResources().getString(R.string.url_authenticate), emptyString, 0, emptyString, emptyString, emptyString, emptyString, emptyString, emptyString, emptyString, Build.VERSION.RELEASE, "android", emptyString);
	}

    /**
     * The four axis directions that a fling can be classified into.
     */
    private enum Direction {Up, Down, Left, Right}
}
