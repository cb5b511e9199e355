package com.obdaro.android.mln.session.events;

import com.google.common.base.Optional;

/**
 * An event that analytics recorders report as category, action, label and optional value; the
 * strings come from EventConstants.
 */
public interface RecordableEvent extends Event {

    String getEventCategory();

    String getEventAction();

    String getEventLabel();

    Optional<Long> getEventValue();
}
