package com.velrotor.reader.utilities;

import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.utilities.android.AsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Single shared dispatcher that fans each tracking event out to every registered AbstractTracker.
 * Most events run on a background AsyncTask, so callers never block on tracker work.
 */
public class TrackingUtilities {
    private final String TAG = TrackingUtilities.class.getSimpleName();

    /**
     * Created lazily by getTracker without synchronization, so the first call should come from one
     * thread.
     */
    private static TrackingUtilities sInstance;
    private List<AbstractTracker> listOfTrackers = new ArrayList<AbstractTracker>();
    /**
     * Session start times in epoch milliseconds. Zero means no session is open for the publication
     * and application timers, which use it as a guard.
     */
    private long mStartTimeOfPublicationSession = 0;
    private long mStartTimeOfArticleSession = 0;
    private long mStartTimeOfApplicationSession = 0;
    private long mStartTimeOfRssSession = 0;

    /***
     * hidden constructor. There can be only one TrackingUtilities
     */
    private TrackingUtilities() {
    }

    /***
     * @return The trackingUtilities which manages the trackers
     */
    public static TrackingUtilities getTracker() {
        // The first caller creates the instance and every later call returns that same object.
        if (sInstance == null) {
            sInstance = new TrackingUtilities();
        }
        return sInstance;
    }

    /***
     * @return A list containing all the trackers which has been setup
     */
    public List<AbstractTracker> getTrackers() {
        // The list is assigned at construction and never set to null here, so in practice this
        // returns the live list, possibly empty.
        if (listOfTrackers == null) {
            throw new UnsupportedOperationException("Trying to access an analytics tracker which hasn't been setup");
        }
        // The live list is returned, not a copy, so adding or removing trackers while a background
        // loop iterates it can throw ConcurrentModificationException.
        return listOfTrackers;
    }

    /***
     * @param tracker An implementation of AbstractTracker
     */
    public void addTracker(AbstractTracker tracker) {
        // The contains check keeps a tracker from being registered twice, which would make it
        // receive every event twice.
        if (!listOfTrackers.contains(tracker)) {
            listOfTrackers.add(tracker);
        }
    }

    /***
     * @param tracker The tracker which has to be removed from the list
     */
    @SuppressWarnings("unused")
	public void removeTracker(AbstractTracker tracker) {
        if (listOfTrackers.contains(tracker)) {
            listOfTrackers.remove(tracker);
        }
    }

    /***
     * Notify all the trackers that the user login has changed
     */
    public void userLoginChanged() {
        // Runs on the caller's thread, unlike the other notifications, which are dispatched to
        // AsyncTasks.
        for (AbstractTracker tracker : getTrackers()) {
            tracker.userLoginChanged();
        }
    }

    /***
     * Notify all the trackers that an article has been opened
     * @param catalog The publication which the article belongs to
     * @param article The article which has been opened
     */
    public void trackArticleReadingStart(final Catalog catalog, final Article article) {
        // The start time is stored on the caller's thread, so trackArticleReadingStop measures
        // from this point. A second start without a stop overwrites the earlier time.
        mStartTimeOfArticleSession = Calendar.getInstance().getTime().getTime();
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackArticleReadingStart(catalog, article);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /***
     * Notify all the trackers that an article has been closed
     * @param catalog The publication which the article belongs to
     * @param article The article which has been closed
     */
    public void trackArticleReadingStop(final Catalog catalog, final Article article) {
        // Measured on the caller's thread, before a following start can store its time. Integer
        // division truncates, so 2999 ms elapsed reports as 2 seconds. If no start was recorded
        // the field is still 0, and the result is seconds since the epoch.
        final long durationOfSessionSeconds = (Calendar.getInstance().getTime().getTime() - mStartTimeOfArticleSession) / 1000;
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackArticleReadingStop(catalog, article, durationOfSessionSeconds);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /***
     * Notify all the trackers that a search has been conducted
     * @param catalogData The publication which a search was conducted in
     * @param searchTerms The string which was being searched for
     * @param type The type of search
     * @param numberOfHits The number of returned hits
     */
    public void trackSearch(final Catalog catalogData, final String searchTerms, final AbstractTracker.Action type, final int numberOfHits) {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackSearch(catalogData, searchTerms, type, numberOfHits);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /***
     * Notify all the trackers that a login action has been performed
     * @param provisional The user information
     * @param loginMethod The login method
     * @param loginWasSuccessful A boolean indicating if the user was able to login successfully.
     */
    public void trackLogin(final Provisional provisional, final AbstractTracker.LoginMethod loginMethod, final boolean loginWasSuccessful) {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
                // A login also resets the application session clock, so a later applicationStopped
                // measures duration from the login, not from app start.
                mStartTimeOfApplicationSession = Calendar.getInstance().getTime().getTime();
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackLogin(provisional, loginMethod, loginWasSuccessful);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /***
     * Notify all the trackers that the application has been started
     * @param firstStartForApp Indicates that the app is starting for the first time.
     * @param startingMethod The way the application was started
     * @param firstStartForThisVersion Indicates that the app is starting for the first time after this version has been installed
     */
    public void applicationStarted(final boolean firstStartForApp, final AbstractTracker.StartingMethods startingMethod, final boolean firstStartForThisVersion) {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
                // The zero guard makes repeated start calls a no-op until applicationStopped
                // resets the field. A time set earlier by trackLogin also suppresses this start
                // event.
                if (mStartTimeOfApplicationSession == 0) {
                    mStartTimeOfApplicationSession = Calendar.getInstance().getTime().getTime();
                    for (AbstractTracker tracker : getTrackers()) {
                        tracker.applicationStarted(firstStartForApp, startingMethod, firstStartForThisVersion);
                    }
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /***
     * Notify all the trackers that the application has been stopped
     */
    public void applicationStopped() {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
                // Only reports a stop when a session is open, so a stop without a matching start
                // sends nothing.
                if (mStartTimeOfApplicationSession > 0) {
                    for (AbstractTracker tracker : getTrackers()) {
                        // Elapsed time is recomputed for each tracker, so trackers later in the
                        // list may see a slightly larger value.
                        long durationOfSessionSeconds = (Calendar.getInstance().getTime().getTime() - mStartTimeOfApplicationSession) / 1000;
                        tracker.applicationStopped(durationOfSessionSeconds);
                    }
                    // Clearing the field lets the next applicationStarted open a new session.
                    mStartTimeOfApplicationSession = 0;
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /***
     * Notify all the trackers that a download has started
     * @param catalog The publication which is being downloaded
     * @param trigger The main trigger for the download
     * @param downloadIsAResumeOfAnAutoDownloadedFile Indicates whether the download relates to an automatic download
     */
    public void trackDownload(final Catalog catalog, final String trigger, final boolean downloadIsAResumeOfAnAutoDownloadedFile) {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
            	L.d(TAG, "trackDownload");
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackDownload(catalog, trigger, downloadIsAResumeOfAnAutoDownloadedFile);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /***
     * Notify all the trackers that a download has completed
     * @param catalog The publication which has been downloaded
     * @param durationOfTheDownloadSeconds The duration of the download
     * @param downloadWasIncomplete Indicates whether the download was incomplete/finished
     * @param downloadBitrateBytesPerSecond The average download speed of the download
     */
    public void trackDownloadCompleted(final Catalog catalog, final long durationOfTheDownloadSeconds, final boolean downloadWasIncomplete, final long downloadBitrateBytesPerSecond) {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
            	L.d(TAG, "trackDownloadCompleted incomplete=" + downloadWasIncomplete);
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackDownloadCompleted(catalog, durationOfTheDownloadSeconds, downloadWasIncomplete, downloadBitrateBytesPerSecond);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /***
     * Notify all the trackers that a screen has been opened
     * @param screenName The name of the screen
     */
    public void trackScreenOpening(final String screenName) {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackScreenOpening(screenName);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /***
     * Notify all the trackers about the internet connection status
     * @param internetConnectionIsAvailable Indicates whether the device has internet connection
     * @param internetConnectionIsThroughWifi Indicates whether the device is connected to the internet over wifi
     */
    public void trackInternetConnection(final boolean internetConnectionIsAvailable, final boolean internetConnectionIsThroughWifi) {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackInternetConnection(internetConnectionIsAvailable, internetConnectionIsThroughWifi);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /***
     * @param catalog The publication which the bookmarked article is from
     * @param article The bookmarked article
     * @param type The type of bookmark
     * @param bookmarkLocation The source of the bookmark
     */
    public void trackBookmarkedArticle(final Catalog catalog, final Article article, final AbstractTracker.Type type, final String bookmarkLocation) {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackBookmarkedArticle(catalog, article, type, bookmarkLocation);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /***
     * @param catalog The publication which the bookmarked article is from
     * @param article The bookmarked article
     * @param type The type of bookmark
     * @param bookmarkLocation The source of the bookmark
     */
    public void trackBookmarkedArticleOpened(final Catalog catalog, final Article article, final AbstractTracker.Type type, final String bookmarkLocation) {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackBookmarkedArticleOpened(catalog, article, type, bookmarkLocation);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /***
     * @param provisional Information about the current user
     * @param productId The product id of the purchase
     * @param wasAPartialPurchase Indicates whether the purchase was partially within the publication ( for articles )
     */
    public void trackPurchase(final Provisional provisional, final String productId, final boolean wasAPartialPurchase) {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackPurchase(provisional, productId, wasAPartialPurchase);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /***
     * @param catalog The publication which has been deleted
     * @param publicationWasDeletedAutomatically Indicates that the delete was triggered automatically
     */
    public void trackDeletePublication(final Catalog catalog, final boolean publicationWasDeletedAutomatically) {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackDeletePublication(catalog, publicationWasDeletedAutomatically);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /***
     * A method which is called when the RSS feeds are downloaded
     * @param rssItem One of the downloaded RSS feeds
     */
    public void trackRss(final FullRSS rssItem) {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackRss(rssItem);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /***
     * A method which is called when the RSS view is opened
     * @param rssItem The RSS item which has been opened
     */
    public void trackRssClicked(final FullRSS rssItem) {
        // Start time for the RSS session, stored on the caller's thread and read by
        // trackRssClosed. It has no zero guard, so each click restarts the timer.
        mStartTimeOfRssSession = Calendar.getInstance().getTime().getTime();
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackRssClicked(rssItem);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /***
     * A method which is called when the RSS view is closed
     * @param rssItem The RSS item which has been closed
     */
    public void trackRssClosed(final FullRSS rssItem) {
        // As with articles, this is measured on the caller's thread, truncates to whole seconds,
        // and measures from the epoch if no click was ever recorded.
        final long durationOfSessionSeconds = (Calendar.getInstance().getTime().getTime() - mStartTimeOfRssSession) / 1000;
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackRssClosed(rssItem, durationOfSessionSeconds);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /***
     * @param catalog The publication being shared
     * @param article The article being shared
     * @param rssItem The Rss being shared
     * @param type The type of sharing
     * @param sharingTarget The target for the sharing
     */
    public void trackSharing(final Catalog catalog, final Article article, final FullRSS rssItem, final AbstractTracker.Type type, final AbstractTracker.SharingTarget sharingTarget) {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackSharing(catalog, article, rssItem, type, sharingTarget);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /***
     * A method which is called when a publication is opened
     * @param catalog The publication being opened
     */
    public void trackPublicationOpening(final Catalog catalog) {
        // Publication open and close use SERIAL_EXECUTOR so they run in submission order. A close
        // submitted after an open therefore always sees that open's start time, which the
        // thread-pool events do not guarantee.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // A second open while a publication session is active is ignored; no tracker is
                // notified and the start time is kept.
                if (mStartTimeOfPublicationSession == 0) {
                    mStartTimeOfPublicationSession = Calendar.getInstance().getTime().getTime();
                    for (AbstractTracker tracker : getTrackers()) {
                        tracker.trackPublicationOpening(catalog);
                    }
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /***
     * A method which is called when a publication is closed
     * @param catalog The publication being closed
     */
    public void trackPublicationClosed(final Catalog catalog) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // A close with no open session is dropped. After reporting, the field is reset so
                // the next open starts a new session.
                if (mStartTimeOfPublicationSession > 0) {
                    for (AbstractTracker tracker : getTrackers()) {
                        // Example: opened at 1000 ms and closed at 6500 ms gives 5500 / 1000 = 5
                        // seconds.
                        long durationOfSessionSeconds = (Calendar.getInstance().getTime().getTime() - mStartTimeOfPublicationSession) / 1000;
                        tracker.trackPublicationClosed(catalog, durationOfSessionSeconds);
                    }
                    mStartTimeOfPublicationSession = 0;
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /***
     * @param catalog The publication being opened
     * @param article The article which contained the gallery
     * @param durationOfArticleSessionBeforeGalleryIsOpened The duration of the article session before the gallery was opened
     */
    public void trackGalleryInteraction(final Catalog catalog, final Article article, final long durationOfArticleSessionBeforeGalleryIsOpened) {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackGalleryInteraction(catalog, article, durationOfArticleSessionBeforeGalleryIsOpened);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /***
     * @param isLandscape A boolean indicating if the layout mode is now landscape or portrait
     */
    public void trackOrientation(final boolean isLandscape) {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackOrientation(isLandscape);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /***
     * @param catalog The publication containing the ad
     * @param ad The displayed ad
     * @param article The article containing the ad
     */
    public void trackAd(final Catalog catalog, final Ad ad, final Article article) {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackAd(catalog, ad, article);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /***
     * @param catalog The publication containing the ad
     * @param clickedAd The clicked ad
     * @param article The article containing the ad
     * @param durationFromShownUntilClick The duration from the ad being shown until it was clicked
     */
    public void trackAdClicked(final Catalog catalog, final Ad clickedAd, final Article article, final long durationFromShownUntilClick) {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackAdClicked(catalog, clickedAd, article, durationFromShownUntilClick);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /***
     * @param catalog The publication containing the ad
     * @param closedAd The closed ad
     * @param article The article containing the ad
     * @param durationFromShownUntilSwipeAway The duration from the ad being shown until it was swiped away
     */
    public void trackAdClosed(final Catalog catalog, final Ad closedAd, final Article article, final long durationFromShownUntilSwipeAway) {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackAdClosed(catalog, closedAd, article, durationFromShownUntilSwipeAway);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /***
     * @param catalog The publication containing the hotspot
     * @param hotspot The displayed hotspot
     */
    public void trackHotspot(final Catalog catalog, final Enrichment hotspot) {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackHotspot(catalog, hotspot);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /***
     * @param catalog The publication containing the hotspot
     * @param hotspot The clicked hotspot
     */
    public void trackHotspotClicked(final Catalog catalog, final Enrichment hotspot) {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackHotspotClicked(catalog, hotspot);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /***
     * @param catalog The publication containing the page
     * @param section The section which is being opened
     * @param page The page which is being opened
     */
    public void trackPage(final Catalog catalog, final Section section, final int page) {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackPage(catalog, section, page);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /***
     * @param catalog The publication containing the page
     * @param section The section which the page belongs to
     * @param page The page which is being closed
     * @param durationOfPageSessionInSeconds The duration of the session for this page
     */
    public void trackPageClosed(final Catalog catalog, final Section section, final int page, final long durationOfPageSessionInSeconds) {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackPageClosed(catalog, section, page, durationOfPageSessionInSeconds);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /***
     * @param catalog The publication containing the section
     * @param section The section which is being opened
     */
    public void trackSection(final Catalog catalog, final Section section) {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackSection(catalog, section);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /***
     * @param catalog The publication containing the section
     * @param section The section which is being closed
     * @param durationOfPageSessionInSeconds The duration of the session for this section
     */
    public void trackSectionClosed(final Catalog catalog, final Section section, final long durationOfPageSessionInSeconds) {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackSectionClosed(catalog, section, durationOfPageSessionInSeconds);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /***
     * @param catalog The publication which is being zoomed
     * @param isSpread Indicates whether the zoomed view shows a spread
     * @param pageNumber The page number which has been zoomed in
     * @param topLeftX The top left corner of the zoom window - x coordinate
     * @param topLeftY The top left corner of the zoom window - y coordinate
     * @param bottomRightX The bottom right corner of the zoom window - x coordinate
     * @param bottomRightY The bottom right corner of the zoom window - y coordinate
     * @param centerOfZoomX The center of the zoom window (x coordinate)
     * @param centerOfZoomY The center of the zoom window (y coordinate)
     * @param zoomFactor The factor which has been used to scale the zoom
     * @param zoomMethod The method which has been used to trigger the zoom
     */
    public void trackZoom(final Catalog catalog, final boolean isSpread, final int pageNumber, final int topLeftX, final int topLeftY, final int bottomRightX, final int bottomRightY, final int centerOfZoomX, final int centerOfZoomY, final int zoomFactor, final AbstractTracker.ZoomMethod zoomMethod) {
        // Dispatched on the thread pool, so zoom events may reach trackers out of order relative
        // to other events.
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackZoom(catalog, isSpread, pageNumber, topLeftX, topLeftY, bottomRightX,bottomRightY,centerOfZoomX,centerOfZoomY,zoomFactor, zoomMethod);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
