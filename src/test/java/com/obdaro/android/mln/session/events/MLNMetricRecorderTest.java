/*
 * Tests the metric pings the app sends to the test `server`. On first launch, a `/session` ping
 * carries the run id, device details and "-1" for the previous run. An `/event` ping follows when
 * a category is opened. A second launch reports the previous run's id, its age and its location.
 * `awaitPing` polls the recorded ping URLs, and `assertAppAndDevice` checks the parameters common
 * to both kinds.
 */
package com.obdaro.android.mln.session.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.obdaro.android.mln.MlnTestCase;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.frontpage.FrontPageActivity;
import com.obdaro.android.mln.frontpage.LoadingActivity;
import com.obdaro.android.mln.session.MLNSession;

import org.junit.Test;

public class MLNMetricRecorderTest extends MlnTestCase {

    @Test
    public void sessionAndEventPingsCarryTheirTokens() {
        // The fake GPS fix must be set before launch so that the session and event pings can carry
        // it.
        setDeviceLocation(46.7867, -92.1005);
        final FrontPageActivity frontPage = launchUntil(FrontPageActivity.class);
        final String runId = MLNSession.getExistingInstance(host.application()).getSessionId();
        tap(findText(frontPage.getWindow().getDecorView(), "News"));
        assertNotNull(host.runUntil(ViewCategoryActivity.class, 10000));

        final Uri session = awaitPing("/session", "run_id", runId);
        assertAppAndDevice(session);
        // A first launch has no earlier run, so the previous run id is sent as "-1".
        assertEquals("-1", session.getQueryParameter("last_run_id"));

        // Opening the News category shows its first subcategory, Local.
        final Uri event = awaitPing("/event", "subcategory_id", "100");
        assertAppAndDevice(event);
        assertEquals(runId, event.getQueryParameter("run_id"));
        // The event ping also carries the category id and the coordinates, as the same decimal
        // strings that were set on the location.
        assertEquals("10", event.getQueryParameter("category_id"));
        assertEquals("46.7867", event.getQueryParameter("lat"));
        assertEquals("-92.1005", event.getQueryParameter("lng"));
    }

    @Test
    public void nextLaunchReportsTheLastSession() {
        setDeviceLocation(46.7867, -92.1005);
        launchUntil(FrontPageActivity.class);
        final String lastRunId = MLNSession.getExistingInstance(host.application()).getSessionId();

        // Starting the launcher again after the first front page begins a second session, whose
        // ping reports the first one.
        host.start(LoadingActivity.class, new Intent(Intent.ACTION_MAIN));
        assertNotNull(host.runUntil(FrontPageActivity.class, 20000));
        // Matching on `last_run_id` picks the second launch's ping over the first, whose value is
        // "-1".
        final Uri session = awaitPing("/session", "last_run_id", lastRunId);
        assertEquals(MLNSession.getExistingInstance(host.application()).getSessionId(), session.getQueryParameter("run_id"));
        assertFalse(lastRunId.equals(session.getQueryParameter("run_id")));
        // The elapsed time since the last run must not be negative.
        assertFalse(session.getQueryParameter("last_seconds").startsWith("-"));
        assertEquals("46.7867", session.getQueryParameter("last_lat"));
        assertEquals("-92.1005", session.getQueryParameter("last_lng"));
    }

    private void setDeviceLocation(double latitude, double longitude) {
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The location gets the current time as its fix time.
        location.setTime(System.currentTimeMillis());
        final LocationManager manager = (LocationManager) host.application().getSystemService(Context.LOCATION_SERVICE);
        // Stored as the GPS provider's last known location, which the app reads without waiting
        // for updates.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /**
     * The first ping to the path with that parameter value; fails after 10 s.
     */
    private Uri awaitPing(String path, String name, String value) {
        // Up to 500 rounds of 20 gives the 10 s limit. Each round rescans every recorded ping, so
        // pings sent before the call also match, and the first match in server order wins.
        for (int i = 0; i < 500; i++) {
            for (String ping : server.getPings()) {
                final Uri uri = Uri.parse(ping);
                // The path must match exactly, and a missing parameter never matches because
                // `value.equals(null)` is false.
                if (uri.getPath().equals(path) && value.equals(uri.getQueryParameter(name))) {
                    return uri;
                }
            }
            host.run(20);
        }
        // The failure message lists every ping received, to show what was sent instead.
        throw new AssertionError("No ping " + path + " with " + name + "=" + value + " in " + server.getPings());
    }

    private static void assertAppAndDevice(Uri ping) {
        assertEquals(MobileLocalNews.getUuidHash(), ping.getQueryParameter("uuid"));
        assertEquals(MobileLocalNews.getAppVersion(), ping.getQueryParameter("app_version"));
        assertEquals(MobileLocalNews.getOsVersion(), ping.getQueryParameter("device_version"));
        assertEquals(MobileLocalNews.getPhoneModel(), ping.getQueryParameter("device"));
        // A value made of capitals and underscores between two underscores, such as `b=_RUN_ID_`
        // in `a=1&b=_RUN_ID_`, makes the pattern match and the assertion fail. The value must end
        // at `&` or at the end of the query for the pattern to match.
        assertFalse(ping.toString(), ping.getQuery().matches(".*=_[A-Z_]+_(&.*|$)"));
    }
}
