/*
 * Builds event objects for user and app actions, stamping each with the session clock's current
 * timestamp at creation. The constructor captures the session's clock and id once, and the
 * article, category, image, media and subcategory events also carry that id. The other events take
 * only the timestamp and their own arguments. Null checks through Preconditions throw
 * NullPointerException before any event is built.
 */
package com.obdaro.android.mln.session.events;

import com.obdaro.android.common.time.Clock;
import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.content.Category;
import com.obdaro.android.mln.content.Subcategory;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.obdaro.android.mln.session.MLNSession;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public class MLNEventFactory {
	private final Clock mClock;
    private final String mSessionId;

    /**
     * Throws NullPointerException if the session, its clock or its session id is null; later
     * changes to the session's id are not seen.
     */
    public MLNEventFactory(MLNSession session) {
        Preconditions.checkNotNull(session);

        mClock = Preconditions.checkNotNull(
                session.getClock(),
                "Cannot use session with null clock"
        );
        mSessionId = Preconditions.checkNotNull(
                session.getSessionId(),
                "Cannot use session with null session id"
        );
    }


    /**
     * All three arguments must be non-null, and the title may be null in the result.
     */
    public MLNEvent createArticleEvent(Category category, Subcategory subcategory, Article article) {
        Preconditions.checkNotNull(category);
        Preconditions.checkNotNull(subcategory);
        Preconditions.checkNotNull(article);

        String link = article.getLink();

        // A missing link falls back to the title, then to "Unknown": link null and title "Storm"
        // gives link "Storm".
        if (link == null) {
            link = Objects.firstNonNull(article.getTitle(), "Unknown");
        }

        return new OpenArticleEvent(
                category.getId(),
                category.getName(),
                subcategory.getId(),
                subcategory.getName(),
                link,
                article.getTitle(),
                mSessionId,
                mClock.timestamp()
        );
    }

    public Event createSwipeArticleEvent() {
        return new SwipeArticleEvent(mClock.timestamp());
    }

    /**
     * The category must be non-null because its id and name are read directly.
     */
    public MLNEvent createCategoryEvent(Category category) {
        return new OpenCategoryEvent(
                category.getId(),
                category.getName(),
                mSessionId,
                mClock.timestamp()
        );
    }

    public Event createContentShareEvent(String contentUrl) {
        return new ContentShareEvent(contentUrl, mClock.timestamp());
    }

    /**
     * The image URL fills the slot that the article link takes in article events, and no title is
     * passed.
     */
    public MLNEvent createImageViewedEvent(Category category, Subcategory subcategory, Article article, String imageUrl) {
        return new OpenImageEvent(
                category.getId(),
                category.getName(),
                subcategory.getId(),
                subcategory.getName(),
                imageUrl,
                mSessionId,
                mClock.timestamp()
        );
    }

    /**
     * Recorders may treat these differently; the Crittercism recorder ignores them entirely.
     */
    public Event createInternalEvent(String context, String description) {
        return new InternalActivityEvent(context, description, mClock.timestamp());
    }

    /**
     * Built like the image event, with the media URL in the link slot.
     */
    public MLNEvent createMediaPlayedEvent(Category category, Subcategory subcategory, Article article, String mediaUrl) {
        return new OpenMediaEvent(
                category.getId(),
                category.getName(),
                subcategory.getId(),
                subcategory.getName(),
                mediaUrl,
                mSessionId,
                mClock.timestamp()
        );
    }

    /**
     * The subcategory must have a parent category, or checkNotNull throws NullPointerException.
     */
    public MLNEvent createSubcategoryEvent(Subcategory subcategory) {
        Category category = Preconditions.checkNotNull(subcategory.getParent());

        return new OpenSubcategoryEvent(
                category.getId(),
                category.getName(),
                subcategory.getId(),
                subcategory.getName(),
                mSessionId,
                mClock.timestamp()
        );
    }

    public Event createWeatherWidgetClickedEvent() {
        return new WeatherWidgetClickEvent(mClock.timestamp());
    }

    public Event createWebPageViewedEvent(String url) {
        return new WebPageViewedEvent(url, mClock.timestamp());
    }

    public Event createAppOpenEvent(MlnUri mlnUri) {
        return new AppOpenEvent(mClock.timestamp(), mlnUri);
    }
    /**
     * Both option states are passed through unchanged, with the timestamp first.
     */
    public Event createPushOptEvent(int originalPushOptionState, int newPushOptionState){
        return new PushOptEvent(mClock.timestamp(), originalPushOptionState, newPushOptionState);
    }
}
