/*
 * Null-tolerant emptiness checks for collections and maps, plus a conversion of a collection, an
 * object array or a single value into a list.
 */
package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CollectionUtils {

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	/**
	 * 集合、数组或单个值转为列表，null 为空列表
	 */
	public static List<Object> toList(Object value) {
		if (value == null) {
			// Null gives the shared immutable empty list, while every other branch returns a new
			// ArrayList that the caller may change.
			return Collections.emptyList();
		}
		if (value instanceof Collection) {
			return new ArrayList<Object>((Collection<?>) value);
		}
		if (value instanceof Object[]) {
			return new ArrayList<Object>(Arrays.asList((Object[]) value));
		}
		// Any other value becomes a one-element list; a primitive array such as int[] is not an
		// Object[], so it ends up as a single element.
		return new ArrayList<Object>(Collections.singletonList(value));
	}
}
