/*
 * Maps one row of the ORMLite "sessions" table: the session id, start and end as epoch
 * milliseconds, a closed flag, coordinates, and a foreign link to the previous session. The static
 * helpers either insert a new row with a generated id or load the active row through
 * SessionInfoDao. Both fall back to the InvalidSessionInfo instance when the DAO throws or returns
 * null. The mutators are package-private, so only classes in this package change a session.
 */
package com.obdaro.android.mln.session;

import android.util.Log;

import com.obdaro.android.common.time.Clock;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.db.MLNDatabaseHelper;
import com.obdaro.android.common.StringUtils;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

/**
 * Tracks meta data of a specific session
 */
@DatabaseTable(tableName = "sessions", daoClass = SessionInfoDaoImpl.class)
public class SessionInfo implements ReadableSessionInfo {

    /**
     * -999 lies outside the valid latitude and longitude ranges, so it marks coordinates that have
     * not been set yet.
     */
    public static final long INVALID_LAT_LNG = -999;

    //table constants
    public static final String ID_FIELD_NAME = "_id";
    public static final String SESSION_ID_FIELD_NAME = "session_id";
    public static final String START_FIELD_NAME = "start";
    public static final String END_FIELD_NAME = "end";
    public static final String CLOSED_FIELD_NAME = "closed";
    public static final String LATITUDE_FIELD_NAME = "lat";
    public static final String LONGITUDE_FIELD_NAME = "lng";
    public static final String LAST_SESSION = "last_session";
    private static final String TAG = SessionInfo.class.getSimpleName();

    /**
     * A null runId or clock throws NullPointerException, while lastSession may be null.
     */
    static SessionInfo create(String runId, Clock clock, SessionInfo lastSession) {
        Preconditions.checkNotNull(runId);
        Preconditions.checkNotNull(clock);
        return new SessionInfo(runId, clock, lastSession);
    }

    private static String generateRunId(Clock clock) {
        // The id is the MD5 of the device UUID hash concatenated with the current timestamp.
        return StringUtils.md5(MobileLocalNews.getUuidHash() + clock.timestamp());
    }

    static SessionInfo getExistingSessionInfo(MLNDatabaseHelper helper) {
        SessionInfo result = null;
        try {
            SessionInfoDao sessionInfoDao = helper.getSessionInfoDao();
            result = sessionInfoDao.getActiveSessionInfo();
        } catch (SQLException e) {
            Log.d(TAG, "Could not get existing session");
            e.printStackTrace();
        }
        // Both a thrown SQLException and a null result from the DAO produce the InvalidSessionInfo
        // instance.
        return Objects.firstNonNull(result, InvalidSessionInfo.getInstance());
    }

    static SessionInfo getNewSessionInfo(MLNDatabaseHelper helper, Clock clock) {
        SessionInfo sInfo = null;
        try {
            SessionInfoDao sessionInfoDao = helper.getSessionInfoDao();
            String sessionId = generateRunId(clock);
            sInfo = sessionInfoDao.createSessionInfo(sessionId, clock);
        } catch (SQLException e) {
            // Only a message is logged here, without the stack trace, and the same invalid
            // fallback applies.
            Log.d(TAG, "Could not start new session");
        }

        return Objects.firstNonNull(sInfo, InvalidSessionInfo.getInstance());
    }

    @DatabaseField(columnName = ID_FIELD_NAME, generatedId = true)
    private Integer id;
    @DatabaseField(columnName = SESSION_ID_FIELD_NAME)
    private String sessionId;
    @DatabaseField(columnName = START_FIELD_NAME)
    private long startTime = 0;
    @DatabaseField(columnName = END_FIELD_NAME)
    private long endTime = 0;
    @DatabaseField(columnName = CLOSED_FIELD_NAME)
    private boolean closed = false;
    @DatabaseField(columnName = LATITUDE_FIELD_NAME)
    private double latitude = INVALID_LAT_LNG;
    @DatabaseField(columnName = LONGITUDE_FIELD_NAME)
    private double longitude = INVALID_LAT_LNG;
    /**
     * With foreignAutoCreate, ORMLite inserts a linked previous session whose id is still unset
     * when this row is created. Only the foreign id is stored in this column.
     */
    @DatabaseField(columnName = LAST_SESSION, foreign = true, foreignAutoCreate = true)
    private SessionInfo lastSession = null;

    // Required for ormlite
    public SessionInfo() {

    }

    SessionInfo(String sessionId, Clock clock, SessionInfo lastSession) {
        this.sessionId = sessionId;
        startTime = clock.timestamp();
        // Start and end are two separate clock reads, so a new session begins with a duration of
        // zero or a few milliseconds.
        endTime = clock.timestamp();
        closed = false;
        this.lastSession = lastSession;
    }

    void close() {
        closed = true;
    }

    @Override
    public Duration getDuration() {
        // The duration is a plain millisecond difference. For example, a start of 1,000 and an end
        // of 61,000 give 60 seconds.
        return new Duration(endTime - startTime);
    }

    @Override
    public LocalDateTime getEndDate() {
        return new LocalDateTime(endTime, DateTimeZone.UTC);
    }

    @Override
    public SessionInfo getLastSession() {
        return lastSession;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public LocalDateTime getStartDate() {
        return new LocalDateTime(startTime, DateTimeZone.UTC);
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    void setEndDate(LocalDateTime datetime) {
        Preconditions.checkNotNull(datetime, "Cannot set session end date to null datetime");
        // The local fields are read as UTC before being turned into epoch millis, which mirrors
        // getEndDate so that the stored value round-trips unchanged.
        endTime = datetime.toDateTime(DateTimeZone.UTC).getMillis();
    }

    void setLastSession(SessionInfo lastSession) {
        this.lastSession = lastSession;
    }

    void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    void setLongitude(double longitude) {
        this.longitude = longitude;
    }

}
