package com.obdaro.android.mln.session;

import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

/**
 * Read-only view of a session. Dates are UTC wall-clock values.
 */
public interface ReadableSessionInfo {

    Duration getDuration();

    LocalDateTime getStartDate();

    LocalDateTime getEndDate();

    /**
     * The session before this one, or null if there was none.
     */
    ReadableSessionInfo getLastSession();

    double getLatitude();

    double getLongitude();

    String getSessionId();

    boolean isClosed();
}
