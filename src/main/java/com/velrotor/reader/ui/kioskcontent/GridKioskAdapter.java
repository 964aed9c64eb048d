package com.velrotor.reader.ui.kioskcontent;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.ui.KioskActivity;

import java.util.ArrayList;

/**
 * The grid adapter for table UI (multiple columns) in KioskActivity
 * <p>
 * It adds an additional element, that is used to display a loading animation.
 */
public class GridKioskAdapter extends RecyclerView.Adapter<GridKioskAdapter.GridKioskViewHolder> implements DemoCardHelper.RemoveDemoCallback {

    /**
     * The adapter keeps the caller's list, not a copy, so changes to it made elsewhere show up
     * here.
     */
    private ArrayList<Provisional> mListOfProvisionals = new ArrayList<>();
    private Activity mActivity;
    /**
     * mSpanCount leading positions are reserved before the first card; it starts at 0 and nothing
     * in this class changes it.
     */
    private int mSpanCount = 0;
    private boolean mIsLoading = false;
    private Provisional mDemoProvisional;

    public static final int CARD_VIEW_WITH_CONTENT = 1;
    public static final int LOADING_CONTENT = 2;
    public static final int DEMO_CARD_VIEW = 3;


    /**
     * ViewHolder for KioskActivity Grid view
     * <p>
     * Uses a FrameLayout that is just a placeholder for either the loading animation or the
     * front page item
     */
    public static class GridKioskViewHolder extends RecyclerView.ViewHolder {

        public FrameLayout mPlaceHolder;
        private LinearLayout mLoadingContentLayout;

        public GridKioskViewHolder(View itemView) {
            super(itemView);
            mPlaceHolder = (FrameLayout) itemView.findViewById(R.id.kiosk_placeholder_view);
            mLoadingContentLayout = (LinearLayout) itemView.findViewById(R.id.loading_more_content);
        }
    }

    /**
     * The demo sits at position mSpanCount + 1, or at mSpanCount when the list is empty.
     */
    @Override
    public void removeDemoFromAdapter() {
        // A second call, e.g. from a double tap, finds the demo already removed
        if (mDemoProvisional == null) return;
        // The demo card is shown after the first cover, or first when there is none
        int positionToRemoveInAdapter = mSpanCount + Math.min(1, mListOfProvisionals.size());
        // mDemoProvisional is cleared right after the notify, so getItemCount drops by one to
        // match the removed item.
        notifyItemRemoved(positionToRemoveInAdapter);
        mDemoProvisional = null;
        // Set here as well, so hiding the demo also keeps it from being shown again.
        ReaderPreferenceUtilities.applyPreferenceValue("has_demo_catalog_been_downloaded", true);
    }

    /**
     * Set up the Grid adapter with list of provisionals and an optional demo provisional
     */
    public GridKioskAdapter(Activity kioskActivity, ArrayList<Provisional> listOfNewProvisionalsToAdd, Provisional demoProvisional) {
        mActivity = kioskActivity;
        mListOfProvisionals = listOfNewProvisionalsToAdd;
        mDemoProvisional = demoProvisional;
    }

    public ArrayList<Provisional> getListOfProvisionals() {
        return mListOfProvisionals;
    }

    /**
     * Inflate the layouts used in table UI cells
     */
    @Override
    public GridKioskViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View viewToInflate;
        switch (viewType) {
            case CARD_VIEW_WITH_CONTENT:
                viewToInflate = inflater.inflate(R.layout.supplement_kiosk_item, viewGroup, false);
                break;
            case DEMO_CARD_VIEW:
                viewToInflate = inflater.inflate(R.layout.demo_issue_card, viewGroup, false);
                break;
            case LOADING_CONTENT:
                viewToInflate = inflater.inflate(R.layout.archive_fragment_loading_more, viewGroup, false);
                break;
            default:
                viewToInflate = inflater.inflate(R.layout.archive_fragment_loading_more, viewGroup, false);
        }
        return new GridKioskViewHolder(viewToInflate);
    }

    @Override
    public void onBindViewHolder(GridKioskViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case CARD_VIEW_WITH_CONTENT:
                // If demo cover is present, we have to compensate the position integer that is used to fetch the provisional from list
                int demoCorrectedPosition = position;
                if (mDemoProvisional != null) {
                    if (position > mSpanCount + 1) demoCorrectedPosition -= 1;
                }

                CoverCardHelper coverCardHelper = new CoverCardHelper(
                        mActivity,
                        mListOfProvisionals.get(demoCorrectedPosition - mSpanCount));
                coverCardHelper.setupCoverCardView(holder.mPlaceHolder);
                break;
            case LOADING_CONTENT:
                holder.mLoadingContentLayout.setVisibility(mIsLoading ? View.VISIBLE : View.GONE);
                break;
            case DEMO_CARD_VIEW:
                // The cast means this adapter only works when the activity is a KioskActivity.
                DemoCardHelper demoCardHelper = new DemoCardHelper((KioskActivity) mActivity);
                final CardView demoCardView = (CardView) holder.mPlaceHolder.findViewById(R.id.demo_issue_card_view);
                demoCardHelper.setupDemoCard(demoCardView, this, mDemoProvisional);
            // There is no break before default, but default only breaks, so nothing else runs.
            default:
                break;
        }
    }

    public void setLoading(boolean isLoading) {
        // Only the value is stored; the loading row shows the change the next time it is bound.
        mIsLoading = isLoading;
    }

    /**
     * The last item in the list will be a LOADING_CONTENT item. This is to enable a loading animation at the bottom of a grid/table,
     * when more content is being downloaded like in Facebook's timeline etc.
     */
    @Override
    public int getItemViewType(int position) {
        if (mDemoProvisional != null) {
            // The demo check comes first, so it wins even where the loading row would otherwise
            // be. Without covers the demo comes first.
            if (position == mSpanCount + Math.min(1, mListOfProvisionals.size())) return DEMO_CARD_VIEW;
        }
        if (position >= getItemCount() - 1) return LOADING_CONTENT;

        return CARD_VIEW_WITH_CONTENT;
    }

    /**
     * mSpanCount reserved positions plus a LOADING_CONTENT item are added to the list size,
     * and one more item when a demo provisional is present
     */
    @Override
    public int getItemCount() {
        // Example: 10 provisionals, span 2 and a demo give 10 + 2 + 1 + 1 = 14 items.
        int arraySize = mListOfProvisionals.size() + mSpanCount + 1;
        return arraySize + (mDemoProvisional != null ? 1 : 0);
    }
}
