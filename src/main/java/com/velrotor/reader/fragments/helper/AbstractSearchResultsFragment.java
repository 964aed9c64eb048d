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
     * Declared for log messages from this class; nothing in the shown class body uses it yet.
     */
    private static final String TAG = AbstractSearchResultsFragment.class.getSimpleName();

}
