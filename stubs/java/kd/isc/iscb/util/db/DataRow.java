// Replacement for ISC's utility module: one result row, keyed by lower-case column label.
package kd.isc.iscb.util.db;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataRow extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	@Override
	public Object get(Object column) {
		return super.get(column instanceof String ? ((String) column).toLowerCase() : column);
	}

	@Override
	public Object put(String column, Object value) {
		return super.put(column.toLowerCase(), value);
	}

	public Map<String, Object> toMap() {
		return new LinkedHashMap<String, Object>(this);
	}
}
