/*
 * Loads one data object by id and turns it into a map that holds only the properties named in
 * requires. PropSetterFactory chooses a setter for each property from its metadata. The setter
 * receives the whole requires map, so it can read nested references and entries from their own
 * sub-requires.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.util.PropSetterFactory;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 按 requires（字段 -&gt; 1，或引用、分录的下级 requires）读取一个数据对象
 */
public class DynamicObjectReader {

	public static Map<String, Object> read(String entity, Object id, Map<String, Object> requires) {
		// The lookup filters on the id field and passes no select list.
		DynamicObject o = BusinessDataServiceHelper.loadSingle(entity, null, new QFilter[] { new QFilter("id", "=", id) });
		if (o == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("实体%1$s中不存在ID为%2$s的数据。",
					"DynamicObjectReader_0", "isc-iscb-platform-core"), entity, id));
		}
		return toMap(o, requires);
	}

	public static Map<String, Object> toMap(DynamicObject o, Map<String, Object> requires) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (String name : requires.keySet()) {
			// Keys that start with $ are skipped and never checked against the entity's
			// properties.
			if (name.startsWith("$")) {
				continue;
			}
			IDataEntityProperty property = o.getDataEntityType().getProperties().get(name);
			// An unknown property name fails the whole read instead of being left out of the map.
			if (property == null) {
				throw new IscBizException(String.format(ResManager.loadKDString("实体%1$s中不存在属性%2$s。",
						"DynamicObjectReader_1", "isc-iscb-platform-core"), o.getDataEntityType().getName(), name));
			}
			PropSetterFactory.createSetter(property).setMapValue(map, requires, name, o);
		}
		return map;
	}
}
