// Replacement for ISC's utility module: a thrown value as text (an error with its stack, data as JSON).
package kd.isc.iscb.util.script.feature.control.loop;

import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public final class Throw {
	private Throw() {
	}

	public static String toMessage(Object value) {
		if (value instanceof Throwable) {
			return StringUtil.toString((Throwable) value);
		}
		return value instanceof CharSequence ? value.toString() : Json.toString(value);
	}
}
