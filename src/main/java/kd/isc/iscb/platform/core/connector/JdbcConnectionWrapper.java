/*
 * Wraps a JDBC connection with its link record. Queries and closing both go through DbUtil.
 */
package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * 数据库连接
 */
public class JdbcConnectionWrapper extends ConnectionWrapper {
	private final Connection connection;

	public JdbcConnectionWrapper(DynamicObject config, Connection connection) {
		super(config);
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}

	@Override
	public ObjectReader<DataRow> executeQuery(String sql, List<Object> params, List<Integer> sqlTypes) {
		// All parameter binding and row reading are left to DbUtil.
		return DbUtil.executeQuery(connection, sql, params, sqlTypes);
	}

	@Override
	public void close() {
		// Closing the wrapper, for example at the end of try-with-resources, closes the connection
		// it holds.
		DbUtil.close(connection);
	}
}
