/*
 * Runs a query on the ISCB data source with a connection of its own, returns all rows, and closes
 * the connection even when the query throws.
 */
package kd.isc.iscb.platform.core.content;

import java.sql.Connection;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;

public class SearchUtil {

	public static List<DataRow> query(String sql, List<Object> params, List<Integer> types) {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			return DbUtil.executeList(cn, sql, params, types);
		} finally {
			DbUtil.close(cn);
		}
	}
}
