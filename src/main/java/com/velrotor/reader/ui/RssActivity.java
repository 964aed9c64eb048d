/*
 * Shows RSS content in a tabbed ViewPager with one page per category. onCreate sets up the toolbar
 * and tabs, then starts loadData. loadData parses the feed on a background thread, drops items
 * that have no local file when offline, collects the categories in first-seen order and builds an
 * RssFragmentAdapter. onPostExecute then attaches that adapter to the pager and tabs. On each page
 * change, toolbar auto-hide moves to the list of the current page. onResume handles view-action
 * deep links, and window focus changes drive screen-opening tracking.
 */
package com.velrotor.reader.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.layout.SlidingTabLayout;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.RSSItem;
import com.velrotor.reader.model.content.parsers.FullRSSParser;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class RssActivity extends BaseActivity {

    private static final String TAG = RssActivity.class.getSimpleName();

    private SlidingTabLayout mSlidingTabLayout;
    private ViewPager mViewPager;
    private RssFragmentAdapter mAdapter;
    private Handler mHandler = new Handler();
    private ProgressBar mProgressBar;
    /**
     * Starts true so the first focus change reports the screen opening.
     */
    private boolean mShouldTrackScreenOpening = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rss);

        Toolbar toolbar = getActionBarToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        getSupportActionBar().setTitle(R.string.rss);

        initToolBarAutoHide();

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        mViewPager = (ViewPager) findViewById(R.id.rss_view_pager);
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        if(mSlidingTabLayout != null) {
            mSlidingTabLayout.setCustomTabView(R.layout.rss_tab_indicator, android.R.id.text1);
            Resources res = getResources();
            mSlidingTabLayout.setSelectedIndicatorColors(res.getColor(R.color.rss_tab_selected_strip));
            mSlidingTabLayout.setOnPageChangeListener(getPageChangeListener());
        }

        // Zero resources mean no transition animation when this activity appears.
        overridePendingTransition(0, 0);

        mProgressBar.setVisibility(View.VISIBLE);
        loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume by deep linking
        if(getIntent() != null) {
            Intent intent = getIntent();
            // Only view-action intents are treated as deep links. getIntent() returns the same
            // intent on every resume, so it is handled again each time.
            if(Intent.ACTION_VIEW.equals(intent.getAction())) {
                handleDeepLinking(intent);
            }
        }
    }

    @Override
    protected void onToolBarAutoShowOrHide(boolean shouldShowToolBar) {
        View headerbar = findViewById(R.id.headerbar);
        View toolbarActionbar = findViewById(R.id.toolbar_actionbar);

        if(shouldShowToolBar) {
            headerbar.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
        } else {
            // Moves the header up by the toolbar's bottom edge. With a bottom of 56 px it goes to
            // -56, sliding the toolbar off screen over 300 ms.
            headerbar.animate().translationY(-toolbarActionbar.getBottom()).setDuration(300).setInterpolator(new DecelerateInterpolator());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Trace: the flag starts true, so the first call tracks and gaining focus sets it false.
        // Losing focus sets it true without tracking, and the next focus change tracks again, so
        // each return to this window counts once.
        if(mShouldTrackScreenOpening) {
            TrackingUtilities.getTracker().trackScreenOpening("RssList");
        }
        mShouldTrackScreenOpening = !hasFocus;
    }

    @Override
    protected int getToolBarAutoHideItemThreshold() {
        return 1;
    }

    @Override
    protected int getSelfNavDrawerItem() {
        return R.id.nav_drawer_item_rss;
    }

    private ViewPager.OnPageChangeListener getPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The toolbar is shown again so a toolbar hidden on the previous page does not
                // stay hidden on the new one.
                setupScrollListenerOnCurrentFragment();
                autoShowOrHideToolBar(true);
                // announceForAccessibility needs API 16.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mSlidingTabLayout.announceForAccessibility(mAdapter.getPageTitle(position));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
    }

    private void loadData() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void[] params) {
                try {
                    // On an IOException, mAdapter stays null and onPostExecute only hides the
                    // progress bar.
                    FullRSSParser fullRSSParser = FullRSS.getFullRSSItems();
                    List<FullRSS> fullRSSItems = fullRSSParser.getFullRSSItems();

                    if(!NetworksUtility.isNetworkAvailable()) {
                        // ListIterator.remove deletes the current item without breaking the
                        // iteration. Offline, only items with a stored local file are kept.
                        ListIterator<FullRSS> fullRSSListIterator = fullRSSItems.listIterator();
                        while (fullRSSListIterator.hasNext()) {
                            FullRSS fullRss = fullRSSListIterator.next();
                            String localUrl = fullRss.getLocalName(Application.getAppContext());
                            if(!Storage.getInstance().doesFileExists(localUrl)) {
                                fullRSSListIterator.remove();
                            }
                        }
                    }

                    // Each category is added once, in first-seen order. Example: items in News,
                    // Sport, News give [News, Sport], and these become the pages.
                    List<String> categories = new ArrayList<>();
                    if(fullRSSItems != null && fullRSSItems.size() > 0) {
                        for(RSSItem rssItem : fullRSSItems) {
                            if(!categories.contains(rssItem.getCategory())) {
                                categories.add(rssItem.getCategory());
                            }
                        }
                    }
                    // Built on the worker thread and assigned to the field; onPostExecute reads it
                    // afterwards on the UI thread.
                    mAdapter = new RssFragmentAdapter(getSupportFragmentManager(), fullRSSItems, categories);
                } catch (IOException e) {
                    L.e(TAG, "IOException: " + e.getMessage(), e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                mProgressBar.setVisibility(View.GONE);
                if(mAdapter != null) {
                    // Tabs are made visible only when there is more than one page.
                    if(mAdapter.getCount() > 1) {
                        mSlidingTabLayout.setVisibility(View.VISIBLE);
                    }
                    mViewPager.setAdapter(mAdapter);
                    mSlidingTabLayout.setViewPager(mViewPager);
                }
            }
        };
        task.execute();
    }

    /**
     * First detaches scroll listeners from every page's list, so only the current page's list is
     * handed to toolbar auto-hide. A page whose list does not exist yet is skipped, with a warning
     * logged for the current page.
     */
    public void setupScrollListenerOnCurrentFragment() {
        if(mAdapter != null) {
            int numberOfFragments = mAdapter.getCount();
            for(int i = 0; i < numberOfFragments; i++) {
                Fragment fragment = mAdapter.getItem(i);
                if(fragment != null && fragment instanceof RssContentFragment) {
                    ListView listView = ((RssContentFragment) fragment).getListView();
                    if(listView != null) {
                        listView.setOnScrollListener(null);
                    }
                }
            }

            int position = mViewPager.getCurrentItem();
            Fragment fragment = mAdapter.getItem(position);
            if(fragment != null && fragment instanceof RssContentFragment) {
                ListView listView = ((RssContentFragment) fragment).getListView();
                if(listView != null) {
                    L.v(TAG, "Enabling toolbar auto hide for position " + position);
                    enableToolBarAutoHide(listView);
                } else {
                    L.w(TAG, "Null when enabling toolbar auto hide for position " + position);
                }
            }
        }
    }
}
