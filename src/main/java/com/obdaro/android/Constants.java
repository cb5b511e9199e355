package com.obdaro.android;

/**
 * Collection of constants that are commonly used across the application.
 * These statics should not change during the life of the running app.
 */
public class Constants {
    public static final String WEBSERVICE_VERSION = "3";
    public static final String SETTINGS_RESOURCE_URL_FORMAT = "http://settings.appvendor.example/%1$s/4000/android/settings.gz";
    public static final String TEST_MODE_APP_ID = "1042";
    public static final String DEFAULT_SUPPORT_EMAIL = "support@appvendor.example";
    public static final String IMAGE_CACHE_PATH = "mln-images/cache";
    /**
     * Products are computed in int before widening to long; 24 * 60 * 60 * 1000 = 86,400,000 still
     * fits, but much longer spans would not.
     */
    public static final long ALERT_MAX_AGE_MSEC = 2 * 60 * 60 * 1000; // 2 hours
    public static final long BADGE_MAX_AGE_MSEC = 24 * 60 * 60 * 1000; // 24 hours
    /**
     * Takes four positional string arguments, %1$s through %4$s.
     */
    public static final String USER_AGENT_FORMAT = "Mozilla/5.0 (Android; %1$s; %2$s) MLN/%3$s (%4$s)";

}
