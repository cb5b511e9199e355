/*
 * Checks that the Mediator, built from the blueprint of each AdNetworkFillOption, plans its banner
 * adapters in serve order, and that those adapters then fill, report their display intervals, ping
 * each impression once and record a backfill click. bannerAdapterClasses turns a fill option into
 * the ordered list of adapter classes. The second test runs the full ADAGOGO_AND_BFILL chain
 * against the test server's pings, then commits the DFP-only setting and plans again from
 * AppSettings.
 */
package com.obdaro.android.mln.ads.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.ads.AdListener;
import com.google.ads.AdView;
import com.google.ads.doubleclick.DfpAdView;
import com.google.common.collect.ImmutableMap;
import com.obdaro.android.mediation.MediatedAdType;
import com.obdaro.android.mediation.adapters.BannerClientAdapter;
import com.obdaro.android.mediation.adapters.BaseClientAdapter;
import com.obdaro.android.mediation.mediators.Mediator;
import com.obdaro.android.mln.MlnTestCase;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.adapters.AdagogoAdapter;
import com.obdaro.android.mln.ads.adapters.CustomVerveAdapter;
import com.obdaro.android.mln.ads.adapters.GoogleMediationAdapter;
import com.obdaro.android.mln.frontpage.FrontPageActivity;
import com.obdaro.android.mln.settings.AppSettings;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class BannerMediationTest extends MlnTestCase {

    /**
     * Builds a Mediator from the option's blueprint and returns the classes of its banner adapters
     * for the "default" placement in the order the Mediator returns them, so plans can be compared
     * without initializing any adapter.
     */
    private static List<Class<?>> bannerAdapterClasses(AdNetworkFillOption option) {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        for (BannerClientAdapter adapter : new Mediator(BlueprintFactory.getInstance(option)).getBannerAdapters(MediatedAdType.BANNER, "default")) {
            classes.add(adapter.getClass());
        }
        return classes;
    }

    @Test
    public void eachFillOptionPlansItsBannerNetworksInServeOrder() {
        // List equality compares element by element, so the backfill plan must put Adagogo before
        // the Google adapter, not merely contain both.
        assertEquals(Arrays.<Class<?>>asList(AdagogoAdapter.class, GoogleMediationAdapter.class), bannerAdapterClasses(AdNetworkFillOption.ADAGOGO_AND_BFILL));
        assertEquals(Arrays.<Class<?>>asList(AdagogoAdapter.class), bannerAdapterClasses(AdNetworkFillOption.ADAGOGO_ONLY));
        assertEquals(Arrays.<Class<?>>asList(GoogleMediationAdapter.class), bannerAdapterClasses(AdNetworkFillOption.DFP_ONLY));
        // NONE plans no banner adapters at all rather than failing.
        assertEquals(Collections.<Class<?>>emptyList(), bannerAdapterClasses(AdNetworkFillOption.NONE));
    }

    @Test
    public void bannerAdaptersFillShowTheirIntervalAndPingEachImpressionOnce() throws Exception {
        FrontPageActivity activity = launchUntil(FrontPageActivity.class);
        // Category 10 and feed 100 in this advice come back as category_id=10 and
        // subcategory_id=100 in the backfill ping checked further down.
        Map<String, String> advice = ImmutableMap.of("catId", "10", "feedId", "100");
        // The Google backfill is served through the Verve custom event, whose view the adapter tells apart.
        System.setProperty("google.ads.customevent.class", CustomVerveAdapter.class.getName());
        // The finally block clears the custom-event property even when an assertion fails, so it
        // cannot carry over into other tests.
        try {
            List<BannerClientAdapter> adapters = new Mediator(BlueprintFactory.getInstance(AdNetworkFillOption.ADAGOGO_AND_BFILL))
                    .getBannerAdapters(MediatedAdType.BANNER, "default");
            for (BannerClientAdapter adapter : adapters) {
                adapter.initialize(activity);
                // Each adapter is initialized with the activity before its request, and the
                // request runs through host.callInBackground with a 15-second limit and must come
                // back FILLED.
                assertEquals(BaseClientAdapter.AdResponse.FILLED, host.callInBackground(adapter.makeAdRequest(advice, null), 15000));
            }
            // Indexes 0 and 1 rely on the serve order asserted in the first test.
            BannerClientAdapter adagogo = adapters.get(0);
            BannerClientAdapter google = adapters.get(1);

            // Ad 502 is the Adagogo banner of a screen other than the front page.
            WebView adagogoView = (WebView) adagogo.getAdView();
            assertTrue(shadowOf(adagogoView).getLastLoadDataWithBaseURL().data.contains("ad-banner.png"));
            assertEquals("Adagogo-502", adagogo.getDebugId());
            assertEquals(15, adagogo.getDisplayInterval());
            AdView googleView = (AdView) google.getAdView();
            // The Verve view sits as the first child inside the Google AdView.
            assertTrue(((ViewGroup) googleView).getChildAt(0) instanceof com.vervewireless.advert.AdView);
            assertEquals("VERVE", google.getActiveNetworkName());
            assertEquals(30, google.getDisplayInterval());

            // Two impressions on the same Adagogo adapter still yield only one ping, which the
            // count at the end asserts.
            adagogo.onImpression();
            adagogo.onImpression();
            google.onImpression();
            // Each with its tokens filled.
            String impression = awaitPing("/adagogo/impression?ad_id=502&");
            assertFalse(impression, impression.contains("=_"));
            // The backfill ping is matched on its network and status pair, and it must also carry
            // the advice's category and feed values.
            String backfill = awaitPing("network=5&status=success");
            assertTrue(backfill, backfill.contains("&ad_type_id=2&category_id=10&subcategory_id=100&") && !backfill.contains("=_"));
            // A tap on the backfill ad after its request ended: the SDK tells the listener set on
            // the view that the ad's screen opens, which counts as the click.
            Field listener = AdView.class.getDeclaredField("mAdListener");
            listener.setAccessible(true);
            ((AdListener) listener.get(googleView)).onPresentScreen(googleView);
            assertNotNull(awaitPing("network=5&status=clicked"));
            // Running the host for half a second gives a late duplicate impression ping time to
            // arrive before the pings are counted.
            host.run(500);
            int adagogoPings = 0;
            for (String ping : server.getPings()) {
                // The trailing "&" in "ad_id=502&" keeps an id such as 5021 from being counted.
                adagogoPings += ping.contains("ad_id=502&") ? 1 : 0;
            }
            assertEquals(1, adagogoPings);
        } finally {
            System.clearProperty("google.ads.customevent.class");
        }

        // The DFP-only switch (setting 100121) serves the DFP ad unit (setting 100119) in a DFP view.
        prefs().edit().putString("100121", "1").commit();
        // AppSettings.getAdOption reads the setting just committed, and get(0) takes the single
        // adapter that a DFP-only plan holds according to the first test.
        BannerClientAdapter dfp = new Mediator(BlueprintFactory.getInstance(AppSettings.getAdOption(activity)))
                .getBannerAdapters(MediatedAdType.BANNER, "default").get(0);
        dfp.initialize(activity);
        assertEquals(BaseClientAdapter.AdResponse.FILLED, host.callInBackground(dfp.makeAdRequest(advice, null), 15000));
        assertTrue(dfp.getAdView() instanceof DfpAdView);
        assertEquals("DFP", dfp.getActiveNetworkName());
    }
}
