package com.obdaro.android.mln.session;

/**
 * Stands in for a session that could not be loaded from or stored in the database. It has no row,
 * no previous session and the id "-1". Its end date starts at the epoch, so a restored invalid
 * session counts as expired until the session is started.
 */
public class InvalidSessionInfo extends SessionInfo {

    private static final String INVALID_SESSION_ID = "-1";

    /**
     * A new instance on every call: sessions change their end date, and two sessions must not
     * share one.
     */
    public static SessionInfo getInstance() {
        return new InvalidSessionInfo();
    }

    private InvalidSessionInfo() {
        super();
    }

    @Override
    public String getSessionId() {
        return INVALID_SESSION_ID;
    }
}
