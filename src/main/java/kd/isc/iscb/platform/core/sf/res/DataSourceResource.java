/*
 * Gives scripts a connection to a data source's database link, optionally shared through a
 * per-thread pool. Callers bracket work with createConnectionPool and disposeConnectionPool.
 * Nested pairs only adjust a depth counter, and while a pool exists eval reuses one connection per
 * data source id.
 */
package kd.isc.iscb.platform.core.sf.res;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;

/**
 * 引入的数据源：在脚本中为其业务系统的连接。一次调用（createConnectionPool 至 disposeConnectionPool，可嵌套）内
 * 同一数据源共用一个连接，调用结束时关闭。
 */
public class DataSourceResource extends Resource {
	private static final ThreadLocal<Pool> pools = new ThreadLocal<>();

	public DataSourceResource(ResourceCategory category, long id, String name, String title) {
		super(category, id, name, title);
	}

	@Override
	public ConnectionWrapper eval(ScriptContext ctx) {
		Pool pool = pools.get();
		if (pool == null) {
			// With no pool open, each eval opens a fresh connection that no pool tracks.
			return connect(getId());
		}
		// The first eval for an id opens the connection, and later evals in the same pool return
		// that same connection.
		return pool.connections.computeIfAbsent(getId(), DataSourceResource::connect);
	}

	private static ConnectionWrapper connect(long dataSourceId) {
		return ConnectionManager.getConnection(DataSource.get(dataSourceId).getDbLinkId());
	}

	public static void createConnectionPool() {
		Pool pool = pools.get();
		if (pool == null) {
			pool = new Pool();
			pools.set(pool);
		}
		// Two nested create calls give depth 2, so only the second matching dispose brings it to
		// 0.
		pool.depth++;
	}

	public static void disposeConnectionPool() {
		Pool pool = pools.get();
		// A dispose without a matching create finds no pool and does nothing.
		if (pool != null && --pool.depth == 0) {
			// The pool is detached from the thread before its connections are closed, so an
			// exception from close still leaves no pool behind.
			pools.remove();
			for (ConnectionWrapper cn : pool.connections.values()) {
				cn.close();
			}
		}
	}

	private static final class Pool {
		private int depth;
		private final Map<Long, ConnectionWrapper> connections = new LinkedHashMap<>();
	}
}
