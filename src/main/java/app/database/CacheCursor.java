/*
 * A SQLite cursor that keeps a process-wide count of open cursors. The first open marks the
 * DatabaseManager connection busy, and when the count returns to zero the connection is marked
 * idle. Debug logging starts once more than 25 cursors are open.
 */
package app.database;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * An implementation of a Cursor that tracks open count.
 */
public class CacheCursor extends SQLiteCursor 
{
	
	/**
	 * Changed only inside acquire() and release(), under the CacheCursor.class lock.
	 */
	public static int openCount; 
	private final static int MAX_OPEN_ALLOWED = 25;
	
	public CacheCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) 
	{
		super(db, masterQuery, editTable, query);
		int openCnt = acquire();
		if (openCnt > MAX_OPEN_ALLOWED && CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) { CnCLogger.Log.debug("Cursor created, open: " + openCnt); }
	}

	public final synchronized int release()
	{
		synchronized (CacheCursor.class)
		{
			// Only the transition to zero flips the connection to idle, and only when a connection
			// exists.
			if (--openCount == 0 && DatabaseManager.getConnection() != null)
			{
				DatabaseManager.getConnection().setIdle(true);
			}
			return openCount;
		}
	}
	
	public final synchronized int acquire()
	{
		synchronized (CacheCursor.class)
		{
			// Only the first open, going from 0 to 1, marks the connection busy.
			if (openCount == 0 && DatabaseManager.getConnection() != null)
			{
				DatabaseManager.getConnection().setIdle(false);
			}
			return ++openCount;
		}
	}

	@Override
    public synchronized void close() 
	{
	    // Ignore repeated closes of the same cursor so it is counted only once.
	    if (isClosed()) return;
	    super.close();
    	// Released after super.close(), and only once per cursor thanks to the isClosed() check.
    	int openCnt = release();
		if (openCnt > MAX_OPEN_ALLOWED && CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) { CnCLogger.Log.debug("Cursor closed, open: " + openCnt); }
	}
}
