/*
 * Sends the reader app's usage events to the Google Tag Manager data layer, through one lazily
 * created instance of the app's tracker base type. The constructor starts an asynchronous
 * container load. Once a container loads, a function-call macro is registered and a set of lasting
 * session values is pushed, including the analytics property id and debug flag that the macro
 * reads back. Each track method builds a map with DataLayer.mapOf, adds optional nested context
 * maps made by the helper methods, and pushes it either as a named event or as plain data-layer
 * values. Building a publication context from a Catalog also updates the shared ArticleDataHolder,
 * so these calls change state outside this class.
 */
package com.velrotor.reader.utilities.statistic;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ArticleDataHolder;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.AdTypes;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class GoogleTagManagerTracker extends AbstractTracker {

    private final static String TAG = GoogleTagManagerTracker.class.getSimpleName();

    /**
     * Holds the instance created by getInstance. The constructor is public, so other instances can
     * still be built, and each one starts its own container load.
     */
    static GoogleTagManagerTracker mTracker;

    /**
     * Container id passed to loadContainerPreferFresh together with the bundled raw resource,
     * which serves as the default container.
     */
    private static final String GOOGLE_TAG_MANAGER_CONTAINER_ID = "GTM-XXXXXXX";

    /**
     * Get an instance of the singleton
     */
    public static GoogleTagManagerTracker getInstance() {
        if (mTracker == null)
            mTracker = new GoogleTagManagerTracker();

        return mTracker;
    }

    /**
     * Returns before the container has loaded. Track calls made right away still push to the data
     * layer, because getDataLayer does not depend on the load result.
     */
    public GoogleTagManagerTracker() {
        createTagManager();
    }

    /**
     * Asks Tag Manager for a freshly fetched container, with the bundled resource as fallback. The
     * result arrives only through the callback below, so nothing here blocks.
     */
    private void createTagManager() {

        TagManager tagManager = TagManager.getInstance(Application.getAppContext());

        PendingResult<ContainerHolder> pending =
                tagManager.loadContainerPreferFresh(GOOGLE_TAG_MANAGER_CONTAINER_ID, R.raw.gtm_nw3fln_v15);

        // The onResult method will be called as soon as a container is loaded
        // or the 10-second timeout occurs
        tagManager.setVerboseLoggingEnabled(L.isLog());
        // The 10-second timeout passed with the callback limits how long the load may wait before
        // onResult runs with whatever result is available.
        pending.setResultCallback(new ResultCallback<ContainerHolder>() {
            @Override
            public void onResult(ContainerHolder containerHolder) {
                // Save the container holder
                ContainerHolderSingleton.setContainerHolder(containerHolder);

                // obtain the container from the container holder
                Container container = containerHolder.getContainer();

                // When the load did not succeed, the method stops here. The macro callback is not
                // registered and initialTagPush does not run, but the holder saved above stays
                // set.
                if (!containerHolder.getStatus().isSuccess()) {
                    return;
                }

                // The registered name must equal the function name that vlAnalyticsCodeCallback
                // checks. Otherwise getValue would return null for this macro.
                container.registerFunctionCallMacroCallback("vl_analytics_code",
                        new vlAnalyticsCodeCallback());

                ContainerHolderSingleton.setContainerHolder(containerHolder);

                // Runs after registration, so the values the macro reads (production code and
                // debug mode) are pushed only once the container is usable.
                initialTagPush();
            }

        }, 10, TimeUnit.SECONDS);
    }

    /**
     * Picks the property id: by default the string resource, replaced by the debug-preferences id
     * whenever that value differs from DebugPrefsUtil.DEFAULT. For example, if getAnalyticsId
     * returns DEFAULT, the resource id is kept.
     */
    private void initialTagPush() {
        //Send the client and get the correct GA-id! ;)
        String analyticsPropertyId = Application.getAppContext().getString(R.string.google_analytics_property_id);
        String debugAnalyticsId = DebugPrefsUtil.getAnalyticsId();
        if (!DebugPrefsUtil.DEFAULT.equals(debugAnalyticsId)) {
            L.d(TAG, "Using GA debug id " + debugAnalyticsId);
            analyticsPropertyId = debugAnalyticsId;
        }

        // A plain push, not an event, so these keys stay in the data layer for later tag
        // evaluation. The version value joins package name, a space, the version name and a fixed
        // suffix, e.g. package "a.b" with version "3.1" gives "a.b 3.1 v2.15.09-6-g2e1f05c".
        getDataLayer().push(DataLayer.mapOf(
                "vl_value_client", "Android",
                "vl_value_version", Application.getAppContext().getPackageName() + " " + Application.getVersionName() + " v2.15.09-6-g2e1f05c",
                "vl_value_debug_mode", Application.isDebug(),
                "vl_value_customer", Application.getAppContext().getResources().getString(R.string.main_prefix),
                "vl_analytics_code_production", analyticsPropertyId
        ));
    }

    /**
     * type must be non-null because getText is called on it. catalogData may be null, in which
     * case the event carries no publication context.
     */
    @Override
    public void trackSearch(Catalog catalogData, String query, Action type, int count) {
        Map<String, Object> eventMap = DataLayer.mapOf(
                "vl_value_search_scope", type.getText(),
                "vl_value_search_query", query,
                "vl_value_search_results", count);

        if (catalogData != null) {
            eventMap.put("vl_value_publication", getPublicationContext(catalogData));
        }

        getDataLayer().pushEvent("vl_event_search", eventMap);
    }

    @Override
    public void trackOrientation(boolean isScreenLandscape) {
        // Pushed as a lasting value rather than an event, so later events are evaluated with the
        // current orientation.
        getDataLayer().push("vl_value_orientation", isScreenLandscape ? "Landscape" : "Portrait");
    }

    @Override
    public void trackScreenOpening(String screenName) {
        // Uses the event name "openScreen" with the key "screenName", unlike the vl_-prefixed
        // names of the other events.
        getDataLayer().pushEvent("openScreen", DataLayer.mapOf(
                "screenName", screenName
        ));
    }

    @Override
    public void trackPublicationOpening(Catalog catalog) {
        // Here the publication context map is the event payload itself, at top level, while other
        // events nest it under vl_value_publication.
        getDataLayer().pushEvent("vl_event_publication", getPublicationContext(catalog));
    }

    @Override
    public void trackPublicationClosed(Catalog catalog, long durationOfPublicationSession) {
        getDataLayer().pushEvent("vl_event_publication_closed", DataLayer.mapOf(
                "vl_value_publication", getPublicationContext(catalog),
                "vl_value_duration", durationOfPublicationSession));
    }

    @Override
    public void trackGalleryInteraction(Catalog catalog, Article article, long durationOfArticleSessionBeforeGalleryIsOpened) {
        getDataLayer().pushEvent("vl_event_gallery_interaction", DataLayer.mapOf(
                "vl_value_publication", getPublicationContext(catalog),
                "vl_value_article", getArticleContext(article),
                "vl_value_duration", durationOfArticleSessionBeforeGalleryIsOpened
        ));
    }

    @Override
    public void trackInternetConnection(boolean doesAppHaveInternet, boolean isItAWifiConnection) {
        // Both connectivity flags are pushed together as lasting values, so each call overwrites
        // the previous pair.
        getDataLayer().push(DataLayer.mapOf(
                "vl_value_internet_available", doesAppHaveInternet,
                "vl_value_wifi_available", isItAWifiConnection
        ));
    }

    @Override
    public void trackDownload(Catalog catalog, String reason, boolean wasTriggeredByAutoDownload) {
        // The reason string is stored under the download authentication type key.
        getDataLayer().pushEvent("vl_event_download", DataLayer.mapOf(
                "vl_value_publication", getPublicationContext(catalog),
                "vl_value_download_authentication_type", reason,
                "vl_value_download_was_automatic", wasTriggeredByAutoDownload
        ));
    }

    @Override
    public void trackPurchase(Provisional provisional, String productId, boolean success) {
        // Uses the Provisional overload of getPublicationContext, which reads only the provisional
        // object and leaves ArticleDataHolder untouched.
        getDataLayer().pushEvent("vl_event_purchase", DataLayer.mapOf(
                "vl_value_publication", getPublicationContext(provisional),
                "vl_value_purchase_product_id", productId,
                "vl_value_purchase_success", success
        ));
    }

    @Override
    public void trackLogin(Provisional provisional, LoginMethod loginMethod, boolean loginWasSuccessful) {
        // vl_value_login_with_publication is true exactly when a provisional is given; only then
        // is a publication context added. loginMethod must be non-null.
        Map<String, Object> mapOfEvent = DataLayer.mapOf(
                "vl_value_login_method", loginMethod.getText(),
                "vl_value_login_success", loginWasSuccessful
        );

        if (provisional != null) {
            mapOfEvent.put("vl_value_publication", getPublicationContext(provisional));
            mapOfEvent.put("vl_value_login_with_publication", true);
        } else {
            mapOfEvent.put("vl_value_login_with_publication", false);
        }

        getDataLayer().pushEvent("vl_event_login", mapOfEvent);
    }

    @Override
    public void trackDeletePublication(Catalog catalog, boolean deletedByAutoDelete) {
        // vl_value_delete_mode is "Automatic" or "Manual". The delete setting, read from the
        // auto-delete default resource, is added only for automatic deletes.
        Map<String, Object> eventMap = DataLayer.mapOf(
                "vl_value_publication", getPublicationContext(catalog),
                "vl_value_delete_mode", deletedByAutoDelete ? "Automatic" : "Manual"
        );

        if (deletedByAutoDelete) {
            eventMap.put("vl_value_delete_setting",
                    Application.getAppContext().getResources().getString(R.string.auto_delete_default_value));
        }

        getDataLayer().pushEvent("vl_event_delete", eventMap);
    }

    @Override
    public void trackDownloadCompleted(Catalog catalog, long durationOfTheDownload, boolean incomplete, long averageDownloadSpeed) {
        // Reports the download duration, whether the download was incomplete and the average
        // speed, all as passed in by the caller.
        getDataLayer().pushEvent("vl_event_download_completed", DataLayer.mapOf(
                "vl_value_publication", getPublicationContext(catalog),
                "vl_value_duration", durationOfTheDownload,
                "vl_value_download_incomplete", incomplete,
                "vl_value_download_avg_speed", averageDownloadSpeed
        ));
    }

    @Override
    public void trackArticleReadingStart(Catalog catalog, Article article) {
        // Both catalog and article must be non-null, since the context helpers call their getters
        // directly.
        getDataLayer().pushEvent("vl_event_article",
                DataLayer.mapOf(
                        "vl_value_publication", getPublicationContext(catalog),
                        "vl_value_article", getArticleContext(article)
                ));
    }

    @Override
    public void trackArticleReadingStop(Catalog catalog, Article article, long durationOfReadingSession) {
        getDataLayer().pushEvent("vl_event_article_closed",
                DataLayer.mapOf(
                        "vl_value_publication", getPublicationContext(catalog),
                        "vl_value_article", getArticleContext(article),
                        "vl_value_duration", durationOfReadingSession
                ));
    }

    @Override
    public void trackBookmarkedArticle(Catalog catalog, Article article, Type type, String medium) {
        // The page context comes from the article's own page number and the category that
        // DatabaseHelper finds for that article.
        getDataLayer().pushEvent("vl_event_bookmark", DataLayer.mapOf(
                "vl_value_publication", getPublicationContext(catalog),
                "vl_value_article", getArticleContext(article),
                "vl_value_page", getPageContext(article),
                "vl_value_bookmark_type", type.getText(),
                "vl_value_bookmark_medium", medium
        ));
    }

    @Override
    public void trackBookmarkedArticleOpened(Catalog catalog, Article article, Type type, String medium) {
        getDataLayer().pushEvent("vl_event_bookmark_opened", DataLayer.mapOf(
                "vl_value_publication", getPublicationContext(catalog),
                "vl_value_article", getArticleContext(article),
                "vl_value_page", getPageContext(article),
                "vl_value_bookmark_type", type.getText(),
                "vl_value_bookmark_medium", medium
        ));
    }

    @Override
    public void trackSharing(Catalog catalog, Article article, FullRSS rssItem, Type type, SharingTarget target) {
        // The catalog, article and feed item are each optional. A non-null article adds both the
        // article context and its page context.
        Map<String, Object> eventMap = DataLayer.mapOf(
                "vl_value_sharing_type", type.getText(),
                "vl_value_sharing_target", target.getText()
        );

        if (catalog != null) {
            eventMap.put("vl_value_publication", getPublicationContext(catalog));
        }

        if (article != null) {
            eventMap.put("vl_value_article", getArticleContext(article));
            eventMap.put("vl_value_page", getPageContext(article));
        }

        if (rssItem != null) {
            eventMap.put("vl_value_feed", getFeedContext(rssItem));
        }

        getDataLayer().pushEvent("vl_event_sharing", eventMap);
    }

    @Override
    public void trackAd(Catalog catalog, Ad ad, Article article) {
        // ad is required because getAdContext reads it. Catalog and article are added only when
        // non-null.
        Map<String, Object> eventMap = DataLayer.mapOf(
                "vl_value_ad", getAdContext(ad)
        );

        if (catalog != null) {
            eventMap.put("vl_value_publication", getPublicationContext(catalog));
        }

        if (article != null) {
            eventMap.put("vl_value_article", getArticleContext(article));
        }

        getDataLayer().pushEvent("vl_event_ad", eventMap);
    }

    @Override
    public void trackAdClicked(Catalog catalog, Ad ad, Article article, long durationFromShownUntilClick) {
        Map<String, Object> eventMap = DataLayer.mapOf(
                "vl_value_ad", getAdContext(ad)
        );

        if (catalog != null) {
            eventMap.put("vl_value_publication", getPublicationContext(catalog));
        }

        if (article != null) {
            eventMap.put("vl_value_article", getArticleContext(article));
        }

        // The duration is added in every case, after the optional context maps.
        eventMap.put("vl_value_duration", durationFromShownUntilClick);

        getDataLayer().pushEvent("vl_event_ad_clicked", eventMap);
    }

    @Override
    public void trackAdClosed(Catalog catalog, Ad ad, Article article, long durationFromShownUntilSwipeAway) {
        Map<String, Object> eventMap = DataLayer.mapOf(
                "vl_value_ad", getAdContext(ad)
        );

        if (catalog != null) {
            eventMap.put("vl_value_publication", getPublicationContext(catalog));
        }

        if (article != null) {
            eventMap.put("vl_value_article", getArticleContext(article));
        }

        // Same shape as trackAdClicked. Only the event name and the meaning of the duration (shown
        // until swiped away) differ.
        eventMap.put("vl_value_duration", durationFromShownUntilSwipeAway);

        getDataLayer().pushEvent("vl_event_ad_closed", eventMap);
    }

    @Override
    public void trackHotspot(Catalog catalog, Enrichment enrichment) {
        // The hotspot type is always "External". The page context comes from the enrichment's page
        // number through the catalog-based overload.
        Map<String, Object> eventMap = DataLayer.mapOf(
                "vl_value_publication", getPublicationContext(catalog),
                "vl_value_page", getPageContext(catalog, enrichment.getPage()),
                "vl_value_hotspot_target", enrichment.getUrl(),
                "vl_value_hotspot_type", "External"
        );

        getDataLayer().pushEvent("vl_event_hotspot", eventMap);
    }

    @Override
    public void trackHotspotClicked(Catalog catalog, Enrichment enrichment) {
        Map<String, Object> eventMap = DataLayer.mapOf(
                "vl_value_publication", getPublicationContext(catalog),
                "vl_value_page", getPageContext(catalog, enrichment.getPage()),
                "vl_value_hotspot_target", enrichment.getUrl(),
                "vl_value_hotspot_type", "External"
        );

        getDataLayer().pushEvent("vl_event_hotspot_clicked", eventMap);
    }

    @Override
    public void applicationStarted(boolean firstStartForApp, StartingMethods startingMethod, boolean firstStartForThisVersion) {
        // startingMethod must be non-null because getText is called on it.
        getDataLayer().pushEvent("vl_event_app", DataLayer.mapOf(
                "vl_value_app_first_time", firstStartForApp,
                "vl_value_app_opened_via", startingMethod.getText(),
                "vl_value_app_first_time_for_version", firstStartForThisVersion
        ));
    }

    @Override
    public void trackRss(FullRSS rssItem) {
        // The feed context map is pushed directly as the event payload, not nested under
        // vl_value_feed.
        getDataLayer().pushEvent("vl_event_feed", getFeedContext(rssItem));
    }

    @Override
    public void trackRssClicked(FullRSS rssItem) {
        // The duration is always 0 for a click, so this event has the same keys as trackRssClosed.
        getDataLayer().pushEvent("vl_event_feed_clicked",
                DataLayer.mapOf(
                        "vl_value_feed", getFeedContext(rssItem),
                        "vl_value_duration", 0
                ));
    }

    @Override
    public void trackRssClosed(FullRSS rssItem, Long durationOfRssSession) {
        getDataLayer().pushEvent("vl_event_feed_closed",
                DataLayer.mapOf(
                        "vl_value_feed", getFeedContext(rssItem),
                        "vl_value_duration", durationOfRssSession
                ));
    }

    @Override
    public void trackPage(Catalog catalog, Section section, int page) {
        // The page context is looked up by page number within the catalog. The section context is
        // added only when a section is given.
        Map<String, Object> eventMap = DataLayer.mapOf(
                "vl_value_publication", getPublicationContext(catalog),
                "vl_value_page", getPageContext(catalog, page));

        if (section != null) {
            eventMap.put("vl_value_section", getSectionContext(section));
        }

        getDataLayer().pushEvent("vl_event_page", eventMap);
    }

    @Override
    public void trackPageClosed(Catalog catalog, Section section, int page, long duration) {
        Map<String, Object> eventMap = DataLayer.mapOf(
                "vl_value_publication", getPublicationContext(catalog),
                "vl_value_page", getPageContext(catalog, page),
                "vl_value_duration", duration
        );

        if (section != null) {
            eventMap.put("vl_value_section", getSectionContext(section));
        }

        getDataLayer().pushEvent("vl_event_page_closed", eventMap);
    }

    @Override
    public void trackZoom(Catalog catalog, boolean isSpread, int page, int topLeftX, int topLeftY, int bottomRightX, int bottomRightY, int centerX, int centerY, int zoomFactor, ZoomMethod zoomMethod) {
        // The zoom geometry is sent as text. For example, corners (10,20) and (300,400) give the
        // box "10,20,300,400", and center (155,210) gives "155,210".
        Map<String, Object> eventMap = DataLayer.mapOf(
                "vl_value_publication", getPublicationContext(catalog),
                "vl_value_page", getPageContext(catalog, page)
        );

        // Coordinates are joined in the order top-left x, top-left y, bottom-right x, bottom-right
        // y.
        eventMap.put("vl_value_zoom_bounding_box", topLeftX + "," + topLeftY + "," + bottomRightX + "," + bottomRightY);
        eventMap.put("vl_value_zoom_on_spread", isSpread);
        eventMap.put("vl_value_zoom_center", centerX + "," + centerY);
        eventMap.put("vl_value_zoom_factor", zoomFactor);
        eventMap.put("vl_value_zoom_method", zoomMethod.getText());

        getDataLayer().pushEvent("vl_event_zoom", eventMap);
    }

    @Override
    public void trackSection(Catalog catalog, Section section) {
        // Only the publication context is required. Without a section, the event still goes out
        // without vl_value_section.
        Map<String, Object> eventMap = DataLayer.mapOf(
                "vl_value_publication", getPublicationContext(catalog));

        if (section != null) {
            eventMap.put("vl_value_section", getSectionContext(section));
        }

        getDataLayer().pushEvent("vl_event_section", eventMap);
    }

    @Override
    public void trackSectionClosed(Catalog catalog, Section section, long duration) {
        Map<String, Object> eventMap = DataLayer.mapOf(
                "vl_value_publication", getPublicationContext(catalog),
                "vl_value_duration", duration);

        if (section != null) {
            eventMap.put("vl_value_section", getSectionContext(section));
        }

        getDataLayer().pushEvent("vl_event_section_closed", eventMap);
    }

    @Override
    public void applicationStopped(long durationOfApplicationSession) {
        // Ends the app session with just its duration. No publication or content context is
        // attached.
        getDataLayer().pushEvent("vl_event_app_closed",
                DataLayer.mapOf(
                        "vl_value_duration", durationOfApplicationSession
                ));
    }

    /**
     * Each call queries DatabaseHelper to resolve the category from the article's catalog and
     * category number, so building this map costs a database lookup.
     */
    public Map<String, Object> getArticleContext(Article article) {
        return DataLayer.mapOf(
                "id", article.getArticleID(),
                "title", article.getTitle(),
                "category", DatabaseHelper.getDatabaseHelper().getCategory(article.getCatalog(), article.getCategoryNumber()),
                "page_number", article.getPage(),
                "external_id", article.getExternalId()
        );
    }

    /**
     * The "number" key holds section.getName(), not a numeric index.
     */
    public Map<String, Object> getSectionContext(Section section) {
        return DataLayer.mapOf(
                "number", section.getName(),
                "title", section.getTitle()
        );
    }

    /**
     * Uses the article overload of getCategory, while the int overload below looks the category up
     * by page.
     */
    public Map<String, Object> getPageContext(Article article) {
        return DataLayer.mapOf(
                "number", article.getPage(),
                "category", DatabaseHelper.getDatabaseHelper().getCategory(article.getCatalog(), article)
        );
    }

    /**
     * Resolves the category from catalog and page number through getCategoryByPage.
     */
    public Map<String, Object> getPageContext(Catalog catalog, int page) {
        return DataLayer.mapOf(
                "number", page,
                "category", DatabaseHelper.getDatabaseHelper().getCategoryByPage(catalog, page)
        );
    }


    /**
     * The feed type is always reported as "Normal".
     */
    public Map<String, Object> getFeedContext(FullRSS rssItem) {
        return DataLayer.mapOf(
                "target", rssItem.getSource(),
                "title", rssItem.getTitle(),
                "type", "Normal"
        );
    }

    /**
     * Brings the shared ArticleDataHolder in line with the given catalog before reading it. The
     * holder's catalog is replaced when it has none, when the customer differs or when the catalog
     * id differs. catalog must be non-null because getCustomer is called on it.
     */
    public Map<String, Object> getPublicationContext(Catalog catalog) {
        ArticleDataHolder dataHolder = ArticleDataHolder.getInstance();
        // Some times the catalog has not been set to the data holder yet.
        if (dataHolder.getCatalog() == null || !dataHolder.getCatalog().getCustomer().equals(catalog.getCustomer()) || dataHolder.getCatalog().getCatalog() != catalog.getCatalog()) {
            dataHolder.setCatalog(catalog);
        }
        // Sections are loaded from the database only when the holder has none. number_of_sections
        // below is the size of whatever list the holder then holds.
        if (dataHolder.getSections() == null) {
            // Copies the database result into a new ArrayList, so the holder keeps its own list.
            List<Section> sections = new ArrayList<>();
            sections.addAll(DatabaseHelper.getDatabaseHelper(Application.getAppContext()).getSections(dataHolder.getCatalog()));
            dataHolder.setSections(sections);
        }

        return DataLayer.mapOf(
                "id", catalog.getCatalog(),
                "title", catalog.getTitle(),
                "date", catalog.getPublished(),
                "customer", catalog.getCustomer(),
                "number_of_pages", catalog.getPages(),
                "number_of_sections", dataHolder.getSections().size()
        );
    }

    /**
     * The section count here is the length of the provisional's front-pages array. No database or
     * holder access takes place.
     */
    public Map<String, Object> getPublicationContext(Provisional provisional) {
        return DataLayer.mapOf(
                "id", provisional.getCatalog(),
                "title", provisional.getTitle(),
                "date", provisional.getPublished(),
                "customer", provisional.getCustomer(),
                "number_of_pages", provisional.getPages(),
                "number_of_sections", provisional.getFrontPages().length
        );
    }

    /**
     * is_clickable is true when URLHelper accepts the ad's URL, so an ad without a valid link is
     * reported as not clickable.
     */
    public Map<String, Object> getAdContext(Ad ad) {
        return DataLayer.mapOf(
                "id", ad.getTracking(),
                "target", ad.getUrl(),
                "type", getTrackingType(ad),
                "is_clickable", URLHelper.isValidUrl(ad.getUrl())
        );
    }

    /**
     * Maps ad types to report labels. INTERSTITIAL gives "Interstitial", the four splash variants
     * give "Splash", e.g. SPLASH_PHONE, and every other type gives "Ad".
     */
    public String getTrackingType(Ad ad) {
        if (ad.getType() == AdTypes.INTERSTITIAL) {
            return "Interstitial";
        }

        if (ad.getType() == AdTypes.SPLASH
                || ad.getType() == AdTypes.SPLASH_PHONE
                || ad.getType() == AdTypes.SPLASH_TABLET
                || ad.getType() == AdTypes.PUBLICATIONSPLASH) {
            return "Splash";
        }

        return "Ad";
    }

    /**
     * Looks up the TagManager instance on every call instead of keeping a reference.
     */
    private DataLayer getDataLayer() {
        return TagManager.getInstance(Application.getAppContext()).getDataLayer();
    }

    /**
     * Called by the container when it evaluates the registered function-call macro. It returns the
     * debug analytics code unless the debug flag in the parameters is false, in which case it
     * returns the production code.
     */
    private static class vlAnalyticsCodeCallback implements Container.FunctionCallMacroCallback {
        @Override
        public Object getValue(String functionName, Map<String, Object> parameters) {
            String analyticsCode = null;

            // Any other function name leaves analyticsCode at null, and null is returned.
            if ("vl_analytics_code".equals(functionName)) {
                String productionAnalyticsCode = (String) parameters.get("vl_analytics_code_production");
                analyticsCode = (String) parameters.get("vl_analytics_code_debug");
                Boolean debugIsActive = (Boolean) parameters.get("vl_value_debug_mode");
                // For example, with debug mode false the production code is returned. With debug
                // mode true, the vl_analytics_code_debug parameter is returned as is.
                if (!debugIsActive) {
                    analyticsCode = productionAnalyticsCode;
                }
            }

            return analyticsCode;
        }
    }

}
