/*
 * Shows a list of full RSS articles as swipeable pages in a ViewPager, with toolbar buttons that
 * change the text size or open sharing for the current page. onCreate reads the article list and
 * the starting position from the intent or the saved state, then sets up the pager. It also
 * registers a screen on/off receiver, which onDestroy unregisters. Open and close tracking follows
 * the current page through page changes, screen on/off and back press, always by position in
 * mRssList. Fragments register their WebViews so that one clamped text zoom can be applied to all
 * of them and stored as a preference.
 */
package com.velrotor.reader.ui;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.adapters.RegisteringFragmentStatePagerAdapter;
import com.velrotor.reader.adapters.RssPagerAdapter;
import com.velrotor.reader.fragments.RssDetailFragment;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.view.animation.DepthPageTransformer;
import com.velrotor.reader.view.animation.ZoomOutPageTransformer;

import java.util.ArrayList;

/**
 * This is the activity used to display the RSS content
 */
public class RssDetailActivity extends BaseActivity {

    /**
     * Preference key under which setNewZoomValue stores the last chosen text zoom percentage.
     */
    public static final String WEB_VIEW_TEXT_ZOOM_VALUE = "com.velrotor.areader.web.view.text.zoom_value";

    /**
     * Key for the page index, read from the launching intent or the saved state, and written in
     * onSaveInstanceState.
     */
    public static final String EXTRA_POSITION = "extra_position";
    public static final String EXTRA_RSS_LIST = "extra_rss_list";
    private RegisteringFragmentStatePagerAdapter mAdapter;
    private ViewPager mPager;
    private Bundle mSavedInstanceState;
    /**
     * Page whose closing is reported on the next page change, kept in step with the pager by
     * onPageSelected.
     */
    private int mPreviousArticlePosition;
    private BroadcastReceiver mScreenOnOffReceiver;
    private ArrayList<FullRSS> mRssList;
    /**
     * WebViews registered by the fragments, so that a zoom change can reach pages other than the
     * current one.
     */
    private ArrayList<WebView> mListOfActiveWebViews = new ArrayList<>();
    private static final String TAG = RssDetailActivity.class.getSimpleName();
    private Resources mResources;
    /**
     * Starts true so that the first focus gain reports the screen opening.
     */
    private boolean mShouldTrackScreenOpening = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so that setCurrentItemInPager can restore the position after the adapter is set.
        mSavedInstanceState = savedInstanceState;
        L.d(TAG, "RssDetailActivity onCreate started");
        setContentView(R.layout.activity_detail_rss);

        Toolbar toolbar = getActionBarToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mResources = Application.getAppContext().getResources();
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View pView) {
                    RssDetailActivity.this.finish();
                }
            });

            // Floating-window themes show a close icon in place of the up arrow, but clicking it
            // still finishes the activity.
            if (isFloatingWindow()) {
                toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_close_white));
            }

            ImageView smallerText = (ImageView) toolbar.findViewById(R.id.rss_smaller_text);
            ImageView shareButton = (ImageView) toolbar.findViewById(R.id.rss_share);
            ImageView biggerText = (ImageView) toolbar.findViewById(R.id.rss_bigger_text);
            if (smallerText != null ) {
                smallerText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Steps of 10 percent text zoom; setNewZoomValue clamps the result to the
                        // range 50..200.
                        setNewZoomValue(-10);
                    }
                });
            }
            if (biggerText != null) {
                biggerText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setNewZoomValue(10);
                    }
                });
            }

            if (shareButton != null) {
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        createShareIntent();
                    }
                });
                // The listener is still attached, but the button is hidden when the resource flag
                // disables sharing.
                if (!mResources.getBoolean(R.bool.enable_rss_sharing)) {
                    shareButton.setVisibility(View.GONE);
                }
            }
        }

        // Created here and registered only at the end of onCreate.
        mScreenOnOffReceiver = getScreenOnOffReceiver();

        mRssList = ActivityUtility.get(getIntent(), savedInstanceState, EXTRA_RSS_LIST);

        mPager = (ViewPager) findViewById(R.id.rss_pager);
        // Page animations and the page gap apply only outside floating windows and above API 16;
        // otherwise the pager just gets a white background.
        if (!isFloatingWindow() && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            if (mResources.getBoolean(R.bool.rss_zoom_out_animation)) {
                mPager.setPageTransformer(true, new ZoomOutPageTransformer());
            }
            // If both animation flags are true, this second call replaces the zoom-out
            // transformer.
            if (mResources.getBoolean(R.bool.rss_depth_animation)) {
                mPager.setPageTransformer(true, new DepthPageTransformer());
            }
            // Side padding, with clipping disabled, lets the neighbouring pages show at the edges,
            // and the margin separates them.
            if (mResources.getBoolean(R.bool.rss_display_page_gap) && mResources.getBoolean(R.bool.large_layout)) {
                mPager.setPageMargin((int) mResources.getDimension(R.dimen.rss_horizontal_page_margin));
                mPager.setClipToPadding(false);
                int pagePadding = (int)mResources.getDimension(R.dimen.rss_horizontal_page_padding);
                mPager.setPadding(pagePadding,0,pagePadding,0);
            }
        } else {
            mPager.setBackgroundColor(mResources.getColor(R.color.white));
        }

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); //Fullscreen
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //Keep the screen on.

        setupActionBar();

        mAdapter = new RssPagerAdapter(getSupportFragmentManager(), mRssList);

        mPager.setAdapter(mAdapter);

        // Runs after setAdapter so the pages exist, and before the listener is attached, so the
        // starting jump sends no open/close events.
        setCurrentItemInPager(mSavedInstanceState);

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // For example, moving from page 2 to page 3 reports page 2 closed and page 3
                // opened. A reselected page is reported as opened only.
                if (mPreviousArticlePosition != position) {
                    trackRssClosed(mPreviousArticlePosition);
                }
                mPreviousArticlePosition = position;
                trackRssOpened(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Do nothing
            }
        });

        // Records the starting page so that the first swipe reports its closing.
        mPreviousArticlePosition = mPager.getCurrentItem();

        // Add screen on/off receiver
        IntentFilter intentFilter = new IntentFilter();
        // Screen off
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen on
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        // Stays registered for the whole activity lifetime and is paired with unregisterReceiver
        // in onDestroy.
        registerReceiver(mScreenOnOffReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Remove screen on/off receiver
        unregisterReceiver(mScreenOnOffReceiver);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reports an opening on the first call, and on any later call that follows a focus loss.
        // For example: a gain reports it, a loss reports nothing, and the next gain reports it
        // again.
        if (mShouldTrackScreenOpening) {
            TrackingUtilities.getTracker().trackScreenOpening("Rss");
        }

        mShouldTrackScreenOpening = !hasFocus;
    }

    /**
     * Returns a BroadcastReceiver that will track open and closed
     * when the screen sets off and set ons
     * @return the BroadCastReceiver
     */
    public BroadcastReceiver getScreenOnOffReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Screen off counts as closing the current article and screen on as reopening it.
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    trackRssClosed(mPager.getCurrentItem());
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    trackRssOpened(mPager.getCurrentItem());
                }
            }
        };
    }

    /**
     * Tracks that a certain RSS article was opened
     * @param position of the article in the ViewPager
     */
    private void trackRssOpened(int position) {
        // Position is used as an index into mRssList, so pager positions must match list indices.
        FullRSS rssItem = mRssList.get(position);
        TrackingUtilities.getTracker().trackRssClicked(rssItem);
    }

    /**
     * Tracks that a certain RSS article was closed
     * @param position of the article in the ViewPager
     */
    private void trackRssClosed(int position) {
        FullRSS rssItem = mRssList.get(position);
        TrackingUtilities.getTracker().trackRssClosed(rssItem);
    }

    /**
     * Called when a new WebView is used in the ViewPager
     * This happens in the fragments
     * @param webViewToAdd the webview that should be added
     */
    public void registerWebView(WebView webViewToAdd) {
        // The contains check keeps each WebView at most once, so a repeated registration is
        // ignored.
        if (!mListOfActiveWebViews.contains(webViewToAdd)) {
            mListOfActiveWebViews.add(webViewToAdd);
        }
    }

    /**
     * Remove the WebView that is no longer being used in the ViewPager
     * @param webViewToRemove the WebView to remove
     */
    public void unregisterWebView(WebView webViewToRemove) {
        if (mListOfActiveWebViews.contains(webViewToRemove)) {
            mListOfActiveWebViews.remove(webViewToRemove);
        }
    }

    /**
     * Creates and opens the share dialog
     */
    public void createShareIntent() {
        // If no fragment is registered for the current page, the button does nothing.
        RssDetailFragment rssDetailFragment = (RssDetailFragment) mAdapter.getRegisteredFragment(mPager.getCurrentItem());
        if (rssDetailFragment != null) {
            rssDetailFragment.displayShareDialog();
        }
    }

    /**
     * Sets a new zoom value for all the active WebViews.
     * @param newZoomValue the new zoom value
     */
    public void setNewZoomValue(int newZoomValue) {
        int positionInViewpager = mPager.getCurrentItem();
        RssDetailFragment rssDetailFragment = (RssDetailFragment) mAdapter.getRegisteredFragment(positionInViewpager);
        if (rssDetailFragment != null) {
            WebSettings settings = rssDetailFragment.getWebView().getSettings();
            // The new value is the current page's zoom plus the step, clamped. For example, 100-10
            // gives 90, 195+10 gives 200, and 55-10 gives 50.
            int maxZoomValue = 200;
            int minZoomValue = 50;
            if ((settings.getTextZoom() + newZoomValue) >= minZoomValue) {
                if ((settings.getTextZoom() + newZoomValue) < maxZoomValue) {
                    newZoomValue = settings.getTextZoom() + newZoomValue;
                } else {
                    newZoomValue = maxZoomValue; // Max value
                }
            } else {
                newZoomValue = minZoomValue; // Min value
            }
            // The current page is updated first, then the value is saved, then each registered
            // WebView gets it, so neighbouring pages match.
            settings.setTextZoom(newZoomValue);
            ReaderPreferenceUtilities.setPreferenceValue(WEB_VIEW_TEXT_ZOOM_VALUE, newZoomValue);
            for (WebView webViewInSisterPosition : mListOfActiveWebViews) {
                webViewInSisterPosition.getSettings().setTextZoom(newZoomValue);
            }
        }
    }

    /**
     * Sets the correct item in the Viewpager using the intent
     * Or the saved instance
     * @param savedInstanceState the saved state, or null
     */
    private void setCurrentItemInPager(Bundle savedInstanceState) {
        int position;
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt(EXTRA_POSITION, -1);
        } else {
            position = getIntent().getIntExtra(EXTRA_POSITION, -1);
        }

        // The default of -1 means no position was given, and the pager stays on its first page.
        if (position > -1) {
            mPager.setCurrentItem(position);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets a recreated activity reopen the same page through setCurrentItemInPager.
        outState.putInt(EXTRA_POSITION, mPager.getCurrentItem());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is the framework action bar, not the support one set from the toolbar; if it
        // exists, it is hidden and the pager requests fullscreen.
        ActionBar actionbar = getActionBar();
        if (actionbar != null) {
            mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            actionbar.hide();
        }
        // If the activity was opened via a uri (deep linking)
        if (getIntent() != null) {
            Intent deepLinking = getIntent();
            // Runs on every resume for as long as the intent carries the VIEW action.
            if (Intent.ACTION_VIEW.equals(deepLinking.getAction())) {
                handleDeepLinking(deepLinking);
            }
        }
        L.d(TAG, "onResume done");
    }

    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * True only when the theme resolves isFloatingWindow to non-zero data; a null theme or a
     * missing attribute gives false.
     */
    private boolean isFloatingWindow() {
        Resources.Theme currentTheme = getTheme();
        TypedValue floatingWindow = new TypedValue();
        return currentTheme != null &&
                currentTheme.resolveAttribute(R.attr.isFloatingWindow, floatingWindow, true) &&
                floatingWindow.data != 0;
    }

    @Override
    public void onBackPressed() {
        // Fetch the active fragment from the viewpager
        RssDetailFragment rssFragment = (RssDetailFragment) mAdapter.getRegisteredFragment(mPager.getCurrentItem());
        if (rssFragment != null) {
            // The fragment gets the first chance; when it handles back, the activity neither
            // finishes nor reports a close.
            boolean handledBackpress = rssFragment.backPressed();
            if (handledBackpress) {
                // Back has been handled by the fragment.
                // We're done here
                return;
            }
        }
        // Reported before super.onBackPressed finishes the activity.
        trackRssClosed(mPager.getCurrentItem());
        super.onBackPressed();
    }
}
