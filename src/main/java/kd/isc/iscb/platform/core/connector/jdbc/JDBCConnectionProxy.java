package kd.isc.iscb.platform.core.connector.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import kd.isc.iscb.platform.core.connector.trace.SqlLogItem;

/**
 * 连接池中的连接：关闭时回到连接池；其语句的执行记录到调试器的日志
 */
public class JDBCConnectionProxy implements Connection {
	private final Connection raw;
	private final JDBCConnectionPool pool;
	/**
	 * Set once by close. close and isClosed synchronize on this proxy. No other method reads it;
	 * they all go to raw.
	 */
	private boolean closed;
	/**
	 * Built lazily from the metadata URL on the first statement, without locking. Two concurrent
	 * first calls both compute the same text.
	 */
	private String connDesc;

	public JDBCConnectionProxy(Connection raw, JDBCConnectionPool pool) {
		this.raw = raw;
		this.pool = pool;
	}

	/**
	 * 语句的每次执行（execute*）在调试器的日志开启时记录（SqlLogItem），出错时连同错误；SQL 为执行时给出的或预编译的
	 */
	private <T extends Statement> T traced(T statement, Class<T> type, String preparedSql) throws SQLException {
		if (connDesc == null) {
			// Example: URL jdbc:x gives the log prefix "[jdbc:x] ".
			connDesc = "[" + raw.getMetaData().getURL() + "] ";
		}
		// The proxy implements only the requested interface, so casting a statement to a driver
		// class fails. unwrap and the other methods pass through to the wrapped statement.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			// Only methods whose names start with execute are recorded (execute, executeQuery,
			// executeUpdate, executeBatch and the like). Other calls get item null.
			boolean execution = method.getName().startsWith("execute");
			SqlLogItem item = !execution ? null : SqlLogItem.startRecord(connDesc,
					args != null && args.length > 0 && args[0] instanceof String ? (String) args[0] : preparedSql);
			try {
				// Reflection wraps the driver's exception in InvocationTargetException. Rethrowing
				// the cause lets callers see the original SQLException type, and the log records
				// that cause.
				Object result = method.invoke(statement, args);
				SqlLogItem.endRecord(item);
				return result;
			} catch (InvocationTargetException e) {
				SqlLogItem.endRecord(item, e.getCause());
				throw e.getCause();
			}
		}));
	}

	@Override
	public synchronized void close() {
		if (!closed) {
			closed = true;
			pool.recycle(raw);
		}
	}

	@Override
	public synchronized boolean isClosed() throws SQLException {
		// True after close even though the pooled raw connection is still open.
		return closed || raw.isClosed();
	}

	@Override
	public Statement createStatement() throws SQLException {
		// Every statement factory below wraps its result with traced, so all executions are
		// logged. A plain Statement has no SQL until execute.
		return traced(raw.createStatement(), Statement.class, null);
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return traced(raw.prepareStatement(sql), PreparedStatement.class, sql);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		return traced(raw.prepareCall(sql), CallableStatement.class, sql);
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		// Methods without statements delegate straight to raw with no logging.
		return raw.nativeSQL(sql);
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		raw.setAutoCommit(autoCommit);
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		return raw.getAutoCommit();
	}

	@Override
	public void commit() throws SQLException {
		raw.commit();
	}

	@Override
	public void rollback() throws SQLException {
		raw.rollback();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return raw.getMetaData();
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		raw.setReadOnly(readOnly);
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return raw.isReadOnly();
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		raw.setCatalog(catalog);
	}

	@Override
	public String getCatalog() throws SQLException {
		return raw.getCatalog();
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		raw.setTransactionIsolation(level);
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return raw.getTransactionIsolation();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return raw.getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException {
		raw.clearWarnings();
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return traced(raw.createStatement(resultSetType, resultSetConcurrency), Statement.class, null);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return traced(raw.prepareStatement(sql, resultSetType, resultSetConcurrency), PreparedStatement.class, sql);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return traced(raw.prepareCall(sql, resultSetType, resultSetConcurrency), CallableStatement.class, sql);
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return raw.getTypeMap();
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		raw.setTypeMap(map);
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		raw.setHoldability(holdability);
	}

	@Override
	public int getHoldability() throws SQLException {
		return raw.getHoldability();
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		return raw.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		return raw.setSavepoint(name);
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		raw.rollback(savepoint);
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		raw.releaseSavepoint(savepoint);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return traced(raw.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability), Statement.class, null);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return traced(raw.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability), PreparedStatement.class, sql);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return traced(raw.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability), CallableStatement.class, sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		return traced(raw.prepareStatement(sql, autoGeneratedKeys), PreparedStatement.class, sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return traced(raw.prepareStatement(sql, columnIndexes), PreparedStatement.class, sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return traced(raw.prepareStatement(sql, columnNames), PreparedStatement.class, sql);
	}

	@Override
	public Clob createClob() throws SQLException {
		return raw.createClob();
	}

	@Override
	public Blob createBlob() throws SQLException {
		return raw.createBlob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return raw.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return raw.createSQLXML();
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		return raw.isValid(timeout);
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		raw.setClientInfo(name, value);
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		raw.setClientInfo(properties);
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		return raw.getClientInfo(name);
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		return raw.getClientInfo();
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return raw.createArrayOf(typeName, elements);
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return raw.createStruct(typeName, attributes);
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		raw.setSchema(schema);
	}

	@Override
	public String getSchema() throws SQLException {
		return raw.getSchema();
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		raw.abort(executor);
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		raw.setNetworkTimeout(executor, milliseconds);
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return raw.getNetworkTimeout();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return raw.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return raw.isWrapperFor(iface);
	}
}
