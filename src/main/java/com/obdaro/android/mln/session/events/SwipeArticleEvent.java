/*
 * Reports a swipe to another article as a navigation event with the fixed user-click label and no
 * value. It holds only its timestamp, so swipes differ only in time.
 */
package com.obdaro.android.mln.session.events;

import com.obdaro.android.mln.session.EventConstants;
import com.google.common.base.Optional;

/**
 * The reader swiped to another article.
 */
public class SwipeArticleEvent extends BaseEvent implements RecordableEvent {

    public SwipeArticleEvent(long timestamp) {
        super(timestamp);
    }

    @Override
    public String getEventCategory() {
        return EventConstants.EVENT_CATEGORY_NAVIGATION;
    }

    @Override
    public String getEventAction() {
        return EventConstants.EVENT_ACTION_SWIPE;
    }

    /**
     * The label is constant and says nothing about which article was reached.
     */
    @Override
    public String getEventLabel() {
        return EventConstants.USER_CLICK;
    }

    @Override
    public Optional<Long> getEventValue() {
        return Optional.absent();
    }
}
