// Replacement for ISC's utility module: the cookies or headers argument of a script HTTP function as a map.
package kd.isc.iscb.util.script.misc;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpHeaderUtil {
	/** A copy of the map at args[index] that the caller may change; empty when it is absent or null. */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> copyHeaders(Object[] args, int index) {
		Map<String, Object> copy = new LinkedHashMap<String, Object>();
		if (args.length > index && args[index] instanceof Map) {
			copy.putAll((Map<String, Object>) args[index]);
		}
		return copy;
	}
}
