package com.obdaro.android.mln.session.events;

import android.app.Activity;
import android.content.Context;

import com.obdaro.android.mln.session.EventRecorder;
import com.obdaro.android.mln.session.ReadableSessionInfo;
import com.google.common.base.Optional;

import java.lang.ref.WeakReference;

/**
 * Recorder that ignores every call; subclasses override what they need. Both attach and
 * startSession keep the application context, held weakly, for getContext.
 */
public abstract class BaseEventRecorder implements EventRecorder {

    private WeakReference<Context> wContext = new WeakReference<Context>(null);

    @Override
    public void attach(Context context, String appName, String appVersion) {
        keepContext(context);
    }

    @Override
    public void startSession(Context context, String appName, String appVersion, ReadableSessionInfo info) {
        keepContext(context);
    }

    @Override
    public void endSession(Context context, ReadableSessionInfo info) {
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onEvent(Event event) {
    }

    @Override
    public void onScreenChange(ReadableSessionInfo info, String screenName) {
    }

    /**
     * Absent until attach or startSession ran, or once the context has been collected.
     */
    protected Optional<Context> getContext() {
        return Optional.fromNullable(wContext.get());
    }

    private void keepContext(Context context) {
        if (context != null) {
            // The application context outlives the activity that started the session.
            wContext = new WeakReference<Context>(context.getApplicationContext());
        }
    }
}
