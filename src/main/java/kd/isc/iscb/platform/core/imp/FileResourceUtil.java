/*
 * Helpers for resource import documents: turning a resource key into a Long or keeping it a
 * string, building and parsing entity titles of the form name(entity), and recording a document's
 * parse outcome. setParsed and setFailed both write the state code and summary for the same id
 * into each of the two header tables over one connection.
 */
package kd.isc.iscb.platform.core.imp;

import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;

import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.misc.StringUtil;

public class FileResourceUtil {
	/** 解析完成 */
	public static final String PARSED = "C";
	/** 解析失败 */
	public static final String FAILED = "F";

	private static final String[] HEADERS = { "t_iscb_dts_imp_header", "t_iscb_dts_imp_packages" };

	/**
	 * 资源主键：数字为 Long，否则为字符串
	 */
	public static Object parseResPK(String pk, String entity) {
		// Up to 18 digits with an optional minus sign always fits in a long, so Long.valueOf
		// cannot overflow; "123" gives 123L while "12a" or a 19-digit key stays a String, and null
		// comes back as null.
		if (pk != null && pk.matches("-?\\d{1,18}")) {
			return Long.valueOf(pk);
		}
		return pk;
	}

	/**
	 * 实体的资源类型标题：名称(实体编码)
	 */
	public static String getEntityTitle(String entity) {
		return EntityMetadataCache.getDataEntityType(entity).getDisplayName().getLocaleValue() + "(" + entity + ")";
	}

	/**
	 * 从资源类型标题中取实体编码
	 */
	public static String getEntityName(String entityTitle) {
		int end = entityTitle.lastIndexOf(')');
		// Looking for '(' only before the last ')' lets names with brackets still work: "Order
		// (new)(sal_order)" gives "sal_order"; a title lacking either bracket comes back
		// unchanged.
		int begin = entityTitle.lastIndexOf('(', end);
		return begin < 0 || end < 0 ? entityTitle : entityTitle.substring(begin + 1, end);
	}

	public static void setParsed(long id, String summary) {
		setState(id, PARSED, summary);
	}

	public static void setFailed(long id) {
		setState(id, FAILED, null);
	}

	private static void setState(long id, String state, String summary) {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			for (String table : HEADERS) {
				String sql = "UPDATE " + table + " SET fparse_state=?, fparse_summary=? WHERE fid=?";
				DbUtil.executeUpdate(cn, sql, Arrays.asList(state, StringUtil.trim(summary, 2000), id),
						Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.BIGINT));
			}
		} finally {
			// The connection is closed in finally even when one of the updates throws.
			DbUtil.close(cn, true);
		}
	}
}
