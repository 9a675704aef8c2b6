// Replacement for ISC's utility module: how Json writes objects of one type, as data it can write.
package kd.isc.iscb.util.misc;

public abstract class JsonSerializer<T> {
	public abstract Class<T> getType();

	public abstract Object toJson(T value);
}
