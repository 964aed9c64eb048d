/*
 * Lays out RSS items in rows of several cards, one row per list position. The direct children of
 * the row template are card slots, and getView fills slot i of a row with the item at position ×
 * slots + i through one shared RssCardHelper. Past the end of the list it passes null, which hides
 * that card. getCount derives the row count from the same template.
 */
package com.velrotor.reader.ui;

import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.FullRSS;

import java.util.ArrayList;
import java.util.List;

public class RssContentAdapter extends ArrayAdapter<Fragment> {
    
    private static final String TAG = RssContentAdapter.class.getSimpleName();

    private final List<FullRSS> mRssItems;
    private LayoutInflater mInflater;
    private final RssCardHelper mCardHelper;
    /**
     * Rows 0 and 1 never animate; a row slides in only when its position is beyond the highest yet
     * animated, so scrolling back shows no animation.
     */
    private int mLastPosition = 1; 

    @Override
    public boolean isEnabled(int position) {
        // Return false to avoid the listview "clicked" visual clue
        return false;
    }

    public RssContentAdapter(BaseActivity activity, List<FullRSS> rssItems) {
        super(activity, 0);
        mInflater = activity.getLayoutInflater();
        mCardHelper = new RssCardHelper();
        mRssItems = rssItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (convertView == null) {
            view = mInflater.inflate(R.layout.rss_cards_template, parent, false);
            LinearLayout layoutTemplate = (LinearLayout)view.findViewById(R.id.rss_cards_template);
            int cardsInTemplate = layoutTemplate.getChildCount();
            ViewHolder viewHolder = new ViewHolder();
            for (int i= 0; i<cardsInTemplate; i++) {
                viewHolder.mLayouts.add((FrameLayout)layoutTemplate.getChildAt(i));
            }
            view.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder)view.getTag();
        int layoutsInHolderCount = holder.mLayouts.size();

        for (int i = 0; i < layoutsInHolderCount; i++) {
            if (holder.mLayouts.get(i) != null) {
                FullRSS rss = null;
                // With 3 slots and 7 items, row 2 gets indices 6, 7 and 8; 7 and 8 are past the
                // end, so their cards are hidden.
                int index = position * layoutsInHolderCount + i;
                if (index < mRssItems.size()) {
                    rss = mRssItems.get(index);
                }
                mCardHelper.setupCardView(rss, mRssItems, holder.mLayouts.get(i), false);
            }
        }
        if (position > mLastPosition) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.up_from_bottom);
            view.startAnimation(animation);
            mLastPosition = position;
        }
        return view;
    }

    @Override
    public int getCount() {
        // Inflates the template on every call just to count its slots, then rounds up: 7 items
        // over 3 slots give (7 + 2) / 3 = 3 rows, and an empty list gives 0.
        View view = mInflater.inflate(R.layout.rss_cards_template, null, false);
        LinearLayout layoutTemplate = (LinearLayout)view.findViewById(R.id.rss_cards_template);
        int cardsInTemplate = layoutTemplate.getChildCount();

        return (mRssItems.size() + cardsInTemplate -1)/cardsInTemplate;
    }

    /**
     * Slot containers of one inflated row; each must hold its card as first child, which
     * setupCardView expects.
     */
    public static class ViewHolder {
        public ArrayList<FrameLayout> mLayouts = new ArrayList<FrameLayout>();
    }
}
