// Stand-in for the Cosmic platform's object helpers: emptiness of a value.
package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Map;

public class ObjectUtils {
	/** null, an empty text, collection, map or array. */
	public static boolean isEmpty(Object value) {
		return value == null || value instanceof CharSequence && ((CharSequence) value).length() == 0
				|| value instanceof Collection && ((Collection<?>) value).isEmpty()
				|| value instanceof Map && ((Map<?, ?>) value).isEmpty()
				|| value instanceof Object[] && ((Object[]) value).length == 0;
	}
}
