// Stand-in for Google Analytics for Android v2 (com.google.analytics.tracking.android.GoogleAnalytics):
// hands out one Tracker per tracking id. Nothing is sent anywhere: see Tracker.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {

    static final String TAG = "GoogleAnalyticsStandIn";

    private static GoogleAnalytics sInstance;

    private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * The tracker for the id; the same one until it is closed.
     */
    public synchronized Tracker getTracker(String trackingId) {
        Tracker tracker = mTrackers.get(trackingId);
        if (tracker == null) {
            Log.i(TAG, "New tracker " + trackingId);
            tracker = new Tracker(this, trackingId);
            mTrackers.put(trackingId, tracker);
        }
        return tracker;
    }

    synchronized void closeTracker(Tracker tracker) {
        if (mTrackers.get(tracker.getTrackingId()) == tracker) {
            mTrackers.remove(tracker.getTrackingId());
        }
    }
}
