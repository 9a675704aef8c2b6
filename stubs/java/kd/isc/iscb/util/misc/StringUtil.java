// Replacement for ISC's utility module: string helpers.
package kd.isc.iscb.util.misc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;

public final class StringUtil {
	private StringUtil() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static String trim(String s, int maxLength) {
		if (s == null || s.length() <= maxLength) {
			return s;
		}
		return s.substring(0, maxLength);
	}

	public static String trim(Object value, int maxLength) {
		return trim(value instanceof Throwable ? getCascadeMessage((Throwable) value) : String.valueOf(value),
				maxLength);
	}

	public static String trim(String s, String chars) {
		if (s == null) {
			return null;
		}
		int begin = 0;
		int end = s.length();
		while (begin < end && chars.indexOf(s.charAt(begin)) >= 0) {
			begin++;
		}
		while (end > begin && chars.indexOf(s.charAt(end - 1)) >= 0) {
			end--;
		}
		return s.substring(begin, end);
	}

	public static String getMessage(Throwable e) {
		String message = e.getMessage();
		return message == null ? e.getClass().getName() : message;
	}

	public static String getCascadeMessage(Throwable e) {
		StringBuilder s = new StringBuilder();
		for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
			String message = getMessage(t);
			if (s.indexOf(message) < 0) {
				if (s.length() > 0) {
					s.append(" <- ");
				}
				s.append(message);
			}
		}
		return s.toString();
	}

	public static String toString(Throwable e) {
		StringWriter out = new StringWriter();
		e.printStackTrace(new PrintWriter(out));
		return out.toString();
	}

	public static String join(Collection<?> items, String separator) {
		StringBuilder s = new StringBuilder();
		for (Object item : items) {
			if (s.length() > 0) {
				s.append(separator);
			}
			s.append(item);
		}
		return s.toString();
	}

	public static int count(String s, String sub) {
		int count = 0;
		for (int i = s.indexOf(sub); i >= 0 && !sub.isEmpty(); i = s.indexOf(sub, i + sub.length())) {
			count++;
		}
		return count;
	}
}
