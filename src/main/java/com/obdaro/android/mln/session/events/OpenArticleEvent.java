/*
 * Reports an article view in two ways. The metrics web service gets click type 3 with the
 * article's title and link. Analytics gets a content event labelled by the link. Null category and
 * subcategory ids fall back to BaseMLNEvent's defaults.
 */
package com.obdaro.android.mln.session.events;

import com.obdaro.android.common.WebServiceTokens;
import com.obdaro.android.mln.session.EventConstants;
import com.google.common.base.Objects;

/**
 * An article was viewed.
 */
public class OpenArticleEvent extends BaseMLNEvent {

    private final String mLink;
    private final String mTitle;

    public OpenArticleEvent(String categoryId, String categoryName, String subcategoryId, String subcategoryName,
                            String link, String title, String sessionId, long timestamp) {
        super(categoryId, categoryName, subcategoryId, subcategoryName, sessionId, timestamp);
        mLink = link;
        mTitle = title;
    }

    /**
     * BaseMLNEvent.applyToUrl writes this into _CLICK_TYPE_ID_ of the metrics URL.
     */
    @Override
    protected String getClickTypeId() {
        return CLICK_TYPE_ARTICLE;
    }

    /**
     * An article without a title is sent as "Unknown".
     */
    @Override
    protected String getArticleTitle() {
        return Objects.firstNonNull(mTitle, WebServiceTokens.DEFAULT_ARTICLE_TITLE);
    }

    /**
     * Unlike the title, the link gets no fallback; a null link is passed on unchanged to both the
     * URL and the label.
     */
    @Override
    protected String getArticleLink() {
        return mLink;
    }

    @Override
    public String getEventCategory() {
        return EventConstants.EVENT_CATEGORY_CONTENT;
    }

    @Override
    public String getEventAction() {
        return EventConstants.EVENT_ACTION_ARTICLE_VIEWED;
    }

    @Override
    public String getEventLabel() {
        return mLink;
    }

    /**
     * Drops the session id that BaseMLNEvent's version shows and lists the link instead; the title
     * is left out too.
     */
    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("timestamp", mTimestamp)
                .add("category", mCategoryId)
                .add("subcategory", mSubcategoryId)
                .add("link", mLink)
                .toString();
    }
}
