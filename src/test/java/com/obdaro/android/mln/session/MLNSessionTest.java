/*
 * Tests that the session made at launch is written to the database and found again when the
 * in-memory singleton is gone. Also tests that a session counts as expired only once more than ten
 * minutes have passed since its end date. Time is controlled by giving the session a fixed `Clock`
 * from `at`.
 */
package com.obdaro.android.mln.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.obdaro.android.common.time.Clock;
import com.obdaro.android.mln.MlnTestCase;
import com.obdaro.android.mln.db.MLNDatabaseHelper;
import com.obdaro.android.mln.frontpage.FrontPageActivity;

import org.joda.time.DateTimeZone;
import org.junit.Test;

import java.lang.reflect.Field;

public class MLNSessionTest extends MlnTestCase {

    @Test
    public void launchStoresTheSessionThatANewProcessRestores() throws Exception {
        launchUntil(FrontPageActivity.class);
        final String sessionId = MLNSession.getExistingInstance(host.application()).getSessionId();

        // `getHelper` and `releaseHelper` are paired so the ORMLite helper's use count returns to
        // where it was.
        final MLNDatabaseHelper helper = OpenHelperManager.getHelper(host.application(), MLNDatabaseHelper.class);
        final SessionInfo stored = helper.getSessionInfoDao().getActiveSessionInfo();
        OpenHelperManager.releaseHelper();
        assertEquals(sessionId, stored.getSessionId());
        assertFalse(stored.isClosed());

        // A new process finds no session in memory and takes the stored one.
        final Field instance = MLNSession.class.getDeclaredField("sInstance");
        // `sInstance` is static, so `set` takes a null target and a null value to clear it.
        instance.setAccessible(true);
        instance.set(null, null);
        assertEquals(sessionId, MLNSession.getExistingInstance(host.application()).getSessionId());
    }

    @Test
    public void sessionExpiresOnlyAfterTenIdleMinutes() {
        launchUntil(FrontPageActivity.class);
        final MLNSession session = MLNSession.getExistingInstance(host.application());
        // The session's end date, read as UTC millis, is the moment the idle time counts from.
        final long lastActive = session.getEndDate().toDateTime(DateTimeZone.UTC).getMillis();

        // Exactly 600000 ms after that is still live, while one millisecond more is expired, so
        // the ten minutes are inclusive.
        session.setClock(at(lastActive + 10 * 60 * 1000));
        assertFalse(session.isExpired());
        session.setClock(at(lastActive + 10 * 60 * 1000 + 1));
        assertTrue(session.isExpired());

        // Any recorded activity starts the idle time again.
        session.recordScreenChange("Front Page Screen");
        // Recording the screen change moves the end date to the fixed clock's time, so the same
        // clock no longer reads as idle.
        assertFalse(session.isExpired());
    }

    /**
     * A clock that always returns the given millis, so expiry can be checked at exact offsets.
     */
    private static Clock at(final long millis) {
        return new Clock() {
            @Override
            public long timestamp() {
                return millis;
            }
        };
    }
}
