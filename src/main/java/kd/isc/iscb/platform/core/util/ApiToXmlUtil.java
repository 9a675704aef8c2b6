/*
 * Formats API fields for a document template. Type names become localised labels, tree depth
 * becomes indent and branch glyphs, and escape prepares all string content for XML. existPuts
 * turns dotted field paths into a nested map tree, filtered by the top-level properties of an
 * optional metadata object.
 */
package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * API 文档中的字段
 */
public class ApiToXmlUtil {

	/** 数据类型的说明：集成对象的类型（如 string、int、entity:xxx）为中文名称，未知的原样 */
	public static String translateType(String dataType) {
		if (dataType == null) {
			return "";
		}
		// Matching ignores case, but the default case and the referenced name keep the original
		// text, e.g. Entity:Order gives the localised label followed by (Order).
		String type = dataType.toLowerCase();
		if (isRef(type)) {
			return ResManager.loadKDString("集成对象", "ApiToXmlUtil_0", "isc-iscb-platform-core") + "("
					+ dataType.substring(dataType.indexOf(':') + 1) + ")";
		}
		switch (type) {
		case "string":
		case "text":
			return ResManager.loadKDString("字符串", "ApiToXmlUtil_1", "isc-iscb-platform-core");
		case "int":
		case "integer":
		case "long":
		case "bigint":
			return ResManager.loadKDString("整数", "ApiToXmlUtil_2", "isc-iscb-platform-core");
		case "decimal":
		case "number":
		case "double":
			return ResManager.loadKDString("数值", "ApiToXmlUtil_3", "isc-iscb-platform-core");
		case "boolean":
			return ResManager.loadKDString("布尔", "ApiToXmlUtil_4", "isc-iscb-platform-core");
		case "date":
		case "datetime":
		case "timestamp":
			return ResManager.loadKDString("日期时间", "ApiToXmlUtil_5", "isc-iscb-platform-core");
		default:
			return dataType;
		}
	}

	/** 引用集成对象的类型（entity:xxx、struct:xxx） */
	public static boolean isRef(String dataType) {
		return dataType != null && dataType.matches("(?i)(entity|struct):.+");
	}

	/** 树形字段的缩进：每层（第一层之后）一个竖线 */
	public static String getPrefix(int deep) {
		StringBuilder s = new StringBuilder();
		// Depth 0 or 1 gives no indent, depth 3 gives two segments.
		for (int i = 1; i < deep; i++) {
			s.append("│  ");
		}
		return s.toString();
	}

	/** 树形字段的连接线：最后一个子字段为“└─”，其它为“├─”；第一层没有 */
	public static String getTabChar(int deep, int line, int size) {
		return deep == 0 ? "" : line == size - 1 ? "└─" : "├─";
	}

	/** 字段名：路径（a.b.c）的最后一段 */
	public static String formatName(String parent, String name) {
		// e.g. a.b.c gives c; a name without dots is returned whole.
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/** 描述：空为“” */
	public static String formatDesc(String desc) {
		return desc == null ? "" : desc;
	}

	/** 文档模板的数据：其中各文本（含下级 Map、List 中的）XML 转义 */
	@SuppressWarnings("unchecked")
	public static Object escape(Object value) {
		if (value instanceof String) {
			// & is replaced first, so the ampersands in the entities added afterwards are not
			// escaped again.
			return ((String) value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}
		if (value instanceof Map) {
			// Maps and lists are copied rather than changed in place; numbers and other types pass
			// through as they are.
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
				map.put(e.getKey(), escape(e.getValue()));
			}
			return map;
		}
		if (value instanceof List) {
			List<Object> list = new ArrayList<Object>();
			for (Object item : (List<Object>) value) {
				list.add(escape(item));
			}
			return list;
		}
		return value;
	}

	/**
	 * 参数（supplier 各行的 field 为路径 a.b）组成的树：结构为下级字段的 Map，叶子为 1；有元数据（集成对象）时只取其中存在的字段
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> existPuts(DynamicObject meta, String field, List<DynamicObject> supplier) {
		Map<String, Object> tree = new LinkedHashMap<String, Object>();
		for (DynamicObject row : supplier) {
			String[] path = row.getString(field).split("\\.");
			// Only the first path segment is checked against meta; deeper segments are kept
			// unchecked.
			if (meta != null && !hasProperty(meta, path[0])) {
				continue;
			}
			Map<String, Object> node = tree;
			for (int i = 0; i < path.length - 1; i++) {
				Object child = node.get(path[i]);
				// A leaf 1 already at this key is replaced by a map, e.g. a then a.b gives
				// {a:{b:1}}.
				if (!(child instanceof Map)) {
					child = new LinkedHashMap<String, Object>();
					node.put(path[i], child);
				}
				node = (Map<String, Object>) child;
			}
			// putIfAbsent keeps an existing subtree, e.g. a.b then a still gives {a:{b:1}} rather
			// than overwriting it with 1.
			node.putIfAbsent(path[path.length - 1], 1);
		}
		return tree;
	}

	private static boolean hasProperty(DynamicObject meta, String name) {
		// Compares the name with each property's prop_name; callers pass a non-null meta.
		for (DynamicObject property : meta.getDynamicObjectCollection("properties")) {
			if (name.equals(property.getString("prop_name"))) {
				return true;
			}
		}
		return false;
	}
}
