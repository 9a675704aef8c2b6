/*
 * Describes a combo property, addressed as entity[.entry].property, as ENUM metadata made of a
 * hashed name, the full name, a title and the value and label items. Any failure, including a
 * property that is not a combo, returns a map that holds the error in error_stack instead of
 * throwing.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.ComboProp;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;

/**
 * 下拉列表属性（实体[.分录].属性）的枚举元数据
 */
public class EnumInfo {

	public static Map<String, Object> get(String fullName) {
		try {
			// The text after the last dot is the property and everything before it is the entity
			// path, e.g. a.b.c gives entity a.b and property c; with no dot, substring(0, -1)
			// throws and the catch below returns an error map.
			int i = fullName.lastIndexOf('.');
			EntityType entityType = EntityInfo.loadEntity(fullName.substring(0, i));
			Object prop = entityType == null ? null : entityType.getProperty(fullName.substring(i + 1));
			if (!(prop instanceof ComboProp)) {
				throw new IscBizException(String.format(ResManager.loadKDString("%s不是下拉列表属性。", "EnumInfo_0",
						"isc-iscb-platform-core"), fullName));
			}
			ComboProp combo = (ComboProp) prop;
			Map<String, Object> map = new HashMap<String, Object>();
			// The name is Hash.mur32 of the full name, while the error map puts the full name
			// itself in name.
			map.put("name", Hash.mur32(fullName));
			map.put("full_name", fullName);
			map.put("type", "ENUM");
			map.put("title", EntityInfo.getTitle(entityType) + "." + combo.getDisplayName());
			List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
			// The items keep the iteration order of getComboItems.
			for (Map.Entry<String, String> item : combo.getComboItems().entrySet()) {
				Map<String, Object> m = new HashMap<String, Object>();
				m.put("value", item.getKey());
				m.put("label", item.getValue());
				items.add(m);
			}
			map.put("items", items);
			return map;
		} catch (Throwable e) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("full_name", fullName);
			map.put("name", fullName);
			map.put("type", "ENUM");
			map.put("error_stack", e);
			return map;
		}
	}
}
