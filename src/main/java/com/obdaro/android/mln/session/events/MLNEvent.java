package com.obdaro.android.mln.session.events;

import com.obdaro.android.common.ModifiableURL;

/**
 * An event that MLNMetricRecorder reports to the metrics web service.
 */
public interface MLNEvent extends Event {

    /**
     * Fills this event's placeholders in the metrics URL.
     */
    void applyToUrl(ModifiableURL url);
}
