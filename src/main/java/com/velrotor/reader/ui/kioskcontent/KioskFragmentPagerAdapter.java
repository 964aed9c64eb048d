package com.velrotor.reader.ui.kioskcontent;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.adapters.RegisteringFragmentStatePagerAdapter;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.RSSItem;
import com.velrotor.reader.ui.KioskActivity;
import com.velrotor.reader.ui.RegionPickerFragment;
import com.velrotor.reader.ui.YoutubeContentItem;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.Screen;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Set the correct paging content on the paging adapter
 */
public class KioskFragmentPagerAdapter extends RegisteringFragmentStatePagerAdapter
{
    private final boolean mShowSimpleKiosk;
    private KioskActivity mActivity;
    private boolean mRegionPickerEnable;
    private boolean mHasTeasers;
    private boolean mHaveSupplementTab;
    private String mSupplementPrefix = "";
    private String mSupplementTabStripTitle = "";
    private String mProvisionalCutoffDate = DateHelper.max();
    private List<Provisional> mProvisionals;

    private List<FullRSS> mListOfRssItems = new ArrayList<FullRSS>();
    private List<YoutubeContentItem> mListOfYoutubeItems = new ArrayList<YoutubeContentItem>();

    protected int mOffsetToFirstItem = 0;
    private int mIndexOfCurrentKioskFeed = 0;

    private Provisional mDemoProvisional;
    private Edition mStructureElement;

    public List<Provisional> getProvisionals() {
        return mProvisionals;
    }

    /**
     * Need to convert int "position" to int "noOfIssue" parameter, due to title, region title and tabstriptitle.
     * @param position
     * @return
     */
    public int getProvisionalIndexForPosition(int position)
    {
        int provisionalIndex = position;

        if(mRegionPickerEnable && mHaveSupplementTab) {
            provisionalIndex--; //region title
            // Position 2 is the supplement tab itself, so only later pages need the second
            // decrement.
            if (position > 2) { //more than first and second
                provisionalIndex--; //tabstrip title for supplement items
            }
        } else if (mRegionPickerEnable) {
            provisionalIndex--;
        } else if(mHaveSupplementTab) {
            if (position > 1) { //more than first
                provisionalIndex--; //tabstrip title for supplement items
            }
        }

        return provisionalIndex;
    }

    public KioskFragmentPagerAdapter(FragmentManager fm, List<Provisional> provisionals, boolean hasTeasers, List<FullRSS> rssItems,
                                     List<YoutubeContentItem> youTubeItems, String supplementPrefix, String supplementTabStripTitle,
                                     boolean kioskHaveRegionPicker, Edition structureElement, int offSetToFirstItem, KioskActivity
                                     kioskActivity, int startIndexOfKiosk, Provisional demoProvisional) {
        super(fm);
        mActivity = kioskActivity;
        mRegionPickerEnable = kioskHaveRegionPicker;
        mProvisionals = provisionals;
        mSupplementPrefix = supplementPrefix;
        mSupplementTabStripTitle = supplementTabStripTitle;
        // An empty prefix means no supplement tab; a null prefix throws here.
        mHaveSupplementTab = mSupplementPrefix.length() > 0;
        mHasTeasers = hasTeasers;
        mListOfRssItems = rssItems;
        mListOfYoutubeItems = youTubeItems;
        mOffsetToFirstItem = offSetToFirstItem;
        mIndexOfCurrentKioskFeed = startIndexOfKiosk;
        mDemoProvisional = demoProvisional;
        mStructureElement = structureElement;
        // The simple kiosk needs at least one provisional and neither teasers nor RSS on any
        // provisional date. This is computed once, so later list changes do not switch layouts.
        mShowSimpleKiosk = ! mHasTeasers && ! hasRssItemsOnProvisionalDates() && mProvisionals.size() > 0;
    }

    /**
     * Get the fragment for the given position.
     */
    @Override
    public Fragment getItem(int position) {

        final Resources resources = mActivity.getResources();
        Fragment currentKioskContentFragment;

        // The last page is checked first, so with a single page the grid wins over the region
        // picker and supplement tab branches.
        if(getCount()-1 == position) {

            // The demo issue only applies when the pager has exactly two pages.
            boolean showDemoIssue = getCount() == 2 && resources.getBoolean(R.bool.demo_issue) && !ReaderPreferenceUtilities.getPreferenceBoolean("has_demo_catalog_been_downloaded", false);

            // If we are not supposed to show the demo issue, then don't include it in the grid;
            // the issue pages keep theirs.
            Provisional demoProvisional = showDemoIssue ? mDemoProvisional : null;

            // The grid lists what was published before the last issue page's provisional, whichever
            // page was built first.
            int provisionalIndex = getProvisionalIndexForPosition(position);
            if (provisionalIndex > 0) {
                mProvisionalCutoffDate = mProvisionals.get(provisionalIndex - 1).getPublished();
            }

            // This is the last fragment in the pager - this is either the grid view or the "everything else" catalog
            currentKioskContentFragment = KioskGridFragment.newInstance(mProvisionals, mProvisionalCutoffDate, DebugPrefsUtil.isArchiveEnabled(), demoProvisional);

            if(mShowSimpleKiosk) {
                ((KioskGridFragment) currentKioskContentFragment).setTitle(Application.getAppContext().getString(R.string.defaultPublicationsTerm));
            }
        } else if (position == 0 && mRegionPickerEnable) {
            // First position is the region picker when it is enabled for this catalog
            currentKioskContentFragment = RegionPickerFragment.newInstance(mStructureElement);
        } else if (position == (mRegionPickerEnable? 2 : 1) && mHaveSupplementTab) {
            currentKioskContentFragment = KioskGridFragment.newInstance(mSupplementPrefix, false, null);
            ((KioskGridFragment) currentKioskContentFragment).setTitle(mSupplementTabStripTitle);
        } else if(mShowSimpleKiosk) {
            boolean showDemoIssue =  resources.getBoolean(R.bool.demo_issue) && !ReaderPreferenceUtilities.getPreferenceBoolean("has_demo_catalog_been_downloaded", false);

            // If we are not supposed to show the demo issue, then don't include it in any of the provisionals
            if(!showDemoIssue) {
                mDemoProvisional = null;
            }

            // The simple kiosk uses only the first provisional's customer for the whole grid.
            String customer = mProvisionals.get(0).getCustomer();

            currentKioskContentFragment = KioskGridFragment.newInstance(customer, DebugPrefsUtil.isArchiveEnabled(), mDemoProvisional);

            ((KioskGridFragment) currentKioskContentFragment).setTitle(Application.getAppContext().getString(R.string.defaultPublicationsTerm));
        } else {
            // This is a specific catalog list.

            int provisionalIndex = getProvisionalIndexForPosition(position);
            final String tomorrowDateString = DateHelper.getTomorrowsDate();
            final String todayDateString = DateHelper.getTodaysDate();
            final String yesterdayDateString = DateHelper.getYesterdaysDate();

            Provisional provisional = mProvisionals.get(provisionalIndex);

            final String provPublishedDate = provisional.getPublished();
            // Dates are compared as strings, so this ordering holds only if published dates sort
            // lexically in date order.
            final int compareResult = provPublishedDate.compareTo(mProvisionalCutoffDate);

            // Tracks the earliest published date among the pages built so far. The grid sets it
            // from the last issue page itself, so it does not depend on which pages came first.
            if (compareResult < 0) {
                mProvisionalCutoffDate = provPublishedDate;
            }

            final ArrayList rssOfTheDay = getRssFromDate(mListOfRssItems, provPublishedDate);
            // Only the first issue page may fall back to the latest video.
            final ArrayList youTubesOfTheDay = getYouTubeFromDate(mListOfYoutubeItems, provPublishedDate, provisionalIndex == 0);

            currentKioskContentFragment = getKioskContentFragment(provisional, rssOfTheDay, youTubesOfTheDay, provisionalIndex == 0, mDemoProvisional);

            if (tomorrowDateString.equals(provPublishedDate)) {
                // This is tomorrow as Provisional day
                ((KioskContentFragment) currentKioskContentFragment).setTitle(Application.getAppContext().getString(R.string.tomorrow));
            } else if (todayDateString.equals(provPublishedDate)) {
                // This is today as Provisional day
                ((KioskContentFragment) currentKioskContentFragment).setTitle(Application.getAppContext().getString(R.string.today));
            } else if (yesterdayDateString.equals(provPublishedDate)) {
                // This is yesterday as Provisional day
                ((KioskContentFragment) currentKioskContentFragment).setTitle(Application.getAppContext().getString(R.string.yesterday));
            } else {
                ((KioskContentFragment) currentKioskContentFragment).setTitle(provisional.getDate());
            }
        }

        return currentKioskContentFragment;
    }

    @NonNull
    protected KioskContentFragment getKioskContentFragment(Provisional provisional, ArrayList rssOfTheDay, ArrayList youTubesOfTheDay, boolean isFirstKioskTab, Provisional demoProvisional) {

        return KioskContentFragment
                .newInstance(
                        provisional,
                        rssOfTheDay,
                        youTubesOfTheDay,
                        mOffsetToFirstItem,
                        isFirstKioskTab,
                        demoProvisional
                );
    }

    /**
     * A published value such as "2020-01-02 10:00" is cut to "2020-01-02" before matching RSS
     * dates. A space at index 0 leaves the value whole.
     */
    private ArrayList getRssFromDate(List<FullRSS> rssItems, String provPublishedDate) {
        String publishedDate = provPublishedDate;
        ArrayList<FullRSS> rssOfTheDay = new ArrayList<>();
        int spaceIndex = provPublishedDate.indexOf(' ');
        if (spaceIndex > 0) {
            publishedDate = provPublishedDate.substring(0, spaceIndex);
        }
        if (rssItems != null && rssItems.size() > 0) {
            for (FullRSS fullRSS : rssItems) {
                // The null check never passes once provPublishedDate is dereferenced above, so
                // items match only on an equal date.
                if (publishedDate == null || publishedDate.equals(fullRSS.getPublishedDate())) {
                    rssOfTheDay.add(fullRSS);
                }
            }
        }
        return rssOfTheDay;
    }

    private ArrayList getYouTubeFromDate(List<YoutubeContentItem> youtubeItems, String provPublishedDate, boolean firstProvisional) {
        String publishedDate = provPublishedDate;
        ArrayList<YoutubeContentItem> youTubeOfTheDay = new ArrayList<>();
        int spaceIndex = provPublishedDate.indexOf(' ');
        if (spaceIndex > 0) {
            publishedDate = provPublishedDate.substring(0, spaceIndex);
        }
        if (youtubeItems != null && youtubeItems.size() > 0) {
            for (YoutubeContentItem youtubeContentItem : youtubeItems) {
                String keyDate = youtubeContentItem.getDate();

                if (publishedDate == null || publishedDate.equals(keyDate)) {
                    youTubeOfTheDay.add(youtubeContentItem);
                }
            }

            // If nothing was found for the current provisionalDate, and if we are on the first provisionalDate, we should
            // add the first youtubeContentItem, if configured to do so
            if (firstProvisional && youTubeOfTheDay.size() == 0 && Application.getAppContext().getResources().getBoolean(R.bool.youtube_always_show_latest_video_in_first_kiosk_tab)) {
                youTubeOfTheDay.add(youtubeItems.get(0));
            }
        }
        return youTubeOfTheDay;
    }

    /**
     * If we are on a big screen then set the region picker page to 33% width.
     * @param position
     * @return
     */
    @Override
    public float getPageWidth(int position) {

        if ((mRegionPickerEnable && position == 0 && Screen.isBigScreen())) {
            return 0.33f;
        } else {
            return super.getPageWidth(position);
        }
    }

    /**
     * Return count of the paging adapter
     */
    @Override
    public int getCount() {
        // If XML-parameter mHasTeasers=true - we want to show a small preview of one previous and one next issue
        int count = 3;
        if(mHasTeasers) {
            count = 5;
        }

        // The simple kiosk has a single page
        if(mShowSimpleKiosk) {
            count = 1;
        } else {
            // If the device is not a tablet / bigscreen, then always show 3
            if (!Screen.isBigScreen()) {
                count = 3;
            }
        }

        int sizeOfProvisionalList = mProvisionals.size();
        if(count > sizeOfProvisionalList) {
            count = sizeOfProvisionalList;
        }
        if(mHaveSupplementTab) {
            ++count;
        }
        // The regionPicker is an extra page at the start of the viewpager
        if (mRegionPickerEnable) {
            ++count;
        }
        return count;
    }

    /**
     * Return the title of the paging adapter
     */
    @Override
    public CharSequence getPageTitle(int position) {
        // This builds a new fragment just to read its title, and it relies on every page type
        // implementing NotifyKioskContent.
        return ( (NotifyKioskContent) getItem(position) ).getTitle();
    }

    /**
     * After scrollstop, make sure the sister lists are scrolled to the same position
     * as the current visible list
     */
    public void updateSisterListPosition() {
        // Neighbours are looked up by pager index and may not be registered yet, which yields
        // null.
        NotifyKioskContent nextKioskFragment = ( (NotifyKioskContent) getRegisteredFragment(mIndexOfCurrentKioskFeed +1) );

        if (mIndexOfCurrentKioskFeed == 0) {
            // With a region picker at index 0, the next page is not paired with it for scrolling.
            if (! mRegionPickerEnable && nextKioskFragment != null) {
                nextKioskFragment.setScrollY();
            }
        }
        else {
            NotifyKioskContent prevKioskFragment = ( (NotifyKioskContent) getRegisteredFragment(mIndexOfCurrentKioskFeed -1) );
            if (prevKioskFragment != null) {
                prevKioskFragment.setScrollY();
            }
            if (nextKioskFragment != null) {
                nextKioskFragment.setScrollY();
            }
        }
    }

    /**
     * Notify the current fragment that it was selected and update the header views.
     */
    public void notifyNewKioskContentSelected() {

        NotifyKioskContent kioskFragment = ((NotifyKioskContent) getRegisteredFragment(mIndexOfCurrentKioskFeed));

        if (kioskFragment != null) {
            kioskFragment.notifyNewKioskContentSelected();
        }

        if (mRegionPickerEnable) {
            if (mIndexOfCurrentKioskFeed == 0) {
                // The toolbar animation runs only if the region picker fragment is already
                // registered.
                if (kioskFragment instanceof RegionPickerFragment) {
                    mActivity.animateShowToolbarAlpha();
                    mActivity.animateHeaderViewsOnKioskSelection(false);

                }
            }
            else {
                mActivity.animateHeaderViewsOnKioskSelection(true);
            }
        }
        else {
            mActivity.animateHeaderViewsOnKioskSelection(true);
        }
    }

    public void animateToolbarToShow() {

        if(mRegionPickerEnable) {
            if(mIndexOfCurrentKioskFeed > 0) {
                mActivity.animateShowToolbarIfNotShowingTopPhoto();
            }
        } else {
            mActivity.animateShowToolbarIfNotShowingTopPhoto();
        }
    }

    /**
     * set the index of the current visible kiosk feed
     */
    public void setIndexOfCurrentKioskFeed(int indexOfCurrentKioskFeed) {
        mIndexOfCurrentKioskFeed = indexOfCurrentKioskFeed;
    }

    /**
     * Like getRssFromDate, this strips a time part from the published value before comparing.
     */
    private boolean hasRssItemsOnProvisionalDates() {
        if(mProvisionals != null && mProvisionals.size()>0 && mListOfRssItems!= null && mListOfRssItems.size() >0) {
            for (Provisional provisional : mProvisionals) {
                for (RSSItem rssItem : mListOfRssItems) {
                    if (provisional.getPublished().split(" ")[0].equals(rssItem.getPublishedDate())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Interface to show implementing classes that are a kioskcontent
     * and need to be notified of changes.
     */
    public interface NotifyKioskContent {
        void notifyNewKioskContentSelected();
        String getTitle();
        void setScrollY();
    }


}
