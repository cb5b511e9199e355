package com.obdaro.android.mln.session.events;

import com.obdaro.android.common.ModifiableURL;
import com.obdaro.android.common.WebServiceTokens;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

/**
 * A content event reported to the metrics web service (MLNMetricRecorder sends only these) and to
 * analytics. It carries where it happened (category and subcategory) and the session it belongs
 * to.
 */
public abstract class BaseMLNEvent extends BaseEvent implements MLNEvent, RecordableEvent {

    /**
     * Click types sent as _CLICK_TYPE_ID_, one per kind of content event.
     */
    static final String CLICK_TYPE_CATEGORY = "1";
    static final String CLICK_TYPE_SUBCATEGORY = "2";
    static final String CLICK_TYPE_ARTICLE = "3";
    static final String CLICK_TYPE_IMAGE = "4";
    static final String CLICK_TYPE_MEDIA = "5";

    protected final String mCategoryId;
    protected final String mCategoryName;
    protected final String mSubcategoryId;
    protected final String mSubcategoryName;
    protected final String mSessionId;

    /**
     * A null category or subcategory id is sent as "0".
     */
    public BaseMLNEvent(String categoryId, String categoryName, String subcategoryId, String subcategoryName,
                        String sessionId, long timestamp) {
        super(timestamp);
        mCategoryId = Objects.firstNonNull(categoryId, WebServiceTokens.DEFAULT_CAT_ID);
        mCategoryName = categoryName;
        mSubcategoryId = Objects.firstNonNull(subcategoryId, WebServiceTokens.DEFAULT_SUBCAT_ID);
        mSubcategoryName = subcategoryName;
        mSessionId = sessionId;
    }

    /**
     * Value of _CLICK_TYPE_ID_.
     */
    protected abstract String getClickTypeId();

    /**
     * Value of _ARTICLE_TITLE_; "" for events that are not about an article.
     */
    protected String getArticleTitle() {
        return WebServiceTokens.NOT_AN_ARTICLE_ARTICLE_TITLE;
    }

    /**
     * Value of _ARTICLE_LINK_: the article, image or media address; "" when there is none.
     */
    protected String getArticleLink() {
        return "";
    }

    @Override
    public void applyToUrl(ModifiableURL url) {
        url.replaceFirstMatchingValue(WebServiceTokens.RUN_ID_TOKEN, mSessionId);
        url.replaceFirstMatchingValue(WebServiceTokens.CATEGORY_ID_TOKEN, mCategoryId);
        url.replaceFirstMatchingValue(WebServiceTokens.SUBCATEGORY_ID_TOKEN, mSubcategoryId);
        url.replaceFirstMatchingValue(WebServiceTokens.TIMESTAMP_TOKEN, Long.toString(mTimestamp));
        url.replaceFirstMatchingValue(WebServiceTokens.CLICK_TYPE_ID_TOKEN, getClickTypeId());
        url.replaceFirstMatchingValue(WebServiceTokens.ARTICLE_TITLE_TOKEN, getArticleTitle());
        url.replaceFirstMatchingValue(WebServiceTokens.ARTICLE_LINK_TOKEN, getArticleLink());
    }

    @Override
    public Optional<Long> getEventValue() {
        return Optional.absent();
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("timestamp", mTimestamp)
                .add("category", mCategoryId)
                .add("subcategory", mSubcategoryId)
                .add("session", mSessionId)
                .toString();
    }
}
