/*
 * Reports opening a subcategory as click type 2 to the metrics service and as a navigation event
 * labelled with both names. Null ids fall back to BaseMLNEvent's defaults, but the names are used
 * exactly as given.
 */
package com.obdaro.android.mln.session.events;

import com.obdaro.android.mln.session.EventConstants;

/**
 * A subcategory page was opened.
 */
public class OpenSubcategoryEvent extends BaseMLNEvent {

    public OpenSubcategoryEvent(String categoryId, String categoryName, String subcategoryId, String subcategoryName,
                                String sessionId, long timestamp) {
        super(categoryId, categoryName, subcategoryId, subcategoryName, sessionId, timestamp);
    }

    @Override
    protected String getClickTypeId() {
        return CLICK_TYPE_SUBCATEGORY;
    }

    @Override
    public String getEventCategory() {
        return EventConstants.EVENT_CATEGORY_NAVIGATION;
    }

    @Override
    public String getEventAction() {
        return EventConstants.EVENT_ACTION_SUBCATEGORY_SELECTED;
    }

    /**
     * "Category - Subcategory", e.g. "News - Local".
     */
    @Override
    public String getEventLabel() {
        // String concatenation turns a null name into the text "null", so a missing subcategory
        // name gives "News - null".
        return mCategoryName + " - " + mSubcategoryName;
    }
}
