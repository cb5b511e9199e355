/*
 * Checks that the ad frame's banner appears and rotates on the front page and in the category
 * viewer when both rotation lengths are set to one second. Rewriting the Adagogo data file to an
 * empty list pushes the next turn to the Google backfill, and restoring it brings Adagogo back.
 * banner reads what the frame shows, and pingsHolding counts the server pings that contain a given
 * text.
 */
package com.obdaro.android.mln.application;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.AdView;
import com.obdaro.android.mln.MlnTestCase;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adapters.AdagogoAdapterView;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.frontpage.FrontPageActivity;
import com.obdaro.android.mln.settings.AppSettings;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class AdExpirableActivityTest extends MlnTestCase {

    /** The banner the screen shows, or null. */
    private static View banner(Activity screen) {
        ViewGroup frame = (ViewGroup) screen.findViewById(R.id.adFrame);
        // A missing frame or one that is not VISIBLE yields null, so a hidden banner fails every
        // instanceof check in the test.
        return frame == null || frame.getVisibility() != View.VISIBLE ? null : frame.getChildAt(0);
    }

    /**
     * Counts each recorded ping that contains the text. Repeated impressions of the same ad each
     * add one.
     */
    private static int pingsHolding(String text) {
        int count = 0;
        for (String ping : server.getPings()) {
            count += ping.contains(text) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void theBannerShowsAndRotatesOnTheFrontPageAndTheCategoryViewer() throws Exception {
        // Each network's banner is asked for again after a second.
        setSetting(AppSettings.BACKFILL_ROTATION_LENGTH_KEY, "1");
        // Each setting is given one second, so every network's banner is requested again after a
        // second.
        setSetting(AppSettings.MLN_AD_ROTATION_LENGTH_KEY, "1");
        FrontPageActivity frontPage = launchUntil(FrontPageActivity.class);
        // runUntil keeps running the host until the condition holds. The banner is a real Adagogo
        // view before its impression ping is awaited.
        runUntil("the Adagogo front-page banner", () -> banner(frontPage) instanceof AdagogoAdapterView);
        assertNotNull(awaitPing("/adagogo/impression?ad_id=501&"));

        // Without an Adagogo banner the next turn goes to the Google backfill, and back once there is one.
        Path ads = dataFile("adagogo.json").toPath();
        byte[] all = Files.readAllBytes(ads);
        // An empty JSON array leaves Adagogo with no banner to serve on the next turn.
        Files.write(ads, "[]".getBytes(StandardCharsets.UTF_8));
        runUntil("the Google banner", () -> banner(frontPage) instanceof AdView);
        // Writes the original bytes back so the following turn can serve Adagogo again.
        Files.write(ads, all);
        runUntil("the Adagogo banner again", () -> banner(frontPage) instanceof AdagogoAdapterView);

        tap(findText(frontPage.getWindow().getDecorView(), "News"));
        ViewCategoryActivity category = host.runUntil(ViewCategoryActivity.class, 10000);
        runUntil("the Adagogo category banner", () -> banner(category) instanceof AdagogoAdapterView);
        // At least two impression pings for ad 502 show that the category banner was served more
        // than once, that is, that it rotated.
        runUntil("two turns of the category banner", () -> pingsHolding("/adagogo/impression?ad_id=502&") >= 2);
    }
}
