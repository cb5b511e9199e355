/*
 * Checks that an ad request, run off the main thread, turns the server's answer into a typed ad,
 * and that an unanswered or empty reply yields absent. A fixed advisor supplies category
 * parameters and a location. The test then points the stored URL template at a host that only
 * records requests and inspects the filled query. Last, it restores the template and empties the
 * ad data file. Only the middle request sees the changed template, so the order of these steps
 * matters.
 */
package com.obdaro.android.mln.ads.adagogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Location;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.obdaro.android.mln.MlnTestCase;
import com.obdaro.android.mln.frontpage.FrontPageActivity;
import com.obdaro.android.mln.settings.AppSettings;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class AdagogoRequestCallableTest extends MlnTestCase {

    /**
     * Every request uses the same advisor values: catId 10, feedId 100, latitude 44.5 and
     * longitude -93.25. They come back in the query as category_id=10, subcategory_id=100,
     * lat=44.5 and lng=-93.25. The callable runs through host.callInBackground with 15000 as its
     * limit.
     */
    private Optional<AdagogoAd> request(Activity activity, AdagogoAdType type) throws Exception {
        Location location = new Location("network");
        location.setLatitude(44.5);
        location.setLongitude(-93.25);
        StaticAdagogoAdvisor advisor = new StaticAdagogoAdvisor(ImmutableMap.of("catId", "10", "feedId", "100"), location);
        return host.callInBackground(new AdagogoRequestCallable(activity, advisor, type, null), 15000);
    }

    @Test
    public void fetchesAnAdOfTheTypeAskedFromTheFilledTemplateAndNoAdGivesAbsent() throws Exception {
        Activity activity = launchUntil(FrontPageActivity.class);

        // Guava's Optional.get throws when absent, so a missing ad fails here, before any field is
        // checked.
        AdagogoAd feed = request(activity, AdagogoAdType.FEED).get();
        assertEquals("505", feed.getId());
        TextAdCreative text = (TextAdCreative) feed.getCreative();
        assertEquals("Stand-in store sale", text.getTitle());
        assertEquals("http://static.news.example/images/ad-feed.png", text.getImageUrl());
        assertEquals(2, text.getPosition());
        AdagogoAd box = request(activity, AdagogoAdType.MOBILE_FRONT_BOX).get();
        assertEquals("503", box.getId());
        assertTrue(((HTMLAdCreative) box.getCreative()).getHtml().contains("ad-box.png"));
        // Index 1 is the second call to action, the call one, with the number that the landing
        // test dials.
        assertEquals(AdagogoAd.CallToAction.Type.CALL, box.getCallsToAction().get(1).getType());
        assertEquals("5555550100", box.getCallsToAction().get(1).getValue());

        // The template sent to a host that logs what it gets (and answers nothing): every token filled.
        String template = prefs().getString(AppSettings.MLN_ADAGOGO_URL_KEY, null);
        // Only the host name is swapped, so the path and every token of the template stay as
        // stored.
        prefs().edit().putString(AppSettings.MLN_ADAGOGO_URL_KEY, template.replace("ads.news.example", "metrics.news.example")).commit();
        assertFalse(request(activity, AdagogoAdType.FEED).isPresent());
        String sent = awaitPing("/adagogo?");
        assertTrue(sent, sent.contains("?ad_type_id=5&category_id=10&subcategory_id=100&device_type_id=1&"));
        assertTrue(sent, sent.contains("&ws_version=3&") && sent.endsWith("&lat=44.5&lng=-93.25&number=1") && !sent.contains("=_"));

        // The template is restored before the data file becomes an empty JSON array. The final
        // absent result therefore comes from a real answer with no ads, not from a host that never
        // answers.
        prefs().edit().putString(AppSettings.MLN_ADAGOGO_URL_KEY, template).commit();
        Files.write(dataFile("adagogo.json").toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        assertFalse(request(activity, AdagogoAdType.FEED).isPresent());
    }
}
