/*
 * Tests that the app's Google Analytics hits reach the admin tracker and both partner trackers.
 * The partner trackers are added by rewriting the settings data file before launch. The test then
 * takes only the hits sent during the launch and compares, per tracker id, the sequence built by
 * `describe`.
 */
package com.obdaro.android.mln.session.google.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.analytics.tracking.android.Tracker;
import com.obdaro.android.mln.MlnTestCase;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.frontpage.FrontPageActivity;
import com.obdaro.android.mln.settings.AppSettings;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalyticsRecorderTest extends MlnTestCase {

    @Test
    public void adminAndPartnerTrackersGetTheScreensAndEvents() throws Exception {
        // The admin tracker (setting 100105) is in the sample settings; the partner's two come here.
        final File settings = dataFile("settings.app-vendor.example/1001/4000/android/settings.gz");
        final ObjectMapper mapper = new ObjectMapper();
        // The settings file is parsed, a partner setting entry is appended to its
        // `DoAppAppSettingValue` array, and the result is written back before launch.
        final ObjectNode document = (ObjectNode) mapper.readTree(settings);
        ((ArrayNode) document.get("DoAppAppSettingValue")).addObject()
                .put("do_app_app_setting_id", AppSettings.GOOGLE_ANALYTICS_NATIVE_PARTNER)
                .put("value", "{\"trackers\":[{\"id\":\"UA-PARTNER-1\",\"sampling_rate\":\"25\"},{\"id\":\"UA-PARTNER-2\"}]}");
        mapper.writeValue(settings, document);

        // `Tracker.getSentHits()` also holds earlier hits, so only those after this index belong
        // to this launch.
        final int before = Tracker.getSentHits().size();
        launchUntil(FrontPageActivity.class);
        final List<Map<String, String>> hits = Tracker.getSentHits().subList(before, Tracker.getSentHits().size());

        final List<String> admin = describe(hits, "UA-00000-1");
        assertEquals("[event Navigation/App Open start, view Front Page Screen, event Navigation/Category Selected]",
                admin.subList(0, 3).toString());
        // The first partner tracker receives the same first three hits, in the same order, as the
        // admin tracker.
        assertEquals(admin.subList(0, 3), describe(hits, "UA-PARTNER-1").subList(0, 3));
        for (Map<String, String> hit : hits) {
            assertEquals(MobileLocalNews.getAppName(), hit.get("appName"));
            assertEquals(MobileLocalNews.getAppVersion(), hit.get("appVersion"));
            // Only `UA-PARTNER-1` sets a sampling rate, of 25, which appears as "25.0". The other
            // partner and the admin tracker report "100.0".
            assertEquals(hit.get("trackingId").equals("UA-PARTNER-1") ? "25.0" : "100.0", hit.get("sampleRate"));
        }
        // The second partner is checked only for the front page view, not for the full order.
        assertTrue(describe(hits, "UA-PARTNER-2").contains("view Front Page Screen"));
    }

    /**
     * The tracker's hits, oldest first, as "event category/action" or "view screen", with " start"
     * on the hit that starts a session.
     */
    private static List<String> describe(List<Map<String, String>> hits, String trackingId) {
        final List<String> result = new ArrayList<String>();
        for (Map<String, String> hit : hits) {
            if (trackingId.equals(hit.get("trackingId"))) {
                // Any hit type other than "event", null included, is described as a view of its
                // screen.
                final String what = "event".equals(hit.get("hitType"))
                        ? "event " + hit.get("category") + "/" + hit.get("action")
                        : "view " + hit.get("screen");
                result.add(what + ("true".equals(hit.get("startSession")) ? " start" : ""));
            }
        }
        return result;
    }
}
