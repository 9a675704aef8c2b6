/*
 * Moves scalar properties between integration data and a data object. A write converts the
 * incoming value by the property's class, testing the classes in a fixed order, and a read returns
 * the stored value, wrapping multilingual text as a one-language map. The schema reports a data
 * type name, or ENUM with a hashed schema id for combo lists.
 */
package kd.isc.iscb.platform.core.util.setter;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.lang.Lang;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.isc.iscb.platform.core.util.MultiLangUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;

/**
 * 普通字段：文本、多语言文本（集成数据为 语言-&gt;文本）、整数、长整数、小数、布尔、日期时间、下拉列表
 */
public class FieldPropSetter implements Setter {
	/**
	 * The property decides conversion and data type; the property name used for get and set comes
	 * in separately on each call.
	 */
	private final IDataEntityProperty prop;

	public FieldPropSetter(IDataEntityProperty prop) {
		this.prop = prop;
	}

	@Override
	public void setObjValue(DynamicObject object, String property, Object value) {
		object.set(property, convert(value));
	}

	@Override
	public void setObjValue(DynamicObject object, String property, Object value, Map<String, Object> data) {
		// The row data is ignored because a plain field needs no sibling values.
		setObjValue(object, property, value);
	}

	private Object convert(Object value) {
		if (value == null) {
			// Null is stored as null for every property class.
			return null;
		}
		if (prop instanceof MuliLangTextProp) {
			return MultiLangUtil.getMultiLangValue(value);
		}
		if (prop instanceof LongProp) {
			return D.l(value);
		}
		if (prop instanceof IntegerProp) {
			return D.i(value);
		}
		if (prop instanceof DecimalProp) {
			// Going through String.valueOf makes a Double 0.1 become BigDecimal 0.1 rather than
			// its binary expansion; non-numeric text throws NumberFormatException.
			return new BigDecimal(String.valueOf(value));
		}
		if (prop instanceof BooleanProp) {
			return D.x(value);
		}
		if (prop instanceof DateTimeProp) {
			return D.t(value);
		}
		// A property matching none of the classes above gets the String.valueOf text, so 3 is
		// stored as "3".
		return String.valueOf(value);
	}

	@Override
	public void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
		dbRequires.put(property, requires.get(property));
	}

	@Override
	public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
		Object value = obj.get(property);
		if (prop instanceof MuliLangTextProp && value != null) {
			// Only the current language is returned, as {languageName: text}, the same shape
			// getMultiLangValue accepts on write.
			value = Collections.singletonMap(Lang.get().name(), value);
		}
		map.put(property, value);
	}

	@Override
	public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
		// A combo gets the same kind of "parent.property" hash id as entries; other types get no
		// data_schema.
		if (prop instanceof ComboProp) {
			map.put("data_type", "ENUM");
			map.put("data_schema", Hash.mur32(parentEntityName + "." + property));
		} else {
			map.put("data_type", getDataType());
		}
	}

	/**
	 * Same test order as convert but without the multilingual check, so multilingual text and any
	 * unmatched property report STRING.
	 */
	private String getDataType() {
		if (prop instanceof LongProp) {
			return "LONG";
		}
		if (prop instanceof IntegerProp) {
			return "INT";
		}
		if (prop instanceof DecimalProp) {
			return "DECIMAL";
		}
		if (prop instanceof BooleanProp) {
			return "BOOLEAN";
		}
		if (prop instanceof DateTimeProp) {
			return "DATETIME";
		}
		return "STRING";
	}
}
