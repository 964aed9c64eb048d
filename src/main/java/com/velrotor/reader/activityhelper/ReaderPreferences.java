/*
 * Names for the reader preferences file, its keys and a few stored values. Most keys are plain,
 * some are namespaced under com.velrotor.reader, and one is a format template. AutoDelete reads
 * AUTO_DELETE from the PREFERENCES file as a string number of days.
 */
package com.velrotor.reader.activityhelper;

public interface ReaderPreferences {
    String CATALOG_READ_KEY = "catalog_read_key";
    String ZOOM_FACTOR_FOR_WEB_VIEW_KEY = "com.velrotor.reader.zoom_factor_for_web_view_key";

    String DYNAMIC_ENABLED = "dynamic_enabled";

    String APP_CATEGORY = "com.velrotor.reader.app";
    String APP_SUMMARY_ID = "app_summary";

    /**
     * The file name that AutoDelete passes to getSharedPreferences; keys used with it are only
     * found in this file.
     */
    String PREFERENCES = "reader_preferences";

    /**
     * Its value is stored as a string of days, and "0" turns deletion off.
     */
    String AUTO_DELETE = "auto_delete";

    String PREFERENCE_SCREEN = "preference_screen";


    String SIGN_OUT = "sign_out";

    String CLEAR_EDITION_PREFERENCE = "com.velrotor.reader.clear_default_edition";
    String AUTO_DOWNLOAD_PREFERENCE = "com.velrotor.reader.use_auto_download";
    String AUTO_DOWNLOAD_CATEGORY = "use_auto_download_category";
    String DOWNLOAD_ON_MOBILE_NETWORK = "download_on_mobile_network";
    String SEE_MOBILE_NETWORK_DIALOG = "see_mobile_network_dialog";


    String GOOGLE_ANALYTICS_CATEGORY = "com.velrotor.reader.google_analytics";
    String GOOGLE_ANALYTICS_ENABLED = "com.velrotor.reader.google_analytics_enabled";
    String LATEST_TRACKED_VERSION_CODE = "latest_tracked_version_code";
    String LATEST_LAUNCHED_VERSION_CODE = "latest_launched_version_code";

    String GOOGLE_CLOUD_MESSAGING_ENABLED = "com.velrotor.reader.google_cloud_messaging_enabled";
    String GOOGLE_CLOUD_MESSAGING_CATEGORY = "com.velrotor.reader.google_push_messaging";
    String PREF_UNIQUE_ID = "preference_unique_id";



    String HAS_DEMO_CATALOG_BEEN_DOWNLOADED = "has_demo_catalog_been_downloaded";
    String DEFAULT_CUSTOMER_PREFIX_KEY = "com.velrotor.reader.default_customer_prefix";
    String DEFAULT_FOLDER_ID_KEY = "com.velrotor.reader.default_folder_id";
    String OPEN_SOURCE_LICENSES_ID = "open_source_licenses";


    String RSS_XML_LAST_DOWNLOADED_KEY = "com.velrotor.reader.rss_xml_last_downloaded_key";
    String FULL_RSS_XML_LAST_DOWNLOADED_KEY = "com.velrotor.reader.full_rss_xml_last_downloaded_key";
    String RSS_IMAGE_XML_LAST_DOWNLOADED_KEY = "com.velrotor.reader.rss_image_xml_last_downloaded_key";

    String STRUCTURE_XML_LAST_DOWNLOADED_KEY = "structure_xml_last_downloaded_key";
    /**
     * A format template with two %s slots: String.format(KIOSK_XML_LAST_DOWNLOADED_KEY, "a", "b")
     * gives "kiosk_xml_last_downloaded_key_a_b", so each pair of values gets its own timestamp
     * key.
     */
    String KIOSK_XML_LAST_DOWNLOADED_KEY = "kiosk_xml_last_downloaded_key_%s_%s";

    String STORAGE_LOCATION = "storage_location";
    String DONE_MOVING_FILES_TO_CURRENT_STORAGE_LOCATION = "done_moving_files";

    /**
     * These three are values stored under STORAGE_LOCATION, not keys.
     */
    String EXTERNAL_STORAGE = "EXTERNAL";
    String INTERNAL_STORAGE = "INTERNAL";
    String SD_CARD_STORAGE = "SD_CARD";

    String EDITIONS_PREFERENCES = "com.velrotor.reader.use_editions";

}
