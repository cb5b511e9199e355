/*
 * Decides whether an interstitial may show based on how many articles the session has read, using
 * a threshold parsed from the policy data string; it can only fire while the session has seen no
 * interstitial yet.
 */
package com.obdaro.android.mln.ads.interstitials;

import android.util.Log;

import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.common.DataUtils;

public class ArticleMeterPolicy extends InterstitialMeterPolicy {

    private static final String TAG = ArticleMeterPolicy.class.getSimpleName();
    public static final String TYPE = "ARTICLE_METER";
    private final int mArticleCount;

    public ArticleMeterPolicy(String policyData) {
        // Unparseable data falls back to 0, which switches the meter off, because shouldShow then
        // always returns false.
        mArticleCount = DataUtils.quietlyParseInteger(policyData, 0);
    }

    @Override
    public boolean shouldShow(MLNSession session) {
        boolean shouldTrig = false;
        if (mArticleCount <= 0) {
            Log.d(TAG, "Article count: " + mArticleCount);
        } else if (session.getInterstitialsViewed() != 0) {
            Log.d(TAG, "Intersitial count: " + session.getInterstitialsViewed());
        } else {
            Log.d(TAG, "Intersitial count: " + session.getInterstitialsViewed());
            Log.d(TAG, "Article count: " + session.getArticlesViewed() + " of " + mArticleCount);
            // Example: with a count of 3, two articles viewed give false, and three or more give
            // true.
            shouldTrig = session.getArticlesViewed() >= mArticleCount;
            Log.d(TAG, "Should trigger: " + shouldTrig);
        }

        return shouldTrig;
    }
}
