/*
 * Reports playing a media item as click type 5 to the metrics service and as a content event to
 * analytics. The media address serves both as the URL's article link and as the label. It matches
 * OpenImageEvent except for click type, action and field; the title keeps BaseMLNEvent's
 * not-an-article value.
 */
package com.obdaro.android.mln.session.events;

import com.obdaro.android.mln.session.EventConstants;
import com.google.common.base.Objects;

/**
 * A video or audio item was played.
 */
public class OpenMediaEvent extends BaseMLNEvent {

    private final String mMediaUrl;

    public OpenMediaEvent(String categoryId, String categoryName, String subcategoryId, String subcategoryName,
                          String mediaUrl, String sessionId, long timestamp) {
        super(categoryId, categoryName, subcategoryId, subcategoryName, sessionId, timestamp);
        mMediaUrl = mediaUrl;
    }

    @Override
    protected String getClickTypeId() {
        return CLICK_TYPE_MEDIA;
    }

    /**
     * Puts the media address into _ARTICLE_LINK_; a null address is passed on unchanged.
     */
    @Override
    protected String getArticleLink() {
        return mMediaUrl;
    }

    @Override
    public String getEventCategory() {
        return EventConstants.EVENT_CATEGORY_CONTENT;
    }

    @Override
    public String getEventAction() {
        return EventConstants.EVENT_ACTION_MEDIA_PLAYED;
    }

    @Override
    public String getEventLabel() {
        return mMediaUrl;
    }

    /**
     * Shows the media address where BaseMLNEvent's version shows the session id.
     */
    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("timestamp", mTimestamp)
                .add("category", mCategoryId)
                .add("subcategory", mSubcategoryId)
                .add("mediaUrl", mMediaUrl)
                .toString();
    }
}
