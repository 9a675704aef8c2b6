// Replacement for ISC's utility module: a text template whose ${expr} parts are script expressions.
package kd.isc.iscb.util.format;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.isc.iscb.util.script.Script;

public final class Format {
	private static final Pattern EXPRESSION = Pattern.compile("\\$\\{([^}]*)\\}");
	private final List<Object> parts = new ArrayList<Object>();

	private Format() {
	}

	/** Parses the template; ctx names what the expressions may use (they are compiled here). */
	public static Format parse(String template, Map<String, Object> ctx) {
		Format format = new Format();
		Matcher m = EXPRESSION.matcher(template == null ? "" : template);
		int end = 0;
		while (m.find()) {
			format.parts.add(template.substring(end, m.start()));
			format.parts.add(Script.compile("return " + m.group(1) + ";"));
			end = m.end();
		}
		format.parts.add(template == null ? "" : template.substring(end));
		return format;
	}

	public String translate(Map<String, Object> data) {
		StringBuilder s = new StringBuilder();
		for (Object part : parts) {
			if (part instanceof Script) {
				Object value = ((Script) part).eval(data);
				s.append(value == null ? "" : value);
			} else {
				s.append(part);
			}
		}
		return s.toString();
	}
}
