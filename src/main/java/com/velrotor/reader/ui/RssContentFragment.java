/*
 * Shows a list of RSS items as card rows below the activity's action bar and tab strip.
 * newInstance stores a copy of the items in the arguments and onCreate reads them back.
 * onCreateView then sets up the list, its top padding and adapter before asking the hosting
 * RssActivity to attach its scroll listener. The computed top clearance is saved with the instance
 * state and reused on restore rather than recomputed.
 */
package com.velrotor.reader.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.utilities.UIHelper;

import java.util.ArrayList;
import java.util.List;

public class RssContentFragment extends Fragment {
    private static final String TAG = RssContentFragment.class.getSimpleName();
    private static final String EXTRA_RSS_ITEMS = "extra_rss_items";
    public static final String TOP_CLEARANCE = "top_clearance";

    private ListView mListView;
    private List<FullRSS> mRssItems;
    private int mTopClearance;

    public static RssContentFragment newInstance(List<FullRSS> rssItems) {
        RssContentFragment fragment = new RssContentFragment();
        Bundle args = new Bundle();
        // Copied into an ArrayList so the arguments hold a Serializable list separate from the
        // caller's.
        args.putSerializable(EXTRA_RSS_ITEMS, new ArrayList<>(rssItems));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        mRssItems = (List<FullRSS>)arguments.getSerializable(EXTRA_RSS_ITEMS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_rss_content, container, false);
        mListView = (ListView) root.findViewById(R.id.rss_content_list_view);
        RssActivity activity = (RssActivity)getActivity();
        // Without an attached activity no view is returned.
        if (activity == null) {
            root = null;
        } else {
            setContentTopClearance(savedInstanceState);
            mListView.setAdapter(new RssContentAdapter(activity, mRssItems));
            activity.setupScrollListenerOnCurrentFragment();
        }
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(TOP_CLEARANCE, mTopClearance);
    }

    /**
     * Adds the clearance to the list's existing top padding, so it must run once per freshly
     * inflated list and after mListView is set. For example, a 56 px action bar and a visible 48
     * px tab strip give 104 px; a hidden or absent tab strip adds nothing.
     */
    public void setContentTopClearance(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mTopClearance = savedInstanceState.getInt(TOP_CLEARANCE, 0);
        } else {
            int actionBarClearance = UIHelper.calculateActionBarSize(getActivity());
            int tabStripSize = 0;
            View tabStrip = getActivity().findViewById(R.id.sliding_tabs);
            if (tabStrip != null && tabStrip.getVisibility() == View.VISIBLE) {
                tabStripSize = getResources().getDimensionPixelSize(R.dimen.tab_strip_height);
            }
            mTopClearance = actionBarClearance + tabStripSize;
        }
        mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop() + mTopClearance,
                mListView.getPaddingRight(), mListView.getPaddingBottom());
    }

    /**
     * Null until onCreateView has run.
     */
    public ListView getListView() {
        return mListView;
    }

}
