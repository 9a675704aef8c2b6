// Replacement for ISC's utility module: reads and sets the properties of objects of some type in scripts.
package kd.isc.iscb.util.script.core;

public interface PropertyAccessor {
	boolean isFor(Object object);

	Object get(Object object, String property);

	/** Sets the property; false when the object has no such property. */
	boolean set(Object object, String property, Object value);
}
