/*
 * Shared behaviour for the app's screens, which subclasses reach through overridable hooks. After
 * the subclass has built its layout, onPostCreate wires the drawer toggle and collects the drawer
 * items. The connectivity receiver, live between onResume and onPause, keeps those items enabled
 * or dimmed. Scroll listeners feed onContentScrolled, which hides or shows the toolbar. Deep links
 * and open lead into one chain: a network check, a background database lookup, then resuming or
 * authenticating and starting a download. Its status code picks the reader, the article screen or
 * the login screen, and setSpinnerState is called with true and false around that chain.
 */
package com.velrotor.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.layout.NavDrawerItemLayout;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.DownloadInfo;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.ui.BookmarksActivity;
import com.velrotor.reader.ui.LibraryActivity;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.ui.RssActivity;
import com.velrotor.reader.ui.YoutubePlayerActivity;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.ApplicationTrackerHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of the app's screens: the toolbar, the navigation drawer (the NavDrawerItemLayout views of
 * R.id.navdrawer inside R.id.drawer_layout), the connectivity receiver, deep links and opening an
 * issue.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = BaseActivity.class.getSimpleName();
    private static final String DEEP_LINK_ISSUE = "issue";
    /**
     * Deep-link host names, each paired with the screen it opens. handleDeepLinking compares each
     * entry's first element with the link host and starts the class in the second.
     */
    private static final Object[][] DEEP_LINK_SCREENS = {
            {"library", LibraryActivity.class},
            {"bookmarks", BookmarksActivity.class},
            {"rss", RssActivity.class},
            {"youtube", YoutubePlayerActivity.class},
            {"search", ArchiveSearchActivity.class}};

    private Toolbar mActionBarToolbar;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private boolean mNavigationIconAnimation = true;
    /**
     * Refilled by collectNavDrawerItems on each setupNavDrawer. updateNavDrawerItems walks it on
     * set-up and on each connectivity broadcast.
     */
    private final List<NavDrawerItemLayout> mNavDrawerItems = new ArrayList<>();

    /**
     * Registered in onResume and unregistered in onPause, so it only reacts while the screen is in
     * front. Each broadcast refreshes the drawer items before the subclass hook runs.
     */
    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNavDrawerItems();
            networkChangedState();
        }
    };

    /**
     * The drawer item of this screen, or 0 when the screen has none.
     */
    protected int getSelfNavDrawerItem() {
        return 0;
    }

    /**
     * Called when the connectivity changes.
     */
    protected void networkChangedState() {
    }

    /**
     * Empty here. The open flow calls it with true when a deep-linked issue starts loading, and
     * with false when the flow stops or reaches its download result.
     */
    public void setSpinnerState(boolean state) {
    }

    /**
     * Looks the toolbar up lazily and installs it as the support action bar the first time it is
     * found. A layout without R.id.toolbar_actionbar gives null, and the lookup is tried again on
     * the next call.
     */
    protected Toolbar getActionBarToolbar() {
        if (mActionBarToolbar == null) {
            mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            if (mActionBarToolbar != null) {
                setSupportActionBar(mActionBarToolbar);
            }
        }
        return mActionBarToolbar;
    }

    // Toolbar auto-hide: scrolling the content down hides the toolbar, scrolling up or reaching
    // the first items shows it again. Screens move their own views in onToolBarAutoShowOrHide.
    private boolean mToolBarAutoHideEnabled;
    /**
     * Starts true because the toolbar is visible when a screen opens. autoShowOrHideToolBar
     * compares against it, so each change animates only once.
     */
    private boolean mToolBarShown = true;

    protected void initToolBarAutoHide() {
        mToolBarAutoHideEnabled = true;
    }

    /**
     * Within this many items from the top the toolbar is always shown.
     */
    protected int getToolBarAutoHideItemThreshold() {
        return 3;
    }

    /**
     * For a ListView the delta is the change in the first visible position between scroll
     * callbacks. For example, moving from item 5 to item 7 gives a delta of 2, and since 7 is
     * above the threshold of 3, the toolbar hides.
     */
    protected void enableToolBarAutoHide(ListView listView) {
        initToolBarAutoHide();
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Starts at 0 and is updated after each callback, so the first callback's delta is
            // measured from the top.
            private int mLastFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                onContentScrolled(firstVisibleItem, firstVisibleItem - mLastFirstVisibleItem);
                mLastFirstVisibleItem = firstVisibleItem;
            }
        });
    }

    protected void enableToolBarAutoHide(RecyclerView recyclerView) {
        initToolBarAutoHide();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                RecyclerView.LayoutManager layoutManager = view.getLayoutManager();
                // Here the delta is dy in pixels. Only a LinearLayoutManager reports a first
                // visible position; any other layout manager yields 0, which is within the
                // threshold, so the toolbar then always stays shown.
                int firstVisibleItem = layoutManager instanceof LinearLayoutManager
                        ? ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition() : 0;
                onContentScrolled(firstVisibleItem, dy);
            }
        });
    }

    private void onContentScrolled(int firstVisibleItem, int delta) {
        if (!mToolBarAutoHideEnabled) {
            return;
        }
        // The threshold check comes first, so near the top the toolbar shows even while scrolling
        // down. Beyond the threshold, a delta of 0 leaves the toolbar as it is.
        if (firstVisibleItem <= getToolBarAutoHideItemThreshold() || delta < 0) {
            autoShowOrHideToolBar(true);
        } else if (delta > 0) {
            autoShowOrHideToolBar(false);
        }
    }

    /**
     * Acts only when the state changes.
     */
    protected void autoShowOrHideToolBar(boolean show) {
        if (show != mToolBarShown) {
            mToolBarShown = show;
            onToolBarAutoShowOrHide(show);
        }
    }

    protected void onToolBarAutoShowOrHide(boolean show) {
        if (mActionBarToolbar != null) {
            // Moving up by the toolbar's bottom edge takes it fully off screen over 300 ms.
            // Nothing moves when the toolbar was never looked up.
            mActionBarToolbar.animate().translationY(show ? 0 : -mActionBarToolbar.getBottom()).setDuration(300);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass's onCreate has set the content view, so findViewById can reach
        // the drawer and its items.
        setupNavDrawer();
    }

    private void setupNavDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Screens without a drawer layout return here and keep mDrawerToggle and mDrawerLayout
        // null, which onConfigurationChanged, onOptionsItemSelected and onBackPressed check for.
        if (mDrawerLayout == null) {
            return;
        }
        Toolbar toolbar = getActionBarToolbar();
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.navdrawer_open, R.string.navdrawer_close) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // When a subclass has turned the animation off, skipping the superclass call keeps
                // the toolbar's navigation icon still while the drawer slides.
                if (mNavigationIconAnimation) {
                    super.onDrawerSlide(drawerView, slideOffset);
                }
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Brings the toggle's icon in line with whether the drawer is currently open.
        mDrawerToggle.syncState();

        // Cleared first so a repeated set-up does not add the same item twice.
        mNavDrawerItems.clear();
        collectNavDrawerItems((ViewGroup) findViewById(R.id.navdrawer));
        for (final NavDrawerItemLayout item : mNavDrawerItems) {
            // Only the item whose view id matches getSelfNavDrawerItem is shown as activated. With
            // the default of 0, no collected item matches.
            item.setActivated(item.getId() == getSelfNavDrawerItem());
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNavDrawerItemClicked(item);
                }
            });
        }
        // Enabled states and the user name are set right away instead of waiting for the first
        // broadcast or resume.
        updateNavDrawerItems();
        updateNavDrawerOnUpdatedCredentials();
    }

    /**
     * Depth-first search of the drawer views. A NavDrawerItemLayout is collected but not searched
     * further, and a null group (no R.id.navdrawer) adds nothing.
     */
    private void collectNavDrawerItems(ViewGroup group) {
        if (group == null) {
            return;
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof NavDrawerItemLayout) {
                mNavDrawerItems.add((NavDrawerItemLayout) child);
            } else if (child instanceof ViewGroup) {
                collectNavDrawerItems((ViewGroup) child);
            }
        }
    }

    private void onNavDrawerItemClicked(NavDrawerItemLayout item) {
        // The drawer closes even when the clicked item is this screen's own, which then does
        // nothing more.
        mDrawerLayout.closeDrawer(GravityCompat.START);
        if (item.getId() == getSelfNavDrawerItem()) {
            return;
        }
        item.handleNavDrawerClick(this);
        // A root screen replaces this one
        if (item.isRootActivity()) {
            finish();
        }
    }

    /**
     * Items that need a network are disabled while there is none.
     */
    private void updateNavDrawerItems() {
        final boolean online = NetworksUtility.isNetworkAvailable();
        for (NavDrawerItemLayout item : mNavDrawerItems) {
            final boolean enabled = online || item.isAvailableInOfflineMode();
            item.setEnabled(enabled);
            // Disabled items are dimmed to 40% opacity and get full opacity back on the next
            // update with a network.
            item.setAlpha(enabled ? 1f : 0.4f);
        }
    }

    /**
     * Shows the signed-in user at the top of the drawer.
     */
    protected void updateNavDrawerOnUpdatedCredentials() {
        TextView userName = (TextView) findViewById(R.id.navdrawer_user_name);
        if (userName != null) {
            String name = User.getDisplayName();
            if (name == null || name.length() == 0) {
                // Fallback order: the display name, then the username when credentials are stored,
                // then the app name.
                name = User.hasCredentials() ? User.getUsername() : getString(R.string.app_name);
            }
            userName.setText(name);
        }
    }

    protected ActionBarDrawerToggle getDrawerToggle() {
        return mDrawerToggle;
    }

    protected void enableNavigationDrawIconAnimation() {
        mNavigationIconAnimation = true;
    }

    protected void disableNavigationDrawIconAnimation() {
        mNavigationIconAnimation = false;
    }

    protected void disableOrientationChanges() {
        // Locks to the current orientation family with its sensor variant, so the device can still
        // turn 180 degrees within it. allowOrientationChanges lifts the lock.
        setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    protected void allowOrientationChanges() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle sees the item first, so the navigation icon opens or closes the drawer
        // before the superclass handles the item.
        return (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer instead of leaving the screen.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        updateNavDrawerOnUpdatedCredentials();
        // A resume of an intent started from a notification is tracked as a notification start.
        // Removing the extra afterwards makes later resumes of the same intent count as user
        // starts.
        ApplicationTrackerHelper.getInstance().applicationStarted(getIntent().getBooleanExtra(Keys.IS_STARTED_FROM_NOTIFICATION, false)
                ? AbstractTracker.StartingMethods.Notification : AbstractTracker.StartingMethods.User);
        getIntent().removeExtra(Keys.IS_STARTED_FROM_NOTIFICATION);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mConnectivityReceiver);
    }

    /**
     * Opens the screen a link scheme://screen?query names: "issue" (customer, catalog, page,
     * refid) opens that issue, "kiosk" the main screen, the others the screen of that name. The
     * link is handled once.
     */
    protected void handleDeepLinking(Intent intent) {
        final Uri uri = intent.getData();
        // The stored intent is replaced by a copy without its action before any check, so this
        // happens even for links that are then ignored.
        setIntent(new Intent(intent).setAction(null));
        // Only links whose scheme equals R.string.scheme and that name a host go on. The host
        // picks the screen, and URLHelper turns the query into a string map.
        if (uri == null || !getString(R.string.scheme).equals(uri.getScheme()) || uri.getHost() == null) {
            return;
        }
        final Map<String, String> query = URLHelper.splitQuery(uri);
        final String screen = uri.getHost();
        L.d(TAG, "Deep link to " + screen + " " + query);

        if (DEEP_LINK_ISSUE.equals(screen)) {
            openDeepLinkedIssue(query);
            return;
        }

        Intent screenIntent = null;
        if ("kiosk".equals(screen)) {
            screenIntent = ActivityUtility.getMainActivityIntent();
        } else {
            for (Object[] deepLinkScreen : DEEP_LINK_SCREENS) {
                if (deepLinkScreen[0].equals(screen)) {
                    screenIntent = new Intent(this, (Class<?>) deepLinkScreen[1]);
                }
            }
        }
        // A link to the screen already shown is not opened again. Otherwise every query pair is
        // passed on as a string extra.
        if (screenIntent != null && !getClass().getName().equals(screenIntent.getComponent().getClassName())) {
            for (Map.Entry<String, String> entry : query.entrySet()) {
                screenIntent.putExtra(entry.getKey(), entry.getValue());
            }
            startActivity(screenIntent);
        }
    }

    private void openDeepLinkedIssue(final Map<String, String> query) {
        final String customer = query.get("customer");
        final int catalog;
        final int page;
        try {
            // Integer.parseInt also throws NumberFormatException when the catalog value is
            // missing, so such a link is dropped. For example, catalog=42 with no page opens page
            // 1, while page=abc drops the link too.
            catalog = Integer.parseInt(query.get("catalog"));
            page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
        } catch (NumberFormatException e) {
            L.w(TAG, "Deep link without a catalog number", e);
            return;
        }
        // The spinner goes on before the background fetch. A failed fetch (null) turns it off
        // again, and a successful one hands over to open.
        setSpinnerState(true);
        new AsyncTask<Void, Void, Provisional>() {
            @Override
            protected Provisional doInBackground(Void... params) {
                try {
                    // Runs on the thread pool; an IOException from getProvisional is logged and
                    // becomes null.
                    return Provisional.getProvisional(customer, catalog);
                } catch (IOException e) {
                    L.e(TAG, e.getMessage(), e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Provisional provisional) {
                if (provisional != null) {
                    open(provisional, query.get("refid"), page);
                } else {
                    setSpinnerState(false);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opens an issue: from the device when it is downloaded, otherwise after authenticating and
     * starting its download. Mobile networks are used only when the settings allow it.
     */
    public void open(final Provisional provisional, final String articleRef, final int startingPage) {
        L.d(TAG, "Opening provisional " + provisional.getCatalog());
        // Offline shows the no-network toast. A connection whose type is not TYPE_MOBILE, or
        // mobile with download_on_mobile_network set, opens at once. On mobile otherwise, a dialog
        // asks while see_mobile_network_dialog is true (its default), and a toast is shown when it
        // is false.
        if (NetworksUtility.isNetworkAvailable()) {
            boolean downloadOnMobileNetwork = ReaderPreferenceUtilities.getPreferenceBoolean("download_on_mobile_network", false);
            if (NetworksUtility.getConnectionType() != ConnectivityManager.TYPE_MOBILE || downloadOnMobileNetwork) {
                openOrStartDownload(provisional, articleRef, startingPage);
            } else if (ReaderPreferenceUtilities.getPreferenceBoolean("see_mobile_network_dialog", true)) {
                // Confirming goes ahead with this one open without changing either preference;
                // cancelling only stops the spinner.
                new AlertDialog.Builder(this).setMessage(R.string.warning_download_on_mobile_network)
                        .setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                openOrStartDownload(provisional, articleRef, startingPage);
                            }
                        }).setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                setSpinnerState(false);
                            }
                        }).show();
            } else {
                Toast.makeText(this, R.string.download_not_start_on_mobile_network, Toast.LENGTH_SHORT).show();
                setSpinnerState(false);
            }
        } else {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            setSpinnerState(false);
        }
    }

    /**
     * The background step returns a status. It is 0 when the stored catalog already has its pages,
     * 1 when a download was started or resumed, and -1 when authentication gave no usable
     * response. It is -2 on an I/O error and -3 when the download manager did not start or resume.
     */
    private void openOrStartDownload(final Provisional provisional, final String articleRef, final int startingPage) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                final Catalog catalog = DatabaseHelper.getDatabaseHelper(getApplicationContext())
                        .getCatalog(provisional.getCustomer(), provisional.getCatalog());
                if (catalog != null) {
                    // A stored catalog with all its pages opens at once, and a stored but
                    // incomplete one goes through resumeDownload. An issue not in the database is
                    // authenticated and downloaded from its Provisional.
                    return catalog.checkPagesExists() ? 0 : resumeDownload(catalog);
                }
                return startDownload(provisional);
            }

            @Override
            protected void onPostExecute(Integer status) {
                setSpinnerState(false);
                // For 0 and 1 the catalog is read from the database again on the main thread,
                // because for a new issue the background lookup found none. It receives the
                // Provisional's authentication data before being passed on.
                if (status == 0 || status == 1) {
                    final Catalog catalog = DatabaseHelper.getDatabaseHelper(getApplicationContext())
                            .getCatalog(provisional.getCustomer(), provisional.getCatalog());
                    catalog.copyAuthenticateParser(provisional);
                    final Intent intent;
                    // Without an article reference, the issue opens in SpreadActivity at the
                    // starting page, and REORDER_TO_FRONT brings an existing instance forward.
                    // With a reference, DynamicArticleActivity opens that article without the
                    // page, and these literal keys must match its EXTRA_ constants.
                    if (articleRef == null) {
                        intent = new Intent(BaseActivity.this, SpreadActivity.class);
                        intent.putExtra(Keys.CATALOG, catalog);
                        intent.putExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", startingPage);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    } else {
                        intent = new Intent(BaseActivity.this, DynamicArticleActivity.class);
                        intent.putExtra("extra_customer", provisional.getCustomer());
                        intent.putExtra("extra_catalog_id", provisional.getCatalog());
                        intent.putExtra("extra_type", 1);
                        intent.putExtra("extra_article_ref", articleRef);
                    }
                    startActivity(intent);
                } else if (status == -1) {
                    // Not authorized: LoginBuyActivity returns these extras to onActivityResult
                    Intent intent = new Intent(BaseActivity.this, LoginBuyActivity.class);
                    intent.putExtra("catalog_id_key", provisional);
                    intent.putExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", startingPage);
                    if (articleRef != null) {
                        intent.putExtra("refid", articleRef);
                    }
                    startActivityForResult(intent, 9001);
                } else {
                    // Statuses -2 and -3 end here with the download error toast.
                    Toast.makeText(BaseActivity.this, getString(R.string.error_downloading,
                            getString(R.string.defaultPublicationTerm)), Toast.LENGTH_SHORT).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @NonNull
    private Integer resumeDownload(Catalog catalog) {
        final DownloadManager downloadManager = new DownloadManager();
        final DownloadInfo downloadInfo = downloadManager.getDownloadInfo(catalog);
        // A missing download record, or one that already finished although pages are missing,
        // leads to a fresh authenticated download. Any other record is resumed, giving 1 or -3.
        if (downloadInfo == null || downloadInfo.mStatus == DownloadInfo.STATUS_SUCCESS) {
            return startDownload(catalog);
        }
        return downloadManager.resumeDownload(catalog) ? 1 : -3;
    }

    @NonNull
    private Integer startDownload(AbstractCatalogData catalogData) {
        try {
            // A null response, or one carrying an error, gives -1, which leads to
            // LoginBuyActivity; an IOException gives -2.
            final AuthenticateResponse authResponse = Authenticate.authenticate(catalogData);
            if (authResponse != null && authResponse.getError() == null) {
                return new DownloadManager().startDownload(catalogData, authResponse) ? 1 : -3;
            }
            return -1;
        } catch (IOException e) {
            L.e(TAG, e.getMessage(), e);
            return -2;
        }
    }
}
