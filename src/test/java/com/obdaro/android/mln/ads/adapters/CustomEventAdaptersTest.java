/*
 * Serves the Google banner slot through each custom-event adapter. The test sets the
 * google.ads.customevent.class and .parameter system properties, then waits until the banner's
 * AdView holds that adapter's view. With the ad data file emptied and the rotation setting at 1,
 * the banner keeps being asked again. Each call to bannerServedBy therefore picks up the
 * properties it has just set, and the test checks the served view and the success ping. The second
 * test rewrites torroza.json so the footer position yields a Domob banner, and checks that the
 * banner is built with the screen showing it as its context. @After clears both properties.
 */
package com.obdaro.android.mln.ads.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.domob.android.ads.DomobAdView;

import com.admarvel.android.ads.AdMarvelView;
import com.google.ads.AdView;
import com.google.ads.doubleclick.DfpAdView;
import com.obdaro.android.mln.MlnTestCase;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.Screen;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.frontpage.FrontPageActivity;
import com.obdaro.android.mln.settings.AppSettings;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.TorrozaAdView;
import com.torroza.android.mraid.MraidView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CustomEventAdaptersTest extends MlnTestCase {

    @After
    public void clearCustomEvent() {
        // System properties are JVM-wide, so without clearing them later tests would serve their
        // banners through the last adapter set here.
        System.clearProperty("google.ads.customevent.class");
        System.clearProperty("google.ads.customevent.parameter");
    }

    /** The view that the Google banner on the front page shows, once the named custom event serves it. */
    private View bannerServedBy(FrontPageActivity frontPage, Class<?> customEvent, String parameter, final Class<? extends View> viewClass) {
        System.setProperty("google.ads.customevent.class", customEvent.getName());
        System.setProperty("google.ads.customevent.parameter", parameter);
        final ViewGroup frame = (ViewGroup) frontPage.findViewById(R.id.adFrame);
        // Both levels are checked: the frame's first child must be the Google AdView, and that
        // view's first child must be the adapter's view. Until an ad is served under the new
        // properties, the previous adapter's view fails isInstance, so the wait cannot end early.
        runUntil(viewClass.getSimpleName() + " in the banner", () -> frame.getChildAt(0) instanceof AdView
                && viewClass.isInstance(((ViewGroup) frame.getChildAt(0)).getChildAt(0)));
        return ((ViewGroup) frame.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void eachAdMobCustomEventServesTheFrontPageBanner() throws Exception {
        // No Adagogo banner, so the Google backfill serves the banner, asked again every second.
        Files.write(dataFile("adagogo.json").toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        setSetting(AppSettings.BACKFILL_ROTATION_LENGTH_KEY, "1");
        FrontPageActivity frontPage = launchUntil(FrontPageActivity.class);

        assertNotNull(bannerServedBy(frontPage, CustomAdMarvelAdapter.class, "stand-in-partner|stand-in-site", AdMarvelView.class));
        // Each adapter's success is checked by its own network number in the ping, after its view
        // has shown.
        assertNotNull(awaitPing("network=4&status=success&"));

        assertNotNull(bannerServedBy(frontPage, CustomDFPAdapter.class, "/0000/stand-in-dfp", DfpAdView.class));
        assertNotNull(awaitPing("network=9&status=success&"));

        // An empty B part takes the app's default, the C part is used.
        View verve = bannerServedBy(frontPage, CustomVerveAdapter.class, "|5", com.vervewireless.advert.AdView.class);
        // The Verve view is a web view, so its shadow records the last loadDataWithBaseURL call;
        // the base URL carries c=5 from the parameter's last part.
        ShadowWebView.LoadDataWithBaseURL verveAd = shadowOf((com.vervewireless.advert.AdView) verve).getLastLoadDataWithBaseURL();
        assertEquals("http://adcel.vrvm.com/banner?b=doapp1001&p=anap&c=5", verveAd.baseUrl);
        assertTrue(verveAd.data.contains("Verve stand-in ad"));
        assertNotNull(awaitPing("network=5&status=success&"));

        // The creative of torroza.json for the "footer" position, shown by MraidView with the MRAID script put in.
        TorrozaAdView torroza = (TorrozaAdView) bannerServedBy(frontPage, CustomTorrozaAdapter.class,
                "http://bos.ads.torroza.com|stand-in-dcn|footer", TorrozaAdView.class);
        // The MRAID view is added later inside the Torroza view's first child, so a second wait is
        // needed after the banner itself appears.
        runUntil("the MRAID creative", () -> ((ViewGroup) torroza.getChildAt(0)).getChildAt(0) instanceof MraidView);
        MraidView mraid = (MraidView) ((ViewGroup) torroza.getChildAt(0)).getChildAt(0);
        String creative = shadowOf(mraid).getLastLoadDataWithBaseURL().data;
        assertTrue(creative.contains("Torroza stand-in ad") && creative.contains("mraid.fireReadyEvent = function"));
        // Taken with the previous check, the creative carries the MRAID code inline and has no
        // script tag that loads mraid.js by name.
        assertFalse(creative.contains("src=\"mraid.js\""));
        assertNotNull(awaitPing("network=6&status=success&"));
        // The adapter's one-time setup: the DCN of the parameter, the app's name as the impression group.
        assertEquals("stand-in-dcn", TorrozaAdManager.getDCN());
        assertEquals("standinnews", TorrozaAdManager.getImpressionGroup("footer"));
    }

    @Test
    public void aTorrozaNetworkBannerIsMadeForTheScreenThatShowsIt() throws Exception {
        Files.write(dataFile("adagogo.json").toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        // The footer entry becomes an sdk type with networkId DOMOB and a 320x50 size, so this
        // test gets a Domob banner rather than the MRAID creative of the first test.
        Files.write(dataFile("torroza.json").toPath(), ("{\"footer\": {\"type\": \"sdk\", \"networkId\": \"DOMOB\","
                + " \"publisherId\": \"stand-in-publisher\", \"spaceId\": \"1\", \"width\": 320, \"height\": 50}}").getBytes(StandardCharsets.UTF_8));
        // The properties are set before launch, so the very first banner request already goes
        // through the Torroza adapter.
        System.setProperty("google.ads.customevent.class", CustomTorrozaAdapter.class.getName());
        System.setProperty("google.ads.customevent.parameter", "http://bos.ads.torroza.com|stand-in-dcn|footer");
        FrontPageActivity frontPage = launchUntil(FrontPageActivity.class);
        // assertSame requires the activity itself as the context, not the application. Checking
        // both screens shows that each screen gets its own banner.
        assertSame(frontPage, domobBanner(frontPage).getContext());

        ViewCategoryActivity category = openCategory("News");
        assertSame(category, domobBanner(category).getContext());
    }

    /** The Domob banner that the screen's Google banner shows through the Torroza custom event. */
    private DomobAdView domobBanner(Activity screen) {
        // findAll searches every visible descendant, since the Domob view sits deeper than the two
        // levels bannerServedBy checks; index 0 is the first in layout order.
        final View frame = screen.findViewById(R.id.adFrame);
        runUntil("the Domob banner", () -> !Screen.findAll(frame, DomobAdView.class).isEmpty());
        return Screen.findAll(frame, DomobAdView.class).get(0);
    }
}
