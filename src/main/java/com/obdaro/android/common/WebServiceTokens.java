/*
 * Placeholder names, each an upper-case word between underscores, that stand in static resource
 * text for runtime values, followed by fallback values for when such data is unknown and the
 * User-Agent header name.
 */
package com.obdaro.android.common;

/**
 * Common web service tokens located in static resources that get replaced at runtime
 */
public interface WebServiceTokens {
    String TIMESTAMP_TOKEN = "_TIMESTAMP_";
    String CLICK_TYPE_ID_TOKEN = "_CLICK_TYPE_ID_";
    String DEVICE_TYPE_ID_TOKEN = "_DEVICE_TYPE_ID_";
    String DEVICE_DESC_TOKEN = "_DEVICE_DESC_";
    String DEVICE_VERSION_TOKEN = "_DEVICE_VERSION_";
    String APP_VERSION_TOKEN = "_APP_VERSION_";
    String DEVICE_UUID_TOKEN = "_DEVICE_UUID_";
    String PHONE_NUMBER_TOKEN = "_PHONE_NUMBER_";
    String LINK_ID_TOKEN = "_LINK_ID_";
    String ARTICLE_SUMMARY_TOKEN = "_ARTICLE_SUMMARY_";
    String ARTICLE_TITLE_TOKEN = "_ARTICLE_TITLE_";
    String EMAIL_TOKEN = "_EMAIL_";
    String CATEGORY_ID_TOKEN = "_CATEGORY_ID_";
    String SUBCATEGORY_ID_TOKEN = "_SUBCATEGORY_ID_";
    String SELECTED_CATEGORY_TOKEN = "_SELECTED_CATEGORY_";
    String LATITUDE_TOKEN = "_LATITUDE_";
    String LONGITUDE_TOKEN = "_LONGITUDE_";
    String DEFAULT_POSTAL_CODE_TOKEN = "_DEFAULT_POSTAL_CODE_";
    String POSTAL_CODE_TOKEN = "_POSTAL_CODE_";
    String ARTICLE_IMAGE_TOKEN = "_ARTICLE_IMAGE_";
    String ARTICLE_LINK_TOKEN = "_ARTICLE_LINK_";
    String AD_TYPE_ID_TOKEN = "_AD_TYPE_ID_";
    String AD_STATUS_TOKEN = "_AD_STATUS_";
    String AD_ID_TOKEN = "_AD_ID_";
    String AD_NETWORK_ID_TOKEN = "_AD_NETWORK_ID_";
    String AD_TYPE_STRING_TOKEN = "_AD_TYPE_STRING_";
    String AD_HASH_TOKEN = "_AD_HASH_";
    String LAST_RUN_ID_TOKEN = "_LAST_RUN_ID_";
    String LAST_SECONDS_TOKEN = "_LAST_SECONDS_";
    String LAST_LATITUDE_TOKEN = "_LAST_LATITUDE_";
    String LAST_LONGITUDE_TOKEN = "_LAST_LONGITUDE_";
    String RUN_ID_TOKEN = "_RUN_ID_";

    /* Default Settings */
    String ANDROID_PHONE_TYPE = "1";
    String NOT_AN_ARTICLE_ARTICLE_TITLE = "";
    String DEFAULT_ARTICLE_TITLE = "Unknown";
    /**
     * Category and subcategory both fall back to id "0".
     */
    String DEFAULT_CAT_ID = "0";
    String DEFAULT_SUBCAT_ID = "0";
    /**
     * -999 lies outside latitude's -90 to 90 and longitude's -180 to 180, so the default cannot
     * pass for a real coordinate.
     */
    String DEFAULT_LAT_LNG = "-999";
    /**
     * The unknown postal code reuses the same -999 marker.
     */
    String UNKNOWN_DEFAULT_POSTAL_CODE = "-999";
    /**
     * This and the three values below each default to "-1".
     */
    String BACKFILL_CLICK_TYPE = "-1";
    String BACKFILL_ADAGOGO_ID = "-1";
    String UNKNOWN_LAST_RUNID = "-1";
    String UNKNOWN_LAST_SECONDS = "-1";
    /**
     * Header name that NetworkUtils.getHttpConnection sets on each connection it opens.
     */
    String USER_AGENT_PROPERTY = "User-Agent";
}
