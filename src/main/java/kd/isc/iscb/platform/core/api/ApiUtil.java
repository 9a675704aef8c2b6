package kd.isc.iscb.platform.core.api;

import kd.bos.dataentity.entity.DynamicObject;

public class ApiUtil {
	/** 发布到开放平台 2.0 的 API：WebAPI 登记（isc_apic_webapi）总是 2.0，其它看 openapi_version */
	public static boolean isVersion2Api(DynamicObject api) {
		return "isc_apic_webapi".equals(api.getDataEntityType().getName()) || "2".equals(api.getString("openapi_version"));
	}
}
