/*
 * Shared string constants held as interface fields, so any class can reference them or implement
 * the interface to use them unqualified. Values are plain identifiers, some bare and some
 * package-prefixed, and nothing here enforces that they are unique.
 */
package com.velrotor.reader.fragments;

public interface Tags {

    /**
     * Interface fields are implicitly public static final, so each of these is a compile-time
     * constant.
     */
    String PUSH_NOTIFICATION = "PUSH_NOTIFICATION";
    String PULL_NOTIFICATION = "PULL_NOTIFICATION";
    String PULL_NOTIFICATION_ID = "PULL_NOTIFICATION_ID";

    String NO_NETWORK = "NO_NETWORK_DIALOG";

    String MOBILE_NETWORK = "DOWNLOAD_VIA_MOBILE_NETWORK_DIALOG";
    String ERROR_SAVING_PREFERENCE = "ERROR_SAVING_PREFERENCE_DIALOG";
    String ERROR_PARSING_DATA = "ERROR_PARSING_DATA_DIALOG";
    String ERROR_LOGIN = "ERROR_LOGIN_DIALOG";

    String CHOOSE_LANGUAGE = "CHOOSE_LANGUAGE_DIALOG";

    String SUBSCRIPTION_PASSWORD = "SUBSCRIPTION_PASSWORD_DIALOG";

    String DEVICE_NOT_SUPPORTED = "DEVICE_NOT_SUPPORTED_DIALOG";

    String MARKET_NOT_AVAILABLE = "MARKET_NOT_AVAILABLE_DIALOG";

    String MARKET_NOT_SUPPORTED = "MARKET_NOT_SUPPORTED_DIALOG";

    String ALERT_RE_DOWNLOAD = "ALERT_RE_DOWNLOAD";

    /**
     * Tag for Archive date chooser dialog.
     */
    String ARCHIVE_DATE_CHOOSER = "ARCHIVE_DATE_CHOOSER";

    /**
     * Tag for Archive snippet preview dialog.
     */
    String ARCHIVE_SNIPPET_PREVIEW = "com.velrotor.reader.ARCHIVE_SNIPPET_PREVIEW";

    /**
     * Image gallery tag title.
     */
    String GALLERY_FRAGMENT = "com.reader.velrotor.gallery_fragment";

    String REGION_SLIDER_FRAGMENT = "com.velrotor.reader.region_slider_fragment";

    String PAGE_BAR_FRAGMENT = "com.velrotor.reader.page_bar_fragment";

    String SEARCH_RESULT_FRAGMENT = "com.velrotor.reader.SEARCH_RESULT_FRAGMENT";

    String SEARCH_NAVIGATION_BAR_FRAGMENT = "com.velrotor.reader.SEARCH_NAVIGATION_BAR_FRAGMENT";

    String CONTENT_FRAGMENT = "com.velrotor.reader.content_fragment";

    String ARTICLE_FRAGMENT = "com.velrotor.reader.article_fragment";

    String ARTICLE_GALLERY_DIALOG_FRAGMENT = "ARTICLE_GALLERY_DIALOG_FRAGMENT";

    String LOGIN_MESSAGE = "com.velrotor.reader.LOGIN_MESSAGE";

    String ARCHIVE_SEARCH_RESULTS = "com.velrotor.reader.ARCHIVE_SEARCH_RESULTS";

    /**
     * Unlike most entries, this value does not repeat the constant name.
     */
    String PAGE_VIEW = "SpreadView";

    String INSTALL_T2S = "INSTALL_T2S";

    String SAVE_FOLDER_ID = "SAVE_FOLDER_ID_DIALOG";
}
