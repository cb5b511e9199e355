/*
 * A recordable content event for a page opened in the in-app browser. The page url is stored at
 * construction and returned as the label, and the timestamp is passed on to BaseEvent.
 */
package com.obdaro.android.mln.session.events;

import com.obdaro.android.mln.session.EventConstants;
import com.google.common.base.Optional;

/**
 * A web page was opened in the in-app browser; labelled by its address.
 */
public class WebPageViewedEvent extends BaseEvent implements RecordableEvent {

    private final String mUrl;

    public WebPageViewedEvent(String url, long timestamp) {
        super(timestamp);
        mUrl = url;
    }

    @Override
    public String getEventCategory() {
        return EventConstants.EVENT_CATEGORY_CONTENT;
    }

    @Override
    public String getEventAction() {
        return EventConstants.EVENT_ACTION_WEB_PAGE_VIEWED;
    }

    @Override
    public String getEventLabel() {
        // The url is returned exactly as the constructor got it, with no check, so a null url
        // gives a null label.
        return mUrl;
    }

    @Override
    public Optional<Long> getEventValue() {
        return Optional.absent();
    }
}
