/*
 * Runs the kiosk screen. A collapsing header with a slowly panning top photo sits above a tab
 * strip and ViewPager, or above a single grid fragment in grid mode, and issues are fetched in the
 * background. onCreate finds the views, restores header geometry and settles the customer prefix
 * and folder id from preferences, resources and the launching intent. It then starts either the
 * grid load or executeLoadKioskData, whose task fills the provisional, video, RSS, demo and teaser
 * fields and returns a bit mask that decides between rebuilding the pager and offering a refresh
 * snackbar. Content fragments call scrollKioskContent, moveTopImage and the animate methods, which
 * share the header and photo translation and transparency fields that onSaveInstanceState and
 * onPostCreate carry across rotation. Each finished load also makes sure the shared
 * ArticleDataHolder holds the template manifest for the current customer and folder.
 */
package com.velrotor.reader.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.facebook.device.yearclass.YearClass;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ArticleDataHolder;
import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.fragments.dialogs.AlertDialogFragment;
import com.velrotor.reader.layout.SlidingTabLayout;
import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.model.content.parsers.StructureParser;
import com.velrotor.reader.model.content.templatepackage.TemplateManifest;
import com.velrotor.reader.model.network.GetTeaserContent;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.ui.kioskcontent.KioskContentFragment;
import com.velrotor.reader.ui.kioskcontent.KioskFragmentPagerAdapter;
import com.velrotor.reader.ui.kioskcontent.KioskGridFragment;
import com.velrotor.reader.utilities.AdUtility;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.utilities.network.RemoveTemplatePackageTask;
import com.velrotor.reader.utilities.network.UpdateTemplatePackageTask;
import com.velrotor.reader.view.HackyViewPager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KioskActivity extends BaseActivity implements RegionPickerFragment.RegionPickerCallBack {

    /**
     * Intent extra keys read in handleIntent; each one overrides the preference or resource value
     * only when its key is present, and start() copies every extra across.
     */
    public static final String CUSTOMER_PREFIX = "com.velrotor.areader.kiosk.ui.customer_prefix";
    public static final String FOLDER_ID = "com.velrotor.areader.kiosk.ui.folder_id";
    public static final String SUPPLEMENT_CUSTOMER_PREFIX = "com.velrotor.areader.kiosk.ui.supliment_customer_prefix";
    public static final String SUPPLEMENT_TAB_STRIP_TITLE = "com.velrotor.areader.kiosk.ui.supliment_strip_title";
    public static final String CONFIG_REGION_PICKER = "com.velrotor.areader.kiosk.ui.config_region_picker";
    public static final String CONFIG_USE_GRID_LAYOUT = "com.velrotor.areader.kiosk.ui.config_use_grid_layout";
    /**
     * Read only in the load task's region step, defaulting to an empty prefix, and handed to
     * StructureParser.
     */
    public static final String STRUCTURE_PREFIX = "com.velrotor.areader.kiosk.ui.structure_prefix";
    /**
     * A preference key rather than an extra: true until the first launch with a region picker,
     * which opens on the picker page and then writes false.
     */
    public static final String KIOSK_FIRST_START_SHOW_REGION_PICKER = "com.velrotor.areader.show.region.picker.first.start";
    public static final String KIOSK_TOOLBAR_TITLE = "com.velrotor.areader.kiosk.ui.toolbar_title";
    /**
     * Keys saved in onSaveInstanceState; header transparency, header translation and photo
     * translation are read back in onPostCreate, while position, adapter flag, solid toolbar,
     * offset and height are read in onCreate.
     */
    public static final String KIOSK_VIEW_PAGER_POSITION = "kiosk_view_pager_position";
    public static final String KIOSK_KEEP_ADAPTER_STATE = "kiosk_keep_adapter_state";
    public static final String KIOSK_SAVE_SOLID_TOOLBAR_STATE = "com.velrotor.areader.show.solid.toolbar";
    private static final String KIOSK_HEADER_CONTAINER_TRANSPARENT = "kiosk_header_container_transparent";
    private static final String KIOSK_HEADER_CONTAINER_TRANSLATION = "kiosk_header_container_translation";
    private static final String KIOSK_TOP_PHOTO_TRANSLATION = "kiosk_top_photo_translation";
    private static final String KIOSK_FIRST_ITEM_OFFSET = "kiosk_first_item_offset";
    private static final String KIOSK_HEADER_CONTAINER_HEIGHT = "kiosk_header_container_height";
    /**
     * The grid load adds a fragment only when none with this tag exists, so one the fragment
     * manager restores after rotation is reused instead of stacked.
     */
    private static final String KIOSK_FRAGMENT_TAG = "com.velrotor.areader.KIOSK_FRAGMENT_TAG";
    private static final String TAG = KioskActivity.class.getSimpleName();

    /**
     * Display size in pixels, written in initVariables; static, so the latest instance's values
     * are shared. setTopPhotoHeight uses the height and moveTopImage the width.
     */
    private static int mScreenWidth;
    private static int mScreenHeight;
    /**
     * Milliseconds for one pan of the top photo; the animator repeats forever in reverse mode, so
     * one full there-and-back cycle takes 150 seconds.
     */
    private static final int DURATION = 75000;

    private HackyViewPager mViewPager;
    /**
     * Pager page shown when an adapter is attached. With a region picker, page 0 is the picker and
     * 1 the first kiosk page; the page-change listener keeps it in step with the user.
     */
    protected int mStartPositionOfKioskView = 0;
    protected String mCustomerPrefix = "";
    protected String mFolderId = "";
    protected String mSupplementCustomerPrefix = "";
    protected String mSupplementTabStripTitle = "";
    protected boolean mKioskHaveRegionPicker;
    protected boolean mKioskUseGridLayout;
    private KioskFragmentPagerAdapter mPagerAdapter;
    private ImageView mTopPhotoView;
    /**
     * Photo container height in pixels, set in setTopPhotoHeight; a photo translation of minus
     * this value means the photo is fully scrolled away.
     */
    private int mPhotoHeightPixels;
    /**
     * Built once, when the first photo arrives, so later photos do not start a second pan; the
     * animation listener rewrites this same matrix every frame.
     */
    private Matrix mMatrix;
    private RectF mDisplayRect = new RectF();
    /**
     * System animator duration scale; 0 means animations are off, and animate() then builds the
     * pan without starting it.
     */
    private float mAnimationDurationScale;
    private ProgressBar mProgressbar;
    /**
     * The data lists start as empty immutable lists so size checks work before the first load; the
     * load task assigns new lists rather than adding to these.
     */
    private List<Provisional> mListOfProvisionals = Collections.emptyList();
    /**
     * Demo issue shown in the kiosk, or null when none is wanted or none could be fetched; it is
     * fetched only while this is null.
     */
    private Provisional mDemoProvisional = null;
    private List<FullRSS> mRssItems = Collections.emptyList();
    private List<YoutubeContentItem> mYouTubeItems = Collections.emptyList();
    private YoutubeContentLoader mYouTubeContentLoader;
    private ValueAnimator mImageMovingAnimation;
    private SlidingTabLayout mSlidingTabs;
    /**
     * Three states: null means teaser availability is unknown and makes the next load look it up;
     * true or false is the result. Volatile because worker threads and main-thread callbacks both
     * write it.
     */
    private volatile Boolean mHasTeasers;
    private Toolbar mToolBar;
    private RelativeLayout mHeaderContainer;
    private float mScaleFactor = getTopPhotoScale();
    /**
     * Chooses the pan target in startMovingAnimationOfTopImage; both direction constants are
     * positive, so the > 0 check in startTopPhotoAnimation passes for either.
     */
    private int mAnimationDirection = RIGHT_TO_LEFT;
    private static final int RIGHT_TO_LEFT = 1;
    private static final int LEFT_TO_RIGHT = 2;
    /**
     * Region structure parsed by a load with the region step on; null before that. Each new pager
     * adapter receives it.
     */
    protected Edition mStructureEditionElement = null;
    /**
     * Whether the header background is see-through; the scroll code flips it only on crossings, so
     * each colour animation runs once per crossing, not on every scroll event.
     */
    private boolean mHeaderContainerIsTransparent = true;
    private boolean mStatusBarIsTransparent = true;
    /**
     * Pixel distance from the screen top to the first kiosk item, read from resources in
     * initVariables; the header never grows taller. The grid path replaces it with the toolbar
     * height.
     */
    private int mOffSetToFirstKioskItem;
    /**
     * Both translations are in pixels and zero or negative, negative moving the view up; both
     * survive rotation.
     */
    private int mHeaderContainerTranslation = 0;
    private int mTopPhotoViewContainerTranslation = 0;
    private boolean mShouldTrackScreenOpening = true;
    /**
     * The single kiosk data load; executeLoadKioskData cancels an unfinished one before replacing
     * it, and onResume reads its status.
     */
    private AsyncTask<Void, Void, Integer> mLoadDataTask;
    private Snackbar mRefreshSnackbar;
    /**
     * Set in onSaveInstanceState so the onDestroy of a configuration change keeps the shared
     * article data.
     */
    private boolean mKeepCache;
    /**
     * Last requested top photo URL; loadTopPhoto skips the request when the first issue's front
     * page is unchanged.
     */
    private String mTopPhotoUrl;
    private FrameLayout mTopPhotoViewContainer;
    /**
     * Shared by the header fade-in and fade-out so each can cancel the other before starting.
     */
    private ValueAnimator mToolbarColorAnimator;
    /**
     * True only after a restore from saved state; the first createAdapter afterwards lets the
     * adapter restore its fragments and then clears it.
     */
    private boolean mKeepAdapterState;

    /**
     * Order matters: views are found before header geometry is restored, preferences are read
     * before handleIntent so intent extras win, and the data load starts only once prefix and
     * folder id are settled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no network the library screen opens in place of the kiosk and this activity is
        // finished.
        if (NetworksUtility.noNetworkAvailable()) {
            L.d(TAG, getString(R.string.no_network));
            Intent intent = new Intent(KioskActivity.this, LibraryActivity.class);
            startActivity(intent);
            finish();
        }

        // Lets content draw under the status bar, which is why header heights throughout add the
        // status bar height.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
        setContentView(R.layout.activity_kiosk);
        overridePendingTransition(0,0);
        // Must run first: it finds the views used below and sets mOffSetToFirstKioskItem.
        initVariables();
        setTitle(getString(R.string.kiosk));
        // The spinner stays up until a load ends, an adapter is built or the activity stops.
        setSpinnerState(true);
        setActionbarTitleVisibility(false);

        if (savedInstanceState != null) {
            // Restored before any header height is set, since setHeaderContainerHeight fixes the
            // height in grid mode.
            mKioskUseGridLayout = savedInstanceState.getBoolean(CONFIG_USE_GRID_LAYOUT, false);

            // Saved as true only when the picker page was on screen; the toolbar turns solid and
            // the header resets, with false keeping the toolbar solid.
            if (savedInstanceState.getBoolean(KIOSK_SAVE_SOLID_TOOLBAR_STATE, false)) {
                animateShowToolbarAlpha();
                // Set the correct state for transparent
                animateHeaderViewsOnKioskSelection(false);
            } else {
                // When screen rotates the header container sometimes are too low to cover the actionbar.
                // Adjust and change translation to make the support toolbar cover correctly.
                int previousOffsetToFirstItem = savedInstanceState.getInt(KIOSK_FIRST_ITEM_OFFSET);
                int savedHeaderHeight = savedInstanceState.getInt(KIOSK_HEADER_CONTAINER_HEIGHT);
                // The offset to the first item can differ between orientations, so the saved
                // height shifts by that change. Example: old offset 600, saved height 300, new
                // offset 500 give a target of 200; with a 250 px toolbar and tab height the header
                // is set to 250 and its translation lowered by 50.
                final int offsetDiff = mOffSetToFirstKioskItem - previousOffsetToFirstItem;
                final int savedHeightAndOffset = savedHeaderHeight + offsetDiff;
                final int standardToolbarAndTabHeight = getToolbarAndTabHeight();

                if (savedHeightAndOffset < standardToolbarAndTabHeight) {
                    setHeaderContainerHeight(standardToolbarAndTabHeight);
                    int extraTranslation = standardToolbarAndTabHeight - savedHeightAndOffset;
                    // The translation is still 0 here; onPostCreate adds the saved translation on
                    // top, which is why it uses +=.
                    mHeaderContainerTranslation = mHeaderContainerTranslation - extraTranslation;
                    mHeaderContainer.setTranslationY(mHeaderContainerTranslation);
                } else {
                    setHeaderContainerHeight(savedHeightAndOffset);
                }
            }

        } else {
            // Fresh start: the header spans the whole area above the first kiosk item.
            setHeaderContainerHeight(mOffSetToFirstKioskItem);
        }

        setTopPhotoHeight();

        // Add color filter to top logo/photo, to indicate that it is in fact a "Session"
        final int scaledSessionColorToDefaultBG = UIHelper.scaleSessionColorToDefaultBG(getResources().getColor(R.color.theme_primary));
        mTopPhotoView.setColorFilter(UIHelper.makeSessionImageScrimColorFilter(scaledSessionColorToDefaultBG));

        // Stored defaults; handleIntent may override them, and in pager mode an empty value falls
        // back to StringHelper below.
        mCustomerPrefix = ReaderPreferenceUtilities.getPreferencesString("com.velrotor.reader.default_customer_prefix", "");
        mFolderId = ReaderPreferenceUtilities.getPreferencesString("com.velrotor.reader.default_folder_id", "");
        mKioskHaveRegionPicker = getResources().getBoolean(R.bool.region_picker);
        mSupplementCustomerPrefix = getString(R.string.supplement_prefix);
        mSupplementTabStripTitle = getString(R.string.supplement_tab_strip_title);

        if (savedInstanceState != null) {
            // The saved adapter flag is always true, so after rotation the first adapter built
            // keeps its restored fragments.
            mStartPositionOfKioskView = savedInstanceState.getInt(KIOSK_VIEW_PAGER_POSITION, mStartPositionOfKioskView);
            mKeepAdapterState = savedInstanceState.getBoolean(KIOSK_KEEP_ADAPTER_STATE, mKeepAdapterState);
        } else {
            if (mKioskHaveRegionPicker) {
                // On the very first start the region picker page is shown instead of the kiosk
                mStartPositionOfKioskView = 1;
                // Defaults to true, so only the first launch shows the picker page with a solid
                // toolbar; the preference is written false straight away.
                boolean defaultStart = ReaderPreferenceUtilities.getPreferenceBoolean(KIOSK_FIRST_START_SHOW_REGION_PICKER, true);
                if (defaultStart) {
                    mStartPositionOfKioskView = 0;
                    animateShowToolbar();
                    ReaderPreferenceUtilities.setPreferenceValue(KIOSK_FIRST_START_SHOW_REGION_PICKER, false);
                }
            }
        }

        // After the preference reads so extras take precedence, and before the grid check, which
        // CONFIG_USE_GRID_LAYOUT can change.
        handleIntent();

        if (mKioskUseGridLayout) {
            createGridSupplementKioskFragment();
        } else {
            if (mCustomerPrefix.length() == 0) {
                mCustomerPrefix = StringHelper.getCustomerPrefix();
            }

            if (mFolderId.length() == 0) {
                mFolderId = StringHelper.getFolderId();
            }

            // First load: the pager jumps to the start page without smooth scrolling, any new data
            // rebuilds the adapter directly, and the region structure is fetched.
            executeLoadKioskData(true, true, true);
        }

        // Starts the pan when power save mode turns off and stops it when it turns on; the API
        // exists only from Lollipop, matching the version checks at registration and in onDestroy.
        mPowerSaveModeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                L.d(TAG, "Power save mode changed");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                    boolean startAnimation;

                    if (!pm.isPowerSaveMode()) {
                        startAnimation = true;
                    } else {
                        startAnimation = false;
                    }

                    if (startAnimation) {
                        startTopPhotoAnimation();
                    } else {
                        stopTopPhotoAnimation();
                    }
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            registerReceiver(mPowerSaveModeReceiver, new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        }
        // Reloads the template manifest when UpdateTemplatePackageTask reports an updated package;
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mTemplatePackageReceiver,
                new IntentFilter(UpdateTemplatePackageTask.TEMPLATE_PACKAGE_UPDATED));

        // A missing setting counts as the normal scale of 1, so the pan still starts.
        try {
            mAnimationDurationScale = Settings.System.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE);
        } catch (Settings.SettingNotFoundException e) {
            mAnimationDurationScale = 1.0f;
        }
    }

    private BroadcastReceiver mPowerSaveModeReceiver;

    // A new template package reaches the article reader through the ArticleDataHolder
    private final BroadcastReceiver mTemplatePackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            executeLoadTemplatePackage();
        }
    };

    /**
     * Removes lifecycle listeners and cancels, but keeps the animator object so
     * startTopPhotoAnimation can start it again from its start value.
     */
    private void stopTopPhotoAnimation() {
        if (mImageMovingAnimation != null) {
            mImageMovingAnimation.removeAllListeners();
            mImageMovingAnimation.cancel();
        }
    }

    /**
     * Restarts only an existing, stopped animator; before the first photo loads there is nothing
     * to start and setupHeaderItem creates one instead.
     */
    private void startTopPhotoAnimation() {
        if (mImageMovingAnimation != null && !mImageMovingAnimation.isRunning() &&
                mAnimationDirection > 0) {
            mImageMovingAnimation.start();
        }
    }

    /**
     * A call tracks when the previous call reported lost focus, or on the first call; the flag
     * then records whether this call lost focus, so each return to the window is tracked once.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (mShouldTrackScreenOpening) {
            TrackingUtilities.getTracker().trackScreenOpening(
                    "Coverflow");
        }

        mShouldTrackScreenOpening = !hasFocus;
    }

    /**
     * Restores header and photo positions once the views exist; runs only on recreation.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mTopPhotoViewContainerTranslation = savedInstanceState.getInt(KIOSK_TOP_PHOTO_TRANSLATION);
            mTopPhotoViewContainer.setTranslationY(mTopPhotoViewContainerTranslation);
            mHeaderContainerIsTransparent = savedInstanceState.getBoolean(KIOSK_HEADER_CONTAINER_TRANSPARENT);
            // Added to rather than assigned, because onCreate may already have shifted the
            // translation to fit a changed toolbar height.
            mHeaderContainerTranslation += savedInstanceState.getInt(KIOSK_HEADER_CONTAINER_TRANSLATION);
            mHeaderContainer.setTranslationY(mHeaderContainerTranslation);

            // A saved solid header gets its colour and title back at once, without animation.
            if (!mHeaderContainerIsTransparent) {
                mHeaderContainer.setBackgroundColor(getResources().getColor(R.color.theme_primary));
                setActionbarTitleVisibility(true);
            }
        }
    }

    /**
     * Each field changes only when its key is present; a null prefix or folder extra keeps the
     * current value, while null supplement strings become empty.
     */
    private void handleIntent() {
        if (getIntent() != null) {
            Intent intent = getIntent();
            if (intent.getExtras() != null) {
                if (intent.getExtras().containsKey(CUSTOMER_PREFIX)) {
                    mCustomerPrefix = intent.getExtras().getString(CUSTOMER_PREFIX, mCustomerPrefix);
                }

                if (intent.getExtras().containsKey(FOLDER_ID)) {
                    mFolderId = intent.getExtras().getString(FOLDER_ID, mFolderId);
                }

                if (intent.getExtras().containsKey(SUPPLEMENT_CUSTOMER_PREFIX)) {
                    mSupplementCustomerPrefix = intent.getExtras().getString(SUPPLEMENT_CUSTOMER_PREFIX,
                            "");
                }

                if (intent.getExtras().containsKey(SUPPLEMENT_TAB_STRIP_TITLE)) {
                    mSupplementTabStripTitle = intent.getExtras().getString(SUPPLEMENT_TAB_STRIP_TITLE, "");
                }

                if (intent.getExtras().containsKey(CONFIG_REGION_PICKER)) {
                    mKioskHaveRegionPicker = (intent.getExtras().getBoolean(CONFIG_REGION_PICKER,
                            mKioskHaveRegionPicker));
                }

                if (intent.getExtras().containsKey(CONFIG_USE_GRID_LAYOUT)) {
                    mKioskUseGridLayout = (intent.getExtras().getBoolean(CONFIG_USE_GRID_LAYOUT, false));
                }

                if (intent.getExtras().containsKey(KioskActivity.KIOSK_TOOLBAR_TITLE)) {
                    setTitle(intent.getExtras().getString(KioskActivity.KIOSK_TOOLBAR_TITLE));
                }
            }
        }
    }

    /**
     * Every resume handles a view intent as a deep link, shows pending push and pull messages,
     * resumes image loading and the pan, and may refresh the data.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (getIntent() != null) {
            Intent intent = getIntent();
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                handleDeepLinking(intent);
            }
        }

        showPushNotification();
        showPullNotification();

        Glide.with(this).resumeRequests();
        startTopPhotoAnimation();

        AsyncTask.Status status = AsyncTask.Status.FINISHED;
        if (mLoadDataTask != null) {
            status = mLoadDataTask.getStatus();
        }
        L.d(TAG, "Load data task status: " + status);
        L.d(TAG, "mPagerAdapter is null " + (mPagerAdapter == null));
        // Example: right after onCreate the load is running, so neither condition holds and no
        // second load starts; a later resume with the load finished refreshes with autoRefresh
        // false, so only a changed issue list rebuilds the pager at once and other new content
        // waits behind the snackbar.
        boolean idsSetAndNoLoadRunning = mCustomerPrefix != null && mFolderId != null
                && status == AsyncTask.Status.FINISHED;
        boolean noAdapter = status != AsyncTask.Status.RUNNING && mPagerAdapter == null;
        if (idsSetAndNoLoadRunning || noAdapter) {
            executeLoadKioskData(false, false, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        stopTopPhotoAnimation();
        Glide.with(this).pauseRequests();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Glide.with(this).onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        Glide.with(this).onStop();

        // cancel(false) lets the worker finish its current step and a cancelled task skips
        // onPostExecute, so the spinner is hidden here instead.
        cancelLoadTask();

        setSpinnerState(false);
    }

    /**
     * Grid mode: fetches issues on a worker, waits there for the demo issue if one is wanted, then
     * on the main thread loads the first issue's front page as the top photo and shows one grid
     * fragment in place of pager and tabs.
     */
    private void createGridSupplementKioskFragment() {
        new AsyncTask<Void, Void, List<Provisional>>() {

            @Override
            protected List<Provisional> doInBackground(Void... params) {
                List<Provisional> tempListOfProvisionals = null;
                final String folderId;

                // Debug option
                if (DebugPrefsUtil.isArchiveShowsProvisionalsFromAllFoldersEnabled()) {
                    folderId = "";
                } else {
                    folderId = mFolderId;
                }

                try {
                    tempListOfProvisionals = Provisional.getProvisionals(mCustomerPrefix,
                            folderId, getString(R.string.empty), Bias.EMPTY);
                } catch (IOException e) {
                    L.d(TAG, "IOException: " + e.getMessage(), e);
                }

                // A demo is wanted only when the demo resource is on and the demo catalog has not
                // been downloaded; the nested task runs on another pool thread while this worker
                // blocks up to 30 seconds, and a timeout or error leaves mDemoProvisional
                // unchanged.
                final boolean kioskShouldContainDemo = getResources().getBoolean(R.bool.demo_issue) && !ReaderPreferenceUtilities.getPreferenceBoolean("has_demo_catalog_been_downloaded", false);
                if (kioskShouldContainDemo) {
                    AsyncTask<Void, Void, Provisional> demoTask = getDemoLoadingTask();
                    demoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    try {
                        mDemoProvisional = demoTask.get(30L, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        L.e(TAG, e.getMessage(), e);
                    }
                }
                return tempListOfProvisionals;
            }

            @Override
            protected void onPostExecute(List<Provisional> provisionals) {
                // A null or empty result, such as after an IOException, changes nothing but the
                // spinner.
                if (provisionals != null && provisionals.size() > 0) {
                    Provisional provisional = provisionals.get(0);
                    final KioskActivity activity = KioskActivity.this;
                    // Skips the view work when the activity was destroyed while the worker ran;
                    // the check needs API 17.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                            activity.isDestroyed()) {
                        return;
                    }
                    try {
                        Glide.with(activity)
                                .load(provisional.getOnlineFrontPage())
                                .into(new SimpleTarget<GlideDrawable>() {
                                    @Override
                                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                        setupHeaderItem(resource);
                                    }
                                });

                        findViewById(R.id.kiosk_fragment_placeholder).setVisibility(View.VISIBLE);
                        mViewPager.setVisibility(View.GONE);
                        mSlidingTabs.setVisibility(View.GONE);

                        // Set after the tab strip is hidden, so it holds toolbar plus status bar
                        // height without the strip.
                        mOffSetToFirstKioskItem = getToolbarAndTabHeight();

                        // Only the first run adds the fragment; one restored after rotation keeps
                        // its own state.
                        if (getSupportFragmentManager().findFragmentByTag(KIOSK_FRAGMENT_TAG) == null ) {
                            Fragment fragmentToInsert = KioskGridFragment.newInstance(provisionals, DateHelper.max(), false, mDemoProvisional);
                            FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                                    .beginTransaction();
                            // Committing after state has been saved throws IllegalStateException,
                            // which the catch below logs.
                            fragmentTransaction.replace(R.id.kiosk_fragment_placeholder, fragmentToInsert, KIOSK_FRAGMENT_TAG).commit();
                        }
                    } catch (IllegalStateException e) {
                        // Guard check
                        L.w(TAG, e.getMessage(), e);
                    }
                }
                setSpinnerState(false);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Compares two issue lists pair by pair on customer, folder id, catalog and version. The same
     * reference, both null included, is equal; one null or different sizes are not. Customer and
     * folder are checked only when the left item has one. Example: equal-sized lists whose second
     * items differ only in version give false.
     */
    public boolean isEqual(List<Provisional> provisionals, List<Provisional> otherProvisionals) {
        if (provisionals == otherProvisionals) {
            return true;
        }
        if ((provisionals == null) || (otherProvisionals == null)) {
            return false;
        }
        if (!(provisionals.size() == otherProvisionals.size())) {
            return false;
        }
        for (int i = 0; i < provisionals.size(); i++) {
            Provisional provisional = provisionals.get(i);
            Provisional otherProvisional = otherProvisionals.get(i);
            if (provisional.getCustomer() != null && !provisional.getCustomer().equals(otherProvisional.getCustomer())) {
                return false;
            }
            if (provisional.getFolderId() != null && !provisional.getFolderId().equals(otherProvisional.getFolderId())) {
                return false;
            }
            if (!(provisional.getCatalog() == otherProvisional.getCatalog())) {
                return false;
            }
            if (!(provisional.getVersion() == otherProvisional.getVersion())) {
                return false;
            }
        }
        return true;
    }

    protected void executeLoadKioskData(final boolean smoothScrollToCurrentItem, final boolean autoRefresh, final boolean refreshRegionContent) {
        // Keeps one load at a time by cancelling an unfinished predecessor first.
        cancelLoadTask();

        L.d(TAG, "executeLoadKioskData " + smoothScrollToCurrentItem + ", " + autoRefresh);
        // Created on the calling main thread so the worker can post title changes back to it.
        final Handler uiHandler = new Handler();
        mLoadDataTask = new AsyncTask<Void, Void, Integer>() {
            // Bits of the returned mask: 1 for a changed issue list, 2 for changed video or RSS
            // content, so 3 means both.
            final int NEW_PROVISIONAL = 0x01;
            final int NEW_KIOSK_CONTENT = 0x02;

            @Override
            protected Integer doInBackground(Void... params) {
                int dataMask = 0;

                // The region step runs only with a picker and when the caller asks for it; the
                // structure prefix comes from the launching intent.
                if (!isCancelled() && mKioskHaveRegionPicker && refreshRegionContent) {
                    String structurePrefix = "";

                    Intent intent = getIntent();
                    if (intent != null && intent.getExtras() != null) {
                        structurePrefix = intent.getExtras().getString(STRUCTURE_PREFIX, "");
                    }

                    try {
                        mStructureEditionElement = StructureParser.getStructure(structurePrefix);
                        List<Edition> editions = mStructureEditionElement.getEditions();
                        // Fallback when the current customer and folder are not in the structure:
                        // the first top-level edition's first child is taken, or that edition
                        // itself when it has none, the start page resets to 0 and the choice is
                        // saved.
                        if (editions != null && editions.size() > 0 && !doesStructureOutputContainSelectedCustomer()) {
                            // Select the first editions to show in fallback mode
                            Edition edition;
                            mStartPositionOfKioskView = 0;

                            if (editions.get(0).getEditions().size() > 0) {
                                edition = editions.get(0).getEditions().get(0);
                            } else {
                                edition = editions.get(0);
                            }

                            mCustomerPrefix = edition.getCustomer();
                            mFolderId = edition.getFolderId();
                            final Edition firstEdition = edition;

                            // setTitle touches the action bar, so it is posted to the main thread.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    setTitle(firstEdition.getName());
                                }
                            });

                            Provisional.saveCustomerPrefix(edition.getCustomer());
                            Provisional.saveCustomerFolder(edition.getFolderId());
                        }
                    } catch (IOException e) {
                        L.e(TAG, e.getMessage(), e);
                    }
                }

                if (!isCancelled()) {
                    try {
                        List<Provisional> listOfProvisionals = Provisional.getProvisionals(mCustomerPrefix, mFolderId, getString(R.string.empty), Bias.EMPTY);
                        // An empty fetch keeps the stored list rather than blanking the kiosk.
                        if (listOfProvisionals.size() > 0) {
                            // The fetched list replaces the stored one when nothing is stored,
                            // when they differ, when the adapter shows another list, or when the
                            // adapter's first kiosk page is not the first fetched issue; && binds
                            // tighter than ||, so the adapter checks apply only when an adapter
                            // exists.
                            if (mListOfProvisionals.size() == 0 || !isEqual(listOfProvisionals, mListOfProvisionals) ||
                                    mPagerAdapter != null && !isEqual(mPagerAdapter.getProvisionals(), mListOfProvisionals) ||
                                    mPagerAdapter != null && !isFirstFragmentFirstProvisional(listOfProvisionals)) {
                                mListOfProvisionals = listOfProvisionals;
                                dataMask |= NEW_PROVISIONAL;
                            }
                        }
                    } catch (IOException e) {
                        L.d(TAG, "IOException: " + e.getMessage(), e);
                    }
                }

                if (!isCancelled()) {
                    // Only the first video id is compared, so a changed list that keeps its first
                    // video counts as unchanged.
                    ArrayList<YoutubeContentItem> youTubeItems = mYouTubeContentLoader.getYouTubeItems(null);
                    if (youTubeItems.size() > 0) {
                        if (mYouTubeItems.size() == 0 || !youTubeItems.get(0).getVideoId().equals(mYouTubeItems.get(0).getVideoId())) {
                            mYouTubeItems = youTubeItems;
                            dataMask |= NEW_KIOSK_CONTENT;
                        }
                    }
                }

                final boolean showRss = Application.getAppContext().getResources().getBoolean(R.bool.show_rss_cards_in_kiosk);

                // RSS needs both resource switches. A change is a different count or a different
                // first GUID; matching non-zero counts guarantee both lists have a first item for
                // get(0).
                if (!isCancelled() && getResources().getBoolean(R.bool.rss_enabled) && showRss) {
                    try {
                        List<FullRSS> rssItems = FullRSS.getFullRSSItems().getFullRSSItems();
                        if ((mRssItems.size() != rssItems.size()) || (rssItems.size() > 0 && !rssItems.get(0).getGUID().equals(mRssItems.get(0).getGUID()))) {
                            mRssItems = rssItems;
                            dataMask |= NEW_KIOSK_CONTENT;
                        }
                    } catch (IOException e) {
                        L.d(TAG, "IOException: " + e.getMessage(), e);
                    }
                }

                // Fetched only while no demo is held; once a demo is no longer wanted the held one
                // is dropped, so the next adapter shows none.
                final boolean kioskShouldContainDemo = !isCancelled() && getResources().getBoolean(R.bool.demo_issue) &&
                        !ReaderPreferenceUtilities.getPreferenceBoolean("has_demo_catalog_been_downloaded", false);
                if (kioskShouldContainDemo) {
                    // No need to fetch new demo issue when we have already loaded one
                    if (mDemoProvisional == null) {
                        AsyncTask<Void, Void, Provisional> demoTask = getDemoLoadingTask();
                        demoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        try {
                            mDemoProvisional = demoTask.get(30L, TimeUnit.SECONDS);
                        } catch (Exception e) {
                            L.e(TAG, e.getMessage(), e);
                        }
                    }
                } else {
                    mDemoProvisional = null;
                }

                // Runs only while the result is unknown and at least one issue exists, so failed
                // lookups are retried on the next load and newRegionSelected forces a new one.
                if (!isCancelled() && mListOfProvisionals.size() > 0 && mHasTeasers == null) {
                    Provisional provisional = mListOfProvisionals.get(0);
                    GetTeaserContent loadTeaserDataTask = new GetTeaserContent(provisional.getCustomer(), provisional.getCatalog()) {
                        @Override
                        protected void onPostExecute(List<Teaser> teasers) {
                            mHasTeasers = teasers != null && teasers.size() > 0;
                        }
                    };
                    loadTeaserDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    try {
                        // get() waits for doInBackground only, and onPostExecute runs later on the
                        // main thread, so mHasTeasers is set here from the result.
                        List<Teaser> teasers = loadTeaserDataTask.get(30L, TimeUnit.SECONDS);
                        mHasTeasers = teasers != null && teasers.size() > 0;
                    } catch (Exception e) {
                        L.e(TAG, e.getMessage(), e);
                    }
                    // This falls back to the second provisional when the first had no teasers or
                    // did not report in time.
                    if ((mHasTeasers == null || !mHasTeasers) && mListOfProvisionals.size() > 1) {
                        // The first is no hit, let's give try on the second item
                        provisional = mListOfProvisionals.get(1);
                        loadTeaserDataTask = new GetTeaserContent(provisional.getCustomer(), provisional.getCatalog()) {
                            @Override
                            protected void onPostExecute(List<Teaser> teasers) {
                                mHasTeasers = teasers != null && teasers.size() > 0;
                            }
                        };
                        loadTeaserDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        try {
                            List<Teaser> teasers = loadTeaserDataTask.get(30L, TimeUnit.SECONDS);
                            mHasTeasers = teasers != null && teasers.size() > 0;
                        } catch (Exception e) {
                            L.e(TAG, e.getMessage(), e);
                        }
                    }
                }

                return dataMask;
            }

            @Override
            protected void onPostExecute(Integer hasNewDataMask) {
                if (!isCancelled()) {
                    if (mListOfProvisionals != null && mListOfProvisionals.size() > 0) {
                        // With new data or no adapter, the pager is rebuilt at once when the
                        // caller asked for automatic refresh, the issue list changed or no adapter
                        // exists; otherwise a snackbar offers the refresh. Example: mask 2 on a
                        // resume with an adapter present shows the snackbar.
                        if (hasNewDataMask > 0 || mPagerAdapter == null) {
                            boolean isProvisionalUpdate = (hasNewDataMask & NEW_PROVISIONAL) > 0;
                            if (autoRefresh || isProvisionalUpdate || mPagerAdapter == null) {
                                if (mRefreshSnackbar != null) {
                                    mRefreshSnackbar.dismiss();
                                }
                                recreateAdapter(smoothScrollToCurrentItem);
                            } else {
                                showRefreshDataSnackbar(smoothScrollToCurrentItem);
                            }
                        } else {
                            L.d(TAG, "No new data");
                        }

                        // The first kiosk page is at index 1 behind a region picker and at 0
                        // without one.
                        KioskFragmentPagerAdapter.NotifyKioskContent registeredFragment = null;

                        if (mPagerAdapter != null) {
                            registeredFragment = (KioskFragmentPagerAdapter.NotifyKioskContent) mPagerAdapter.getRegisteredFragment(!mKioskHaveRegionPicker ? 0 : 1);
                        }

                        // Recreate when the first tab still says "tomorrow" although that issue is published today
                        if (registeredFragment != null && getString(R.string.tomorrow).equals(registeredFragment.getTitle())) {
                            // Both sides are date strings; the rebuild happens only on an exact
                            // match.
                            String todaysDate = DateHelper.getTodaysDate();
                            Provisional provisional = mListOfProvisionals.get(0);
                            if (todaysDate.equals(provisional.getPublished())) {
                                L.d(TAG, "Recreating adapter due to wrong Tomorrow title in tab");
                                recreateAdapter(smoothScrollToCurrentItem);
                            }
                        }
                    } else {
                        L.w(TAG, "Unable to load provisionals");
                        Toast.makeText(KioskActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    }
                }

                // Each completed load checks that the template manifest matches the current
                // customer and folder.
                if (!isCancelled()) {
                    executeLoadTemplatePackage();
                }

                setSpinnerState(false);
            }
        };

        mLoadDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * True only when the first kiosk page is a content fragment showing the same catalog as the
     * first fetched issue; an unregistered page or other fragment type gives false, which the load
     * treats as new data. Callers check mPagerAdapter for null first.
     */
    private boolean isFirstFragmentFirstProvisional(List<Provisional> listOfProvisionals) {
        final Fragment registeredFragment = mPagerAdapter.getRegisteredFragment(mKioskHaveRegionPicker ? 1 : 0);
        if (registeredFragment != null && registeredFragment instanceof KioskContentFragment) {
            Provisional provisional = ((KioskContentFragment) registeredFragment).getProvisional();
            if (listOfProvisionals != null && listOfProvisionals.size() > 0) {
                if (listOfProvisionals.get(0).getCatalog() == provisional.getCatalog()) {
                    return true;
                }
            }
        }
        L.d(TAG, "First fragment did not have first provisional");
        return false;
    }

    @NonNull
    private AsyncTask<Void, Void, Provisional> getDemoLoadingTask() {
        return new AsyncTask<Void, Void, Provisional>() {
            @Override
            protected Provisional doInBackground(Void... params) {
                String url = getString(R.string.url_demo, getString(R.string.demo_customer));
                try {
                    InputStream inputStream = URLHelper.getInputStream(url);
                    String data = StreamHandling.getContent(inputStream);
                    JSONArray items = (new JSONObject(data)).getJSONArray("items");
                    if (items != null && items.length() > 0) {
                        return new Provisional(items.getJSONObject(0));
                    }
                } catch (IOException | JSONException e) {
                    L.d(TAG, e.getMessage(), e);
                }
                return null;
            }
        };
    }

    /**
     * Searches two levels, the top-level editions and their direct children, for one whose
     * customer and folder id both equal the current ones; needs mStructureEditionElement set.
     */
    protected boolean doesStructureOutputContainSelectedCustomer() {

        List<Edition> editions = new ArrayList<>(mStructureEditionElement.getEditions());
        for (Edition topLevel : mStructureEditionElement.getEditions()) {
            editions.addAll(topLevel.getEditions());
        }
        for (Edition e : editions) {
            if (e.getCustomer().equals(mCustomerPrefix) && e.getFolderId().equals(mFolderId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Built once and reused, so its Refresh action keeps the scroll flag from the first call; it
     * stays until tapped, dismissed by scrolling or dismissed by a rebuild.
     */
    private void showRefreshDataSnackbar(final boolean smoothScrollToCurrentItem) {
        if (mRefreshSnackbar == null) {
            mRefreshSnackbar = Snackbar.make(findViewById(R.id.main_content),
                    getString(R.string.new_content_available), Snackbar.LENGTH_INDEFINITE).setAction(R.string.refresh, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    recreateAdapter(smoothScrollToCurrentItem);
                }
            });
        }
        mRefreshSnackbar.show();
    }

    /**
     * Needs a non-empty issue list. Loads the first issue's front page as the top photo, then
     * builds a new adapter with the scroll flag negated; an IllegalStateException is logged.
     */
    private void recreateAdapter(boolean smoothScrollToCurrentItem) {
        final Provisional provisional = mListOfProvisionals.get(0);
        // Guard check to avoid loading frontpage while NOT having an activity
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                isDestroyed()) {
            return;
        }
        try {
            final String topPhotoUrl = provisional.getOnlineFrontPage();
            loadTopPhoto(KioskActivity.this, topPhotoUrl);

            createAdapter(mListOfProvisionals, mHasTeasers != null ? mHasTeasers : false,
                    mRssItems, mYouTubeItems, !smoothScrollToCurrentItem, mDemoProvisional);
        } catch (IllegalStateException e) {
            L.w(TAG, e.getMessage(), e);
        }
    }

    /**
     * Requests the image only when the URL changed since the last request; setupHeaderItem shows
     * it when it arrives.
     */
    private void loadTopPhoto(KioskActivity activity, final String topPhotoUrl) {
        if (mTopPhotoUrl == null || !mTopPhotoUrl.equals(topPhotoUrl)) {
            mTopPhotoUrl = topPhotoUrl;
            L.d(TAG, "Loading top photo: " + mTopPhotoUrl);
            Glide.with(activity)
                    .load(mTopPhotoUrl)
                    .into(new SimpleTarget<GlideDrawable>() {
                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                            setupHeaderItem(resource);
                        }
                    });
        }
    }

    /**
     * Cancels only a pending or running task; cancel(false) does not interrupt the worker, which
     * stops at its next isCancelled check.
     */
    private void cancelLoadTask() {
        if (mLoadDataTask != null
                && mLoadDataTask.getStatus() != AsyncTask.Status.FINISHED
                && !mLoadDataTask.isCancelled()) {
            mLoadDataTask.cancel(false);
        }
    }

    /**
     * The manifest is rebuilt only when the shared holder has none or holds one for another
     * customer or folder; a missing manifest file is logged and leaves the holder as it was.
     */
    protected void executeLoadTemplatePackage() {
        AsyncTask loadTemplatePackage = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                ArticleDataHolder dataHolder = ArticleDataHolder.getInstance();
                if (dataHolder.getTemplateManifest() == null ||
                        !mCustomerPrefix.equals(dataHolder.getTemplateManifest().getCustomer()) ||
                        !mFolderId.equals(dataHolder.getTemplateManifest().getFolderId())) {
                    try {
                        TemplateManifest templateManifest = TemplateManifest.initTemplateManifest(mCustomerPrefix, mFolderId);
                        dataHolder.setTemplateManifest(templateManifest);
                        L.d(TAG, "Loaded template manifest to ArticleDataHolder");
                    } catch (FileNotFoundException fnf) {
                        L.d(TAG, "Template manifest file not found");
                    } catch (IOException ioe) {
                        L.e(TAG, "IOException: " + ioe.getMessage(), ioe);
                    }
                }

                return null;
            }
        };

        loadTemplatePackage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Finds the views, sizes the pager's page cache and records screen size; onCreate relies on
     * all of these.
     */
    private void initVariables() {
        mToolBar = getActionBarToolbar();
        // The toolbar starts transparent; colour changes happen on mHeaderContainer instead.
        mToolBar.setBackgroundColor(getResources().getColor(R.color.transparent));
        mHeaderContainer = (RelativeLayout) findViewById(R.id.kiosk_header_container);
        mSlidingTabs = (SlidingTabLayout) findViewById(R.id.kiosk_sliding_tabs);
        mSlidingTabs.setCustomTabView(R.layout.kiosk_tab_indicator, android.R.id.text1);

        mOffSetToFirstKioskItem = getResources().getDimensionPixelSize(R.dimen.top_margin_to_kiosk_content);
        mSlidingTabs.setSelectedIndicatorColors(getResources().getColor(R.color.kiosk_tab_selected_strip));
        mSlidingTabs.setKioskActivity(this);
        mTopPhotoView = (ImageView) findViewById(R.id.header_image);
        mTopPhotoViewContainer = (FrameLayout) findViewById(R.id.header_image_container);

        /**
         * Fewer pages means less memory usage
         */
        int offscreenPageLimit = 1;
        // Maximum heap in MiB: 128 or more keeps two pages each side of the current one, less
        // keeps one. Example: 256 gives 2, 96 gives 1.
        long maxMemory = (Runtime.getRuntime().maxMemory()) / 1024 / 1024;
        if (maxMemory >= 128) {
            offscreenPageLimit = 2;
        }
        mViewPager = (HackyViewPager) findViewById(R.id.kiosk_view_pager);
        mViewPager.setOffscreenPageLimit(offscreenPageLimit);
        mProgressbar = (ProgressBar) findViewById(R.id.kiosk_download_progress_bar);

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        mScreenHeight = size.y;
        mScreenWidth = size.x;

        mYouTubeContentLoader = new YoutubeContentLoader();
    }

    /**
     * Shows each arriving photo, but only the first builds the matrix, scaled by mScaleFactor and
     * shifted down by the resource offset, and may start the pan; later photos reuse both.
     */
    private void setupHeaderItem(GlideDrawable drawable) {
        mTopPhotoView.setImageDrawable(drawable);
        if (mMatrix == null) {
            mMatrix = new Matrix();
            mMatrix.postScale(mScaleFactor, mScaleFactor);
            mMatrix.postTranslate(0, Application.getAppContext().getResources().getDimension(R.dimen.top_photo_translation_y));
            mTopPhotoView.setScaleType(ImageView.ScaleType.MATRIX);
            mTopPhotoView.setImageMatrix(mMatrix);

            // Only start animating top photo on devices from 2011 and up
            final int deviceYearClass = YearClass.get(Application.getAppContext());
            // The pan runs only above the 2010 year class and, from Lollipop on, outside power
            // save mode.
            if (deviceYearClass > YearClass.CLASS_2010) {
                boolean startAnimation = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

                    if (!pm.isPowerSaveMode()) {
                        startAnimation = true;
                    } else {
                        startAnimation = false;
                    }
                }

                if (startAnimation) {
                    // Stopping first leaves at most one pan running, because animate() replaces
                    // the stored animator.
                    stopTopPhotoAnimation();
                    startMovingAnimationOfTopImage();
                }
            }
        }
    }

    /**
     * Multiplies two float resources, e.g. 1.5 times 1.2 gives 1.8; uses the application context
     * because a field initializer calls it during construction.
     */
    private float getTopPhotoScale() {
        TypedValue scaleAdjustment = new TypedValue();
        Application.getAppContext().getResources().getValue(R.dimen.top_photo_scale_adjustment, scaleAdjustment, true);
        TypedValue staticScale = new TypedValue();
        Application.getAppContext().getResources().getValue(R.dimen.top_photo_scale, staticScale, true);
        float scale = staticScale.getFloat() * scaleAdjustment.getFloat();
        L.d(TAG, "Top photo scaled by " + staticScale);
        return scale;
    }

    public String getCustomerPrefix() {
        return mCustomerPrefix;
    }

    public String getFolderId() {
        return mFolderId;
    }

    /**
     * Builds and attaches a new pager adapter, replacing any previous one; the scroll flag goes
     * straight to setCurrentItem, so true animates the move to the start page.
     */
    public void createAdapter(List<Provisional> listOfProvisionalList, boolean hasTeasers,
                              List<FullRSS> rssItems, List<YoutubeContentItem> youTubeItems, boolean smoothScrollToCurrentItem,
                              Provisional demoProvisional) {
        L.d(TAG, "Creating new adapter");

        /**
         *  Adapter get created, and here it is passed to Pager.
         */
        mPagerAdapter = getKioskFragmentPagerAdapter(listOfProvisionalList, hasTeasers,
                rssItems, youTubeItems, mOffSetToFirstKioskItem, this, demoProvisional);

        // The adapter's saved state is only restored once, right after a configuration change
        if (!mKeepAdapterState) {
            L.v(TAG, "No adapter restore");
            mPagerAdapter.avoidRestore();
        } else {
            L.v(TAG, "Use adapter restore");
            // Consumed here so later rebuilds, such as after new data, skip the restore.
            mKeepAdapterState = false;
        }

        mViewPager.setAdapter(mPagerAdapter);
        // Example: with a region picker, position 1 shows the first kiosk page and 0 the picker.
        mViewPager.setCurrentItem(mStartPositionOfKioskView, smoothScrollToCurrentItem);

        // Tabs appear only with more than one page; hiding the strip also drops its height from
        // getToolbarAndTabHeight.
        if (mPagerAdapter.getCount() > 1) {
            mSlidingTabs.setViewPager(mViewPager);
            mSlidingTabs.registerPagerToUpdatePosition(mPagerAdapter);
            mSlidingTabs.setOnPageChangeListener(getPageChangeListener());
        } else {
            mSlidingTabs.setVisibility(View.GONE);
        }

        setSpinnerState(false);
    }

    /**
     * Overridable factory; passes the current supplement, region, structure and start position
     * fields along with the given data.
     */
    @NonNull
    protected KioskFragmentPagerAdapter getKioskFragmentPagerAdapter(List<Provisional> listOfProvisionalList, boolean hasTeasers, List<FullRSS> rssItems, List<YoutubeContentItem> youTubeItems, int offSetToFirstItem, KioskActivity kioskActivity, Provisional demoProvisional) {
        return new KioskFragmentPagerAdapter(
                getSupportFragmentManager(), listOfProvisionalList, hasTeasers, rssItems,
                youTubeItems, mSupplementCustomerPrefix, mSupplementTabStripTitle,
                mKioskHaveRegionPicker, mStructureEditionElement,
                offSetToFirstItem, this,
                mStartPositionOfKioskView, demoProvisional);
    }

    @NonNull
    protected ViewPager.OnPageChangeListener getPageChangeListener() {
        // Remembers the selected page so it can be restored
        return new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mStartPositionOfKioskView = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
    }

    /**
     * The adapter flag is always written true so the recreated activity's first adapter restores
     * fragments; the header height is its measured height at this moment.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(KIOSK_VIEW_PAGER_POSITION, mStartPositionOfKioskView);
        outState.putBoolean(KIOSK_KEEP_ADAPTER_STATE, true);
        outState.putBoolean(KIOSK_HEADER_CONTAINER_TRANSPARENT, mHeaderContainerIsTransparent);
        outState.putInt(KIOSK_HEADER_CONTAINER_TRANSLATION, mHeaderContainerTranslation);
        outState.putInt(KIOSK_HEADER_CONTAINER_HEIGHT, mHeaderContainer.getHeight());
        outState.putInt(KIOSK_TOP_PHOTO_TRANSLATION, mTopPhotoViewContainerTranslation);
        outState.putInt(KIOSK_FIRST_ITEM_OFFSET, mOffSetToFirstKioskItem);
        outState.putBoolean(CONFIG_USE_GRID_LAYOUT, mKioskUseGridLayout);

        // Records that the picker page was on screen, which onCreate turns back into a solid
        // toolbar.
        if (mKioskHaveRegionPicker && mViewPager.getCurrentItem() == 0) {
            outState.putBoolean(KIOSK_SAVE_SOLID_TOOLBAR_STATE, true);
        }

        // Tells the onDestroy that follows a configuration change to keep the shared article data.
        mKeepCache = true;
    }

    /**
     * When the network drops, the library opens with a message extra and the kiosk finishes.
     */
    @Override
    protected void networkChangedState() {
        if (NetworksUtility.noNetworkAvailable()) {
            Intent libraryIntent = new Intent(this, LibraryActivity.class);
            libraryIntent.putExtra(
                    "com.velrotor.areader.info.message.to.display.in.kiosk",
                    getString(R.string.no_network));
            startActivity(libraryIntent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 9001, success refreshes the drawer for new credentials and opens the
        // returned issue, article reference and start page, defaulting to page 1; any other result
        // only hides the spinner again.
        if (requestCode == 9001) {
            setSpinnerState(true);
            if (resultCode == Activity.RESULT_OK) {
                updateNavDrawerOnUpdatedCredentials();
                Provisional provisional = (Provisional) data.getSerializableExtra("catalog_id_key");
                String articleRef = data.getStringExtra("refid");
                int startingPage = data.getIntExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", 1);
                open(provisional, articleRef, startingPage);
            } else {
                setSpinnerState(false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setSpinnerState(boolean state) {
        if (mProgressbar != null) {
            mProgressbar.setVisibility(state ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Measures where the photo sits, then pans. Right to left moves the left edge until the
     * image's right edge meets the view's right edge. Example: a mapped image from 0 to 1800 px in
     * a 1080 px view pans from 0 to -720.
     */
    private void startMovingAnimationOfTopImage() {
        updateDisplayRect();

        if (mAnimationDirection == RIGHT_TO_LEFT) {
            animate(mDisplayRect.left, (mDisplayRect.left - (mDisplayRect.right - mTopPhotoView.getWidth())));
        } else {
            animate(mDisplayRect.left, 0);
        }
    }

    /**
     * Linear pan, 75 seconds each way, reversing forever; the animator is stored even when not
     * started, so startTopPhotoAnimation can start it on a later resume.
     */
    private void animate(float start, float end) {
        mImageMovingAnimation = ValueAnimator.ofFloat(start, end);
        mImageMovingAnimation.setInterpolator(new LinearInterpolator());
        mImageMovingAnimation.addUpdateListener(new TopPhotoAnimatorUpdateListener(mMatrix, mTopPhotoView, mScaleFactor));
        mImageMovingAnimation.setDuration(DURATION);
        mImageMovingAnimation.setRepeatCount(ValueAnimator.INFINITE);
        mImageMovingAnimation.setRepeatMode(ValueAnimator.REVERSE);

        if (mAnimationDurationScale > 0) {
            mImageMovingAnimation.start();
        }
    }

    /**
     * Needs a drawable on the view and mMatrix set; maps the drawable's intrinsic bounds through
     * the matrix into view pixels.
     */
    private void updateDisplayRect() {
        mDisplayRect.set(0, 0, mTopPhotoView.getDrawable().getIntrinsicWidth(), mTopPhotoView.getDrawable().getIntrinsicHeight());
        mMatrix.mapRect(mDisplayRect);
    }

    /**
     * Rebuilds the shared matrix every frame: scale first, then translate, so the animated x and
     * fixed y offsets are in view pixels rather than scaled image pixels.
     */
    private static class TopPhotoAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        private final Matrix mMatrix;
        private final ImageView mTopPhotoImageView;
        private final float mScaleFactor;
        private float mTopPhotoTranslation;

        public TopPhotoAnimatorUpdateListener(Matrix matrix, ImageView topPhotoImageView, float scaleFactor) {
            mMatrix = matrix;
            mTopPhotoImageView = topPhotoImageView;
            mScaleFactor = scaleFactor;
            mTopPhotoTranslation = Application.getAppContext().getResources().getDimension(R.dimen.top_photo_translation_y);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            mMatrix.reset();
            mMatrix.postScale(mScaleFactor, mScaleFactor);
            mMatrix.postTranslate((Float) animation.getAnimatedValue(), mTopPhotoTranslation);
            mTopPhotoImageView.setImageMatrix(mMatrix);
        }
    }

    /**
     * Screen height divided by a resource integer, e.g. 1920 px and divider 3 give 640; layout
     * params are reset only on a change to avoid a needless layout pass.
     */
    private void setTopPhotoHeight() {
        int heightDivider = Application.getAppContext().getResources().getInteger(R.integer.top_photo_height_divider);
        mPhotoHeightPixels = mScreenHeight / heightDivider;

        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mTopPhotoViewContainer.getLayoutParams();
        if (params.height != mPhotoHeightPixels) {
            params.height = mPhotoHeightPixels;
            mTopPhotoViewContainer.setLayoutParams(params);
        }
    }

    /**
     * Handles scrolling within Kiosk fragment and does related animation on header/toolbar and
     * tabbar.
     *
     * @param scrollY Actual scrollY position.
     * @param dy      scrollY position change.
     */
    public void scrollKioskContent(int scrollY, int dy) {
        // The picker page does not drive the header.
        if (mKioskHaveRegionPicker && mViewPager.getCurrentItem() == 0) {
            return;
        }

        if (0 == scrollY && 0 == dy) {
            // This is the beginning of the world.
            return;
        }

        // Scrolling withdraws the refresh offer.
        if (mRefreshSnackbar != null) {
            mRefreshSnackbar.dismiss();
        }

        // Handle transition of top photo that is scrolling with content until it disappears,
        // then this method block further translation on top photo container. At same time,
        // header container will translate until tabbar is attached to toolbar.
        scrollPhotoViewContainer(scrollY, dy);
        scrollHeaderContent(scrollY, dy);
    }

    /**
     * Once the first item's top rises above the photo's bottom, the photo moves up at 80% of the
     * scroll. Example: offset 600, photo 640, scroll 100 put the item at 500, so dy 25 moves the
     * photo by -20. At scroll 0, or if it would pass its rest position, it is pinned at 0.
     */
    protected void scrollPhotoViewContainer(int scrollY, int dy) {
        final int yPositionOfFirstItem = mOffSetToFirstKioskItem - scrollY;
        if (yPositionOfFirstItem < mPhotoHeightPixels) {
            mTopPhotoViewContainerTranslation = (int) (mTopPhotoViewContainerTranslation - dy * 0.8f);
        }

        if (scrollY == 0) {
            mTopPhotoViewContainerTranslation = 0;
        }

        if (mTopPhotoViewContainerTranslation > 0) {
            mTopPhotoViewContainerTranslation = 0;
        }

        mTopPhotoViewContainer.setTranslationY(mTopPhotoViewContainerTranslation);
    }

    /**
     * Two regimes, split where the first item's top meets the bottom of a standard toolbar and tab
     * strip. Above it the header shrinks with the content, stays untranslated and fades to
     * transparent; below it the header keeps standard height and scrolls away and back with dy,
     * clamped between minus its height and 0. Example with offset 600 and standard 250: scroll 100
     * gives a 500 px header; scroll 700 puts the item at -100 and turns the header solid.
     */
    public void scrollHeaderContent(int scrollY, int dy) {
        final int yPositionOfFirstVisibleItem = mOffSetToFirstKioskItem - scrollY;
        final int standardToolbarAndTabHeight = getToolbarAndTabHeight();
        if (yPositionOfFirstVisibleItem >= standardToolbarAndTabHeight) {
            if (!mHeaderContainerIsTransparent) {
                animateTransparentToolbar();
                fadeoutActionbarTitle();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (!mStatusBarIsTransparent) {
                        UIHelper.animateStatusBarColor(getWindow(), R.color.theme_primary_dark, R.color.transparent);
                        mStatusBarIsTransparent = true;
                    }
                }
            }
            // Here the position is at least the standard height, so it is used as is;
            // setHeaderContainerHeight still caps it at the offset.
            setHeaderContainerHeight(yPositionOfFirstVisibleItem < standardToolbarAndTabHeight ? standardToolbarAndTabHeight : yPositionOfFirstVisibleItem);
            mHeaderContainerTranslation = 0;
        } else {
            // Colours turn solid only after the first item passes the screen top, not at the
            // regime boundary.
            if (yPositionOfFirstVisibleItem < 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (mStatusBarIsTransparent) {
                        UIHelper.animateStatusBarColor(getWindow(), R.color.transparent, R.color.theme_primary_dark);
                        mStatusBarIsTransparent = false;
                    }
                }
                if (mHeaderContainerIsTransparent) {
                    // A running fade to transparent is cancelled so it cannot override the solid
                    // colour.
                    if (mToolbarColorAnimator != null && mToolbarColorAnimator.isRunning()) {
                        mToolbarColorAnimator.cancel();
                    }
                    mHeaderContainer.setBackgroundColor(getResources().getColor(R.color.theme_primary));
                    setActionbarTitleVisibility(true);
                    mHeaderContainerIsTransparent = false;
                }
            }

            final int headerContainerHeight = mHeaderContainer.getHeight();
            if (headerContainerHeight != standardToolbarAndTabHeight) {
                setHeaderContainerHeight(standardToolbarAndTabHeight);
                // When the header snaps to standard height while the first item is still on
                // screen, the translation takes the difference. Example: from 300 to 250 gives
                // -50, raising the translation by 50 before the clamps below.
                if (yPositionOfFirstVisibleItem > 0) {
                    int headerChange = standardToolbarAndTabHeight - headerContainerHeight;
                    L.v(TAG, "Diff between header height and standard is " + headerChange);
                    mHeaderContainerTranslation = mHeaderContainerTranslation - headerChange;
                }
            }

            // Positive dy, scrolling down the list, moves the header up.
            mHeaderContainerTranslation = mHeaderContainerTranslation - dy;

            if (mHeaderContainerTranslation > 0) {
                mHeaderContainerTranslation = 0;
            }
            if (-mHeaderContainerTranslation > mHeaderContainer.getHeight()) {
                mHeaderContainerTranslation = -mHeaderContainer.getHeight();
            }
        }
        mHeaderContainer.setTranslationY(mHeaderContainerTranslation);
    }

    /**
     * Grid mode ignores the request and uses action bar plus status bar height; otherwise the
     * height is capped at the offset, e.g. a request of 700 with offset 600 sets 600.
     */
    protected void setHeaderContainerHeight(int height) {

        /**
         * We need the Toolbar to be there from start (dim bg). Header photo is only a garnish
         */
        if (mKioskUseGridLayout) {
            height = ResourcesUtilities.getActionBarHeight() + ResourcesUtilities.getStatusBarHeight();
        } else if (height > mOffSetToFirstKioskItem) {
            height = mOffSetToFirstKioskItem;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mHeaderContainer.getLayoutParams();
        layoutParams.height = height;
        mHeaderContainer.setLayoutParams(layoutParams);
        L.v(TAG, "Header height set to " + height);
    }

    /**
     * Only with a region picker: shifts the photo sideways by screen width times (1 -
     * positionOffset), a third of that on big screens. Example: width 1080 and offset 0.5 give
     * 540, or about 178 on a big screen; under 2 px snaps to 0.
     */
    public void moveTopImage(float positionOffset) {
        if (mKioskHaveRegionPicker) {
            float translation;
            if (Screen.isBigScreen()) {
                final float threeStopsBack = 0.33f;
                translation = (mScreenWidth - mScreenWidth * positionOffset) * threeStopsBack;
            } else {
                translation = mScreenWidth - mScreenWidth * positionOffset;
            }
            mTopPhotoViewContainer.setTranslationX(translation < 2 ? 0 : translation);
        }
    }

    @Override
    public int getToolbarAndTabHeight() {
        int tabStripHeight = 0;
        // The strip counts only while visible, so grid mode and single-page kiosks get toolbar
        // plus status bar height.
        if (mSlidingTabs.getVisibility() == View.VISIBLE) {
            tabStripHeight = getResources().getDimensionPixelSize(R.dimen.tab_strip_height);
        }
        return ResourcesUtilities.getActionBarHeight() +
                tabStripHeight +
                ResourcesUtilities.getStatusBarHeight();
    }

    /**
     * INVISIBLE rather than GONE keeps the toolbar layout from shifting.
     */
    public void setActionbarTitleVisibility(boolean visible) {
        for (int i = 0; i < mToolBar.getChildCount(); i++) {
            if (mToolBar.getChildAt(i) instanceof TextView) {
                mToolBar.getChildAt(i).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Only animates the toolbar in when the top photo has been scrolled completely out of view.
     */
    public void animateShowToolbarIfNotShowingTopPhoto() {
        // Translations are negative, so at or below minus the photo height the container has moved
        // up its full height.
        if (mTopPhotoViewContainerTranslation <= -mPhotoHeightPixels) {
            animateShowToolbar();
        }
    }

    /**
     * Each part returns early if already done: the fade needs a transparent header, the slide a
     * non-zero translation.
     */
    public void animateShowToolbar() {
        animateShowToolbarAlpha();
        animateShowToolbarTranslation();
    }

    /**
     * Fades the background alpha from 255 to 0 over 250 ms. The flag is set at once, not at the
     * end, so repeated scroll events do not restart the fade; the colour stays with zero alpha.
     */
    private void animateTransparentToolbar() {
        if (mToolbarColorAnimator != null && mToolbarColorAnimator.isRunning()) {
            mToolbarColorAnimator.cancel();
        }
        mToolbarColorAnimator = ValueAnimator.ofInt(255, 0);
        mToolbarColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animator) {
                mHeaderContainer.getBackground().setAlpha((Integer) animator.getAnimatedValue());
            }
        });

        mToolbarColorAnimator.setDuration(250);
        mToolbarColorAnimator.start();

        mHeaderContainerIsTransparent = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!mStatusBarIsTransparent) {
                UIHelper.animateStatusBarColor(getWindow(), R.color.theme_primary_dark, R.color.transparent);
                mStatusBarIsTransparent = true;
            }
        }
    }

    /**
     * Acts only while transparent: sets the solid colour, drops its alpha to 0 and fades it in
     * over 250 ms, showing the title at once.
     */
    public void animateShowToolbarAlpha() {
        if (mHeaderContainerIsTransparent) {
            if (mToolbarColorAnimator != null && mToolbarColorAnimator.isRunning()) {
                mToolbarColorAnimator.cancel();
            }
            mHeaderContainer.setBackgroundColor(getResources().getColor(R.color.theme_primary));
            mHeaderContainer.getBackground().setAlpha(0);
            mToolbarColorAnimator = ValueAnimator.ofInt(0, 255);
            mToolbarColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animator) {
                    mHeaderContainer.getBackground().setAlpha((Integer) animator.getAnimatedValue());
                }
            });
            mToolbarColorAnimator.setDuration(250);
            mToolbarColorAnimator.start();
            mHeaderContainerIsTransparent = false;
            setActionbarTitleVisibility(true);
        }
    }

    /**
     * Writes each frame into the field, so scrolling during or after the slide continues from the
     * animated value.
     */
    public void animateShowToolbarTranslation() {
        if (mHeaderContainerTranslation != 0) {
            final ValueAnimator animator = ValueAnimator.ofInt(mHeaderContainerTranslation, 0);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mHeaderContainerTranslation = (Integer) animation.getAnimatedValue();
                    mHeaderContainer.setTranslationY(mHeaderContainerTranslation);
                }
            });
            animator.setDuration(250);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.start();
        }
    }

    /**
     * Runs animation  - triggered on selection a kiosk. Animation get kiosk fragments back to
     * start position.
     *
     * @param makeToolbarTransparent whether a solid toolbar should fade back to transparent
     */
    public void animateHeaderViewsOnKioskSelection(final boolean makeToolbarTransparent) {

        // Returns the header to rest: height animated to the first item's offset, subject to
        // setHeaderContainerHeight's caps, translation back to 0 and the photo slid back to 0.
        int headerContainerHeight = mHeaderContainer.getHeight();
        if (headerContainerHeight != mOffSetToFirstKioskItem) {
            ValueAnimator headerContainerAnimator = ValueAnimator.ofInt(headerContainerHeight, mOffSetToFirstKioskItem);
            headerContainerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int animatedValue = (Integer) animation.getAnimatedValue();
                    setHeaderContainerHeight(animatedValue);
                }
            });
            headerContainerAnimator.setDuration(250);
            headerContainerAnimator.setInterpolator(new DecelerateInterpolator());
            headerContainerAnimator.start();
        }

        animateShowToolbarTranslation();

        // Before sliding, the photo is placed where the slide should start: right under a solid
        // header, or no more than one photo height above rest.
        if (mTopPhotoViewContainerTranslation != 0) {
            if (!mHeaderContainerIsTransparent) {
                // If there is solid header, simply place top photo container just under header.
                mTopPhotoViewContainerTranslation =
                        -(mPhotoHeightPixels - mHeaderContainer.getHeight());
                mTopPhotoViewContainer.setTranslationY(mTopPhotoViewContainerTranslation);
            } else if (mTopPhotoViewContainerTranslation < -mPhotoHeightPixels) {
                // Give down a little to avoid weird artifacts.
                mTopPhotoViewContainerTranslation = -mPhotoHeightPixels;
                mTopPhotoViewContainer.setTranslationY(mTopPhotoViewContainerTranslation);
            }
            final ValueAnimator topPhotoAnimator = ValueAnimator.ofInt(mTopPhotoViewContainerTranslation, 0);
            topPhotoAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mTopPhotoViewContainerTranslation = (Integer) animation.getAnimatedValue();
                    mTopPhotoViewContainer.setTranslationY(mTopPhotoViewContainerTranslation);
                }
            });
            topPhotoAnimator.setDuration(250);
            topPhotoAnimator.setInterpolator(new DecelerateInterpolator());
            topPhotoAnimator.start();
        }

        // Only a solid header fades out, and only when asked; onCreate passes false to keep the
        // solid toolbar.
        if (!mHeaderContainerIsTransparent && makeToolbarTransparent) {
            animateTransparentToolbar();
            fadeoutActionbarTitle();
        }

    }

    /**
     * One 400 ms alpha animation is shared by all title views; it does not keep its end state, so
     * onAnimationEnd hides the titles to stop them reappearing at full opacity.
     */
    private void fadeoutActionbarTitle() {
        Animation textFadeAnimation = new AlphaAnimation(1.0f, 0.0f);
        textFadeAnimation.setDuration(400);
        textFadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setActionbarTitleVisibility(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        for (int i = 0; i < mToolBar.getChildCount(); i++) {
            if (mToolBar.getChildAt(i) instanceof TextView) {
                mToolBar.getChildAt(i).startAnimation(textFadeAnimation);
            }
        }
    }

    @Override
    protected int getSelfNavDrawerItem() {
        return R.id.nav_drawer_item_start;
    }

    /**
     * Carries the given intent's action and extras into the kiosk intent, so deep links and the
     * configuration extras reach handleIntent and onResume; a null intent starts it plain.
     */
    public static void start(Activity activity, Intent intent) {
        Intent kioskIntent = new Intent(activity, KioskActivity.class);

        if (intent != null) {
            kioskIntent.setAction(intent.getAction());
            Bundle extras = intent.getExtras();
            if (extras != null) {
                kioskIntent.putExtras(extras);
            }
        }

        activity.startActivity(kioskIntent);
    }

    /**
     * Invoked from RegionPickerFragment, when new region is selected.
     *
     * @param edition the selected region
     */
    @Override
    public void newRegionSelected(Edition edition) {
        setSpinnerState(true);
        // Built with the old customer and folder, so it must run before the fields are overwritten
        // below.
        new RemoveTemplatePackageTask(mCustomerPrefix, mFolderId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Provisional.saveCustomerPrefix(edition.getCustomer());
        Provisional.saveCustomerFolder(edition.getFolderId());
        mCustomerPrefix = edition.getCustomer();
        mFolderId = edition.getFolderId();
        // Forces a fresh teaser lookup for the new region.
        mHasTeasers = null;
        setTitle(edition.getName());

        // Refreshes ads for the new region on a worker; failures are only logged.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String url = AdUtility.getAdsUrl();
                    AdUtility.fetchAds(url, getApplicationContext());
                } catch (IOException e) {
                    L.e(TAG, "Error downloading: " + e.getMessage(), e);
                }

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Page 1 is the first kiosk page behind the picker, shown once the new data is loaded.
        mStartPositionOfKioskView = 1;

        // Reloads with automatic rebuild and without the region structure step.
        executeLoadKioskData(false, true, false);
    }

    /**
     * Invoked from RegionPickerFragment, when a new region was tapped, but it was selected
     * before.
     */
    @Override
    public void sameRegionSelected() {
        // Data is already loaded, so only the pager moves to the first kiosk page.
        mStartPositionOfKioskView = 1;
        mViewPager.setCurrentItem(mStartPositionOfKioskView, true);
    }

    public boolean hasRegionPicker() {
        return mKioskHaveRegionPicker;
    }

    /**
     * Shows a push message from the launching intent once: the extra is removed after reading so
     * later resumes find nothing, and the matching system notification is cancelled.
     */
    private void showPushNotification() {
        Intent intent = getIntent();
        String pushNotificationMessage = "";

        if (intent != null && intent.getExtras() != null) {
            if (intent.getExtras().getString("com.velrotor.reader.push_notification_message") != null) {
                pushNotificationMessage = intent.getExtras().getString("com.velrotor.reader.push_notification_message");
                intent.removeExtra("com.velrotor.reader.push_notification_message");
            }
        }

        if (pushNotificationMessage.length() > 0) {
            AlertDialogFragment pushNotificationDialog = AlertDialogFragment.newInstance(
                    "PUSH_NOTIFICATION",
                    R.string.google_push_messaging, pushNotificationMessage, R.string.ok);
            pushNotificationDialog.show(getFragmentManager(), "PUSH_NOTIFICATION");
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(Keys.GOOGLE_CLOUD_NOTIFICATION_ID);
        }
    }

    protected void showPullNotification() {
        String customer = StringHelper.getPrimaryCustomerPrefix(getApplicationContext());
        if (customer.length() != 0) {
            int pullNotificationId = ReaderPreferenceUtilities.getPreferencesInt("PULL_NOTIFICATION_ID", 0);
            // The last stored notification id goes into the URL, or an empty string while none is
            // stored (0).
            final String url = getString(R.string.url_pull_notification, customer, pullNotificationId > 0 ? pullNotificationId : "");
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    try {
                        InputStream inputStream = URLHelper.getInputStream(url);
                        String data = StreamHandling.getContent(inputStream);
                        if (data != null && data.length() > 0) {
                            JSONObject json = new JSONObject(data);
                            // A missing id reads as the string null, meaning nothing new;
                            // otherwise the id is stored for the next request and the message
                            // returned.
                            final String pullNotificationString = json.optString("id", "null");
                            if (!"null".equalsIgnoreCase(pullNotificationString)) {
                                int pullNotificationId = Integer.parseInt(pullNotificationString);
                                ReaderPreferenceUtilities.setPreferenceValue("PULL_NOTIFICATION_ID", pullNotificationId);
                                return json.getString("message");
                            }
                        }
                    } catch (IOException e) {
                        L.d(TAG, e.getMessage() + ", url=" + url, e);
                    } catch (JSONException e) {
                        L.d(TAG, e.getMessage() + ", url=" + url, e);
                    }
                    // Errors and empty responses return an empty string, which onPostExecute
                    // treats as nothing to show.
                    return "";
                }

                @Override
                protected void onPostExecute(String pullNotificationMessage) {
                    if (pullNotificationMessage.length() > 0) {
                        AlertDialogFragment pullNotificationDialog = AlertDialogFragment.newInstance(
                                "PULL_NOTIFICATION",
                                R.string.notification_headline, pullNotificationMessage, R.string.ok);
                        pullNotificationDialog.show(getFragmentManager(), "PULL_NOTIFICATION");
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        ActionBar actionbar = getSupportActionBar();

        // The support action bar may be missing
        if (actionbar != null) {
            actionbar.setTitle(title);
        }
    }

    @Override
    protected void onDestroy() {

        // Detaching the adapter lets the pager release its fragments before the activity goes.
        mViewPager.setAdapter(null);

        // Shared article data is cleared only when the activity ends for good, not during a
        // configuration change.
        if (!mKeepCache) {
            ArticleDataHolder.getInstance().clear();
            mKeepCache = false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            unregisterReceiver(mPowerSaveModeReceiver);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTemplatePackageReceiver);

        super.onDestroy();
    }

    /**
     * Clears cached article data from TRIM_MEMORY_MODERATE and up
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        L.d(TAG, "onTrimMemory: " + level);
        // Glide receives every trim level.
        Glide.with(this).onTrimMemory(level);
        if (level >= TRIM_MEMORY_MODERATE) {
            ArticleDataHolder.getInstance().clear();
        }
    }
}
