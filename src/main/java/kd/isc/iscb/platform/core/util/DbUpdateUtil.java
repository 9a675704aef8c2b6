/*
 * Runs one parameterised update on its own connection to the ISCB data source and returns the
 * affected row count from DbUtil.executeUpdate.
 */
package kd.isc.iscb.platform.core.util;

import java.sql.Connection;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DbUtil;

public class DbUpdateUtil {
	/** 在集成云库（ISCB）的独立连接中执行更新并提交，返回更新的行数 */
	public static int execute(String sql, List<Object> params, List<Integer> types) {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			return DbUtil.executeUpdate(cn, sql, params, types);
		} finally {
			// Closing in finally releases the connection even when the update throws.
			DbUtil.close(cn, true);
		}
	}
}
