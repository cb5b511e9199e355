package com.obdaro.android.mln.session.events;

import com.google.common.base.Objects;

/**
 * An event stamped with the time it happened, in epoch milliseconds.
 */
public abstract class BaseEvent implements Event {

    protected long mTimestamp;

    public BaseEvent(long timestamp) {
        mTimestamp = timestamp;
    }

    /**
     * CrittercismRecorder attaches this text to crash reports.
     */
    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("timestamp", mTimestamp)
                .toString();
    }
}
