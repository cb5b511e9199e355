/*
 * Checks the interstitial policy setting through the category screen on return from an article.
 * Under NONE no new dialog appears and no show time is stored. Under ALWAYS a new showing dialog
 * appears, a ping is sent and a time is stored. With the AdMarvel custom event, the interstitial
 * opens as AdMarvelActivity rather than a dialog, its network name is stored, and DebugActivity
 * displays it. Each round compares ShadowDialog.getLatestDialog before and after, because a dialog
 * from an earlier round stays the latest one.
 */
package com.obdaro.android.mln.ads.interstitials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelActivity;
import com.obdaro.android.mln.MlnTestCase;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adapters.CustomAdMarvelAdapter;
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.debug.DebugActivity;
import com.obdaro.android.mln.frontpage.FrontPageActivity;
import com.obdaro.android.mln.settings.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class InterstitialAfterArticleTest extends MlnTestCase {

    @After
    public void clearCustomEvent() {
        System.clearProperty("google.ads.customevent.class");
        System.clearProperty("google.ads.customevent.parameter");
    }

    /** Opens the News category, reads its first article and goes back; true when the Google interstitial then shows. */
    private boolean interstitialShownAfterAnArticle() {
        ViewCategoryActivity category = host.runUntil(ViewCategoryActivity.class, 20000);
        runUntil("the stream", () -> findText(category.getWindow().getDecorView(), "Bridge reopens after repairs") != null);
        host.run(500);
        // The dialog from before the article is remembered so that a dialog left over from an
        // earlier round is not counted as shown.
        Dialog before = ShadowDialog.getLatestDialog();
        tap(findText(category.getWindow().getDecorView(), "Bridge reopens after repairs"));
        ViewArticleStreamSetActivity reader = host.runUntil(ViewArticleStreamSetActivity.class, 10000);
        assertNotNull(reader);
        host.run(500);
        // Backing out of the reader resumes the same category instance, which is where the
        // interstitial is expected; the pause after it gives the ad time to load and show.
        reader.onBackPressed();
        assertEquals(category, host.runUntil(ViewCategoryActivity.class, 10000));
        host.run(500);
        Dialog shown = ShadowDialog.getLatestDialog();
        return shown != null && shown != before && shown.isShowing();
    }

    @Test
    public void theInterstitialShowsOnReturningFromAnArticleOnlyWhenThePolicyAllows() throws Exception {
        setSetting(AppSettings.INTERSTITIAL_POLICY_KEY, "NONE");
        openCategory("News");
        assertFalse(interstitialShownAfterAnArticle());
        // getLong's default of 0 coming back means no show time was ever stored.
        assertEquals(0, prefs().getLong(InterstitialGenerator.LAST_INTERSTITIAL_TIME_KEY, 0));

        // After the policy changes, the test leaves the category and opens News again from the
        // front page list, so the next round runs on a fresh category screen.
        prefs().edit().putString(AppSettings.INTERSTITIAL_POLICY_KEY, "ALWAYS").commit();
        host.top().onBackPressed();
        FrontPageActivity frontPage = host.runUntil(FrontPageActivity.class, 10000);
        tap(findText(frontPage.findViewById(R.id.list), "News"));
        assertTrue(interstitialShownAfterAnArticle());
        assertTrue(awaitPing("network=3&status=success").contains("&ad_type_id=4&category_id="));
        assertNotEquals(0, prefs().getLong(InterstitialGenerator.LAST_INTERSTITIAL_TIME_KEY, 0));

        // The AdMarvel custom event shows its interstitial in a screen of its own; the debug screen names the network.
        System.setProperty("google.ads.customevent.class", CustomAdMarvelAdapter.class.getName());
        System.setProperty("google.ads.customevent.parameter", "stand-in-partner|stand-in-site");
        host.top().onBackPressed();
        frontPage = host.runUntil(FrontPageActivity.class, 10000);
        tap(findText(frontPage.findViewById(R.id.list), "News"));
        // False here because this interstitial is not a dialog; the AdMarvel screen opening on top
        // is checked next instead.
        assertFalse(interstitialShownAfterAnArticle());
        assertNotNull(host.runUntil(AdMarvelActivity.class, 5000));
        assertEquals("ADMARVEL", prefs().getString(InterstitialGenerator.LAST_INTERSTITIAL_ID_KEY, null));
        // host.start opens the debug screen directly, and it must show the same name as the stored
        // preference.
        DebugActivity debug = host.start(DebugActivity.class, new Intent());
        assertEquals("ADMARVEL", ((TextView) debug.findViewById(R.id.lastInterstitialNet)).getText().toString());
    }
}
