/*
 * A recordable event for a tap on the weather tile: category navigation, action weather-widget
 * click, label user click and no value. The timestamp is passed on to BaseEvent.
 */
package com.obdaro.android.mln.session.events;

import com.obdaro.android.mln.session.EventConstants;
import com.google.common.base.Optional;

/**
 * The weather tile on the front page was tapped.
 */
public class WeatherWidgetClickEvent extends BaseEvent implements RecordableEvent {

    public WeatherWidgetClickEvent(long timestamp) {
        super(timestamp);
    }

    @Override
    public String getEventCategory() {
        return EventConstants.EVENT_CATEGORY_NAVIGATION;
    }

    @Override
    public String getEventAction() {
        return EventConstants.EVENT_ACTION_WEATHER_WIDGET_CLICK;
    }

    @Override
    public String getEventLabel() {
        return EventConstants.USER_CLICK;
    }

    @Override
    public Optional<Long> getEventValue() {
        // No number goes with this event, so the value is absent rather than zero.
        return Optional.absent();
    }
}
