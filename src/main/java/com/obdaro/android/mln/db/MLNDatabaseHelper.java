package com.obdaro.android.mln.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.session.SessionInfo;
import com.obdaro.android.mln.session.SessionInfoDao;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's SQLite database. It holds the sessions table; the table layout comes from
 * res/raw/ormlite_config.txt (written by DatabaseConfigUtil), so ORMLite need not read the
 * annotations at runtime. Obtained through OpenHelperManager, which needs the public one-argument
 * constructor.
 */
public class MLNDatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = MLNDatabaseHelper.class.getSimpleName();
    private static final String DATABASE_NAME = "mln.db";
    private static final int DATABASE_VERSION = 1;

    public MLNDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, SessionInfo.class);
        } catch (SQLException e) {
            Log.e(TAG, "Could not create the sessions table", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Sessions are only kept to link a new session to the previous one, so an upgrade starts the
     * table afresh.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            TableUtils.dropTable(connectionSource, SessionInfo.class, true);
        } catch (SQLException e) {
            Log.e(TAG, "Could not drop the sessions table", e);
            throw new RuntimeException(e);
        }
        onCreate(database, connectionSource);
    }

    public SessionInfoDao getSessionInfoDao() throws SQLException {
        return getDao(SessionInfo.class);
    }
}
