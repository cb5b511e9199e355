package com.obdaro.android.mln.application;

import android.content.Intent;
import android.os.Bundle;

import com.obdaro.android.mln.frontpage.LoadingActivity;
import com.obdaro.android.mln.session.MLNSession;

/**
 * A screen that belongs to the current session. Its lifecycle is reported to the session. When the
 * session has been idle too long, the screen ends the session, starts the app again from
 * LoadingActivity and finishes; isExpiring() then tells subclasses to skip their own work.
 */
public class ExpirableActivity extends MLNBaseActivity {
    private boolean mIsExpiring = false;

    public MLNSession getSession() {
        return MLNSession.getExistingInstance(this);
    }

    public boolean isExpiring() {
        return mIsExpiring;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final MLNSession session = getSession();
        if (session.isExpired()) {
            expire(session);
        } else {
            session.recordActivityCreated(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!mIsExpiring) {
            getSession().recordActivityStarted(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        final MLNSession session = getSession();
        if (!mIsExpiring && session.isExpired()) {
            expire(session);
        }
        if (!mIsExpiring) {
            session.recordActivityResumed(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!mIsExpiring) {
            final MLNSession session = getSession();
            session.recordActivityPaused(this);
            session.queueStore(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!mIsExpiring) {
            getSession().recordActivityStopped(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!mIsExpiring) {
            getSession().recordActivityDestroyed(this);
        }
    }

    /**
     * Ends the session, clears the task and starts over at the launcher.
     */
    private void expire(MLNSession session) {
        mIsExpiring = true;
        session.end(this);
        session.queueStore(this);
        final Intent intent = new Intent(this, LoadingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
