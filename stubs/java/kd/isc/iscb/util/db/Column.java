// Replacement for ISC's utility module: a column of a table, with its SQL type and whether it is in the primary key.
package kd.isc.iscb.util.db;

import java.sql.Types;

import kd.isc.iscb.util.dt.D;

public class Column {
	private final String name;
	private final int sqlType;
	private final boolean primaryKey;

	public Column(String name, int sqlType) {
		this(name, sqlType, false);
	}

	public Column(String name, int sqlType, boolean primaryKey) {
		this.name = name;
		this.sqlType = sqlType;
		this.primaryKey = primaryKey;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	/** The column's name as written in SQL. */
	public String getBinding() {
		return name;
	}

	public int getSqlType() {
		return sqlType;
	}

	/** The value converted to the Java type that the column takes. */
	public Object toSqlParam(Object value) {
		switch (sqlType) {
		case Types.BIGINT:
			return value == null ? null : D.l(value);
		case Types.INTEGER:
		case Types.SMALLINT:
			return value == null ? null : D.i(value);
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.NVARCHAR:
			return D.s(value);
		default:
			return value;
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
