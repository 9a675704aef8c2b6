// Replacement for ISC's utility module: null-safe conversions of loosely typed values.
package kd.isc.iscb.util.dt;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.isc.iscb.util.except.IscBizException;

public final class D {
	public static final Charset UTF_8 = StandardCharsets.UTF_8;

	private static final String[] DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyyMMdd" };

	private D() {
	}

	@SafeVarargs
	public static <T> List<T> asList(T... values) {
		return new ArrayList<T>(Arrays.asList(values));
	}

	public static RuntimeException e(Throwable e) {
		if (e instanceof RuntimeException) {
			return (RuntimeException) e;
		}
		if (e instanceof Error) {
			throw (Error) e;
		}
		return new IscBizException(e);
	}

	public static boolean isError(Throwable e) {
		return e instanceof Error;
	}

	public static String s(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Enum) {
			return ((Enum<?>) value).name();
		}
		if (value instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
		}
		String s = value.toString().trim();
		return s.isEmpty() ? null : s;
	}

	public static long l(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1 : 0;
		}
		String s = s(value);
		return s == null ? 0 : new BigDecimal(s).longValue();
	}

	public static int i(Object value) {
		return (int) l(value);
	}

	public static Number n(Object value) {
		if (value instanceof Number) {
			return (Number) value;
		}
		String s = s(value);
		return s == null ? null : new BigDecimal(s);
	}

	public static boolean x(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		String s = s(value);
		return s != null && ("true".equalsIgnoreCase(s) || "1".equals(s));
	}

	public static Timestamp t(Object value) {
		if (value == null || value instanceof Timestamp) {
			return (Timestamp) value;
		}
		if (value instanceof Date) {
			return new Timestamp(((Date) value).getTime());
		}
		if (value instanceof Number) {
			return new Timestamp(((Number) value).longValue());
		}
		String s = s(value);
		if (s == null) {
			return null;
		}
		if (s.length() > 19 && s.charAt(19) == '.') {
			return Timestamp.valueOf(s); // Timestamp.toString() drops trailing zeros of the fraction
		}
		for (String format : DATE_FORMATS) {
			if (format.replace("'", "").length() == s.length()) {
				try {
					SimpleDateFormat parser = new SimpleDateFormat(format);
					parser.setLenient(false);
					return new Timestamp(parser.parse(s).getTime());
				} catch (ParseException e) {
					// try the next format
				}
			}
		}
		throw new IscBizException("Invalid date: " + s);
	}
}
