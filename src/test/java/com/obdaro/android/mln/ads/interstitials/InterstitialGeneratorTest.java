/*
 * Exercises InterstitialGenerator directly, with no category screen. Each check writes a policy
 * and its value, builds a generator for category 10 under the current name, and asks isReady; when
 * it is ready, it prepares and shows the ad, as a screen would. Read articles are recorded as
 * OpenArticleEvents in the shared session, so the count grows across checks. A shown dialog is
 * dismissed so the next check starts clean. The checks depend on state left by earlier ones,
 * namely the article count and the stored last-interstitial time, so their order matters.
 */
package com.obdaro.android.mln.ads.interstitials;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.obdaro.android.mln.MlnTestCase;
import com.obdaro.android.mln.frontpage.FrontPageActivity;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.OpenArticleEvent;
import com.obdaro.android.mln.settings.AppSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class InterstitialGeneratorTest extends MlnTestCase {
    private Activity mActivity;
    private MLNSession mSession;
    /**
     * Mutable so that the last check can build a generator with a null category name.
     */
    private String mCategoryName = "News";

    /** A category screen's generator under the policy, asked as the screen asks on its first resume after an article. */
    private boolean shownAfterAnArticle(String policy, String data) {
        prefs().edit().putString(AppSettings.INTERSTITIAL_POLICY_KEY, policy).putString(AppSettings.INTERSTITIAL_POLICY_VALUE_KEY, data).commit();
        InterstitialGenerator generator = new InterstitialGenerator(mActivity, "10", mCategoryName);
        // Gives the new generator time to load its ad before isReady is asked.
        host.run(300);
        Dialog before = ShadowDialog.getLatestDialog();
        if (generator.isReady(mActivity, mSession)) {
            generator.prepareForImpression();
            generator.getAd().show();
        }
        host.run(300);
        Dialog shown = ShadowDialog.getLatestDialog();
        if (shown == null || shown == before || !shown.isShowing()) {
            return false;
        }
        // Dismissing the dialog keeps it from staying showing, so the next check can tell a new
        // dialog apart.
        shown.dismiss();
        host.run(300);
        return true;
    }

    private void readArticles(int count) {
        for (int i = 0; i < count; i++) {
            // Every event is the same article in the same session; only the number of events
            // matters to the meter.
            mSession.recordEvent(new OpenArticleEvent("10", "News", "100", "Local", "http://static.news.example/stories/local-1.html",
                    "Bridge reopens after repairs", mSession.getSessionId(), System.currentTimeMillis()));
        }
    }

    @Test
    public void eachPolicyShowsTheGoogleInterstitialOnlyWhenItAllows() {
        mActivity = launchUntil(FrontPageActivity.class);
        mSession = MLNSession.getExistingInstance(mActivity);

        assertFalse(shownAfterAnArticle("NONE", "0"));

        // Once a session, from the third article on.
        readArticles(2);
        // With 2 articles and a value of 3 nothing shows; one more article makes 3 and it shows;
        // asked again in the same session, it does not.
        assertFalse(shownAfterAnArticle("ARTICLE_METER", "3"));
        readArticles(1);
        assertTrue(shownAfterAnArticle("ARTICLE_METER", "3"));
        assertTrue(awaitPing("network=3&status=success").contains("&ad_type_id=4&category_id=10&"));
        assertFalse(shownAfterAnArticle("ARTICLE_METER", "3"));

        // 30 minutes after the last one (just now, as the impression stored).
        assertFalse(shownAfterAnArticle("TIME_METER", "30"));
        // 31 * 60 * 1000 = 1,860,000 ms ago is one minute past the 30-minute value, so the time
        // meter now allows a show.
        prefs().edit().putLong(InterstitialGenerator.LAST_INTERSTITIAL_TIME_KEY, System.currentTimeMillis() - 31 * 60 * 1000L).commit();
        assertTrue(shownAfterAnArticle("TIME_METER", "30"));

        assertTrue(shownAfterAnArticle("ALWAYS", "0"));

        // The category screen allows a category without a name.
        mCategoryName = null;
        assertTrue(shownAfterAnArticle("ALWAYS", "0"));
    }
}
