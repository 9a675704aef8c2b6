package kd.isc.iscb.platform.core.solution;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class SolutionUtil {

	/**
	 * 所有资源（已排序）中的主资源，保持排序
	 */
	public static List<DynamicObject> getMainResources(List<DynamicObject> all, List<DynamicObject> main) {
		Set<String> keys = keys(main);
		List<DynamicObject> list = new ArrayList<DynamicObject>();
		for (DynamicObject o : all) {
			if (keys.contains(getFullKey(o))) {
				list.add(o);
			}
		}
		return list;
	}

	/**
	 * 所有资源（已排序）中的依赖资源：完整标识 -&gt; 资源
	 */
	public static Map<String, DynamicObject> convertToMap(List<DynamicObject> all, List<DynamicObject> main) {
		Set<String> keys = keys(main);
		Map<String, DynamicObject> map = new LinkedHashMap<String, DynamicObject>();
		for (DynamicObject o : all) {
			String key = getFullKey(o);
			if (!keys.contains(key)) {
				map.put(key, o);
			}
		}
		return map;
	}

	public static String getFullKey(String entity, Object pk) {
		return entity + "#" + pk;
	}

	private static String getFullKey(DynamicObject o) {
		return getFullKey(o.getDataEntityType().getName(), o.getPkValue());
	}

	private static Set<String> keys(List<DynamicObject> objects) {
		Set<String> keys = new HashSet<String>();
		for (DynamicObject o : objects) {
			keys.add(getFullKey(o));
		}
		return keys;
	}

	/**
	 * 资源的时间字段
	 */
	public static String getTimeField(String entity) {
		switch (entity) {
		case "isc_apic_permission":
			return "created_time";
		case "iscx_resource_ext":
			return "extended_time";
		default:
			return "modifytime";
		}
	}
}
