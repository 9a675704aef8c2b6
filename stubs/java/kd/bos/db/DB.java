// Stand-in for the Cosmic platform's database: an H2 database (URL from the system property iscb.db.url)
// whose tables are created on first use from the entity schema. It holds the host's administrator (user 1),
// the user the host logs in as, the integration cloud's application (iscb) and the view KSQL_USERTABLES
// (KSQL_TABNAME) of its tables.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class DB {
	public static final String DEFAULT_URL = "jdbc:h2:mem:iscb;MODE=PostgreSQL;DB_CLOSE_DELAY=-1";
	private static volatile boolean created;

	/** A connection without auto-commit. */
	public static Connection getConnection() {
		try {
			Connection cn = DriverManager.getConnection(System.getProperty("iscb.db.url", DEFAULT_URL), "sa", "");
			if (!created) {
				createSchema(cn);
			}
			cn.setAutoCommit(false);
			return cn;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private static synchronized void createSchema(Connection cn) throws SQLException {
		if (created) {
			return;
		}
		try (Statement st = cn.createStatement()) {
			for (MainEntityType type : EntityMetadataCache.getAll()) {
				st.execute(createTable(type, null));
				for (IDataEntityProperty property : type.getProperties()) {
					if (((DynamicProperty) property).isEntry()) {
						st.execute(createTable(((DynamicProperty) property).getItemType(), type));
					}
				}
			}
			st.execute("MERGE INTO t_sec_user (fid, fnumber, fname, fusername) KEY (fid)"
					+ " VALUES (1, 'administrator', '管理员', 'administrator')");
			st.execute("MERGE INTO t_meta_bizapp (fid, fnumber, fname) KEY (fid) VALUES ('TV3/VDJ86RC', 'iscb', '集成云')");
			// the host database's catalogue of its tables
			st.execute("CREATE OR REPLACE VIEW KSQL_USERTABLES AS SELECT UPPER(TABLE_NAME) AS KSQL_TABNAME FROM INFORMATION_SCHEMA.TABLES"
					+ " WHERE TABLE_SCHEMA = 'PUBLIC'");
		}
		created = true;
	}

	/** Count new text ids (12 characters, base 36 of the id service's ids). */
	public static String[] genStringIds(String table, int count) {
		String[] ids = new String[count];
		for (int i = 0; i < count; i++) {
			String id = Long.toString(kd.bos.id.IDService.get().genLongId(), 36).toUpperCase();
			ids[i] = id.length() > 12 ? id.substring(id.length() - 12) : id;
		}
		return ids;
	}

	private static String createTable(DynamicObjectType type, DynamicObjectType parent) {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(type.getAlias()).append(" (");
		for (IDataEntityProperty p : type.getProperties()) {
			DynamicProperty property = (DynamicProperty) p;
			if (!property.isEntry()) {
				sql.append(property.getAlias()).append(' ').append(property.getSqlType()).append(", ");
			}
		}
		if (parent != null) {
			sql.append("fid BIGINT, ");
		}
		return sql.append("PRIMARY KEY (").append(type.getPrimaryKey().getAlias()).append("))").toString();
	}
}
