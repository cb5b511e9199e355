/*
 * Tests the crash-report metadata sent through `Crittercism`. The newest metadata object must name
 * the app and phone, list recent session events newest first, and list ad events separately.
 * Internal events must be left out of the event list.
 */
package com.obdaro.android.mln.session.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.crittercism.app.Crittercism;
import com.obdaro.android.mln.MlnTestCase;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.frontpage.FrontPageActivity;
import com.obdaro.android.mln.session.MLNSession;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class CrittercismRecorderTest extends MlnTestCase {

    @Test
    public void crashMetadataHoldsTheAppAndItsLastEvents() throws Exception {
        launchUntil(FrontPageActivity.class);
        // The front page's banner is an ad event.
        runUntil("an ad event in the metadata", () -> lastMetadata().has("ad_event_0"));
        final MLNSession session = MLNSession.getExistingInstance(host.application());
        final Event internal = session.getEventFactory().createInternalEvent("test", "not kept");
        session.recordEvent(internal);
        final Event shared = session.getEventFactory().createContentShareEvent("http://static.news.example/shared");
        session.recordEvent(shared);

        final JSONObject metadata = lastMetadata();
        assertEquals("1001", metadata.getString("app_id"));
        assertEquals("Stand-in News", metadata.getString("app_name"));
        assertEquals(MobileLocalNews.getPhoneModel(), metadata.getString("phone"));
        assertEquals(shared.toString(), metadata.getString("mln_event_0"));
        // `mln_event_0` is the newest event, so an internal event recorded just before it would
        // have been `mln_event_1` had it been kept.
        assertFalse(internal.toString().equals(metadata.getString("mln_event_1")));
        // `mln_event_2` present and `mln_event_3` absent bound the session event list at three
        // entries.
        assertTrue(metadata.has("mln_event_2"));
        assertFalse(metadata.has("mln_event_3"));
        assertTrue(metadata.getString("ad_event_0"), metadata.getString("ad_event_0").startsWith("BannerRotationEvent"));
    }

    /**
     * The metadata list grows with each send, so the last entry reflects every event recorded so
     * far.
     */
    private static JSONObject lastMetadata() {
        final List<JSONObject> sent = Crittercism.getSentMetadata();
        return sent.get(sent.size() - 1);
    }
}
