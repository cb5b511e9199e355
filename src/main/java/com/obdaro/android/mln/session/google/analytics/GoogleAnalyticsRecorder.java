/*
 * Forwards session events and screen changes to a configurable set of Google Analytics trackers.
 * The constructor parses a JSON tracker list into a TrackerGroup. Either attach or startSession
 * must then run setup, which builds the live trackers. Until that happens the group reports itself
 * empty, so events are dropped. endSession closes every tracker in the group.
 */
package com.obdaro.android.mln.session.google.analytics;

import android.content.Context;
import android.util.Log;

import com.obdaro.android.common.DataUtils;
import com.obdaro.android.mln.session.ReadableSessionInfo;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.RecordableEvent;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.common.base.Optional;

public class GoogleAnalyticsRecorder extends BaseEventRecorder {

    private static final String TAG = GoogleAnalyticsRecorder.class.getSimpleName();
    private static final boolean DEBUG = false;
    private GoogleAnalytics mGAInstance;
    private TrackerGroup mTrackerGroup;

    /**
     * If the JSON cannot be parsed, the exception is swallowed and the field stays null. The check
     * below then installs the shared EMPTY_GROUP, whose methods all do nothing.
     */
    public GoogleAnalyticsRecorder(final String configJson) {
        final ObjectMapper mapper = DataUtils.getObjectMapper();
        try {
            mTrackerGroup = mapper.readValue(configJson, TrackerGroup.class);
        }
        catch (Exception e) {}
        if (mTrackerGroup == null) {
            Log.d(TAG, "Did not find any Google Analytics trackers.");
            mTrackerGroup = TrackerGroup.EMPTY_GROUP;
        }
    }

    /**
     * Attaching rebuilds the trackers without flagging a new session (restart is false).
     */
    @Override
    public void attach(Context context, String appName, String appVersion) {
        setup(context, appName, appVersion, false);
    }

    /**
     * Closes the trackers but keeps the group, so a later startSession can rebuild them.
     */
    @Override
    public void endSession(final Context context, final ReadableSessionInfo info) {
        mTrackerGroup.close();
    }

    @Override
    public void onEvent(Event event) {

        // Only RecordableEvent carries the category, action, label and value that the trackers
        // need. Any other event is ignored.
        if (!(event instanceof RecordableEvent)) {
            return;
        }

        RecordableEvent rEvent = (RecordableEvent) event;
        String eCat = rEvent.getEventCategory();
        String eAction = rEvent.getEventAction();
        String eLabel = rEvent.getEventLabel();
        Optional<Long> eValue = rEvent.getEventValue();

        // An absent Optional value is sent as null. For example, Optional.of(5L) sends 5, and
        // Optional.absent() sends null.
        if(!mTrackerGroup.isEmpty()) {
            mTrackerGroup.trackEvent(eCat, eAction, eLabel, eValue.isPresent() ? eValue.get() : null);
        }
    }

    @Override
    public void onScreenChange(final ReadableSessionInfo info, final String screenName) {
        if(!mTrackerGroup.isEmpty()) {
            mTrackerGroup.trackView(screenName);
        }
    }

    private void setup(Context context, String appName, String appVersion, boolean restart) {
        Context appContext = context.getApplicationContext();
        // The GoogleAnalytics instance and the dispatch period of 60 are set only on the first
        // setup. Later calls reuse the cached instance.
        if (mGAInstance == null) {
            mGAInstance = GoogleAnalytics.getInstance(appContext);
            GAServiceManager.getInstance().setDispatchPeriod(60);
        }
        mTrackerGroup.setupTrackers(mGAInstance, appName, appVersion, restart);
    }

    /**
     * Unlike attach, this passes restart true, so each rebuilt tracker is told to start a new
     * session.
     */
    @Override
    public void startSession(Context context, String appName, String appVersion,
                             final ReadableSessionInfo info) {
        setup(context, appName, appVersion, true);
    }
}
