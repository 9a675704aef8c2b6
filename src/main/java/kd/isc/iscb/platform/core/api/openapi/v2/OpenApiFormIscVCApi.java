package kd.isc.iscb.platform.core.api.openapi.v2;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.IDService;

/**
 * 值转换规则 API 发布为开放平台 2.0 API：请求参数为要转换的值（value），返回转换后的值
 */
public class OpenApiFormIscVCApi extends OpenApiFromIscScriptApi {

	@Override
	protected DynamicObjectCollection makeBodyEntries(DynamicObject svc, DynamicObject api) {
		DynamicObjectCollection entries = svc.getDynamicObjectCollection("bodyentryentity");
		entries.clear();
		IscApiUtil.addInputField(entries, 0L, IDService.get().genLongId(), 1,
				new OpenApiField("value", "string", null, false, true, null));
		return entries;
	}
}
