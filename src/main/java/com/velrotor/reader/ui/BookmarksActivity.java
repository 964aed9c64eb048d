/*
 * Shows the user's bookmarked articles in a RecyclerView filled by BookmarksContentAdapter, with a
 * header bar that hides on scroll and a footer bar that counts pending deletions and offers undo.
 * The adapter reports each delete or undo through bookmarksDeleted, and the undo button goes
 * through undoDeletion to the adapter. Pending deletions are committed by adapter.executeDeletion
 * as soon as the list starts to scroll or the activity pauses, and bookmarksDeleted(0) then hides
 * the footer. The list's top padding clears the action bar and is saved across recreation.
 */
package com.velrotor.reader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.UIHelper;

public class BookmarksActivity extends BaseActivity {
    private static final String TAG = BookmarksActivity.class.getSimpleName();
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private BookmarksContentAdapter mAdapter;

    private Handler mHandler = new Handler();

    private int mTopClearance;
    public static final String TOP_CLEARANCE = "top_clearance";
    private TextView mBookmarksDeletedTextView;
    private LinearLayout mFooterToolbar;
    /**
     * The footer state last passed to onFooterAutoShowOrHide. It starts false, and
     * autoShowOrHideFooter compares against it so that repeated calls with the same state don't
     * restart the animation.
     */
    private boolean mFooterToolbarShown;
    //Prevent multiple instances of this tracker during initialisation, such as when switching portrait/landscape mode
    private boolean mShouldTrackScreenOpening = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);
        getActionBarToolbar();
        getSupportActionBar().setTitle(R.string.bookmark);
        initToolBarAutoHide();

        mRecyclerView = (RecyclerView) findViewById(R.id.bookmarks_recycler_view);
        mFooterToolbar = (LinearLayout) findViewById(R.id.footerbar);
        mBookmarksDeletedTextView = (TextView)findViewById(R.id.bookmark_footer_deleted_text);
        Button undoButton = (Button)findViewById(R.id.undo_button);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                undoDeletion();
            }
        });
        
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        // setContentTopClearance sets the padding on mRecyclerView, so it must run after the view
        // has been found.
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Disable the activity transition animation
        overridePendingTransition(0,0);
        enableToolBarAutoHide(mRecyclerView);
        setContentTopClearance(savedInstanceState);

        mAdapter = new BookmarksContentAdapter(this);
        mRecyclerView.setAdapter(mAdapter);


        // Any non-idle state, whether dragging or settling, commits the pending deletions and
        // hides the footer. Undo is therefore only possible until the user scrolls.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if(newState != RecyclerView.SCROLL_STATE_IDLE){
                    mAdapter.executeDeletion();
                    bookmarksDeleted(0);
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The adapter reloads on every resume, so bookmark changes made while another screen was
        // on top show up here.
        mAdapter.reloadData();

        if(getIntent() != null) {
            Intent intent = getIntent();
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                handleDeepLinking(intent);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ensure DB is updated
        mAdapter.executeDeletion();
        // This hides the footer. The count is zero because executeDeletion has just handed the
        // pending list to its background task.
        bookmarksDeleted(0);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // A report is sent on the first call and on each call that follows a focus loss. A focus
        // gain sets the flag false, so the screen is counted once per time it comes to the front.
        if (mShouldTrackScreenOpening) {
            TrackingUtilities.getTracker().trackScreenOpening("Bookmark list");
        }
        mShouldTrackScreenOpening = !hasFocus;
    }

    @Override
    protected void onToolBarAutoShowOrHide(boolean show) {
        View headerbar = findViewById(R.id.headerbar);
        View toolbar = findViewById(R.id.toolbar_actionbar);
        if (show){
            headerbar.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
        } else {
            // This shifts the header up by the toolbar's bottom edge, which is its height plus any
            // offset above it, so the toolbar slides fully off screen.
            headerbar.animate().translationY(-toolbar.getBottom()).setDuration(300).setInterpolator(new DecelerateInterpolator());
        }
    }
    protected void autoShowOrHideFooter(boolean show) {
        if (show != mFooterToolbarShown) {
            mFooterToolbarShown = show;
            onFooterAutoShowOrHide(show);
        }
    }

    protected void onFooterAutoShowOrHide(boolean show) {
        if (show){
            // The footer is first placed its own height below its resting spot, so it always
            // slides up from off screen while it fades to alpha 1.
            mFooterToolbar.setTranslationY(mFooterToolbar.getHeight());
            mFooterToolbar.animate().translationY(0).alpha(1).setDuration(300).setInterpolator(new DecelerateInterpolator());
        } else {
            mFooterToolbar.animate().translationY(mFooterToolbar.getHeight()).alpha(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
        }
    }

    @Override
    protected int getToolBarAutoHideItemThreshold(){
        return 1;
    }

    protected void setContentTopClearance(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A restored instance reuses the saved clearance, defaulting to 0, instead of
            // measuring the action bar again.
            mTopClearance  = savedInstanceState.getInt(TOP_CLEARANCE, 0);
        } else {
            mTopClearance = UIHelper.calculateActionBarSize(this);
        }
        mRecyclerView.setPadding(
                mRecyclerView.getPaddingLeft(),
                mTopClearance,
                mRecyclerView.getPaddingRight(),
                mRecyclerView.getPaddingBottom());
    }

    @Override
    protected int getSelfNavDrawerItem() {
        return R.id.nav_drawer_item_bookmarks;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(TOP_CLEARANCE, mTopClearance);
    }

    public void undoDeletion(){
        int position = mAdapter.undoDeletion();
        // The adapter returns -1 when there was nothing to undo, and in that case the list is not
        // scrolled.
        if(position > -1){
            mRecyclerView.scrollToPosition(position);
        }

    }
    public void bookmarksDeleted(int count){
        // A count of 0 hides the footer. The text is only replaced for positive counts, so a
        // hidden footer keeps its last text. For example, count 2 picks the plural form for 2 and
        // formats 2 into it.
        autoShowOrHideFooter(count > 0);
        if(count > 0) {
            String quantityString = Application.getAppContext().getResources().getQuantityString(R.plurals.count_bookmarks_deleted, count, count);
            mBookmarksDeletedTextView.setText(quantityString);
        }
    }

}
