/*
 * Turns a resource and every object it references into dts text, with one JSON line per object.
 * The object graph is built from the resource and sorted topologically. Each object's fields are
 * flattened into a map, which is written with the extra keys $id, $entityname and $isref.
 */
package kd.isc.iscb.platform.core.resource.packages;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dts.ExportDynamicObject;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.g.Graph;
import kd.isc.iscb.util.misc.Json;

public class ExportUtil {

	/**
	 * 资源的 dts 文本：每行一条JSON，先是引用的资源（$isref 为 true），最后是资源本身
	 */
	public static String exportDynamicObjectToDts(DynamicObject o) {
		Graph<DynamicObject> g = new Graph<DynamicObject>();
		ExportDynamicObject.append(g, o);
		List<DynamicObject> sorted = g.topSort();
		StringBuilder dts = new StringBuilder();
		for (DynamicObject item : sorted) {
			Map<String, Object> map = DynamicObjectUtil.object2Map(item);
			map.put("$id", item.getPkValue());
			map.put("$entityname", item.getDataEntityType().getName());
			// The comparison is by identity, so only the exact root instance is written with
			// $isref set to false.
			map.put("$isref", item != o);
			dts.append(Json.toString(map)).append('\n');
		}
		return dts.toString();
	}
}
