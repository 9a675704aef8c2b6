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
	private boolean closed;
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
			connDesc = "[" + raw.getMetaData().getURL() + "] ";
		}
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			boolean execution = method.getName().startsWith("execute");
			SqlLogItem item = !execution ? null : SqlLogItem.startRecord(connDesc,
					args != null && args.length > 0 && args[0] instanceof String ? (String) args[0] : preparedSql);
			try {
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
		return closed || raw.isClosed();
	}

	@Override
	public Statement createStatement() throws SQLException {
		return traced(raw.createStatement(), Statement.class, null);
	}

	@Override
	public PreparedStatement prepareStatement(String a0) throws SQLException {
		return traced(raw.prepareStatement(a0), PreparedStatement.class, a0);
	}

	@Override
	public CallableStatement prepareCall(String a0) throws SQLException {
		return traced(raw.prepareCall(a0), CallableStatement.class, a0);
	}

	@Override
	public String nativeSQL(String a0) throws SQLException {
		return raw.nativeSQL(a0);
	}

	@Override
	public void setAutoCommit(boolean a0) throws SQLException {
		raw.setAutoCommit(a0);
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
	public void setReadOnly(boolean a0) throws SQLException {
		raw.setReadOnly(a0);
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return raw.isReadOnly();
	}

	@Override
	public void setCatalog(String a0) throws SQLException {
		raw.setCatalog(a0);
	}

	@Override
	public String getCatalog() throws SQLException {
		return raw.getCatalog();
	}

	@Override
	public void setTransactionIsolation(int a0) throws SQLException {
		raw.setTransactionIsolation(a0);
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
	public Statement createStatement(int a0, int a1) throws SQLException {
		return traced(raw.createStatement(a0, a1), Statement.class, null);
	}

	@Override
	public PreparedStatement prepareStatement(String a0, int a1, int a2) throws SQLException {
		return traced(raw.prepareStatement(a0, a1, a2), PreparedStatement.class, a0);
	}

	@Override
	public CallableStatement prepareCall(String a0, int a1, int a2) throws SQLException {
		return traced(raw.prepareCall(a0, a1, a2), CallableStatement.class, a0);
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return raw.getTypeMap();
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> a0) throws SQLException {
		raw.setTypeMap(a0);
	}

	@Override
	public void setHoldability(int a0) throws SQLException {
		raw.setHoldability(a0);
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
	public Savepoint setSavepoint(String a0) throws SQLException {
		return raw.setSavepoint(a0);
	}

	@Override
	public void rollback(Savepoint a0) throws SQLException {
		raw.rollback(a0);
	}

	@Override
	public void releaseSavepoint(Savepoint a0) throws SQLException {
		raw.releaseSavepoint(a0);
	}

	@Override
	public Statement createStatement(int a0, int a1, int a2) throws SQLException {
		return traced(raw.createStatement(a0, a1, a2), Statement.class, null);
	}

	@Override
	public PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws SQLException {
		return traced(raw.prepareStatement(a0, a1, a2, a3), PreparedStatement.class, a0);
	}

	@Override
	public CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws SQLException {
		return traced(raw.prepareCall(a0, a1, a2, a3), CallableStatement.class, a0);
	}

	@Override
	public PreparedStatement prepareStatement(String a0, int a1) throws SQLException {
		return traced(raw.prepareStatement(a0, a1), PreparedStatement.class, a0);
	}

	@Override
	public PreparedStatement prepareStatement(String a0, int[] a1) throws SQLException {
		return traced(raw.prepareStatement(a0, a1), PreparedStatement.class, a0);
	}

	@Override
	public PreparedStatement prepareStatement(String a0, String[] a1) throws SQLException {
		return traced(raw.prepareStatement(a0, a1), PreparedStatement.class, a0);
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
	public boolean isValid(int a0) throws SQLException {
		return raw.isValid(a0);
	}

	@Override
	public void setClientInfo(String a0, String a1) throws SQLClientInfoException {
		raw.setClientInfo(a0, a1);
	}

	@Override
	public void setClientInfo(Properties a0) throws SQLClientInfoException {
		raw.setClientInfo(a0);
	}

	@Override
	public String getClientInfo(String a0) throws SQLException {
		return raw.getClientInfo(a0);
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		return raw.getClientInfo();
	}

	@Override
	public Array createArrayOf(String a0, Object[] a1) throws SQLException {
		return raw.createArrayOf(a0, a1);
	}

	@Override
	public Struct createStruct(String a0, Object[] a1) throws SQLException {
		return raw.createStruct(a0, a1);
	}

	@Override
	public void setSchema(String a0) throws SQLException {
		raw.setSchema(a0);
	}

	@Override
	public String getSchema() throws SQLException {
		return raw.getSchema();
	}

	@Override
	public void abort(Executor a0) throws SQLException {
		raw.abort(a0);
	}

	@Override
	public void setNetworkTimeout(Executor a0, int a1) throws SQLException {
		raw.setNetworkTimeout(a0, a1);
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return raw.getNetworkTimeout();
	}

	@Override
	public <T> T unwrap(Class<T> a0) throws SQLException {
		return raw.unwrap(a0);
	}

	@Override
	public boolean isWrapperFor(Class<?> a0) throws SQLException {
		return raw.isWrapperFor(a0);
	}
}
