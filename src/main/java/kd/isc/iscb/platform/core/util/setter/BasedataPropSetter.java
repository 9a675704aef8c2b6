/*
 * Converts a base data reference property between integration maps and data objects. Writing
 * stores a key in the property's _id field: the id from a map, else an id looked up by number,
 * else the raw value. Reading returns either a nested map of the fields listed in requires or the
 * bare id, and the schema reports a STRUCT of the referenced base entity.
 */
package kd.isc.iscb.platform.core.util.setter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.self.DynamicObjectReader;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 基础资料字段：集成数据为基础资料的 id，或 {id} / {number} 的 Map；读取时按 requires 给出基础资料的字段
 */
public class BasedataPropSetter implements Setter {
	private final BasedataProp prop;

	public BasedataPropSetter(BasedataProp prop) {
		this.prop = prop;
	}

	@Override
	public void setObjValue(DynamicObject object, String property, Object value) {
		if (value instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) value;
			// A non-null id wins; otherwise the number is looked up, so {"number": "A1"} becomes
			// the id of the row numbered A1.
			value = map.get("id") != null ? map.get("id") : findByNumber(D.s(map.get("number")));
		}
		// Null or an empty string clears the reference instead of writing an empty key.
		object.set(property + "_id", value == null || "".equals(value) ? null : value);
	}

	@Override
	public void setObjValue(DynamicObject object, String property, Object value, Map<String, Object> data) {
		setObjValue(object, property, value);
	}

	private Object findByNumber(String number) {
		if (number == null) {
			return null;
		}
		DynamicObject o = QueryServiceHelper.queryOne(prop.getBaseEntityId(), "id",
				new QFilter[] { new QFilter("number", "=", number) });
		if (o == null) {
			// An unknown number throws, naming the base entity and the number, rather than leaving
			// the reference empty.
			throw new IscBizException(String.format(ResManager.loadKDString("基础资料%1$s中不存在编码为%2$s的数据。",
					"BasedataPropSetter_0", "isc-iscb-platform-core"), prop.getBaseEntityId(), number));
		}
		return o.get("id");
	}

	@Override
	public void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
		// The requested fields for this property are passed through unchanged to the database
		// requirements.
		dbRequires.put(property, requires.get(property));
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
		Object fields = requires.get(property);
		// A Map in requires asks for nested fields of the referenced row; anything else returns
		// just its id, read from the _id field.
		if (fields instanceof Map) {
			DynamicObject ref = obj.getDynamicObject(property);
			// An empty reference gives null rather than an empty map.
			map.put(property, ref == null ? null : DynamicObjectReader.toMap(ref, (Map<String, Object>) fields));
		} else {
			map.put(property, obj.get(property + "_id"));
		}
	}

	@Override
	public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
		map.put("data_type", "STRUCT");
		map.put("data_schema", prop.getBaseEntityId());
	}
}
