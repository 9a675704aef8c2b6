/*
 * Converts a data object into an insertion-ordered map, walking its entity type's properties
 * recursively so entries become nested lists of maps.
 */
package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObjectUtil {

	/**
	 * 数据对象转为Map：基础资料属性 x 保存为 x_id，分录保存为Map的列表
	 */
	public static Map<String, Object> object2Map(DynamicObject o) {
		// LinkedHashMap keeps the keys in the entity type's property order.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
			// Every property is cast to DynamicProperty; a property of any other kind would throw
			// ClassCastException here.
			DynamicProperty property = (DynamicProperty) p;
			String name = property.getName();
			if (property.isEntry()) {
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				for (DynamicObject row : o.getDynamicObjectCollection(name)) {
					// Each entry row goes through the same rules, so entries inside entries become
					// lists nested inside row maps.
					rows.add(object2Map(row));
				}
				map.put(name, rows);
			} else if (property.isRef()) {
				// Only the id is kept, not the referenced object: a reference property "customer"
				// yields the key "customer_id" and nothing under "customer".
				map.put(name + "_id", o.get(name + "_id"));
			} else {
				map.put(name, o.get(name));
			}
		}
		return map;
	}
}
