/*
 * Builds request rows from the API's inputs entries and response rows from its outputs entries.
 * Each builder clears its collection first, then maps field name, data type, description and array
 * flag for every entry.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.IDService;

/**
 * 集成 API 发布为开放平台 2.0 API：请求参数为 API 的输入参数（inputs），返回参数为输出参数（outputs）；
 * 没有输入或输出参数定义的 API 种类没有相应的行
 */
public class OpenApiFromIscScriptApi extends OpenApiVersion2Builder {

	@Override
	protected DynamicObjectCollection makeBodyEntries(DynamicObject svc, DynamicObject api) {
		DynamicObjectCollection entries = svc.getDynamicObjectCollection("bodyentryentity");
		entries.clear();
		// An entity with no inputs property leaves the request rows empty instead of failing;
		// outputs are handled the same way.
		if (api.containsProperty("inputs")) {
			for (DynamicObject p : api.getDynamicObjectCollection("inputs")) {
				// Input rows also carry the required flag, and the input's default value is
				// written as the example.
				IscApiUtil.addInputField(entries, 0L, IDService.get().genLongId(), 1, new OpenApiField(p.getString("input_field"),
						p.getString("input_data_type"), p.getString("input_description"), p.getBoolean("input_is_array"),
						p.getBoolean("required"), p.getString("default_value")));
			}
		}
		return entries;
	}

	@Override
	protected DynamicObjectCollection makeRespEntries(DynamicObject svc, DynamicObject api) {
		DynamicObjectCollection entries = svc.getDynamicObjectCollection("respentryentity");
		entries.clear();
		if (api.containsProperty("outputs")) {
			for (DynamicObject p : api.getDynamicObjectCollection("outputs")) {
				// Output rows are never marked required and have no example.
				IscApiUtil.addOutputField(entries, 0L, IDService.get().genLongId(), 1, new OpenApiField(p.getString("output_field"),
						p.getString("output_data_type"), p.getString("output_description"), p.getBoolean("output_is_array"), false, null));
			}
		}
		return entries;
	}
}
