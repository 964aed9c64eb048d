/*
 * Holds a cover helper and an article teaser helper for one provisional, plus the teaser list. It
 * fills placeholder views for the adapter: the cover for the front page card and a teaser card for
 * a given teaser index.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.view.ViewGroup;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.ui.ArticleTeaserCardHelper;

import java.util.List;

/**
 * The factory creates the correct content for cards in the recyclerView
 */

public class KioskContentFactory {

    private Provisional mCurrentProvisional;
    private final List<Teaser> mTeasers;
    private final ArticleTeaserCardHelper mArticleTeaserCardHelper;
    private CoverCardHelper mCoverCardHelper;

    public KioskContentFactory(BaseActivity activity, Provisional provisional, final List<Teaser> teasers) {
        mCurrentProvisional = provisional;
        mTeasers = teasers;
        mCoverCardHelper = new CoverCardHelper(activity, mCurrentProvisional);

        mArticleTeaserCardHelper = new ArticleTeaserCardHelper(activity, mCurrentProvisional);
    }

    public void fillViewForPosition(final int placeInArray, final ViewGroup placeHolderLinearLayout) {

        // An index past the end gives the helper a null teaser instead of throwing; the list
        // itself must not be null.
        final Teaser nextTeaser = placeInArray < mTeasers.size() ? mTeasers.get(placeInArray) : null;
        mArticleTeaserCardHelper.setupArticleCardView(nextTeaser, placeHolderLinearLayout);
    }

    public void fillCoverView(ViewGroup placeHolderLinearLayout) {
       mCoverCardHelper.setupCoverCardView(placeHolderLinearLayout);
    }
}
