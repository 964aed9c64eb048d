/*
 * Shows one kiosk tab as a staggered grid of cards. newInstance packs the provisional, demo
 * provisional, RSS and YouTube items and tab flag into arguments, and onCreate reads them back.
 * onCreateView builds the grid, shows the spinner and starts loading teasers in the background.
 * When the teasers arrive, an adapter built from them and the stored arguments is set on the list
 * and the spinner is hidden. Scroll offsets go to the hosting KioskActivity, and
 * notifyNewKioskContentSelected re-registers the scroll listener and returns to the top.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.squareup.leakcanary.RefWatcher;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.model.network.GetTeaserContent;
import com.velrotor.reader.ui.KioskActivity;
import com.velrotor.reader.ui.YoutubeContentItem;
import com.velrotor.reader.utilities.L;

import java.util.ArrayList;
import java.util.List;

public class KioskContentFragment extends Fragment implements KioskFragmentPagerAdapter.NotifyKioskContent {

    private static final String TAG = KioskContentFragment.class.getSimpleName();

    /**
     * Argument keys shared by newInstance and onCreate.
     */
    protected static final String PROVISIONAL = "provisional_id_content";
    protected static final String RSS_ITEMS = "rss_items";
    protected static final String YOUTUBE_ITEMS = "youtube_items";
    protected static final String OFF_SET_TO_FIRST_ITEM = "off_set_to_first_item";
    protected static final String IS_FIRST_KIOSK_TAB = "is_first_kiosk_tab";
    protected static final String DEMO_PROVISIONAL = "demo_provisional_id_content";
    private boolean mIsFirstKioskTab = false;
    protected Provisional mProvisional;
    protected Provisional mDemoProvisional;
    protected ArrayList<FullRSS> mRssItems;
    protected ArrayList<YoutubeContentItem> mYouTubeItems;
    private String mTitle;
    private RecyclerView mRecyclerView;
    protected KioskActivity mKioskActivity;
    private ProgressBar mProgressbar;
    private GetTeaserContent mLoadTeaserDataTask;

    @Override
    public void onDestroy() {
        super.onDestroy();
        L.d(TAG, "Called onDestroy with provisional " + mProvisional);
        // LeakCanary's RefWatcher checks that this fragment is garbage collected after destroy.
        RefWatcher refWatcher = Application.getRefWatcher(getActivity());
        refWatcher.watch(this);

        // Both fields are set in onCreateView, so this expects the view to have been created.
        // cancel(false) does not interrupt background work already running.
        mRecyclerView.setAdapter(null);
        mLoadTeaserDataTask.cancel(false);

    }

    public static KioskContentFragment newInstance(final Provisional provisional, final ArrayList<FullRSS> rssItems,
                                                   final ArrayList<YoutubeContentItem> youTubeItems, int offSetToFirstItem, boolean isFirstKioskTab, final Provisional demoProvisional) {

        final KioskContentFragment fragment = new KioskContentFragment();

        // Arguments go in a Bundle, so the framework keeps them when the fragment is recreated.
        final Bundle args = new Bundle();
        args.putSerializable(PROVISIONAL, provisional);
        args.putSerializable(DEMO_PROVISIONAL, demoProvisional);

        args.putSerializable(RSS_ITEMS, rssItems);
        args.putSerializable(YOUTUBE_ITEMS, youTubeItems);
        args.putInt(OFF_SET_TO_FIRST_ITEM, offSetToFirstItem);
        args.putBoolean(IS_FIRST_KIOSK_TAB, isFirstKioskTab);
        L.d(TAG , "Called newInstance with provisional " + provisional);

        fragment.setArguments(args);
        return  fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing arguments leave these fields null and the tab flag false; the casts are
        // unchecked.
        mProvisional = (getArguments() != null) ? (Provisional) getArguments().getSerializable(PROVISIONAL) : null;
        mDemoProvisional = (getArguments() != null) ? (Provisional) getArguments().getSerializable(DEMO_PROVISIONAL) : null;

        mRssItems = (getArguments() != null) ? (ArrayList<FullRSS>) getArguments().getSerializable(RSS_ITEMS) : null;
        mYouTubeItems = (getArguments() != null) ? (ArrayList<YoutubeContentItem>) getArguments().getSerializable(YOUTUBE_ITEMS) : null;
        mIsFirstKioskTab = getArguments() != null && getArguments().getBoolean(IS_FIRST_KIOSK_TAB);

        // The title set through setTitle is restored from the key written in onSaveInstanceState.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString("title");
        }

    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setSpinnerState(boolean showSpinner) {
        // INVISIBLE keeps the bar's space in the layout.
        mProgressbar.setVisibility(showSpinner ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mKioskActivity = (KioskActivity) getActivity();
        L.d(TAG, "Called onCreateView with provisional " + mProvisional);
        final View root = inflater.inflate(R.layout.kiosk_content_fragment, container, false);
        mProgressbar = (ProgressBar) root.findViewById(R.id.kiosk_content_progress_bar);
        setSpinnerState(true);

        mRecyclerView = (RecyclerView) root.findViewById(R.id.kiosk_content_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        int topClearance = getResources().getDimensionPixelSize(R.dimen.top_margin_to_kiosk_content);
        // Only the top padding is replaced, clearing space above the first card; the other sides
        // keep their layout values.
        mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(), topClearance, mRecyclerView.getPaddingRight(), mRecyclerView.getPaddingBottom());

        // The column count comes from a resource; the adapter's setFullSpan relies on this being a
        // StaggeredGridLayoutManager.
        int spanCount = Application.getAppContext().getResources().getInteger(R.integer.kiosk_content_span_count);

        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);

        mRecyclerView.setLayoutManager(layoutManager);

        setupOnScrollListener();

        // Called on every view creation, so a recreated view reloads the teasers.
        loadData();
        return root;
    }

    private void loadData() {

        // This needs a non-null provisional. The results arrive on the main thread in
        // onPostExecute, unless onDestroy has cancelled the task first.
        mLoadTeaserDataTask = new GetTeaserContent(mProvisional.getCustomer(), mProvisional.getCatalog()) {

            @Override
            protected void onPostExecute(final List<Teaser> teasers) {
                super.onPostExecute(teasers);

                // Built only after the teasers are in, because the adapter fixes its card order in
                // its constructor.
                final RecyclerView.Adapter adapter = getKioskContentAdapter(teasers);
                mRecyclerView.setAdapter(adapter);
                setSpinnerState(false);
            }
        };

        // THREAD_POOL_EXECUTOR lets loads from several tabs run in parallel rather than one after
        // another.
        mLoadTeaserDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Protected so a subclass can supply a different adapter for the same teasers.
     */
    @NonNull
    protected RecyclerView.Adapter getKioskContentAdapter(final List<Teaser> teasers) {
        return new KioskContentAdapter(mKioskActivity, mProvisional, teasers, mYouTubeItems, mRssItems, mIsFirstKioskTab, mDemoProvisional);
    }

    private void setupOnScrollListener() {

        RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {

            }

            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                // The offset is forwarded only once the list has at least one child.
                // computeVerticalScrollOffset gives the total offset and dy the change in this
                // event.
                View firstChild = mRecyclerView.getChildAt(0);

                if (firstChild != null) {
                    int scrollY = mRecyclerView.computeVerticalScrollOffset();
                    mKioskActivity.scrollKioskContent(scrollY, dy);
                }

            }
        };

        if (mRecyclerView != null) {
            // setOnScrollListener replaces any listener set the same way, so calling this again
            // does not stack listeners.
            mRecyclerView.setOnScrollListener(onScrollListener);
        }
    }

    @Override
    public void setScrollY() {
        if (mRecyclerView != null) {
            if (isAdded()) {
                // Posted so the jump to the first card runs after any pending layout; skipped when
                // the view is gone or the fragment is detached.
                mRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        mRecyclerView.scrollToPosition(0);
                    }
                });
            }
        }
    }

    @Override
    public void notifyNewKioskContentSelected() {

        // Re-registering first makes this tab's listener current before it scrolls to the top.
        setupOnScrollListener();

        setScrollY();

    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    public Provisional getProvisional() {
        return mProvisional;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key that onCreate reads.
        outState.putString("title", mTitle);
    }
}
