/*
 * Supplies the Oracle-specific part of the connection factory. It builds thin-driver URLs and
 * OracleDataSource instances whose read and connect timeouts come from the connection config
 * (attr1, attr2), with system-property defaults. After a connection is created, it can switch the
 * session schema (attr3). It also builds the SQL for dialect-specific operations: row limiting
 * with ROWNUM, a validation query against DUAL, and an upsert as a single-row MERGE whose values
 * are bound as positional parameters.
 */
package kd.isc.iscb.platform.core.connector.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.db.type.OracleDbType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

import oracle.jdbc.pool.OracleDataSource;

public final class OracleConnectionFactory extends AbstractConnectionFactory {

	/**
	 * Uses the configured login user, upper-cased, as the schema name.
	 */
	protected String getSchema(ConnectionWrapper cn) {
		String schema = D.s(cn.getConfig().get("user"));
		return schema.toUpperCase();
	}

	@Override
	protected DataSource createDataSource(String url, String user, String password, DynamicObject cfg) throws SQLException {
		OracleDataSource ods = new OracleDataSource();
		ods.setURL(url);
		ods.setUser(user);
		ods.setPassword(password);
		ods.setLoginTimeout(30);
		Properties properties = new Properties();
		// Timeouts are passed to the driver as strings, either taken from the config or from the
		// defaults below. The properties are set on the DataSource, so every connection it opens
		// shares them.
		properties.put("oracle.jdbc.ReadTimeout", getReadTimeout(cfg));
		properties.put("oracle.net.CONNECT_TIMEOUT", getConnectTimeout(cfg));
		properties.put("remarksReporting", "true");
		ods.setConnectionProperties(properties);
		return ods;
	}
	
	@Override
	public void afterCreateHandle(Connection connection, DynamicObject cfg) {
		// When attr3 is blank or absent, the session keeps the user's default schema. Otherwise
		// the name is checked with CommonUtil.isIllegalString before it is concatenated into ALTER
		// SESSION, and a rejected name raises IscBizException naming the config number.
		String schema = D.s(cfg.get("attr3"));
		if (schema != null) {
			if (CommonUtil.isIllegalString(schema)) {
				String tips = String.format(ResManager.loadKDString("连接配置[%1$s]的模式名字段[%2$s]不合法", "OracleConnectionFactory_0", "isc-iscb-platform-core", new Object[0]),
						cfg.getString("number"), schema);
				throw new IscBizException(tips);
			}
			DbUtil.executeUpdate(connection, "ALTER SESSION SET CURRENT_SCHEMA=" + schema);
		}
	}
	
	private String getReadTimeout(DynamicObject cfg) {
		String readTimeout = D.s(cfg.get("attr1"));
		if (readTimeout == null) {
			return getDefaultReadTimeout();
		}
		return readTimeout;
	}
	
	private String getDefaultReadTimeout() {
		return System.getProperty("isc_oracle_read_timeout", "900000");
	}

	private String getConnectTimeout(DynamicObject cfg) {
		String connectTimeout = D.s(cfg.get("attr2"));
		if (connectTimeout != null) {
			return connectTimeout;
		}
		return getDefaultConnectTimeout();
	}

	private String getDefaultConnectTimeout() {
		return System.getProperty("isc_oracle_connect_timeout", "360000");
	}

	@Override
	protected String getCacheKey(String url, String user, String password, DynamicObject cfg) {
		// Every value that shapes the DataSource or the session setup is part of the key, so
		// changing a timeout or the schema gives a different key.
		return url + ";" + user + ";" + password + ";" + cfg.get("attr1") + ";" + cfg.get("attr2") + ";" + cfg.get("attr3");
	}

	@Override
	protected String getURL(DynamicObject cfg) {
		String server = cfg.getString("server_ip");
		int port = cfg.getInt("server_port");
		String service = cfg.getString("oracle_service");
		// A leading "/" selects service-name syntax, and anything else is treated as a SID. For
		// example, server db1, port 1521 and service "/orcl" give
		// jdbc:oracle:thin:@//db1:1521/orcl, while "orcl" gives jdbc:oracle:thin:@db1:1521:orcl.
		if (service.startsWith("/")) {
			return "jdbc:oracle:thin:@//" + server + ":" + port + "/" + service.substring(1);
		} else {
			return "jdbc:oracle:thin:@" + server + ":" + port + ":" + service;
		}
	}

	@Override
	protected String getTestSQL() {
		return "select 1 from dual";
	}

	@Override
	public String topSQL(JdbcConnectionWrapper cn, String sql, int topN) {
		// Only text starting exactly with "select" or "SELECT" is accepted, so "Select" or leading
		// whitespace throws. For example, "select a from t" with topN 10 becomes SELECT*FROM
		// (select a from t)X WHERE ROWNUM<=10.
		if (sql.startsWith("select") || sql.startsWith("SELECT")) {
			return "SELECT*FROM (" + sql + ")X WHERE ROWNUM<=" + topN;
		} else {
			throw new IllegalArgumentException(sql);
		}
	}

	@Override
	public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
		// Any VIEW or TABLE name is reported as present without querying the database. Every other
		// type returns false, and a type string that is not a MetaType constant makes valueOf
		// throw.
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
		return new OracleDbType();
	}

	@Override
	public String getUpsertSql(Table table, List<Column> fields) {
		StringBuilder selectClause = new StringBuilder();
		StringBuilder insertFields = new StringBuilder();
		StringBuilder valuesClause = new StringBuilder();
		initSelectClause(fields, selectClause, insertFields, valuesClause);
		
		StringBuilder sql = new StringBuilder();
		sql.append("MERGE INTO ").append(table.getQuotedName()).append(" t ");
		sql.append("USING (SELECT ").append(selectClause);
		sql.append(" FROM DUAL) s ON (").append(initOnClause(table));
		sql.append(") WHEN MATCHED THEN UPDATE SET ").append(initUpdateClause(fields));
		sql.append(" WHEN NOT MATCHED THEN INSERT (").append(insertFields).append(')');
		sql.append(" VALUES (").append(valuesClause).append(')');
		return sql.toString();
	}
	
	/**
	 * Matches on the table's declared primary keys, joined with AND, not on the key flags of the
	 * passed fields.
	 */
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
	 * The three builders are filled in the same pass and order, so each placeholder, insert column
	 * and value stay aligned.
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
			selectClause.append("? ").append(field.getBinding());
			insertFields.append(field.getBinding());
			valuesClause.append("s.").append(field.getBinding());
		}
	}
	
	private String getSrcToTarBinding(Column c) {
		return "t." + c.getBinding() + "=s." + c.getBinding();
	}

}
