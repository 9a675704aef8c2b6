/*
 * Builds STRUCT metadata for a flex field, with one nullable, non-key property for each
 * bos_flex_property record.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.misc.Hash;

/**
 * 弹性域的结构元数据：属性为弹性域字段（bos_flex_property）
 */
public class FlexInfo {

	public static Map<String, Object> get(String name) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", Hash.mur32(name));
		map.put("full_name", name);
		map.put("type", "STRUCT");
		map.put("title", ResManager.loadKDString("弹性域", "FlexInfo_0", "isc-iscb-platform-core"));
		List<Map<String, Object>> properties = new ArrayList<Map<String, Object>>();
		// Every flex property record is loaded with no filter, so the properties do not depend on
		// name.
		for (DynamicObject o : BusinessDataServiceHelper.load("bos_flex_property", "flexfield,name,valuetype", null)) {
			Map<String, Object> p = new HashMap<String, Object>();
			// The index is 1-based in load order: the first record gets 1 and the second gets 2.
			p.put("index", properties.size() + 1);
			p.put("name", o.getString("flexfield"));
			p.put("label", o.getString("name"));
			p.put("is_primary_key", Boolean.FALSE);
			p.put("is_nullable", Boolean.TRUE);
			p.put("data_schema", "");
			p.put("remark", "");
			// A value type of 3 maps to STRING; every other value, including null, maps to LONG.
			p.put("data_type", "3".equals(o.getString("valuetype")) ? "STRING" : "LONG");
			properties.add(p);
		}
		map.put("properties", properties);
		return map;
	}
}
