/*
 * Adds two session queries to the ORMLite DAO keyed by the integer generated id. Both may throw
 * SQLException, which SessionInfo's helpers catch.
 */
package com.obdaro.android.mln.session;

import com.obdaro.android.common.time.Clock;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public interface SessionInfoDao extends Dao<SessionInfo, Integer> {

    SessionInfo getActiveSessionInfo() throws SQLException;

    SessionInfo createSessionInfo(String runId, Clock clock) throws SQLException;

}
