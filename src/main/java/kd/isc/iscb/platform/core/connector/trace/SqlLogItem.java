/*
 * Times one SQL execution and reports it through the debug coordinator from DebugCoordinator.REF.
 * startRecord returns null when that coordinator's logger is disabled, and both endRecord
 * overloads ignore null, so callers can pass the result through without checks. The expected order
 * is startRecord before running the SQL, then endRecord once afterwards, passing the exception if
 * one was thrown.
 */
package kd.isc.iscb.platform.core.connector.trace;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.isc.iscb.platform.core.util.TimeUtil;
import kd.isc.iscb.util.debugger.DebugCoordinator;
import kd.isc.iscb.util.misc.StringUtil;

public class SqlLogItem {

	private String connDesc;
	private Timestamp startTime;
	private Timestamp endTime;
	private long timespan;

	private String sql;

	private DebugCoordinator debugCoordinator;

	public SqlLogItem(String connDesc, String sql, DebugCoordinator debugCoordinator) {
		this.connDesc = connDesc;
		this.sql = sql;
		this.debugCoordinator = debugCoordinator;
	}

	public static SqlLogItem startRecord(String connDesc, String sql) {
		DebugCoordinator debugCoordinator = DebugCoordinator.REF.get();
		// No item is created and no time is captured when logging is off.
		if (debugCoordinator.isLoggerEnabled()) {
			SqlLogItem sqlLogItem = new SqlLogItem(connDesc, sql, debugCoordinator);
			sqlLogItem.start();
			return sqlLogItem;
		}
		return null;

	}

	public static void endRecord(SqlLogItem item, Throwable ex) {
		if (item != null) {
			item.end(ex);
		}
	}

	public static void endRecord(SqlLogItem item) {
		if (item != null) {
			item.end(null);
		}
	}

	private void start() {
		startTime = new Timestamp(System.currentTimeMillis());
	}

	private void end(Throwable ex) {
		endTime = new Timestamp(System.currentTimeMillis());
		// Elapsed time is in milliseconds. For example, a start of 1000 and an end of 1250 gives
		// 250.
		timespan = endTime.getTime() - startTime.getTime();
		debugCoordinator.info(new SqlDebugRuntime(connDesc, sql), 1, toString(ex));
	}

	private String toString(Throwable ex) {
		if (ex != null) {
			// Failures append a CRLF line holding the cascaded exception message after the normal
			// text.
			return toString() + "\r\n" + "error : " + StringUtil.getCascadeMessage(ex);
		}
		return toString();
	}

	public String toString() {
		// A new SimpleDateFormat is made on each call because instances of that class are not
		// thread-safe to share.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String startTimeZone =TimeUtil.getInteTime(new Date(startTime.getTime()),sdf);
		// timespan stays 0 until end has run. connDesc is joined to "execute at" with no
		// separator.
		return connDesc + "execute at : " + startTimeZone + " \r\n" + "cost : " + timespan + " ms \r\n" + "sql : " + sql;
	}

}
