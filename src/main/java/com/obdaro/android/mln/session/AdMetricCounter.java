package com.obdaro.android.mln.session;

/**
 * Ad counts of the current session, read by the ad policies.
 */
public interface AdMetricCounter {

    int getBannerAdRotations();

    int getInterstitialsViewed();
}
