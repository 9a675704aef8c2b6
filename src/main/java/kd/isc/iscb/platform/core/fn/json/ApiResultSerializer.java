/*
 * Converts an ApiResult into an insertion-ordered map of its four fields for the JSON writer,
 * placing data as-is; getType ties this serializer to ApiResult.
 */
package kd.isc.iscb.platform.core.fn.json;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.isc.iscb.util.misc.JsonSerializer;

/**
 * 开放平台 API 的结果写为 JSON：success、errorCode、message、data
 */
public class ApiResultSerializer extends JsonSerializer<ApiResult> {
	@Override
	public Class<ApiResult> getType() {
		return ApiResult.class;
	}

	@Override
	public Object toJson(ApiResult value) {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("success", value.getSuccess());
		map.put("errorCode", value.getErrorCode());
		map.put("message", value.getMessage());
		map.put("data", value.getData());
		return map;
	}
}
