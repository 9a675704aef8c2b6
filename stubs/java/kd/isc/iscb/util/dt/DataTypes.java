// Replacement for ISC's utility module: the value types by name (int, long, decimal, double, boolean, string,
// string2, date, datetime); other names pass values through. A list type converts each element.
package kd.isc.iscb.util.dt;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.isc.iscb.util.misc.Json;

public final class DataTypes {
	private DataTypes() {
	}

	public static DataType get(String name) {
		switch (name == null ? "" : name) {
		case "int":
			return of(v -> D.n(v).intValue());
		case "long":
			return of(v -> D.n(v).longValue());
		case "decimal":
			return of(v -> v instanceof BigDecimal ? v : new BigDecimal(D.n(v).toString()));
		case "double":
			return of(v -> D.n(v).doubleValue());
		case "boolean":
			return of(D::x);
		case "string":
		case "string2":
			return text(v -> v instanceof Map || v instanceof Collection ? Json.toString(v) : v.toString());
		case "date":
			return of(v -> new java.sql.Date(D.t(v).getTime()));
		case "datetime":
			return of(D::t);
		default:
			return text(v -> v);
		}
	}

	/** Elements converted by the element type; a single value becomes a list of one. */
	public static DataType listType(final DataType element) {
		return text(v -> {
			Collection<?> items = v instanceof Collection ? (Collection<?>) v : java.util.Collections.singletonList(v);
			List<Object> list = new ArrayList<Object>(items.size());
			for (Object item : items) {
				list.add(element.narrow(item));
			}
			return list;
		});
	}

	/** A type whose values are not text: empty text is no value. */
	private static DataType of(final Function<Object, Object> convert) {
		return text(v -> "".equals(v) ? null : convert.apply(v));
	}

	private static DataType text(final Function<Object, Object> convert) {
		return new DataType() {
			@Override
			public Object narrow(Object value) {
				return value == null ? null : convert.apply(value);
			}

			@Override
			public Object forSave(Object value) {
				return narrow(value);
			}

			@Override
			public Object forJson(Object value) {
				return value instanceof Timestamp ? D.s(value) : value;
			}
		};
	}
}
