package com.obdaro.android.common;

import org.joda.time.DateTimeZone;
import org.joda.time.tz.FixedDateTimeZone;
import org.joda.time.tz.Provider;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Joda time zone provider backed by the platform's java.util.TimeZone data, so Joda does not load
 * and compile its own zone files at startup. Named by a system property, so it needs a public
 * no-arg constructor. It must not call DateTimeZone.forID or forTimeZone, which ask the provider.
 */
public class FastDateTimeZoneProvider implements Provider {
    private static final String UTC_ID = "UTC";

    private final Set<String> mAvailableIds;

    public FastDateTimeZoneProvider() {
        Set<String> ids = new HashSet<String>();
        Collections.addAll(ids, TimeZone.getAvailableIDs());
        ids.add(UTC_ID);
        mAvailableIds = Collections.unmodifiableSet(ids);
    }

    @Override
    public DateTimeZone getZone(String id) {
        if (id == null || !mAvailableIds.contains(id)) {
            return null;
        }
        if (UTC_ID.equals(id)) {
            return DateTimeZone.UTC;
        }
        TimeZone zone = TimeZone.getTimeZone(id);
        if (!zone.useDaylightTime()) {
            int offset = zone.getRawOffset();
            return new FixedDateTimeZone(id, null, offset, offset);
        }
        return new PlatformDateTimeZone(zone);
    }

    @Override
    public Set<String> getAvailableIDs() {
        return mAvailableIds;
    }

    /**
     * A zone with daylight saving time. Transitions are found by scanning the platform offsets.
     */
    private static class PlatformDateTimeZone extends DateTimeZone {
        private static final long serialVersionUID = 1L;
        private static final long SCAN_STEP = 24L * 60 * 60 * 1000; // one day
        private static final long SCAN_LIMIT = 2 * 366 * SCAN_STEP;   // two years

        private final TimeZone mZone;

        PlatformDateTimeZone(TimeZone zone) {
            super(zone.getID());
            mZone = zone;
        }

        @Override
        public String getNameKey(long instant) {
            return mZone.getDisplayName(mZone.inDaylightTime(new Date(instant)), TimeZone.SHORT, Locale.US);
        }

        @Override
        public int getOffset(long instant) {
            return mZone.getOffset(instant);
        }

        @Override
        public int getStandardOffset(long instant) {
            return mZone.inDaylightTime(new Date(instant)) ? mZone.getOffset(instant) - mZone.getDSTSavings()
                    : mZone.getOffset(instant);
        }

        @Override
        public boolean isFixed() {
            return false;
        }

        @Override
        public long nextTransition(long instant) {
            int offset = getOffset(instant);
            for (long end = instant + SCAN_STEP; end - instant <= SCAN_LIMIT; end += SCAN_STEP) {
                if (getOffset(end) != offset) {
                    // The change lies in (end - SCAN_STEP, end]: narrow it to the millisecond.
                    long low = end - SCAN_STEP;
                    long high = end;
                    while (high - low > 1) {
                        long mid = low + (high - low) / 2;
                        if (getOffset(mid) == offset) {
                            low = mid;
                        } else {
                            high = mid;
                        }
                    }
                    return high;
                }
            }
            return instant;
        }

        @Override
        public long previousTransition(long instant) {
            int offset = getOffset(instant);
            for (long start = instant - SCAN_STEP; instant - start <= SCAN_LIMIT; start -= SCAN_STEP) {
                if (getOffset(start) != offset) {
                    // The last instant with the other offset lies in [start, start + SCAN_STEP).
                    long low = start;
                    long high = start + SCAN_STEP;
                    while (high - low > 1) {
                        long mid = low + (high - low) / 2;
                        if (getOffset(mid) == offset) {
                            high = mid;
                        } else {
                            low = mid;
                        }
                    }
                    return low;
                }
            }
            return instant;
        }

        @Override
        public boolean equals(Object object) {
            return object instanceof PlatformDateTimeZone && getID().equals(((PlatformDateTimeZone) object).getID());
        }

        @Override
        public int hashCode() {
            return getID().hashCode();
        }
    }
}
