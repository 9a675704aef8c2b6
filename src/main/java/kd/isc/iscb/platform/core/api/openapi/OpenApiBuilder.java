package kd.isc.iscb.platform.core.api.openapi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.api.ApiClassify;

/**
 * 把集成 API 发布为开放平台的 API
 */
public interface OpenApiBuilder {
	DynamicObject buildApiServiceAndSave(DynamicObject iscApi);

	/** 开放平台 API 的编码：API 种类的前缀加 API 的编码 */
	default String getOpenApiNumber(DynamicObject iscApi) {
		return ApiClassify.getPrefix(iscApi.getDataEntityType().getName()) + iscApi.get("number");
	}
}
