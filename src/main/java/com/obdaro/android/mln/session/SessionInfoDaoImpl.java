package com.obdaro.android.mln.session;

import com.obdaro.android.common.time.Clock;
import com.google.common.collect.Iterables;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.List;

public class SessionInfoDaoImpl extends BaseDaoImpl<SessionInfo, Integer>  
implements SessionInfoDao {

	public SessionInfoDaoImpl(ConnectionSource connectionSource) 	
			throws SQLException {  
		super(connectionSource, SessionInfo.class);  
	}  
	
	public SessionInfoDaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<SessionInfo> tableConfig)
    		throws SQLException {
        super(connectionSource, tableConfig);
    }
	
	/**
     * Detects open previous session and closes it. Creates new session with previous session reference if exists
     * 
     * @param runId
     * @param clock
     * @return - New session info
     * @throws SQLException - If new session info could not be created
     */
	@Override
	public SessionInfo createSessionInfo(String runId, Clock clock) throws SQLException {
		// Closing the open session first keeps at most one row with closed=false. The closed row
		// then becomes the new session's previous-session link.
		SessionInfo oldInfo = getActiveSessionInfo();
		if(oldInfo != null) {
			oldInfo.close();
			update(oldInfo);
		}
		
		SessionInfo newInfo = SessionInfo.create(runId, clock, oldInfo);

		// create returns the number of rows inserted. Anything other than exactly one counts as
		// failure.
		if(create(newInfo) != 1)
			throw new SQLException("Could not create new metric session");
		
		return newInfo;
	}

	@Override
	public SessionInfo getActiveSessionInfo() throws SQLException {
		QueryBuilder<SessionInfo, Integer> query = queryBuilder();
		
		query.where().eq(SessionInfo.CLOSED_FIELD_NAME, false);
		// Sorted oldest start first, so the last element is the newest open session. An empty
		// result gives null.
		query.orderBy(SessionInfo.START_FIELD_NAME, true);
		
		List<SessionInfo> activeSessions = query(query.prepare());
		SessionInfo activeSession = Iterables.getLast(activeSessions, null);
		
		// There shouldn't be multiple active sessions, but if there are we'll close them
		if(activeSessions.size() > 1) {
			// Every open session except the newest is closed. For example, with three open
			// sessions the first two are closed and updated.
			Iterable<SessionInfo> danglingSessions = Iterables.limit(activeSessions, activeSessions.size() - 1);
			
			for(SessionInfo session : danglingSessions) {
				session.close();
				update(session);
			}
		}
		
		// Loads the stored fields of the linked previous session so callers can read them from the
		// returned object.
		if(activeSession != null)
			refresh(activeSession.getLastSession());
		
		return activeSession;
	}

}
