/*
 * Builds one tab view per adapter page in an inner strip when a ViewPager is set, then listens to
 * that pager to keep the strip in step. While paging, the strip draws its indicator between the
 * current and next tab, and the view scrolls so that tab stays near the left edge. A tab click
 * sets the pager's current item, which brings the same callbacks back here. Kiosk hooks are
 * optional: the activity moves its top image when paging off page 0 if it has a region picker. The
 * adapter learns the selected feed and, once paging is idle, updates list position and shows the
 * toolbar. Every pager event is also forwarded to an outside listener.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrotor.reader.ui.KioskActivity;
import com.velrotor.reader.ui.kioskcontent.KioskFragmentPagerAdapter;

/**
 * Horizontal strip of tab titles for a ViewPager, with an indicator under the selected tab that
 * follows the paging. A tab click selects its page. In the kiosk it also moves the top photo while
 * paging and tells the kiosk pager adapter which feed is selected.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Left margin kept before a scrolled-to tab, in dp; converted to pixels once in the
     * constructor.
     */
    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int INDICATOR_THICKNESS_DIPS = 3;

    private final int mTitleOffset;
    private final TabStrip mTabStrip;
    private int mTabViewLayoutId;
    private int mTabViewTextViewId;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    private KioskActivity mKioskActivity;
    private KioskFragmentPagerAdapter mKioskPagerAdapter;
    private final InternalViewPagerListener mInternalListener = new InternalViewPagerListener();

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the view's full width when the tabs together are narrower than
        // it.
        setFillViewport(true);
        // Truncated to whole pixels: at density 1.5 the offset is 36 px.
        mTitleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Must be set before setViewPager, because the tabs are built there; a layout id of 0 keeps
     * plain TextViews.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
    }

    public void setSelectedIndicatorColors(int... colors) {
        // The indicator cycles through these colours by tab position, so passing one colour paints
        // every tab alike.
        mTabStrip.mIndicatorColors = colors;
        mTabStrip.invalidate();
    }

    public void setKioskActivity(KioskActivity kioskActivity) {
        mKioskActivity = kioskActivity;
    }

    public void registerPagerToUpdatePosition(KioskFragmentPagerAdapter adapter) {
        mKioskPagerAdapter = adapter;
        // Falls back to index 0 when no pager is set, so calling setViewPager first gives the
        // adapter the real current page.
        adapter.setIndexOfCurrentKioskFeed(mViewPager != null ? mViewPager.getCurrentItem() : 0);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // Clears old tabs and detaches the listener from the previous pager, so a second call
        // neither duplicates tabs nor hears two pagers.
        mTabStrip.removeAllViews();
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mInternalListener);
        }
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(mInternalListener);
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = mViewPager.getAdapter();
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // One tab per page, titled from getPageTitle; the index is copied into a final local so
        // each click listener keeps its own page.
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView tabTitleView;
            if (mTabViewLayoutId != 0) {
                tabView = inflater.inflate(mTabViewLayoutId, mTabStrip, false);
                tabTitleView = (TextView) tabView.findViewById(mTabViewTextViewId);
            } else {
                tabTitleView = new TextView(getContext());
                tabView = tabTitleView;
            }
            tabTitleView.setText(adapter.getPageTitle(i));
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            mTabStrip.addView(tabView);
        }
        // Puts the indicator under the current page with no paging offset.
        mTabStrip.onViewPagerPageChanged(mViewPager.getCurrentItem(), 0f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mViewPager != null) {
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    /**
     * positionOffset here is in pixels. With a 48 px title offset, tab 2 at left 300 with offset 0
     * scrolls to 252. Tab 0 with offset 0 scrolls to its own left, so the first tab is never
     * shifted by the margin.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        if (tabIndex < 0 || tabIndex >= mTabStrip.getChildCount()) {
            return;
        }
        View selectedChild = mTabStrip.getChildAt(tabIndex);
        int targetScrollX = selectedChild.getLeft() + positionOffset;
        if (tabIndex > 0 || positionOffset > 0) {
            targetScrollX -= mTitleOffset;
        }
        scrollTo(targetScrollX, 0);
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = mTabStrip.getChildCount();
            // Pages without a matching tab are ignored.
            if (position < 0 || position >= tabStripChildCount) {
                return;
            }
            mTabStrip.onViewPagerPageChanged(position, positionOffset);
            View selectedTitle = mTabStrip.getChildAt(position);
            // Converts the page fraction into pixels of the current tab: an offset of 0.25 on a
            // 200 px tab scrolls 50 px further.
            int extraOffset = (int) (positionOffset * selectedTitle.getWidth());
            scrollToTab(position, extraOffset);

            // The top photo slides in with the first kiosk page when paging away from the region
            // picker.
            if (mKioskActivity != null && mKioskActivity.hasRegionPicker() && position == 0) {
                mKioskActivity.moveTopImage(positionOffset);
            }

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Stored so onPageSelected can tell a selection made while idle from one made during a
            // drag or settle.
            mScrollState = state;
            // The kiosk follow-up runs only once paging has come to rest.
            if (state == ViewPager.SCROLL_STATE_IDLE && mKioskPagerAdapter != null) {
                mKioskPagerAdapter.updateSisterListPosition();
                mKioskPagerAdapter.animateToolbarToShow();
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While dragging or settling, onPageScrolled already moves the indicator and scroll,
            // so only a selection made while idle moves them here.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            if (mKioskPagerAdapter != null) {
                // The adapter learns the new feed on every selection, whether or not the pager is
                // idle.
                mKioskPagerAdapter.setIndexOfCurrentKioskFeed(position);
                mKioskPagerAdapter.notifyNewKioskContentSelected();
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }
    }

    /**
     * Row of tab views that paints the selection indicator itself. setWillNotDraw(false) is needed
     * because a LinearLayout otherwise skips onDraw.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint mIndicatorPaint = new Paint();
        private final int mIndicatorThickness;
        /**
         * Default is a single opaque white.
         */
        private int[] mIndicatorColors = {0xFFFFFFFF};
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            mIndicatorThickness = (int) (INDICATOR_THICKNESS_DIPS * getResources().getDisplayMetrics().density);
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Draws nothing when there are no tabs, or when the selected position lies past the
            // current tabs.
            if (getChildCount() == 0 || mSelectedPosition >= getChildCount()) {
                return;
            }
            View selectedTitle = getChildAt(mSelectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            // Interpolates toward the next tab: with the current tab at 0..100, the next at
            // 100..250 and offset 0.5, the indicator spans 50..175. The last tab has no next one,
            // so its indicator stays put.
            if (mSelectionOffset > 0f && mSelectedPosition < getChildCount() - 1) {
                View nextTitle = getChildAt(mSelectedPosition + 1);
                left = (int) (mSelectionOffset * nextTitle.getLeft() + (1.0f - mSelectionOffset) * left);
                right = (int) (mSelectionOffset * nextTitle.getRight() + (1.0f - mSelectionOffset) * right);
            }
            // Modulo picks colours in turn: with two colours, tab 3 uses the second.
            mIndicatorPaint.setColor(mIndicatorColors[mSelectedPosition % mIndicatorColors.length]);
            // Drawn as a band of indicator thickness along the strip's bottom edge.
            canvas.drawRect(left, getHeight() - mIndicatorThickness, right, getHeight(), mIndicatorPaint);
        }
    }
}
