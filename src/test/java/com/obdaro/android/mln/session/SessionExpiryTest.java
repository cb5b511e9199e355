/*
 * Tests that a front page brought back to the foreground after the session has idled too long
 * closes itself. The app then restarts from the loading screen with a new session. Expiry is
 * forced by setting the session's clock past the idle limit while the app is in the background.
 */
package com.obdaro.android.mln.session;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.obdaro.android.common.time.Clock;
import com.obdaro.android.mln.MlnTestCase;
import com.obdaro.android.mln.frontpage.FrontPageActivity;
import com.obdaro.android.mln.frontpage.LoadingActivity;

import org.junit.Test;

public class SessionExpiryTest extends MlnTestCase {

    @Test
    public void aFrontPageResumedAfterTheIdleTimeStartsOverAtTheLauncherWithANewSession() {
        FrontPageActivity frontPage = launchUntil(FrontPageActivity.class);
        MLNSession session = MLNSession.getExistingInstance(host.application());

        host.toBackground();
        // Eleven minutes past the current wall-clock time is beyond the ten-minute idle limit.
        final long elevenMinutesLater = System.currentTimeMillis() + 11 * 60 * 1000;
        session.setClock(new Clock() {
            @Override
            public long timestamp() {
                return elevenMinutesLater;
            }
        });
        // Coming back to the foreground is the moment the front page is expected to find the
        // session expired.
        host.toForeground();

        assertTrue(frontPage.isFinishing());
        assertNotNull(host.runUntil(LoadingActivity.class, 1000));
        // A different front page instance, and then a session id unlike the old one, show that the
        // app really started over.
        assertNotSame(frontPage, host.runUntil(FrontPageActivity.class, 20000));
        assertNotEquals(session.getSessionId(), MLNSession.getExistingInstance(host.application()).getSessionId());
    }
}
