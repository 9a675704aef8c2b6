/*
 * Tests whether text is a value of a named type; only "integer" is supported, and any other type
 * throws IllegalArgumentException.
 */
package kd.isc.iscb.platform.core.util;

public class DataTypeEqualsUtil {

	/**
	 * 文本是否是给定类型的值：integer 为整数
	 */
	public static boolean isMatchType(String value, String type) {
		if (value == null) {
			return false;
		}
		if ("integer".equals(type)) {
			// Surrounding spaces are ignored and at most 18 digits are allowed, so every match
			// fits in a long: " -42 " passes, "1.0" and any 19-digit number fail.
			return value.trim().matches("[-+]?\\d{1,18}");
		}
		throw new IllegalArgumentException("Unsupported type: " + type);
	}
}
