// Stand-in for Google Analytics for Android v2 (com.google.analytics.tracking.android.Tracker).
// Nothing is sent anywhere: each event and view is written to the log and kept as a hit (a map of
// trackingId, hitType "event" or "view", category, action, label, value or screen, appName,
// appVersion, sampleRate, and startSession "true" on the first hit after setStartSession(true)),
// readable through getSentHits(), so a run or a test can see it.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final List<Map<String, String>> sSentHits = new ArrayList<Map<String, String>>();

    private final GoogleAnalytics mAnalytics;
    private final String mTrackingId;
    private boolean mStartSession = false;
    private double mSampleRate = 100d;
    private String mAppName;
    private String mAppVersion;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        mTrackingId = trackingId;
    }

    String getTrackingId() {
        return mTrackingId;
    }

    public synchronized void setStartSession(boolean startSession) {
        mStartSession = startSession;
    }

    public synchronized void setSampleRate(double sampleRate) {
        mSampleRate = sampleRate;
    }

    public synchronized void setAppName(String appName) {
        mAppName = appName;
    }

    public synchronized void setAppVersion(String appVersion) {
        mAppVersion = appVersion;
    }

    public void sendEvent(String category, String action, String label, Long value) {
        final Map<String, String> hit = newHit("event");
        hit.put("category", category);
        hit.put("action", action);
        hit.put("label", label);
        hit.put("value", value == null ? null : value.toString());
        send(hit);
    }

    public void sendView(String screen) {
        final Map<String, String> hit = newHit("view");
        hit.put("screen", screen);
        send(hit);
    }

    public void close() {
        Log.i(GoogleAnalytics.TAG, "Tracker " + mTrackingId + " closed");
        mAnalytics.closeTracker(this);
    }

    /**
     * Every hit sent so far by any tracker, oldest first.
     */
    public static List<Map<String, String>> getSentHits() {
        synchronized (sSentHits) {
            return new ArrayList<Map<String, String>>(sSentHits);
        }
    }

    private synchronized Map<String, String> newHit(String hitType) {
        final Map<String, String> hit = new LinkedHashMap<String, String>();
        hit.put("trackingId", mTrackingId);
        hit.put("hitType", hitType);
        hit.put("appName", mAppName);
        hit.put("appVersion", mAppVersion);
        hit.put("sampleRate", Double.toString(mSampleRate));
        if (mStartSession) {
            hit.put("startSession", "true");
            mStartSession = false;
        }
        return hit;
    }

    private static void send(Map<String, String> hit) {
        Log.i(GoogleAnalytics.TAG, "Hit " + hit);
        synchronized (sSentHits) {
            sSentHits.add(hit);
        }
    }
}
