/*
 * Shows a YouTube playlist as a scrolling grid of videos. onCreate sets up a one- or two-column
 * grid, the title, the top padding and the spinner, and reads an optional playlist id from the
 * intent. It then runs an AsyncTask on the thread pool, which calls YoutubeContentLoader away from
 * the main thread. onPostExecute installs the adapter and a span lookup that makes the top video
 * fill a whole row, then hides the spinner. onResume passes VIEW intents to deep-link handling,
 * and the top padding is kept across recreation through the saved state.
 */
package com.velrotor.reader.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.UIHelper;

import java.util.ArrayList;

public class YoutubePlayerActivity extends BaseActivity{
    public static final String YOUTUBE_PLAYLIST_ID = "com.velrotor.areader.youtube.playlist.id";

    private RecyclerView mRecyclerView;
    private GridLayoutManager mLayoutManager;
    /**
     * Replaced with the loader's list in onPostExecute rather than filled in place.
     */
    private ArrayList<YoutubeContentItem> mListOfYoutubeItems = new ArrayList<>();
    /**
     * Null when the intent has no extras; the loader then uses the default playlist from
     * resources.
     */
    private String mYoutubePlaylistId;
    private ProgressBar mProgressbar;
    /**
     * Top padding of the grid in pixels, either restored from saved state or measured from the
     * action bar.
     */
    private int mTopClearance;
    public static final String TOP_CLEARANCE = "top_clearance";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_youtubeplayer);

        mProgressbar = (ProgressBar) findViewById(R.id.youtube_player_progressbar);
        mRecyclerView = (RecyclerView) findViewById(R.id.youtube_player_recycler_view);

        // Two columns on a big screen or in landscape, otherwise one. The span lookup reuses this
        // count so the top video can fill the whole row.
        int amountOfGridSpans = (Screen.isBigScreen() || Screen.isInLandscape()) ? 2 : 1;

        mLayoutManager = new GridLayoutManager(getApplicationContext(), amountOfGridSpans);
        mRecyclerView.setLayoutManager(mLayoutManager);

        getActionBarToolbar();
        getSupportActionBar().setTitle(R.string.webtv_title);
        // Must run after mRecyclerView is found, since it sets that view's padding.
        setContentTopClearance(savedInstanceState);

        mRecyclerView.setHasFixedSize(true);
        setSpinnerState(true);

        if (getIntent() != null) {
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                // Falls back to an empty id when the key is missing, which the loader also treats
                // as "use the default playlist".
                mYoutubePlaylistId = intent.getExtras().getString(YOUTUBE_PLAYLIST_ID, "");
            }
        }

        AsyncTask<Void, Void, ArrayList<YoutubeContentItem>> loadData = new AsyncTask<Void, Void, ArrayList<YoutubeContentItem>>() {
            /**
             * Load the data
             */
            @Override
            protected ArrayList<YoutubeContentItem> doInBackground(Void... params) {
                YoutubeContentLoader youtubeContentLoader = new YoutubeContentLoader();
                return youtubeContentLoader.getYouTubeItems(mYoutubePlaylistId);
            }

            @Override
            protected void onPostExecute(ArrayList<YoutubeContentItem> youtubeContentItems) {
                mListOfYoutubeItems = youtubeContentItems;
                // The adapter is built only once the data has arrived, so the grid stays empty
                // behind the spinner until then.
                YoutubeContentAdapter adapter = new YoutubeContentAdapter(YoutubePlayerActivity.this, mListOfYoutubeItems);
                mRecyclerView.setAdapter(adapter);

                mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // With two columns, a TOP_VIDEO_TYPE item returns 2 and fills the row,
                        // while normal items return 1 and sit two per row; with one column every
                        // item fills its row.
                        switch (adapter.getItemViewType(position)) {
                            case YoutubeContentAdapter.TOP_VIDEO_TYPE:
                                return amountOfGridSpans;
                            case YoutubeContentAdapter.NORMAL_VIDEO_TYPE:
                                return 1;
                        }
                        return -1;
                    }
                });

                setSpinnerState(false);
            }
        };
        // The thread-pool executor keeps this load from queuing behind other AsyncTasks on the
        // default serial executor.
        loadData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getIntent() != null) {
            Intent intent = getIntent();
            // Checked on every resume, so a VIEW intent is handed to handleDeepLinking each time
            // the activity comes back to the front.
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                handleDeepLinking(intent);
            }
        }
    }

    @Override
    protected int getSelfNavDrawerItem() {
        return R.id.nav_drawer_item_youtube;
    }

    @Override
    public void setSpinnerState(boolean enabled) {
        // INVISIBLE rather than GONE keeps the spinner's layout space, so hiding it does not shift
        // the views around it.
        mProgressbar.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    protected void setContentTopClearance(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mTopClearance = savedInstanceState.getInt(TOP_CLEARANCE, 0);
        } else {
            mTopClearance = UIHelper.calculateActionBarSize(this);
        }
        // Only the top padding changes; the other three sides keep the values from the layout.
        mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(), mTopClearance,
                mRecyclerView.getPaddingRight(),
                mRecyclerView.getPaddingBottom());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a recreated activity reuses the same padding instead of measuring the
        // action bar again.
        outState.putInt(TOP_CLEARANCE, mTopClearance);
    }

}
