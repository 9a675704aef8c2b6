// Replacement for ISC's utility module: what the script engine knows beyond its functions: property accessors,
// through which scripts read and set the properties of objects of their types.
package kd.isc.iscb.util.script;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.isc.iscb.util.script.core.PropertyAccessor;

public final class LifeScriptEngine {
	private static final List<PropertyAccessor> accessors = new CopyOnWriteArrayList<PropertyAccessor>();

	private LifeScriptEngine() {
	}

	public static void register(PropertyAccessor accessor) {
		accessors.add(accessor);
	}

	/** The accessor for the object, or null. */
	static PropertyAccessor findAccessor(Object object) {
		for (PropertyAccessor accessor : accessors) {
			if (accessor.isFor(object)) {
				return accessor;
			}
		}
		return null;
	}
}
