/*
 * Holds one tracker's id and its sampling rate, as read from JSON.
 */
package com.obdaro.android.mln.session.google.analytics;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TrackerConfig {
    @JsonProperty("id")
    private String mTrackerId;
    @JsonProperty("sampling_rate")
    private String mSamplingRate;

    public String getTrackerId() {
        return mTrackerId;
    }

    /**
     * A missing or non-numeric rate falls back to 100. For example, "25" gives 25.0, and null
     * gives 100.0.
     */
    public double getSamplingRate() {
        try {
            return Double.parseDouble(mSamplingRate);
        } catch (Exception e) {
            return 100d;
        }
    }
}
