package com.obdaro.android.mln.session.google.analytics;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

/**
 * JSON Config type that wraps up a list of TrackerIds along with their sampling rates.
 */
public class TrackerGroup {
    /**
     * Shared by every recorder whose JSON failed to parse. Its close is not overridden, but it
     * loops over an empty tracker list and so does nothing.
     */
    static TrackerGroup EMPTY_GROUP = new TrackerGroup() {
        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public void setupTrackers(GoogleAnalytics instance, String appName, String appVersion, boolean restart){}

        @Override
        public void setApp(String appName, String appVersion) {}

        @Override
        public void trackView(String screenName) {}

        @Override
        public void trackEvent(String category, String action, String label, Long value) {}
    };
    private static final String TAG = TrackerGroup.class.getSimpleName();
    @JsonProperty("trackers")
    private List<TrackerConfig> mConfigs = Collections.emptyList();
    /**
     * Empty until setupTrackers runs. After that it is an immutable list with one Tracker per
     * entry in mConfigs, in the same order.
     */
    private List<Tracker> mGATrackers = Collections.emptyList();
    /**
     * Guards mGATrackers; a lock of its own, since setupTrackers replaces the list.
     */
    private final Object mLock = new Object();
    private WeakReference<GoogleAnalytics> mGAnalytics = new WeakReference<>(null);

    public void close() {
        synchronized (mLock) {
            for (Tracker tracker : mGATrackers) {
                tracker.close();
            }
        }
    }

    public List<TrackerConfig> getTrackers() {
        return mConfigs;
    }

    /**
     * This reflects built trackers, not configs, so it stays true until setupTrackers succeeds
     * with at least one config. The recorder checks it before sending anything.
     */
    public boolean isEmpty() {
        synchronized (mLock) {
            return mGATrackers.isEmpty();
        }
    }

    public void setApp(final String appName, final String appVersion) {
        synchronized (mLock) {
            for(Tracker tracker : mGATrackers) {
                tracker.setAppName(appName);
                tracker.setAppVersion(appVersion);
            }
        }
    }

    /**
     * Stores an immutable copy, so later changes to the caller's list do not affect the configs.
     * The live trackers change only on the next setupTrackers call.
     */
    public void setTrackers(final List<TrackerConfig> trackers) {
        mConfigs = ImmutableList.copyOf(trackers);
    }

    /**
     * Each call rebuilds the whole tracker list from mConfigs. It asks the instance for each
     * tracker id, then applies the sample rate, app name and version. The null check runs before
     * the lock is taken.
     */
    public void setupTrackers(final GoogleAnalytics instance, final String appName, final String appVersion, final boolean restart) {
        Log.d(TAG, "Setup Trackers Called!");
        Preconditions.checkNotNull(instance);
        synchronized (mLock) {
            // Only a weak reference to the instance is kept, and it is replaced only when a
            // different instance is passed.
            if (!instance.equals(mGAnalytics.get())) {
                mGAnalytics = new WeakReference<>(instance);
            }
            final ImmutableList.Builder<Tracker> builder = ImmutableList.builder();
            for(TrackerConfig config : mConfigs) {
                final Tracker tracker = instance.getTracker(config.getTrackerId());
                // With restart, the tracker is flagged to start a new session on its next hit.
                // Otherwise it keeps its current session.
                if (restart) {
                    tracker.setStartSession(true);
                    Log.d(TAG, "[Re]Starting new session on tracker " + config.getTrackerId() + " for " + appName + "/" + appVersion);
                } else {
                    Log.d(TAG, "Restoring tracker " + config.getTrackerId() + " for " + appName + "/" + appVersion);
                }
                tracker.setSampleRate(config.getSamplingRate());
                tracker.setAppName(appName);
                tracker.setAppVersion(appVersion);
                builder.add(tracker);
            }
            // The new list is built fully before being assigned inside the lock. Other methods
            // therefore see either the old list or the complete new one.
            mGATrackers = builder.build();
        }
    }

    public void trackEvent(String category, String action, String label, Long value) {
        synchronized (mLock) {
            for (Tracker tracker : mGATrackers) {
                tracker.sendEvent(category, action, label, value);
            }
        }
    }

    public void trackView(String screenName) {
        synchronized (mLock) {
            for (Tracker tracker : mGATrackers) {
                tracker.sendView(screenName);
            }
        }
    }
}
