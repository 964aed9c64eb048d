/*
 * Builds the RSS tab pages: one page per category with that category's items, or a single page
 * with the whole list. Category mode needs the resource flag and more than one category. A null or
 * empty list gives no pages. The fragments are created once in the constructor, and the getters
 * index mFragmentList by position.
 */
package com.velrotor.reader.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Pair;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.FullRSS;

import java.util.ArrayList;
import java.util.List;

public class RssFragmentAdapter extends FragmentPagerAdapter {

    private final List<String> mCategories;
    /**
     * Title and fragment for each page, in page order.
     */
    private ArrayList<Pair<String, RssContentFragment>> mFragmentList = new ArrayList<>();

    public RssFragmentAdapter(final FragmentManager pFragmentManager, final List<FullRSS> pRssList, final List<String> pListOfCategories) {
        super(pFragmentManager);
        mCategories = pListOfCategories;
        if (pRssList != null && pRssList.size() != 0) {
            if (useCategories()) {
                addFragmentsByCategory(pRssList, pListOfCategories);
            } else {
                // Empty title; getPageTitle replaces it with the rss string.
                mFragmentList.add(new Pair<>("", RssContentFragment.newInstance(pRssList)));
            }
        }
    }

    private boolean useCategories() {
        return Application.getAppContext().getResources().getBoolean(R.bool.show_rss_tab_with_categories) && mCategories != null && mCategories.size() > 1;
    }

    private void addFragmentsByCategory(final List<FullRSS> pRssList, final List<String> pListOfCategories) {
        for (String category : pListOfCategories) {
            List<FullRSS> listForCategory = new ArrayList<>();
            for (FullRSS rss : pRssList) {
                // Items whose category is null or not listed appear on no page. For example, with
                // categories News and Sports and items News, News and Tech, there is one page,
                // News, with two items.
                if (category.equals(rss.getCategory())) {
                    listForCategory.add(rss);
                }
            }
            if (listForCategory.size() > 0) {
                mFragmentList.add(new Pair<>(category, RssContentFragment.newInstance(listForCategory)));
            }
        }
    }

    @Override
    public Fragment getItem(final int pPosition) {
        return mFragmentList.get(pPosition).second;
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = mFragmentList.get(position).first;
        // The flag is read again on each call.
        if (!useCategories()) {
            title = Application.getAppContext().getString(R.string.rss);
        }
        return title;
    }
}
