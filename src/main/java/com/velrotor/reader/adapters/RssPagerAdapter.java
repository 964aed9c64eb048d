/*
 * Supplies a pager with one detail page per RSS entry, titled by that entry's category. Pages are
 * created on demand from a list shared with the caller.
 */
package com.velrotor.reader.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.velrotor.reader.fragments.RssDetailFragment;
import com.velrotor.reader.model.content.FullRSS;

import java.util.List;

/**
 * Pager adapter that creates an RSS detail fragment for every item in the RSS list
 *
 */
public class RssPagerAdapter extends RegisteringFragmentStatePagerAdapter {
    @SuppressWarnings("unused")
    private static final String TAG = RssPagerAdapter.class.getSimpleName();

    /**
     * Kept by reference and not copied, so count, pages and titles all follow the caller's list.
     */
    private final List<FullRSS> mRssList;

    public RssPagerAdapter(final FragmentManager fm, final List<FullRSS> rssList) {
        super(fm);
        mRssList = rssList;
    }

    @Override
    public int getCount() {
       // Read on every call, so the count always matches the list's current size.
       return mRssList.size();
    }

    @Override
    public Fragment getItem(final int position) {
        // Builds a fresh fragment for each request; the state-saving base class decides when pages
        // are rebuilt.
        return RssDetailFragment.newInstance(mRssList.get(position));
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        return mRssList.get(position).getCategory();
    }
}
