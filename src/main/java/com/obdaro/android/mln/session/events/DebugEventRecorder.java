/*
 * Logs each EventRecorder call at debug level under the class's simple name. It builds on
 * BaseEventRecorder, so attach and startSession still keep the context. Activity calls print the
 * activity's simple class name, events print their toString, and session calls print the session
 * id.
 */
package com.obdaro.android.mln.session.events;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.obdaro.android.mln.session.ReadableSessionInfo;

/**
 * Writes every session call to the log.
 */
public class DebugEventRecorder extends BaseEventRecorder {
    private static final String TAG = DebugEventRecorder.class.getSimpleName();

    @Override
    public void attach(Context context, String appName, String appVersion) {
        super.attach(context, appName, appVersion);
        Log.d(TAG, "Attached to " + appName + " " + appVersion);
    }

    @Override
    public void startSession(Context context, String appName, String appVersion, ReadableSessionInfo info) {
        super.startSession(context, appName, appVersion, info);
        // Reads info.getSessionId, so a null info throws here, after super has already kept the
        // context.
        Log.d(TAG, "Session started: " + info.getSessionId() + " for " + appName + " " + appVersion);
    }

    /**
     * Unlike attach and startSession it skips super, whose endSession does nothing. info must not
     * be null, since its id and duration are read.
     */
    @Override
    public void endSession(Context context, ReadableSessionInfo info) {
        Log.d(TAG, "Session ended: " + info.getSessionId() + " after " + info.getDuration());
    }

    @Override
    public void onActivityCreated(Activity activity) {
        // getSimpleName drops the package, so activities with the same simple name in different
        // packages log alike.
        Log.d(TAG, "Created: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(TAG, "Started: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(TAG, "Resumed: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d(TAG, "Paused: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d(TAG, "Stopped: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(TAG, "Destroyed: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onEvent(Event event) {
        // The text comes from the event's own toString. An OpenArticleEvent, for example, logs its
        // timestamp, category, subcategory and link.
        Log.d(TAG, "Event: " + event);
    }

    @Override
    public void onScreenChange(ReadableSessionInfo info, String screenName) {
        Log.d(TAG, "Screen: " + screenName + " in session " + info.getSessionId());
    }
}
