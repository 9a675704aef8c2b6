// Replacement for ISC's utility module: a value type; narrow converts a given value to it.
package kd.isc.iscb.util.dt;

public interface DataType {
	Object narrow(Object value);

	Object forSave(Object value);

	default Object forJson(Object value) {
		return value;
	}
}
