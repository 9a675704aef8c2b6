// Replacement for ISC's utility module: creates instances of named classes.
package kd.isc.iscb.util.misc;

import kd.isc.iscb.util.dt.D;

public final class ReflectionUtil {
	private ReflectionUtil() {
	}

	@SuppressWarnings("unchecked")
	public static <T> T newInstance(String className) {
		try {
			Class<?> type = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
			return (T) type.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw D.e(e);
		}
	}
}
