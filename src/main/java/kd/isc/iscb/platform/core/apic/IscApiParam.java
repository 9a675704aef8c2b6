/*
 * Ordered, read-only list of an API's parameter fields. Each field holds a name, a data type name,
 * a title, array and required flags, and a default value stored as text.
 */
package kd.isc.iscb.platform.core.apic;

import java.util.Collections;
import java.util.List;

import kd.isc.iscb.util.dt.DataTypes;

/**
 * 集成API的参数定义：参数列表
 */
public class IscApiParam {
	private final List<Field> fields;

	public IscApiParam(List<Field> fields) {
		// The wrapper blocks changes through it, but it is a view over the given list, so changes
		// made to that list still show.
		this.fields = Collections.unmodifiableList(fields);
	}

	public List<Field> getFields() {
		return fields;
	}

	public Field getField(int index) {
		// An index outside 0 to fieldCount() - 1 throws from the underlying list.
		return fields.get(index);
	}

	public int fieldCount() {
		return fields.size();
	}

	public static class Field {
		private final String name;
		private final String dataType;
		private final String title;
		private final boolean isArray;
		private final boolean required;
		private final String defaultValue;

		public Field(String name, String dataType, String title, boolean isArray, boolean required, String defaultValue) {
			this.name = name;
			this.dataType = dataType;
			this.title = title;
			this.isArray = isArray;
			this.required = required;
			this.defaultValue = defaultValue;
		}

		public String getName() {
			return name;
		}

		public String getDataType() {
			return dataType;
		}

		public String getTitle() {
			return title;
		}

		public boolean isArray() {
			return isArray;
		}

		public boolean isRequired() {
			return required;
		}

		/** 默认值，按数据类型转换 */
		public Object getDefaultValue() {
			// The default text is converted to the field's data type on every call, and a
			// conversion failure surfaces from narrow.
			return defaultValue == null ? null : DataTypes.get(dataType).narrow(defaultValue);
		}

		/** 下级参数：API 的参数定义（inputs、outputs）只有一级，没有下级参数 */
		public IscApiParam getSchema() {
			return null;
		}
	}
}
