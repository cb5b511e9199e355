/*
 * Base activity for screens that show the articles of one subcategory. onCreate reads the category
 * and subcategory ids from saved state or from the starting intent's MlnUri. It then builds a
 * NotifyingContentContainer with this activity as its delegate, plus a watcher that is on the
 * content bus only between onResume and onPause. When navigation is present it requests the
 * subcategory unless content is already held, and it finishes itself when navigation stops being
 * valid. Content callbacks drive a first pass: once non-empty content has arrived and an update
 * finishes, onFirstSubcategoryContentUpdate runs at most once per created instance.
 */
package com.obdaro.android.mln.articles;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.AdExpirableActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.bus.content.ContentBusWatcher;
import com.obdaro.android.mln.bus.content.NotifyingContentContainer;
import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.content.Category;
import com.obdaro.android.mln.content.Shareable;
import com.obdaro.android.mln.content.Subcategory;
import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.MLNEvent;
import com.google.common.base.Preconditions;

public abstract class ArticleViewBaseActivity extends AdExpirableActivity implements NotifyingContentContainer.ContentDelegate
{

	private static final String TAG = ArticleViewBaseActivity.class.getSimpleName();
    /**
     * ArticleIntentFactory also uses this key to put the serialized MlnUri on its intents.
     */
    public static final String EXTRA_TARGET_URI = TAG + ".EXTRA_TARGET_URI";
    public static final String EXTRA_START_ARTICLE_ID = TAG + ".EXTRA_START_ARTICLE_ID";

    /**
     * These saved-state keys let a recreated activity skip the intent.
     */
    private static final String SS_CAT_ID_KEY = TAG + ".SS_CAT_ID_KEY";
    private static final String SS_SUBCAT_ID_KEY = TAG + ".SS_SUBCAT_ID_KEY";

    private NotifyingContentContainer mContentContainer;
    private ContentBusWatcher mWatcher;

    /**
     * Together these two flags form the first-pass state: neither set, in progress, then done.
     */
    private boolean mFirstContentPassDone;
    private boolean mFirstPassInProgress;

	/**
	 * Records an article event tagged with the current category and subcategory.
	 */
	public void fireArticleMetric(Article a) {

        MLNSession theSession = getSession();
        MLNEvent theEvent = theSession.getEventFactory().createArticleEvent(getCategory(), getSubcategory(), a);
        theSession.recordEvent(theEvent);
	}

    protected Category getCategory()
    {
        return mContentContainer.getCategory();
    }

    @Override
    public String getCategoryId()
    {
        return mContentContainer.getCategoryId();
    }

    @Override
    public String getCategoryName()
    {
        return getCategory().getName();
    }

    protected Subcategory getSubcategory()
    {
        return mContentContainer.getSubcategory();
    }

    @Override
    public String getSubcategoryId()
    {
        return mContentContainer.getSubcategoryId();
    }

    @Override
    public String getSubcategoryName()
    {
        return getSubcategory().getName();
    }

    protected VersionedSubcategoryContent getContent()
    {
        return mContentContainer.getContent();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The saved instance state is favored over the starting intent when present.
        String catId, subCatId;
        if (savedInstanceState == null)
        {
            Intent startingIntent = getIntent();
            // The MlnUri must carry both ids; get on an absent Optional throws
            // IllegalStateException.
            MlnUri uri = Preconditions.checkNotNull((MlnUri) startingIntent.getSerializableExtra(EXTRA_TARGET_URI));
            catId = uri.getCategoryId().get();
            subCatId = uri.getSubcategoryId().get();
        }
        else
        {
            catId = Preconditions.checkNotNull(savedInstanceState.getString(SS_CAT_ID_KEY));
            subCatId = Preconditions.checkNotNull(savedInstanceState.getString(SS_SUBCAT_ID_KEY));
        }

        mFirstContentPassDone = false;
        mFirstPassInProgress = false;

        // This activity is the container's delegate, so the content callbacks below come from the
        // container.
        mContentContainer = new NotifyingContentContainer(catId, subCatId, this);
        mWatcher = new ContentBusWatcher(mContentContainer);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pairs with the registration in onResume, so the watcher receives bus events only while
        // the activity is in the foreground.
        getContentBus().unregister(mWatcher);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        getContentBus().register(mWatcher);

        // Every resume rechecks navigation, so content missing after a pause is requested again.
        if (mContentContainer.isNavigationalLocationSet())
        {
            onNavigationPresent();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putString(SS_CAT_ID_KEY, getCategoryId());
        outState.putString(SS_SUBCAT_ID_KEY, getSubcategoryId());
        super.onSaveInstanceState(outState);
    }

    protected void requestSubcategory()
    {
        getContentWarden().requestSubcategory(mContentContainer.getSubcategory());
    }

    protected void requestSubcategoryUpdate()
    {
        getContentWarden().requestSubcategoryUpdate(mContentContainer.getSubcategory());
    }

    @Override
    public void onSubcategoryContentUnchanged()
    {
        checkFirstPass();
    }

    @Override
    public void onSubcategoryContentUpdated()
    {
        checkFirstPass();
    }

    @Override
    public void onSubcategoryContentUpdateFailed()
    {
    }

    private void checkFirstPass()
    {
        // The pass starts only on the first non-empty content; empty or repeated updates leave the
        // state unchanged.
        if (!mFirstContentPassDone && !mFirstPassInProgress && !getContent().getArticles().isEmpty())
        {
            mFirstPassInProgress = true;
        }
    }

    @Override
    public void onNavigationPresent()
    {
        // An update is requested only when the container holds no subcategory content.
        if (!mContentContainer.hasSubcategoryContent())
        {
            requestSubcategory();
        }
        else
        {
            Log.d(TAG, "already have subcat content!");
        }
    }

    @Override
    public void onNavigationNoLongerValid()
    {
        // Invalid navigation closes the screen instead of showing stale content.
        finish();
    }

    @Override
    public void onSubcategoryContentUpdateStart()
    {
    }

    @Override
    public void onSubcategoryContentUpdateFinish()
    {
        // The hook runs only after checkFirstPass has marked a pass in progress; marking the pass
        // done afterwards keeps later updates from repeating it.
        if (!mFirstContentPassDone && mFirstPassInProgress)
        {
            onFirstSubcategoryContentUpdate();
            mFirstPassInProgress = false;
            mFirstContentPassDone = true;
        }
    }

    /**
     * Override this.
     */
    protected void onFirstSubcategoryContentUpdate()
    {
    }


    /**
	 * Helper method that returns a sharing intent for an article.
	 * 
	 * @param article Article to generate share intent for.
	 * @return Sharing intent.
	 */
	protected Intent getShareIntent(Shareable article) {
        // The share event is recorded when the intent is built, before the user picks a target.
        MLNSession theSession = getSession();
        Event theEvent = theSession.getEventFactory().createContentShareEvent(article.getShareLink());
        theSession.recordEvent(theEvent);

		// The body is formatted from a string resource with the app name and the article's share
		// link.
		final String shareBody = getString(R.string.share_article_body, MobileLocalNews.getAppName(), article.getShareLink());

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, article.getShareTitle());
		shareIntent.putExtra(Intent.EXTRA_TITLE, article.getShareTitle());

		// The chooser is titled with the share string resource.
		return Intent.createChooser(shareIntent, getResources().getString(R.string.share));
	}
}
