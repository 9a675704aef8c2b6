package kd.isc.iscb.platform.core.connector.apic.doc.apixml;

import kd.bos.dataentity.resource.ResManager;

/**
 * 文档中的一个字段：名称、数据类型、描述，以及是否数组、是否必填和默认值（参数行有这些字段时）
 */
public class ApiToXmlPropStruct {
	private final String name;
	private final String dataType;
	/**
	 * desc is the only mutable field. setRefDesc appends to it.
	 */
	private String desc;
	private final boolean array;
	private final boolean required;
	private final Object defaultValue;

	public ApiToXmlPropStruct(String name, String dataType, String desc) {
		// Not an array, not required, no default value.
		this(name, dataType, desc, false, false, null);
	}

	public ApiToXmlPropStruct(String name, String dataType, String desc, boolean array, boolean required,
			Object defaultValue) {
		this.name = name;
		this.dataType = dataType;
		this.desc = desc;
		this.array = array;
		this.required = required;
		this.defaultValue = defaultValue;
	}

	public String getName() {
		return name;
	}

	public String getDataType() {
		return dataType;
	}

	public String getDesc() {
		return desc;
	}

	/** 引用集成对象的字段：描述中注明其结构见下文 */
	public void setRefDesc() {
		// The object name is the text after the first ':' in dataType. Example: "x:order" gives
		// order. With no colon, indexOf is -1 and the whole dataType is used. A null desc gets the
		// note with no leading space. Each call appends again.
		desc = (desc == null ? "" : desc + " ") + String.format(ResManager.loadKDString("（结构见集成对象 %s）",
				"ApiToXmlPropStruct_0", "isc-iscb-platform-core"), dataType.substring(dataType.indexOf(':') + 1));
	}

	/** 是否数组 */
	public boolean isArray() {
		return array;
	}

	/** 是否必填 */
	public boolean isRequired() {
		return required;
	}

	/** 默认值 */
	public Object getDefaultValue() {
		return defaultValue;
	}
}
