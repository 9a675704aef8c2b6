/*
 * Serializes a DynamicObject by handing it to DynamicObjectUtil.object2Map and returning that map
 * for JSON output; getType binds it to DynamicObject.
 */
package kd.isc.iscb.platform.core.fn.json;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.misc.JsonSerializer;

/**
 * 单据写为 JSON：属性及分录的映射
 */
public class DynamicObjectSerializer extends JsonSerializer<DynamicObject> {
	@Override
	public Class<DynamicObject> getType() {
		return DynamicObject.class;
	}

	@Override
	public Object toJson(DynamicObject value) {
		return DynamicObjectUtil.object2Map(value);
	}
}
