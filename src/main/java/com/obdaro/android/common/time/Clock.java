package com.obdaro.android.common.time;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

/**
 * Source of the current time. Sessions, events and ad policies read the time through a Clock so
 * that a test can substitute its own.
 */
public abstract class Clock {

    private static final Clock SYSTEM_CLOCK = new Clock() {
        @Override
        public long timestamp() {
            return System.currentTimeMillis();
        }
    };

    public static Clock systemClock() {
        return SYSTEM_CLOCK;
    }

    /**
     * Milliseconds since the epoch.
     */
    public abstract long timestamp();

    /**
     * The current time as a UTC wall-clock value, so that toDateTime(DateTimeZone.UTC) gives back
     * the millis of timestamp().
     */
    public LocalDateTime now() {
        return new LocalDateTime(timestamp(), DateTimeZone.UTC);
    }
}
