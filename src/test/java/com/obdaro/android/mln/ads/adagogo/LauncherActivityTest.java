/*
 * Follows two ad clicks from the app's screens into LauncherActivity. First, the front-page box
 * ad: the test finds the web view showing the box creative and drives its WebViewClient as if its
 * link were followed. It then checks the landing's tabs, the dial intent and the click ping.
 * Second, the stream ad card in the News category, which has no calls to action. Its landing opens
 * the link with a VIEW intent, pings and closes back to the same category screen.
 * host.outsideIntents accumulates over both parts, so the second part reads index 1 after the dial
 * intent at index 0.
 */
package com.obdaro.android.mln.ads.adagogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.obdaro.android.mln.MlnTestCase;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.web.AdagogoWebView;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.frontpage.FrontPageActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowTabHost;

public class LauncherActivityTest extends MlnTestCase {
    /**
     * The same URL is handed to the web view client in the first part and expected as the VIEW
     * intent's data in the second.
     */
    private static final String CLICK_URL = "http://static.news.example/pages/support.html";

    /** The shown web view under the root whose creative holds the text, or null. */
    private static AdagogoWebView creativeShowing(View root, String text) {
        // Depth-first over children in order, returning the first match. A hidden view ends the
        // search of its subtree, and the null check on getCreative skips web views whose creative
        // has not arrived yet.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof AdagogoWebView && ((AdagogoWebView) root).getCreative() != null
                && ((AdagogoWebView) root).getCreative().getHtml().contains(text)) {
            return (AdagogoWebView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            AdagogoWebView found = creativeShowing(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theBoxAdAndTheStreamAdCardOpenTheAdClickLanding() {
        FrontPageActivity frontPage = launchUntil(FrontPageActivity.class);
        View screen = frontPage.getWindow().getDecorView();
        // The box ad arrives asynchronously, so the test polls for it before fetching it a second
        // time to use.
        runUntil("the box ad", () -> creativeShowing(screen, "ad-box.png") != null);
        AdagogoWebView box = creativeShowing(screen, "ad-box.png");
        // The user follows the creative's link.
        shadowOf(box).getWebViewClient().shouldOverrideUrlLoading(box, CLICK_URL);
        LauncherActivity landing = host.runUntil(LauncherActivity.class, 10000);
        assertEquals("503", ((AdagogoAd) landing.getIntent().getSerializableExtra(LauncherActivity.EXTRA_AD_DATA)).getId());
        // A tab for each call to action.
        ShadowTabHost tabs = shadowOf((TabHost) landing.findViewById(android.R.id.tabhost));
        // Tags are a type name plus the call to action's index, so call1 is the call at index 1 of
        // ad 503.
        for (String tab : new String[] {"website0", "call1", "reminder2"}) {
            assertNotNull(tab, tabs.getSpecByTag(tab));
        }
        // The call tab dials the ad's number and reports the click.
        ShadowTabHost.ShadowTabSpec callTab = shadowOf(tabs.getSpecByTag("call1"));
        callTab.getContentView().findViewById(R.id.callButton).performClick();
        // A short run lets the click's posted work start the dial intent and send the ping before
        // they are checked.
        host.run(100);
        assertEquals("tel:5555550100", host.outsideIntents().get(0).getDataString());
        assertEquals(Intent.ACTION_DIAL, host.outsideIntents().get(0).getAction());
        assertNotNull(awaitPing("/adagogo/click?ad_id=503&click_type_id=call&"));
        // Finishing the landing must bring the front page back on top before the category is
        // opened from it.
        landing.finish();
        assertNotNull(host.runUntil(FrontPageActivity.class, 10000));

        tap(findText(screen, "News"));
        ViewCategoryActivity category = host.runUntil(ViewCategoryActivity.class, 10000);
        runUntil("the stream ad card", () -> findText(category.getWindow().getDecorView(), "Stand-in store sale") != null);
        tap(findText(category.getWindow().getDecorView(), "Stand-in store sale"));
        // peekNextStartedActivity reads the started intent without removing it from Robolectric's
        // queue.
        Intent click = shadowOf(host.application()).peekNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), click.getComponent().getClassName());
        assertEquals("505", ((AdagogoAd) click.getSerializableExtra(LauncherActivity.EXTRA_AD_DATA)).getId());
        // With no call to action the landing opens the ad's link, reports the click and closes.
        runUntil("the ad's link opened", () -> host.outsideIntents().size() == 2);
        Intent link = host.outsideIntents().get(1);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(CLICK_URL, link.getDataString());
        assertNotNull(awaitPing("/adagogo/click?ad_id=505&click_type_id=click&"));
        // Identity comparison: the landing must return to this same category instance, not to a
        // new one.
        runUntil("back on the category", () -> host.top() == category);
        assertTrue(host.top() instanceof ViewCategoryActivity);
    }
}
