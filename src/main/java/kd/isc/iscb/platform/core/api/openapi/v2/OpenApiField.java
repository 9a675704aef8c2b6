/*
 * Immutable description of one open API parameter: its name, integration type name, description,
 * array and required flags, and example text.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import kd.bos.openapi.common.constant.DataType;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;

/**
 * 开放平台 API 的一个参数：名称、集成类型及说明
 */
public class OpenApiField {
	private final String name;
	private final String iscType;
	private final String description;
	private final boolean isArray;
	private final boolean required;
	private final String example;

	public OpenApiField(String name, String iscType) {
		// The short form leaves the description and the example null and marks the field as
		// neither an array nor required.
		this(name, iscType, null, false, false, null);
	}

	public OpenApiField(String name, String iscType, String description, boolean isArray, boolean required, String example) {
		this.name = name;
		this.iscType = iscType;
		this.description = description;
		this.isArray = isArray;
		this.required = required;
		this.example = example;
	}

	/** 集成类型对应的开放平台类型 */
	public static DataType structTypeToOpenApiType(String iscType) {
		// Looks up the IscFieldType by type name and returns its open API type. Callers in this
		// package pass names such as "long", "STRUCT", "unknown" or an input's data type.
		return IscFieldType.getIscTypeByTypeName(iscType).getOpenApiFieldType();
	}

	public String getName() {
		return name;
	}

	public String getIscType() {
		return iscType;
	}

	public String getDescription() {
		return description;
	}

	public boolean isArray() {
		return isArray;
	}

	public boolean isRequired() {
		return required;
	}

	public String getExample() {
		return example;
	}
}
