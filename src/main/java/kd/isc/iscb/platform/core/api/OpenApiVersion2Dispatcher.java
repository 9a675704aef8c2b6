/*
 * Routes an open API number, made of a kind prefix and an API number, to the ApiClassify kind
 * whose prefix matches.
 */
package kd.isc.iscb.platform.core.api;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;

/**
 * 开放平台 2.0 API 的转发：开放平台按发布的类名与方法名（route）调用，API 编码为种类前缀加集成 API 的编码
 */
public class OpenApiVersion2Dispatcher {
	public static ApiResult route(String openApiNumber, String caller, Map<String, Object> data) {
		int i = openApiNumber.indexOf('_');
		for (ApiClassify kind : ApiClassify.values()) {
			// The prefix compared includes the first underscore. For "X_a_b", the text "X_" is
			// checked and "a_b" is passed on. A number with no underscore, or with its underscore
			// at index 0, matches no kind and yields 404.
			if (i > 0 && kind.getPrefix().equals(openApiNumber.substring(0, i + 1))) {
				return kind.handle(openApiNumber.substring(i + 1), caller, data);
			}
		}
		return ApiResult.fail(String.format(ResManager.loadKDString("不支持的API：%s", "OpenApiVersion2Dispatcher_0",
				"isc-iscb-platform-core"), openApiNumber), "404");
	}
}
