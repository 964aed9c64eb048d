package com.velrotor.reader.fragments.helper;

import android.app.DialogFragment;

import com.velrotor.reader.fragments.UpdateObserver;

/**
 * Baseclass for a dialog fragment showing results for a given query string.
 * 
 *
 */
public abstract class AbstractSearchResultsFragment extends DialogFragment implements UpdateObserver {

    /**
     * Tag for log messages from this class; nothing uses it yet.
     */
    private static final String TAG = AbstractSearchResultsFragment.class.getSimpleName();

}
