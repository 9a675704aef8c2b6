// Replacement for ISC's utility module: typed JDBC statements, quiet closing and the estimated size of row data.
package kd.isc.iscb.util.db;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;

public final class DbUtil {
	private DbUtil() {
	}

	public static DataRow executeRow(Connection cn, String sql, List<Object> params, List<Integer> types) {
		List<DataRow> rows = executeList(cn, sql, params, types);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static List<DataRow> executeList(Connection cn, String sql, List<Object> params, List<Integer> types) {
		try (PreparedStatement ps = prepare(cn, sql, params, types); ResultSet rs = ps.executeQuery()) {
			List<DataRow> rows = new ArrayList<DataRow>();
			while (rs.next()) {
				rows.add(toRow(rs));
			}
			return rows;
		} catch (SQLException e) {
			throw D.e(e);
		}
	}

	/** The number of rows that the query selects. */
	public static long executeCount(Connection cn, String sql, List<Object> params, List<Integer> types) {
		Object count = executeScalar(cn, "SELECT COUNT(*) FROM (" + sql + ") t", params, types);
		return ((Number) count).longValue();
	}

	/** Reads the rows of the query one by one; close the reader. */
	public static ObjectReader<DataRow> executeQuery(Connection cn, String sql, List<Object> params,
			List<Integer> types) {
		try {
			final PreparedStatement ps = prepare(cn, sql, params, types);
			final ResultSet rs = ps.executeQuery();
			return new ObjectReader<DataRow>() {
				private int count;

				@Override
				public DataRow read() {
					try {
						if (!rs.next()) {
							return null;
						}
						count++;
						return toRow(rs);
					} catch (SQLException e) {
						throw D.e(e);
					}
				}

				@Override
				public int getTotalCount() {
					return count;
				}

				@Override
				public void close() {
					DbUtil.close(rs);
					DbUtil.close(ps);
				}
			};
		} catch (SQLException e) {
			throw D.e(e);
		}
	}

	public static Object executeScalar(Connection cn, String sql) {
		return executeScalar(cn, sql, Collections.emptyList(), Collections.<Integer>emptyList());
	}

	public static Object executeScalar(Connection cn, String sql, List<Object> params, List<Integer> types) {
		try (PreparedStatement ps = prepare(cn, sql, params, types); ResultSet rs = ps.executeQuery()) {
			return rs.next() ? value(rs.getObject(1)) : null;
		} catch (SQLException e) {
			throw D.e(e);
		}
	}

	public static int executeUpdate(Connection cn, String sql) {
		return executeUpdate(cn, sql, Collections.emptyList(), Collections.<Integer>emptyList());
	}

	public static int executeUpdate(Connection cn, String sql, List<Object> params, List<Integer> types) {
		try (PreparedStatement ps = prepare(cn, sql, params, types)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw D.e(e);
		}
	}

	public static int[] executeBatch(Connection cn, String sql, List<List<Object>> batch, List<Integer> types) {
		try (PreparedStatement ps = cn.prepareStatement(sql)) {
			for (List<Object> params : batch) {
				bind(ps, params, types);
				ps.addBatch();
			}
			return ps.executeBatch();
		} catch (SQLException e) {
			throw D.e(e);
		}
	}

	public static void close(Connection cn) {
		close(cn, false);
	}

	/** Commits (or rolls back) and closes, swallowing errors. */
	public static void close(Connection cn, boolean commit) {
		if (cn == null) {
			return;
		}
		try {
			if (!cn.getAutoCommit()) {
				if (commit) {
					cn.commit();
				} else {
					cn.rollback();
				}
			}
		} catch (SQLException e) {
			// closing quietly
		}
		close((AutoCloseable) cn);
	}

	public static void close(AutoCloseable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				// closing quietly
			}
		}
	}

	private static PreparedStatement prepare(Connection cn, String sql, List<Object> params, List<Integer> types)
			throws SQLException {
		PreparedStatement ps = cn.prepareStatement(sql);
		bind(ps, params, types);
		return ps;
	}

	private static void bind(PreparedStatement ps, List<Object> params, List<Integer> types) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			Object value = params.get(i);
			int type = types.get(i);
			if (value == null) {
				ps.setNull(i + 1, type);
			} else {
				ps.setObject(i + 1, value, type);
			}
		}
	}

	private static DataRow toRow(ResultSet rs) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		DataRow row = new DataRow();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			row.put(meta.getColumnLabel(i), value(rs.getObject(i)));
		}
		return row;
	}

	private static Object value(Object value) throws SQLException {
		if (value instanceof Clob) {
			Clob clob = (Clob) value;
			return clob.getSubString(1, (int) clob.length());
		}
		return value;
	}

	/** The estimated bytes of a value: text two bytes a character, numbers and dates eight, maps and lists summed. */
	public static int getObjectSize(Object value) {
		if (value == null) {
			return 0;
		}
		if (value instanceof CharSequence) {
			return 2 * ((CharSequence) value).length();
		}
		if (value instanceof java.util.Map) {
			int size = 0;
			for (java.util.Map.Entry<?, ?> e : ((java.util.Map<?, ?>) value).entrySet()) {
				size += getObjectSize(e.getKey()) + getObjectSize(e.getValue());
			}
			return size;
		}
		if (value instanceof java.util.Collection) {
			int size = 0;
			for (Object item : (java.util.Collection<?>) value) {
				size += getObjectSize(item);
			}
			return size;
		}
		return value instanceof byte[] ? ((byte[]) value).length : 8;
	}
}
