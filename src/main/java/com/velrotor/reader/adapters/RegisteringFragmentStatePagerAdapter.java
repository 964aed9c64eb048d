/*
 * Keeps a map from page position to the fragment the superclass instantiated, adding on
 * instantiateItem and removing on destroyItem. getRegisteredFragment therefore returns only a page
 * the pager currently holds, or null. avoidRestore switches off restoring saved fragment states.
 */
package com.velrotor.reader.adapters;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * FragmentStatePagerAdapter that keeps the fragments it has instantiated, so callers can reach the
 * live fragment of a page.
 */
public abstract class RegisteringFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    private final SparseArray<Fragment> mRegisteredFragments = new SparseArray<>();
    private boolean mAvoidRestore;

    public RegisteringFragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Registered after super, so the map holds the fragment the state adapter actually reused
        // or created for this position.
        mRegisteredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removed before super tears the fragment down, so a lookup never returns a fragment being
        // destroyed.
        mRegisteredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position) {
        return mRegisteredFragments.get(position);
    }

    /**
     * The saved fragment states are not restored into this adapter.
     */
    public void avoidRestore() {
        // Takes effect only if called before the pager hands its saved state to restoreState.
        mAvoidRestore = true;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (!mAvoidRestore) {
            super.restoreState(state, loader);
        }
    }
}
