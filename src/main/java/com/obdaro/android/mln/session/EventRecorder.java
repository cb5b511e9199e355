package com.obdaro.android.mln.session;

import android.app.Activity;
import android.content.Context;

import com.obdaro.android.mln.session.events.Event;

/**
 * Receives every session call that MLNSession dispatches. Extension recorders loaded by class name
 * implement this too.
 */
public interface EventRecorder {

    /**
     * Joins a session that is already running, e.g. one restored after the process was restarted.
     */
    void attach(Context context, String appName, String appVersion);

    void startSession(Context context, String appName, String appVersion, ReadableSessionInfo info);

    void endSession(Context context, ReadableSessionInfo info);

    void onActivityCreated(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivityDestroyed(Activity activity);

    void onEvent(Event event);

    void onScreenChange(ReadableSessionInfo info, String screenName);
}
