/*
 * Opens JDBC connections from a pool shared by every link with an equal cache key. The pool and
 * its data source are created on first use and the pool is scheduled every 30 seconds. Subclasses
 * supply the URL, key, data source, test SQL and dialect-specific SQL; getConnection ties them
 * together and wraps each pooled connection with the link record. The pool map is static, so it is
 * shared across all subclasses and pools last for the JVM.
 */
package kd.isc.iscb.platform.core.connector.jdbc;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionFactory;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;

/**
 * 通过 JDBC 数据源连接的数据库：连接配置（isc_database_link 的 server_ip、server_port、user、password 及各库的属性）
 * 相同的连接共用一个连接池，连接池每 30 秒关闭空闲的连接
 */
public abstract class AbstractConnectionFactory extends JdbcConnectionFactory {
	private static final Map<String, JDBCConnectionPool> pools = new ConcurrentHashMap<String, JDBCConnectionPool>();

	public JdbcConnectionWrapper getConnection(DynamicObject cfg) throws SQLException {
		String url = getURL(cfg);
		String user = D.s(cfg.get("user"));
		String password = D.s(cfg.get("password"));
		// Links with equal keys share one pool, so the key must cover every setting that changes
		// the connection, such as URL, user and password.
		String key = getCacheKey(url, user, password, cfg);
		JDBCConnectionPool pool = pools.get(key);
		if (pool == null) {
			// Double-checked: the unlocked get avoids locking once a pool exists, and the second
			// get inside the lock stops two threads from building two pools for one key.
			synchronized (pools) {
				pool = pools.get(key);
				if (pool == null) {
					pool = new JDBCConnectionPool(key, createDataSource(url, user, password, cfg), getTestSQL(), cfg, this);
					pools.put(key, pool);
					ScheduleManager.submit(pool, 30);
				}
			}
		}
		// Each call returns a new wrapper; closing it ends the use of the connection taken from
		// the pool.
		return new JdbcConnectionWrapper(cfg, pool.getConnection());
	}

	protected abstract DataSource createDataSource(String url, String user, String password, DynamicObject cfg)
			throws SQLException;

	/** 连接池的键：决定连接的各项配置 */
	protected abstract String getCacheKey(String url, String user, String password, DynamicObject cfg);

	protected abstract String getURL(DynamicObject cfg);

	/** 检查连接可用的 SQL */
	protected abstract String getTestSQL();

	/** 只取前 topN 行的查询 */
	public abstract String topSQL(JdbcConnectionWrapper cn, String sql, int topN);

	/** 该类型的元数据（表、视图等）是否由数据库提供 */
	public abstract boolean hasMetaData(String fullname, String type, ConnectionWrapper cn);

	/**
	 * Its name is the key under which DatabaseType registers this factory.
	 */
	public abstract DbType getDatabaseType();

	/** 按主键存在则更新、否则插入的 SQL，参数依次为各字段的值 */
	public abstract String getUpsertSql(Table table, List<Column> fields);
}
