package kd.isc.iscb.platform.core.connector.apic.doc.apixml;

import kd.bos.dataentity.resource.ResManager;

/**
 * 文档中的一个字段：名称、数据类型、描述，以及是否数组、是否必填和默认值（本模块的 API 参数没有后三项）
 */
public class ApiToXmlPropStruct {
	private final String name;
	private final String dataType;
	private String desc;

	public ApiToXmlPropStruct(String name, String dataType, String desc) {
		this.name = name;
		this.dataType = dataType;
		this.desc = desc;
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
	public void setDesc() {
		desc = (desc == null ? "" : desc + " ") + String.format(ResManager.loadKDString("（结构见集成对象 %s）",
				"ApiToXmlPropStruct_0", "isc-iscb-platform-core"), dataType.substring(dataType.indexOf(':') + 1));
	}

	public boolean isTrueOne() {
		return false;
	}

	public boolean isTrueTwo() {
		return false;
	}

	public Object getFlexFour() {
		return null;
	}
}
