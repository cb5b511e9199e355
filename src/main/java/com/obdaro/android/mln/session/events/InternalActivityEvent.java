package com.obdaro.android.mln.session.events;

import com.google.common.base.Objects;

/**
 * Something the app did on its own, for the debug log only: not reported to analytics or crash
 * metadata.
 */
public class InternalActivityEvent extends BaseEvent {

    private final String mContext;
    private final String mDescription;

    public InternalActivityEvent(String context, String description, long timestamp) {
        super(timestamp);
        mContext = context;
        mDescription = description;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("timestamp", mTimestamp)
                .add("context", mContext)
                .add("description", mDescription)
                .toString();
    }
}
