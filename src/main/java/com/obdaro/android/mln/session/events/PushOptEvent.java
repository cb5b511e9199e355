/*
 * Reports a change of push opt-in state as an application event with no value. Its label joins the
 * old and new state codes with an arrow.
 */
package com.obdaro.android.mln.session.events;

import com.obdaro.android.mln.session.EventConstants;
import com.google.common.base.Optional;

/**
 * The push opt-in status changed (PushUtils: 1 in, 2 out, 3 never asked). Labelled "old->new",
 * e.g. "3->1".
 */
public class PushOptEvent extends BaseEvent implements RecordableEvent {

    private final int mOriginalPushOptionState;
    private final int mNewPushOptionState;

    public PushOptEvent(long timestamp, int originalPushOptionState, int newPushOptionState) {
        super(timestamp);
        mOriginalPushOptionState = originalPushOptionState;
        mNewPushOptionState = newPushOptionState;
    }

    @Override
    public String getEventCategory() {
        return EventConstants.EVENT_CATEGORY_APPLICATION;
    }

    @Override
    public String getEventAction() {
        return EventConstants.EVENT_ACTION_PUSH_OPTION;
    }

    @Override
    public String getEventLabel() {
        // Neither int is checked against the known states, so any pair is labelled as given. For
        // example, 1 and 2 give "1->2", and equal states give "1->1".
        return mOriginalPushOptionState + "->" + mNewPushOptionState;
    }

    @Override
    public Optional<Long> getEventValue() {
        return Optional.absent();
    }
}
