// Stand-in for Google Analytics for Android v2 (com.google.analytics.tracking.android.GAServiceManager):
// the stand-in dispatches nothing, so the dispatch period is only logged.
package com.google.analytics.tracking.android;

import android.util.Log;

public class GAServiceManager {

    private static final GAServiceManager INSTANCE = new GAServiceManager();

    private GAServiceManager() {
    }

    public static GAServiceManager getInstance() {
        return INSTANCE;
    }

    public void setDispatchPeriod(int seconds) {
        Log.i(GoogleAnalytics.TAG, "setDispatchPeriod " + seconds);
    }
}
