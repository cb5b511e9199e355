/*
 * Reports an image view as click type 4 to the metrics service and as a content event to
 * analytics. The image address fills both the URL's article link and the analytics label. The
 * article title stays BaseMLNEvent's not-an-article value.
 */
package com.obdaro.android.mln.session.events;

import com.obdaro.android.mln.session.EventConstants;
import com.google.common.base.Objects;

/**
 * An image was viewed.
 */
public class OpenImageEvent extends BaseMLNEvent {

    private final String mImageUrl;

    public OpenImageEvent(String categoryId, String categoryName, String subcategoryId, String subcategoryName,
                          String imageUrl, String sessionId, long timestamp) {
        super(categoryId, categoryName, subcategoryId, subcategoryName, sessionId, timestamp);
        mImageUrl = imageUrl;
    }

    @Override
    protected String getClickTypeId() {
        return CLICK_TYPE_IMAGE;
    }

    /**
     * Puts the image address into _ARTICLE_LINK_ of the metrics URL; a null address is passed on
     * unchanged.
     */
    @Override
    protected String getArticleLink() {
        return mImageUrl;
    }

    @Override
    public String getEventCategory() {
        return EventConstants.EVENT_CATEGORY_CONTENT;
    }

    @Override
    public String getEventAction() {
        return EventConstants.EVENT_ACTION_IMAGE_VIEWED;
    }

    @Override
    public String getEventLabel() {
        return mImageUrl;
    }

    /**
     * Lists the image address where BaseMLNEvent's version shows the session id.
     */
    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("timestamp", mTimestamp)
                .add("category", mCategoryId)
                .add("subcategory", mSubcategoryId)
                .add("imageUrl", mImageUrl)
                .toString();
    }
}
