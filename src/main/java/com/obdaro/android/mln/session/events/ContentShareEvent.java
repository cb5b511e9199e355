/*
 * Reports a share through the Android share chooser as an application-category analytics event.
 * The shared address is the label, and the event has no numeric value.
 */
package com.obdaro.android.mln.session.events;

import com.obdaro.android.mln.session.EventConstants;
import com.google.common.base.Optional;

/**
 * Content was shared through the Android share chooser; labelled by its address.
 */
public class ContentShareEvent extends BaseEvent implements RecordableEvent {

    /**
     * Not checked in the constructor, so a null address is handed on unchanged as the label.
     */
    private final String mContentUrl;

    public ContentShareEvent(String contentUrl, long timestamp) {
        super(timestamp);
        mContentUrl = contentUrl;
    }

    @Override
    public String getEventCategory() {
        return EventConstants.EVENT_CATEGORY_APPLICATION;
    }

    @Override
    public String getEventAction() {
        return EventConstants.EVENT_ACTION_SHARE_VIA_ANDROID;
    }

    @Override
    public String getEventLabel() {
        return mContentUrl;
    }

    /**
     * A share has no number to go with it, so no value is reported.
     */
    @Override
    public Optional<Long> getEventValue() {
        return Optional.absent();
    }
}
