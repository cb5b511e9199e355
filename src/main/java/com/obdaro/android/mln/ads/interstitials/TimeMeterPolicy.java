/*
 * Allows an interstitial once a set number of minutes has passed since the last show, but only
 * after at least one article has been viewed in the session. The next allowed time is computed
 * lazily and cached until the last show time changes.
 */
package com.obdaro.android.mln.ads.interstitials;

import android.util.Log;

import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.common.DataUtils;
import com.google.common.base.Preconditions;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;

public class TimeMeterPolicy extends InterstitialMeterPolicy {

    private static final String TAG = TimeMeterPolicy.class.getSimpleName();
    public static final String TYPE = "TIME_METER";

    private Period timeout;
    private DateTime mNextPossibleShow;

    public TimeMeterPolicy(String policyData) {
        Preconditions.checkNotNull(policyData);
        int minutesTimeout = DataUtils.quietlyParseInteger(policyData, 0);
        // Zero, negative or unparseable data leaves timeout unset.
        if (minutesTimeout > 0) {
            timeout = Period.minutes(minutesTimeout);
        }
    }

    @Override
    public void setLastShow(DateTime time) {
        super.setLastShow(time);
        // Clearing the cache makes the next shouldShow recompute the next allowed time from the
        // new last show.
        mNextPossibleShow = null;
    }

    @Override
    public boolean shouldShow(MLNSession session) {
        Preconditions.checkNotNull(session);
        boolean trigger = false;
        if (mNextPossibleShow == null) {
            mNextPossibleShow = mLastShown.plus(timeout);
            Log.d(TAG, "Calculated next show: " + mNextPossibleShow.toString());
        }

        final int articleViews = session.getArticlesViewed();

        if (mNextPossibleShow == null || mClock == null || articleViews == 0) {
            Log.d(TAG, "Next show: " + mNextPossibleShow
                    + " clock:" + mClock + " session views:" + articleViews);
            trigger = false;
        } else {
            DateTime now = mClock.now().toDateTime(DateTimeZone.UTC);
            // Example: a last show at 10:00 with a 30-minute timeout gives 10:30; at exactly 10:30
            // this is false, and at 10:31 it is true.
            trigger = mNextPossibleShow.isBefore(now);
            Log.d(TAG, "trigger value is:" + trigger);
        }

        return trigger;
    }


}
