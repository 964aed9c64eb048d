/*
 * Shared key strings, almost all under the com.velrotor.reader namespace, plus one int identifier.
 * As interface fields they are implicitly public static final compile-time constants, so their
 * values are copied into the classes that use them, and changing one needs those classes rebuilt.
 * All values differ from one another, so any of them can sit in the same key-value map without
 * overwriting each other. Changing a value stops old entries stored under the previous value from
 * being found.
 */
package com.velrotor.reader.activityhelper;

public interface Keys {
    /**
     * The value is namespaced under model.content, deeper than the other keys.
     */
    String EDITION = "com.velrotor.reader.model.content.edition";

    String TITLE = "com.velrotor.reader.title";
    String MESSAGE = "com.velrotor.reader.message";
    String NEGATIVE_ID = "com.velrotor.reader.negative_id";
    String POSITIVE_ID = "com.velrotor.reader.positive_id";
    String STYLE = "com.velrotor.reader.style";
    String THEME = "com.velrotor.reader.theme";
    String IS_DIALOG = "com.velrotor.reader.is_dialog";
    String CANCELABLE = "com.velrotor.reader.cancelable";

    String ICON_ID = "com.velrotor.reader.icon_id";


    String HIT_ZONE_INDICATOR = "com.velrotor.reader.show_hit_zone_indicator";
    String SHOW_TITLE = "com.velrotor.reader.show_title";

    String INTENT_ACTION_OPEN = "com.velrotor.reader.open";
    String CUSTOMER_PREFIX = "com.velrotor.reader.customer_prefix";
    String PROVISIONAL = "com.velrotor.reader.provisional";
    String CATALOG = "com.velrotor.reader.catalog";
    String SECTION = "com.velrotor.reader.section";
    String PAGE = "com.velrotor.reader.page";
    String ARTICLE = "com.velrotor.reader.article";

    String URI_TARGET_PACKAGE = "com.velrotor.reader.uri.target.package";
    String URI_TARGET_CUSTOMER = "com.velrotor.reader.uri.target.customer";
    String URI_TARGET_PROVISIONAL = "com.velrotor.reader.uri.target.provisional";

    String REVERSE_GALLERY = "com.velrotor.reader.reverse_gallery";

    String BILLING_SUPPORTED = "com.velrotor.reader.billing_supported";
    String DAY = "com.velrotor.reader.day";
    String MONTH = "com.velrotor.reader.month";
    String YEAR = "com.velrotor.reader.year";

    String MESSAGE_ID = "com.velrotor.reader.message_id";
    String LINK = "com.velrotor.reader.link";
    String LINK_FALLBACK = "com.velrotor.reader.link_fallback";
    String URL = "com.velrotor.reader.url";
    String ARTICLE_REF_ID = "com.velrotor.reader.article_refid";
    String FOLDER_ID = "com.velrotor.reader.folder_id";
    String SECTION_OBJECT = "com.velrotor.reader.section_object";
    String PASSWORD = "com.velrotor.reader.password";
    String STARTING = "com.velrotor.reader.starting";
    String SHOW_ACTION_BAR = "com.velrotor.reader.show_action_bar";
    String ARTICLE_SHOW_FULLSCREEN_BUTTON = "com.velrotor.reader.article.show.fullscreen.button";
    String LAYOUT_VALUE = "com.velrotor.reader.layout_value";
    String LAYOUT_ITEM_VALUE = "com.velrotor.reader.item.layout_value";

    String HEIGHT = "com.velrotor.reader.height";
    String WIDTH = "com.velrotor.reader.width";

    String TIME = "com.velrotor.reader.time";
    String TITLE_ID = "com.velrotor.reader.title_id";
    String KIOSK_START_DATE = "com.velrotor.reader.kiosk_start_date";
    String KIOSK_TAB_NUMBER = "com.velrotor.reader.kiosk_tab_number";
    /**
     * The value uses the shorter com.velrotor prefix, not com.velrotor.reader.
     */
    String STRUCTURE_FIRST_START = "com.velrotor.structure_first_start";

    String IMAGE_CONTAINER = "com.velrotor.reader.image_container";

    String SHOWING_PROGRESS = "com.velrotor.reader.showing_progress";

    String PARENT_ACTIVITY_CLASS_NAME = "com.velrotor.reader.class_name";

    /**
     * The value's suffix is upper case, unlike most keys, and lookups must match it exactly.
     */
    String WAIT_TIME = "com.velrotor.reader.WAIT_TIME";
    String SCROLL = "com.velrotor.reader.scroll";

    String DIALOG_TAG = "com.velrotor.reader.dialog_tag";
    String ACTION_BAR_TITLE = "com.velrotor.reader.action_bar_title";
    /**
     * Unlike its neighbours, the value has no namespace prefix.
     */
    String SHOW_SEARCH_RESULT = "show_search_result";
    String QUERY = "com.velrotor.reader.query";
    String SPREAD_SEARCH = "com.velrotor.reader.SPREAD_SEARCH";

    String SOFTWARE_LAYER = "com.velrotor.reader.software_layer";
    String TEXT_SIZE = "com.velrotor.reader.text_size";

    String IS_STARTED_FROM_NOTIFICATION = "com.velrotor.reader.is_started_from_notification";
    String PUSH_NOTIFICATION_MESSAGE = "com.velrotor.reader.push_notification_message";

    String SUBSCRIPTION_MESSAGE = "com.velrotor.reader.subscription_message";

    String ARCHIVE_RESULT_LIST = "com.velrotor.reader.archive_result_list";

    String SEARCH_LOCAL = "com.velrotor.reader.search.local";
    String SEARCH_RESULT = "com.velrotor.reader.search_archive_result";
    String SEARCH_RESULT_SET = "com.velrotor.reader.search_result_set";
    String SELECTED_CATEGORY = "com.velrotor.reader.selected_category";
    String SELECTED_POSITION = "com.velrotor.reader.selected_position";
    /**
     * The only non-string member; its number has no meaning beyond being a fixed identifier.
     */
    int GOOGLE_CLOUD_NOTIFICATION_ID = 1337;

    String ACTIVITY_RESULT = "com.velrotor.reader.activity.result";

    String PAGE_WATCHED_IN_PORTRAIT = "com.velrotor.reader.page_watched_in_portrait";
    String PAGE_BAR_BOTTOM = "com.velrotor.reader.page_bar_bottom";
    String BOOKMARKS_SYNC_TIME = "com.velrotor.reader.bookmarks_sync_time";
    String HAS_ARTICLES = "com.velrotor.reader.has_article";
    String IS_PAGE_BAR_SHOWING = "com.velrotor.reader.is_page_bar_showing";
    String TITLE_VIEW_ID = "com.velrotor.reader.title_view_id";
    String AD_SHOWN = "com.velrotor.reader.ad_shown";

    /**
     * These three values are bare words with no prefix, so they rely on not meeting an identical
     * key from elsewhere in the same map.
     */
    String RESULT_COUNT = "result_count";
    String RESULT_FOUND = "result_found";
    String ROW_FOUND = "row_found";

    /**
     * Prefix is com.velrotor rather than com.velrotor.reader, as with STRUCTURE_FIRST_START.
     */
    String IS_ARCHIVE_ENABLED = "com.velrotor.is_archive_enable";
    /**
     * The value ends in "_false" while the constant's name does not; code must use the value as
     * written.
     */
    String OVERRIDE_LANDSCAPE = "com.velrotor.reader.fragments.override_landscape_false";

    String RSS_LIST_ITEM = "com.velrotor.reader.fragments.rss_list_item";

}
