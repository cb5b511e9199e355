/*
 * Reports opening a category as click type 1 to the metrics service and as a navigation event
 * labelled with the category name. It has no subcategory: the constructor passes null, which
 * BaseMLNEvent turns into the default subcategory id.
 */
package com.obdaro.android.mln.session.events;

import com.obdaro.android.mln.session.EventConstants;

/**
 * A category was opened, the front page included.
 */
public class OpenCategoryEvent extends BaseMLNEvent {

    public OpenCategoryEvent(String categoryId, String categoryName, String sessionId, long timestamp) {
        super(categoryId, categoryName, null, null, sessionId, timestamp);
    }

    @Override
    protected String getClickTypeId() {
        return CLICK_TYPE_CATEGORY;
    }

    @Override
    public String getEventCategory() {
        return EventConstants.EVENT_CATEGORY_NAVIGATION;
    }

    @Override
    public String getEventAction() {
        return EventConstants.EVENT_ACTION_CATEGORY_SELECTED;
    }

    /**
     * Uses the name, not the id, so a null name gives a null label.
     */
    @Override
    public String getEventLabel() {
        return mCategoryName;
    }
}
