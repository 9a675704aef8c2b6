/*
 * Resolves a multilingual value, plain text or a language-to-text map, to one string for the
 * current language.
 */
package kd.isc.iscb.platform.core.util;

import java.util.Map;

import kd.bos.lang.Lang;
import kd.isc.iscb.util.dt.D;

public class MultiLangUtil {

	/**
	 * 多语言文本（文本或 语言-&gt;文本 的Map）在当前语言下的值，依次取当前语言、中文、任一非空值，都没有时为 null
	 */
	public static String getMultiLangValue(Object value) {
		// Anything that is not a Map, null included, goes straight through D.s.
		if (!(value instanceof Map)) {
			return D.s(value);
		}
		Map<?, ?> map = (Map<?, ?>) value;
		String s = D.s(map.get(Lang.get().name()));
		if (s == null) {
			s = D.s(map.get(Lang.zh_CN.name()));
		}
		// The loop runs to the end but assigns only while s is still null, so the first non-null
		// value in the map's iteration order wins.
		for (Object item : map.values()) {
			if (s == null) {
				s = D.s(item);
			}
		}
		return s;
	}
}
