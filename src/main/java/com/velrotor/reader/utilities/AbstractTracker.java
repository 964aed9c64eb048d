/*
 * Defines what an analytics tracker can hear about: six enums supply the labels passed with
 * events, and each event method has an empty body, so a caller can notify any tracker of every
 * event. Durations arrive as long values measured by the caller. Paired methods such as
 * trackArticleReadingStart and trackArticleReadingStop, or trackPage and trackPageClosed, let a
 * subclass match an opening with its closing event.
 */
package com.velrotor.reader.utilities;

import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Section;

/**
 * Base of the analytics trackers that TrackingUtilities notifies. Every event is a no-op here; a
 * tracker overrides the events it reports.
 */
public abstract class AbstractTracker {

    public enum Action {
        Local, Archive;

        /**
         * Returns the constant's name exactly as declared, so Local yields "Local"; renaming a
         * constant changes the label a tracker reports.
         */
        public String getText() {
            return name();
        }
    }

    public enum Type {
        Article, RSS;

        /**
         * Passed to trackBookmarkedArticle, trackBookmarkedArticleOpened and trackSharing; getText
         * gives the declared name, e.g. "RSS".
         */
        public String getText() {
            return name();
        }
    }

    public enum SharingTarget {
        Twitter, GooglePlus, Facebook, LinkedIn, SMS, Mail;

        /**
         * GooglePlus reports as "GooglePlus", without a space, since the text is the declared
         * name.
         */
        public String getText() {
            return name();
        }
    }

    public enum LoginMethod {
        Subscription;

        public String getText() {
            return name();
        }
    }

    public enum StartingMethods {
        User, Background, Notification;

        public String getText() {
            return name();
        }
    }

    public enum ZoomMethod {
        Pinch, DoubleTap;

        public String getText() {
            return name();
        }
    }

    public void userLoginChanged() {
    }

    public void trackArticleReadingStart(Catalog catalog, Article article) {
    }

    public void trackArticleReadingStop(Catalog catalog, Article article, long durationOfReadingSession) {
    }

    public void trackSearch(Catalog catalogData, String query, Action type, int count) {
    }

    public void trackLogin(Provisional provisional, LoginMethod loginMethod, boolean loginWasSuccessful) {
    }

    /**
     * These are two separate flags. ApplicationTrackerHelper sets firstStartForApp only when no
     * version was stored before, and firstStartForThisVersion whenever the stored version differs,
     * so a first install reports both as true.
     */
    public void applicationStarted(boolean firstStartForApp, StartingMethods startingMethod, boolean firstStartForThisVersion) {
    }

    public void applicationStopped(long durationOfApplicationSession) {
    }

    public void trackDownload(Catalog catalog, String trigger, boolean wasTriggeredByAutoDownload) {
    }

    public void trackDownloadCompleted(Catalog catalog, long durationOfTheDownload, boolean incomplete, long averageDownloadSpeed) {
    }

    public void trackScreenOpening(String screenName) {
    }

    public void trackInternetConnection(boolean doesAppHaveInternet, boolean isItAWifiConnection) {
    }

    public void trackBookmarkedArticle(Catalog catalog, Article article, Type type, String medium) {
    }

    public void trackBookmarkedArticleOpened(Catalog catalog, Article article, Type type, String medium) {
    }

    public void trackPurchase(Provisional provisional, String productId, boolean success) {
    }

    public void trackDeletePublication(Catalog catalog, boolean deletedByAutoDelete) {
    }

    public void trackRss(FullRSS rssItem) {
    }

    public void trackRssClicked(FullRSS rssItem) {
    }

    /**
     * This is the only duration passed boxed as Long; an override that unboxes it throws
     * NullPointerException when a caller passes null.
     */
    public void trackRssClosed(FullRSS rssItem, Long durationOfRssSession) {
    }

    public void trackSharing(Catalog catalog, Article article, FullRSS rssItem, Type type, SharingTarget target) {
    }

    public void trackPublicationOpening(Catalog catalog) {
    }

    public void trackPublicationClosed(Catalog catalog, long durationOfPublicationSession) {
    }

    public void trackGalleryInteraction(Catalog catalog, Article article, long durationBeforeGalleryIsOpened) {
    }

    public void trackOrientation(boolean isScreenLandscape) {
    }

    /**
     * AdUtility.showAd calls this with a null article once the ad image is shown, so an override
     * must accept a null article.
     */
    public void trackAd(Catalog catalog, Ad ad, Article article) {
    }

    public void trackAdClicked(Catalog catalog, Ad ad, Article article, long durationFromShownUntilClick) {
    }

    public void trackAdClosed(Catalog catalog, Ad ad, Article article, long durationFromShownUntilSwipeAway) {
    }

    public void trackHotspot(Catalog catalog, Enrichment enrichment) {
    }

    public void trackHotspotClicked(Catalog catalog, Enrichment enrichment) {
    }

    public void trackPage(Catalog catalog, Section section, int page) {
    }

    public void trackPageClosed(Catalog catalog, Section section, int page, long duration) {
    }

    public void trackSection(Catalog catalog, Section section) {
    }

    public void trackSectionClosed(Catalog catalog, Section section, long duration) {
    }

    /**
     * Takes eleven arguments: the page, a rectangle given by its top-left and bottom-right
     * corners, its centre, an int zoom factor and the method.
     */
    public void trackZoom(Catalog catalog, boolean isSpread, int page, int topLeftX, int topLeftY, int bottomRightX, int bottomRightY, int centerX, int centerY, int zoomFactor, ZoomMethod zoomMethod) {
    }
}
