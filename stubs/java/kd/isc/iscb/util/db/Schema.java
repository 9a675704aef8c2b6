// Replacement for ISC's utility module: a table's columns and primary key, read from the JDBC metadata.
package kd.isc.iscb.util.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.util.dt.D;

public class Schema {
	private final String name;
	private final Map<String, Column> fields = new LinkedHashMap<String, Column>();
	private String primaryKey;

	private Schema(String name) {
		this.name = name;
	}

	/** The table of the connection's database (names are matched without case); no columns if it does not exist. */
	public static Schema of(Connection cn, String table) {
		Schema schema = new Schema(table);
		try {
			DatabaseMetaData meta = cn.getMetaData();
			for (String t : new String[] { table, table.toUpperCase(), table.toLowerCase() }) {
				try (ResultSet rs = meta.getColumns(null, null, t, null)) {
					while (rs.next()) {
						String column = rs.getString("COLUMN_NAME").toLowerCase();
						schema.fields.put(column, new Column(column, rs.getInt("DATA_TYPE")));
					}
				}
				try (ResultSet rs = meta.getPrimaryKeys(null, null, t)) {
					while (rs.next()) {
						schema.primaryKey = schema.primaryKey == null ? rs.getString("COLUMN_NAME").toLowerCase() : "";
					}
				}
				if (!schema.fields.isEmpty()) {
					break;
				}
			}
		} catch (SQLException e) {
			throw D.e(e);
		}
		return schema;
	}

	public String getName() {
		return name;
	}

	public String getQuotedName() {
		return '"' + name.toUpperCase() + '"';
	}

	/** The column, null if the table has none of that name. */
	public Column getField(String column) {
		return fields.get(column.toLowerCase());
	}

	/** The single primary key column, null if the key has none or several columns. */
	public String getPrimaryKeyName() {
		return primaryKey == null || primaryKey.isEmpty() ? null : primaryKey;
	}
}
