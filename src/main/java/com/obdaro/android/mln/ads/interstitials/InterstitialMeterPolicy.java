/*
 * Base for interstitial display policies: by default it prepares ads but never shows them, and it
 * tracks the last show time and a clock for subclasses to use. Recording a show logs an event on
 * the session and updates the last show time.
 */
package com.obdaro.android.mln.ads.interstitials;

import com.obdaro.android.common.time.Clock;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.InterstitialEvent;
import com.google.common.base.Preconditions;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public abstract class InterstitialMeterPolicy {

    /**
     * The epoch in UTC, used as the last show time until one is set.
     */
    private DateTime NEVER_DATE = new DateTime(0, DateTimeZone.UTC);
    protected Clock mClock;
    protected DateTime mLastShown = NEVER_DATE;


    public void onShown(MLNSession session, DateTime time) {
        final Clock clock = session.getClock();
        InterstitialEvent event = new InterstitialEvent(clock.timestamp());
        session.recordEvent(event);
        setLastShow(time);
    }

    public final void setClock(Clock clock) {
        this.mClock = clock;
    }


    public void setLastShow(DateTime time) {
        Preconditions.checkNotNull(time);
        mLastShown = time;
    }

    boolean shouldPrepare() {
        return true;
    }

    public boolean shouldShow(MLNSession session) {
        return false;
    }
}
