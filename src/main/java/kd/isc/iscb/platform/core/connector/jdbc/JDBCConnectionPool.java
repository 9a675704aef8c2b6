/*
 * Keeps a pool of idle JDBC connections taken from one DataSource and hands out connections
 * wrapped in JDBCConnectionProxy. Callers get connections through getConnection and give them back
 * through recycle, which timestamps them and appends them to the tail of notUsedConnections.
 * getConnection takes from the head, checks the connection with testSQL, and opens a new
 * connection only when the queue is empty. As a scheduled Task, run closes connections idle for
 * more than a minute and then resubmits itself. The queue is touched only inside synchronized
 * methods, so it is shared between callers and the scheduler.
 */
package kd.isc.iscb.platform.core.connector.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;

import javax.sql.DataSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.JdbcConnectionFactory;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Pair;

public class JDBCConnectionPool implements Task {
	private DataSource ds;
	private String id;
	private int validationQueryTimeOut;
	private boolean alwaysCheckBeforeReuseConnection;
	private String testSQL;
	private DynamicObject cfg;
	private JdbcConnectionFactory factory;

	/**
	 * The two timing settings come from system properties read once here. When the check property
	 * is absent, every reused connection is tested.
	 */
	JDBCConnectionPool(String id, DataSource ds, String testSQL, DynamicObject cfg, JdbcConnectionFactory factory) {
		this.ds = ds;
		this.id = id;
		// 校验连接的查询超时设置,默认5秒
		validationQueryTimeOut = D.i(System.getProperty("isc_validate_cn_query_timeout", "5"));
		String sysProperty = D.s(System.getProperty("isc_always_check_before_reused_cn"));
		alwaysCheckBeforeReuseConnection = (null == sysProperty) ? true : "true".equalsIgnoreCase(sysProperty);
		this.testSQL = testSQL;
		this.notUsedConnections = new LinkedList<Pair<Connection, Long>>();
		this.cfg = cfg;
		this.factory = factory;
	}

	/**
	 * @return true 连接可用<br>
	 * flase 已关闭不可用.
	 */
	private boolean checkConnectionValid(Connection cn) {
		boolean valid = true;
		try (Statement st = cn.createStatement()) {
			st.setQueryTimeout(validationQueryTimeOut);
			st.execute(testSQL);
		} catch (Throwable e) {
			valid = false;
			DbUtil.close(cn, false);
		}
		return valid;
	}

	/**
	 * 获取连接
	 */
	public Connection getConnection() throws SQLException {
		Pair<Connection, Long> pair;
		while ((pair = getPooledConnection()) != null) {
			if (!alwaysCheckBeforeReuseConnection && isRecycledJustNow(pair)) {
				return new JDBCConnectionProxy(pair.getA(), this);
			}
			boolean isValid = checkConnectionValid(pair.getA());
			if (isValid) {
				return new JDBCConnectionProxy(pair.getA(), this);
			}
		}
		// A new connection gets the factory's session setup. If that setup fails, the connection
		// is closed and the error is rethrown, so a half-initialised connection is never handed
		// out.
		Connection connection = ds.getConnection();
		try {
			factory.afterCreateHandle(connection, cfg);
		} catch (Throwable e) {
			DbUtil.close(connection, false);
			throw e;
		}
		return new JDBCConnectionProxy(connection, this);
	}
	
	/**
	 * The 5000 ms window applies only when alwaysCheckBeforeReuseConnection is false.
	 */
	private boolean isRecycledJustNow(Pair<Connection, Long> pair) {
		return System.currentTimeMillis() - pair.getB() < 5000;
	}

	/* 尚未使用的连接,队列尾部是最近回收的连接. */
	private LinkedList<Pair<Connection, Long>> notUsedConnections;

	/**
	 * @return 不为空,可能已经关闭了<br>
	 *         为空,则池子里没有待使用的连接.
	 */
	private synchronized Pair<Connection, Long> getPooledConnection() {
		if (notUsedConnections.isEmpty()) {
			return null;
		}
		return notUsedConnections.removeFirst();
	}

	/**
	 * 回收已经使用完的连接
	 */
	public synchronized void recycle(Connection connection) {
		if (null == connection) {
			String message = ResManager.loadKDString("回收的连接为空", "JDBCConnectionPool_0", "isc-iscb-platform-core", new Object[0]);
			throw new IllegalArgumentException(message);
		}
		Pair<Connection, Long> pair = new Pair<Connection, Long>(connection, System.currentTimeMillis());
		notUsedConnections.addLast(pair);
	}

	/**
	 * @return 不为空,是已经超时的可关闭的连接.<br>
	 *         为空,则池子中没有长时间未使用的连接或者没有连接.
	 */
	private synchronized Connection takeTimeoutConnection() {
		if (notUsedConnections.isEmpty()) {
			return null;
		}
		Pair<Connection, Long> p = notUsedConnections.getFirst();
		// 超过一分钟没使用,直接关闭
		if (System.currentTimeMillis() - p.getValue() > 60 * 1000L) {
			return notUsedConnections.removeFirst().getKey();
		}
		return null;
	}

	/**
	 * 定时收回超时连接.
	 */
	@Override
	public void run() {
		// Closes every head entry idle for more than 60 s, stopping at the first fresh one or when
		// the queue is empty. It then resubmits itself with the argument 30 so the sweep repeats.
		while (true) {
			Connection cn = takeTimeoutConnection();
			if (cn == null) {
				ScheduleManager.submit(this, 30);
				return;
			}
			DbUtil.close(cn, true);
		}
	}

	@Override
	public String getId() {
		return id;
	}

}
