// Replacement for ISC's utility module: a table of a database, by its quoted name, with its columns.
package kd.isc.iscb.util.db;

import java.util.ArrayList;
import java.util.List;

public class Table {
	private final String quotedName;
	private final List<Column> columns;

	public Table(String quotedName, List<Column> columns) {
		this.quotedName = quotedName;
		this.columns = columns;
	}

	public String getQuotedName() {
		return quotedName;
	}

	public List<Column> getPrimaryKeys() {
		List<Column> keys = new ArrayList<Column>();
		for (Column column : columns) {
			if (column.isPrimaryKey()) {
				keys.add(column);
			}
		}
		return keys;
	}
}
