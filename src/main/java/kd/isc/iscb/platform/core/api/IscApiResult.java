/*
 * Builds failed ApiResult objects with code 500, using the exception's cascaded message as the
 * text.
 */
package kd.isc.iscb.platform.core.api;

import kd.bos.entity.api.ApiResult;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 集成 API 的调用结果
 */
public class IscApiResult {
	/** 调用失败：错误信息为异常及其原因的信息 */
	public static ApiResult ex(Exception e) {
		return ApiResult.fail(StringUtil.getCascadeMessage(e), "500");
	}
}
