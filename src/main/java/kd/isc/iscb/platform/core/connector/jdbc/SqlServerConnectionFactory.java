/*
 * Supplies the SQL Server-specific part of the connection factory. It builds URLs and
 * SQLServerDataSource instances with optional encryption (attr1) and a socket timeout (attr2). It
 * also builds SQL for row limiting with TOP, a validation query, and an upsert as a MERGE over a
 * parameterised single-row SELECT. The socket timeout setter is looked up once by reflection, so
 * drivers without it still load this class.
 */
package kd.isc.iscb.platform.core.connector.jdbc;

import com.microsoft.sqlserver.jdbc.SQLServerDataSource;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.db.type.SqlServerDbType;
import kd.isc.iscb.util.dt.D;

public final class SqlServerConnectionFactory extends AbstractConnectionFactory {
	
	/**
	 * Stays null when the driver has no setSocketTimeout(int), and createDataSource then leaves
	 * the socket timeout at the driver's default.
	 */
	private static Method setSocketTimeoutMethod;
	static {
		try {
			setSocketTimeoutMethod = SQLServerDataSource.class.getMethod("setSocketTimeout", int.class);
		} catch (Throwable e) {
			setSocketTimeoutMethod = null;
		}
	}

	@Override
	protected String getURL(DynamicObject cfg) {
		String server = cfg.getString("server_ip");
		int port = cfg.getInt("server_port");
		String database = cfg.getString("sql_database");
		return "jdbc:sqlserver://" + server + ":" + port + "; DatabaseName=" + database;
	}

	@Override
	protected DataSource createDataSource(String url, String user, String password, DynamicObject cfg) throws SQLException {
		SQLServerDataSource ods = new SQLServerDataSource();
		ods.setURL(url);
		ods.setUser(user);
		ods.setPassword(password);
		ods.setLoginTimeout(30);
		// Encryption is on only when attr1 equals "true" exactly, including its case.
		ods.setEncrypt("true".equals(cfg.get("attr1")));
		
		// 驱动中可能没有setSocketTimeout方法,通过反射调用
		if (setSocketTimeoutMethod != null) {
			try {
				setSocketTimeoutMethod.invoke(ods, getSocketTimeout(cfg));
			} catch (Exception e) {
				// An exception thrown by the reflective call is passed to D.e, and whatever it
				// returns is thrown.
				throw D.e(e);
			}
		}
		return ods;
	}
	
	private int getSocketTimeout(DynamicObject cfg) {
		String socketTimeout = D.s(cfg.get("attr2"));
		if (socketTimeout != null) {
			// attr2 is parsed as an int. The default is 360000.
			return D.i(socketTimeout);
		}
		return 6 * 60 * 1000; // 6分钟
	}
	
	@Override
	protected String getCacheKey(String url, String user, String password, DynamicObject cfg) {
		return url + ";" + user + ";" + password + ";" + cfg.get("attr1") + ";" + cfg.get("attr2");
	}

	@Override
	protected String getTestSQL() {
		return "select 1";
	}

	@Override
	public String topSQL(JdbcConnectionWrapper cn, String sql, int topN) {
		if (sql.startsWith("select") || sql.startsWith("SELECT")) {
			// The first six characters are swapped for the TOP prefix. For example, "select a from
			// t" with topN 5 becomes SELECT TOP 5  a from t. Text that does not start exactly with
			// "select" or "SELECT" throws.
			return "SELECT TOP " + topN + " " + sql.substring("SELECT".length());
		} else {
			throw new IllegalArgumentException(sql);
		}
	}

	@Override
	public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
		MetaType metaType = MetaType.valueOf(type);
		switch (metaType) {
		case VIEW:
			return true;
		case TABLE:
			return true;
		default:
			break;
		}
		return false;
	}

	@Override
	public DbType getDatabaseType() {
		return new SqlServerDbType();
	}
	
	@Override
	public String getUpsertSql(Table table, List<Column> fields) {
		StringBuilder selectClause = new StringBuilder();
		StringBuilder insertFields = new StringBuilder();
		StringBuilder valuesClause = new StringBuilder();
		initSelectClause(fields, selectClause, insertFields, valuesClause);
		
		StringBuilder sql = new StringBuilder();
		sql.append("MERGE INTO ").append(table.getQuotedName()).append(" AS T ");
		sql.append("USING (SELECT ").append(selectClause).append(") AS S ");
		sql.append("ON (").append(initOnClause(table));
		sql.append(") WHEN MATCHED THEN UPDATE SET ").append(initUpdateClause(fields));
		sql.append(" WHEN NOT MATCHED THEN INSERT (").append(insertFields).append(") VALUES (").append(valuesClause).append(");");
		return sql.toString();
	}
	
	private StringBuilder initOnClause(Table table) {
		StringBuilder onClause = new StringBuilder();
		List<Column> primaryKeys = table.getPrimaryKeys();
		for (int i = 0; i < primaryKeys.size(); i++) {
			if (i > 0) {
				onClause.append(" AND ");
			}
			Column primaryKey = primaryKeys.get(i);
			onClause.append(getSrcToTarBinding(primaryKey));
		}
		return onClause;
	}
	
	/**
	 * Primary-key columns are left out of the SET list, because they only identify the matched
	 * row.
	 */
	private StringBuilder initUpdateClause(List<Column> fields) {
		StringBuilder updateClause = new StringBuilder();
		for (Column field : fields) {
			if (field.isPrimaryKey()) {
				continue;
			}
			if (updateClause.length() > 0) {
				updateClause.append(',');
			}
			updateClause.append(getSrcToTarBinding(field));
		}
		return updateClause;
	}
	
	/**
	 * Unlike the Oracle form, each placeholder gets an explicit AS alias, and there is no FROM,
	 * because SQL Server allows a SELECT without a table.
	 */
	private void initSelectClause(List<Column> fields, StringBuilder selectClause, StringBuilder insertFields, StringBuilder valuesClause) {
		boolean first = true;
		for (Column field : fields) {
			if (first) {
				first = false;
			} else {
				selectClause.append(',');
				insertFields.append(',');
				valuesClause.append(',');
			}
			selectClause.append("? AS ").append(field.getBinding());
			insertFields.append(field.getBinding());
			valuesClause.append("s.").append(field.getBinding());
		}
	}
	
	private String getSrcToTarBinding(Column c) {
		return "t." + c.getBinding() + "=s." + c.getBinding();
	}

}
