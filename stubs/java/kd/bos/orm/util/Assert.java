// Stand-in for the Cosmic platform's assertions.
package kd.bos.orm.util;

import kd.bos.exception.KDBizException;

public class Assert {
	public static void notNull(Object value, String message) {
		if (value == null) {
			throw new KDBizException(message);
		}
	}

	public static void isTrue(boolean value, String message) {
		if (!value) {
			throw new KDBizException(message);
		}
	}
}
