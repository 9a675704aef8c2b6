/*
 * Appends one parameter row to an open API record's request or response entry collection. The
 * caller supplies the row id, the parent id pid and the nesting level.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.util.dt.D;

/**
 * 开放平台 API 的请求参数（bodyentryentity）与返回参数（respentryentity）的行
 */
public class IscApiUtil {
	public static void addInputField(DynamicObjectCollection entries, long pid, long id, int level, OpenApiField field) {
		DynamicObject row = entries.addNew();
		row.set("id", id);
		row.set("paramname", field.getName());
		row.set("bodyparamdes", field.getDescription());
		row.set("example", field.getExample());
		// The type column holds the open API type converted from the field's integration type
		// name.
		row.set("paramtype", OpenApiField.structTypeToOpenApiType(field.getIscType()).type());
		row.set("is_req_mul_value", field.isArray());
		// Request rows store "required" as the text "1" or "0" and the level as a string. Output
		// rows store the level as an int and have no required column.
		row.set("must", field.isRequired() ? "1" : "0");
		row.set("pid", pid);
		row.set("body_level", D.s(level));
	}

	public static void addOutputField(DynamicObjectCollection entries, long pid, long id, int level, OpenApiField field) {
		DynamicObject row = entries.addNew();
		row.set("id", id);
		row.set("respparamname", field.getName());
		row.set("respdes", field.getDescription());
		row.set("respexample", field.getExample());
		row.set("respparamtype", OpenApiField.structTypeToOpenApiType(field.getIscType()).type());
		row.set("is_resp_mul_value", field.isArray());
		row.set("pid", pid);
		row.set("resp_level", level);
	}
}
