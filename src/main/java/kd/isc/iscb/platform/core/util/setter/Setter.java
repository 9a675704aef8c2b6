package kd.isc.iscb.platform.core.util.setter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 实体属性与集成数据（Map）之间的转换
 */
public interface Setter {

	/** 把集成数据的值写入数据对象的属性 */
	void setObjValue(DynamicObject object, String property, Object value);

	/** 把集成数据的值写入数据对象的属性，data 为整行数据 */
	void setObjValue(DynamicObject object, String property, Object value, Map<String, Object> data);

	/** 读取属性需要的字段 */
	void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires);

	/** 按 requires 把数据对象的属性值写入 map */
	void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj);

	/** 属性的元数据：data_type、data_schema、is_nullable 等 */
	void setSchema(Map<String, Object> map, String parentEntityName, String property);
}
