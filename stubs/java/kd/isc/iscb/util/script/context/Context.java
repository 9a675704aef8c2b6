// Replacement for ISC's utility module: an object whose properties scripts read and set by name.
package kd.isc.iscb.util.script.context;

public interface Context {
	Object get(String property);

	boolean set(String property, Object value);

	boolean contains(String property);
}
