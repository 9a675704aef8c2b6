/*
 * Checks the JDBC connector layer against link records built in memory. The Oracle and SQL Server
 * factories turn a link's fields into a URL, a driver data source and dialect SQL.
 * JDBCConnectionPool hands out wrapped connections over an in-memory H2 database. Both factory
 * tests point at a port that was bound and released, so getConnection is expected to fail with
 * SQLException. The pool tests unwrap to H2's JdbcConnection to tell a reused physical connection
 * from a new one. The logging test swaps DebugCoordinator.REF for a recorder and puts the old
 * value back in a finally block.
 */
package kd.isc.iscb.platform.core.connector.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.h2.jdbc.JdbcConnection;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

import com.microsoft.sqlserver.jdbc.SQLServerDataSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.connector.trace.SqlLogItem;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.debugger.DebugCoordinator;
import kd.isc.iscb.util.debugger.DebuggableRuntime;
import kd.isc.iscb.util.except.IscBizException;
import oracle.jdbc.pool.OracleDataSource;

class JdbcConnectionTest {
	/**
	 * Builds an unsaved isc_database_link record from alternating name and value arguments. An odd
	 * count runs past the array on the last name and throws ArrayIndexOutOfBoundsException. No
	 * arguments give the empty record that the pool tests pass.
	 */
	private static DynamicObject link(String... fieldValues) {
		DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
		for (int i = 0; i < fieldValues.length; i += 2) {
			cfg.set(fieldValues[i], fieldValues[i + 1]);
		}
		return cfg;
	}

	/**
	 * Port 0 lets the system pick a free port, and try-with-resources closes the socket before the
	 * port string is used. Nothing in this test then listens on that port.
	 */
	private static String closedPort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return String.valueOf(socket.getLocalPort());
		}
	}

	/**
	 * FID is built with the extra true argument, and it is the column the expected MERGE
	 * statements match on in their ON clause. Only FNAME and FQTY appear in the UPDATE SET list.
	 */
	private static final Table TABLE = new Table("T_ORDER", Arrays.asList(new Column("FID", Types.BIGINT, true),
			new Column("FNAME", Types.VARCHAR), new Column("FQTY", Types.INTEGER)));

	@Test
	void oracleDataSourceAndDialectFollowTheLink() throws Exception {
		// The cast expects DatabaseType.find to return the Oracle factory for the name "Oracle".
		OracleConnectionFactory oracle = (OracleConnectionFactory) DatabaseType.find("Oracle", null);
		DynamicObject cfg = link("server_ip", "127.0.0.1", "server_port", closedPort(), "oracle_service", "/ORCLPDB",
				"user", "scott", "password", "tiger", "attr1", "60000", "attr2", "2000");
		// A service value starting with "/" gives the //host:port/service form, keeping the slash
		// from the field. A plain name such as ORCL gives the host:port:SID form.
		String url = oracle.getURL(cfg);
		assertTrue(url.matches("jdbc:oracle:thin:@//127\\.0\\.0\\.1:\\d+/ORCLPDB"), url);
		cfg.set("oracle_service", "ORCL");
		assertTrue(oracle.getURL(cfg).matches("jdbc:oracle:thin:@127\\.0\\.0\\.1:\\d+:ORCL"));

		// attr1 and attr2 of the link become the driver's read timeout and connect timeout
		// properties, as the asserts check with 60000 and 2000.
		OracleDataSource ds = (OracleDataSource) oracle.createDataSource(url, "scott", "tiger", cfg);
		assertEquals("scott", ds.getUser());
		assertEquals("60000", ds.getConnectionProperties().getProperty("oracle.jdbc.ReadTimeout"));
		assertEquals("2000", ds.getConnectionProperties().getProperty("oracle.net.CONNECT_TIMEOUT"));
		assertEquals("select 1 from dual", oracle.getTestSQL());
		// topSQL wraps the query in a subselect aliased X and limits it with ROWNUM. A delete
		// statement is refused with IllegalArgumentException.
		assertEquals("SELECT*FROM (select a from t)X WHERE ROWNUM<=5", oracle.topSQL(null, "select a from t", 5));
		assertThrows(IllegalArgumentException.class, () -> oracle.topSQL(null, "delete from t", 5));
		assertTrue(oracle.hasMetaData("T", "TABLE", null) && !oracle.hasMetaData("T", "SERVICE", null));
		assertEquals("Oracle", oracle.getDatabaseType().getName());
		// This MERGE reads the bound values from DUAL, with one ? per column in columns() order.
		assertEquals("MERGE INTO T_ORDER t USING (SELECT ? FID,? FNAME,? FQTY FROM DUAL) s ON (t.FID=s.FID)"
				+ " WHEN MATCHED THEN UPDATE SET t.FNAME=s.FNAME,t.FQTY=s.FQTY"
				+ " WHEN NOT MATCHED THEN INSERT (FID,FNAME,FQTY) VALUES (s.FID,s.FNAME,s.FQTY)",
				oracle.getUpsertSql(TABLE, columns()));
		// An attr3 value containing a semicolon and a second word must be refused with
		// IscBizException, even though the connection passed is null.
		cfg.set("attr3", "SCOTT; DROP");
		assertThrows(IscBizException.class, () -> oracle.afterCreateHandle(null, cfg));

		// The slash form is set back before connecting, so the expected SQLException comes from
		// the unused port.
		cfg.set("oracle_service", "/ORCLPDB");
		assertThrows(SQLException.class, () -> oracle.getConnection(cfg));
	}

	/**
	 * Same columns as TABLE, rebuilt as a new list for each getUpsertSql call.
	 */
	private static List<Column> columns() {
		return Arrays.asList(new Column("FID", Types.BIGINT, true), new Column("FNAME", Types.VARCHAR),
				new Column("FQTY", Types.INTEGER));
	}

	@Test
	void sqlServerDataSourceAndDialectFollowTheLink() throws Exception {
		SqlServerConnectionFactory sqlServer = (SqlServerConnectionFactory) DatabaseType.find("SQLServer", null);
		DynamicObject cfg = link("server_ip", "127.0.0.1", "server_port", closedPort(), "sql_database", "erp", "user",
				"sa", "password", "pw", "attr1", "true", "attr2", "1000");
		String url = sqlServer.getURL(cfg);
		// The space after the semicolon is part of the URL the factory builds, and the pattern
		// matches it literally.
		assertTrue(url.matches("jdbc:sqlserver://127\\.0\\.0\\.1:\\d+; DatabaseName=erp"), url);
		// attr1 maps to the encrypt setting and attr2 to the socket timeout (1000).
		SQLServerDataSource ds = (SQLServerDataSource) sqlServer.createDataSource(url, "sa", "pw", cfg);
		assertEquals("true", ds.getEncrypt());
		assertEquals(1000, ds.getSocketTimeout());
		// The SQL Server topSQL puts TOP n right after SELECT; the doubled space is part of the
		// expected output.
		assertEquals("SELECT TOP 3  a FROM t", sqlServer.topSQL(null, "SELECT a FROM t", 3));
		assertEquals("SQLServer", sqlServer.getDatabaseType().getName());
		// Unlike the Oracle form, this MERGE has no DUAL, uses AS aliases and ends with the
		// semicolon that SQL Server requires after MERGE.
		assertEquals("MERGE INTO T_ORDER AS T USING (SELECT ? AS FID,? AS FNAME,? AS FQTY) AS S ON (t.FID=s.FID)"
				+ " WHEN MATCHED THEN UPDATE SET t.FNAME=s.FNAME,t.FQTY=s.FQTY"
				+ " WHEN NOT MATCHED THEN INSERT (FID,FNAME,FQTY) VALUES (s.FID,s.FNAME,s.FQTY);",
				sqlServer.getUpsertSql(TABLE, columns()));
		assertThrows(SQLException.class, () -> sqlServer.getConnection(cfg));
	}

	@Test
	void poolReusesACheckedConnectionAndReplacesAClosedOne() throws Exception {
		DB.getConnection().close();
		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL(DB.DEFAULT_URL);
		ds.setUser("sa");
		// An empty link and an Oracle factory are passed, while the database behind the data
		// source is H2.
		JDBCConnectionPool pool = new JDBCConnectionPool("h2", ds, "SELECT 1", link(), new OracleConnectionFactory());

		Connection first = pool.getConnection();
		// The unwrapped physical connection serves as the identity for telling reuse from
		// replacement below.
		JdbcConnection raw = first.unwrap(JdbcConnection.class);
		// A second close must do nothing. Closing the wrapper returns the physical connection to
		// the pool rather than closing it, as the next request proves.
		first.close();
		first.close();
		assertTrue(first.isClosed());
		Connection second = pool.getConnection();
		assertSame(raw, second.unwrap(JdbcConnection.class));
		// second is still handed out, so this request must open another physical connection.
		Connection third = pool.getConnection();
		assertNotSame(raw, third.unwrap(JdbcConnection.class));

		second.close();
		// raw is closed after its wrapper went back to the pool, so only third's physical
		// connection is still live when fourth is requested.
		raw.close();
		third.close();
		Connection fourth = pool.getConnection();
		assertSame(third.unwrap(JdbcConnection.class), fourth.unwrap(JdbcConnection.class));
		pool.run(); // nothing idle for a minute yet
		// fourth is in use, so the sweep must leave it open.
		assertFalse(fourth.isClosed());
		fourth.close();
	}

	@Test
	void sqlRunThroughAPooledConnectionIsLoggedToTheDebuggerOnlyWhenItsLoggerIsOn() throws Exception {
		// Before the recorder is installed, startRecord returns null.
		assertNull(SqlLogItem.startRecord("h2", "SELECT 1"));
		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL(DB.DEFAULT_URL);
		ds.setUser("sa");
		List<String> logged = new ArrayList<String>();
		// REF is process-wide state, so the current coordinator is kept and set back in finally;
		// otherwise the recorder would keep logging for later tests.
		DebugCoordinator off = DebugCoordinator.REF.get();
		DebugCoordinator.REF.set(new DebugCoordinator() {
			public boolean isDebuggerEnabled() {
				return false;
			}

			public boolean isLoggerEnabled() {
				return true;
			}

			public void info(DebuggableRuntime runtime, int line, Object value) {
				logged.add(runtime.getResource().getLine(2) + "|" + value);
			}

			public void handleBreakpoint(DebuggableRuntime runtime, int line, Set<Integer> breakpoints) {
			}
		});
		try (Connection cn = new JDBCConnectionPool("h2", ds, "SELECT 1", link(), new OracleConnectionFactory()).getConnection();
				Statement st = cn.createStatement()) {
			st.executeQuery("SELECT 2").close();
			// The failing statement is logged as well, with an error section after its SQL.
			assertThrows(SQLException.class, () -> st.execute("SELECT nothing FROM nowhere"));
		} finally {
			DebugCoordinator.REF.set(off);
		}
		// Exactly two entries: one for SELECT 2 and one for the failed query. The pool's SELECT 1
		// check adds none.
		assertEquals(2, logged.size(), logged.toString());
		assertTrue(logged.get(0).startsWith("SELECT 2|[jdbc:h2:mem:iscb] execute at : "), logged.get(0));
		assertTrue(logged.get(0).endsWith("sql : SELECT 2"), logged.get(0));
		assertTrue(logged.get(1).contains("sql : SELECT nothing FROM nowhere\r\nerror : "), logged.get(1));
	}
}
