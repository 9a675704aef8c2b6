/*
 * Checks a remote WebAPI response before it is used, keeping the context, parameters and URL only
 * for reporting failures. check unwraps the nested-list shape of query errors and reads
 * Result.ResponseStatus. When IsSuccess is false it throws a localized error with the URL,
 * parameters and Errors. For MsgCode 1 it first drops the cached cookie, so the next call logs in
 * again through CookieCache.
 */
package kd.isc.iscb.platform.core.connector.k3cloud;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.k3cloud.cookie.CookieCache;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 星空 WebAPI 的返回：ResponseStatus.IsSuccess 为假时报告其错误（会话失效时清除会话）
 */
public class CheckResult {
	private final K3CloudProxyContext ctx;
	private final List<Object> params;
	private final String url;

	public CheckResult(K3CloudProxyContext ctx, List<Object> params, String url) {
		this.ctx = ctx;
		this.params = params;
		this.url = url;
	}

	@SuppressWarnings("unchecked")
	public Object check(Object response) {
		Object result = response;
		// 查询接口出错时返回 [[{"Result":{"ResponseStatus":...}}]]
		if (result instanceof List && !((List<?>) result).isEmpty() && ((List<?>) result).get(0) instanceof List
				&& !((List<?>) ((List<?>) result).get(0)).isEmpty()) {
			// Only the first element of the first inner list is examined, so [[m1, m2]] checks m1
			// alone.
			result = ((List<?>) ((List<?>) result).get(0)).get(0);
		}
		if (result instanceof Map && ((Map<String, Object>) result).get("Result") instanceof Map) {
			Map<String, Object> status = (Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) result)
					.get("Result")).get("ResponseStatus");
			// A response whose Result is not a map, or that has no ResponseStatus, passes without
			// error.
			if (status != null && !D.x(status.get("IsSuccess"))) {
				// MsgCode 1 removes the cached cookie; any other code keeps it.
				if (D.i(status.get("MsgCode")) == 1) {
					CookieCache.remove(ctx.getConfig());
				}
				throw new IscBizException(String.format(ResManager.loadKDString("调用金蝶云·星空接口（%1$s）失败，参数：%2$s，错误：%3$s",
						"CheckResult_0", "isc-iscb-platform-core"), url, params, status.get("Errors")));
			}
		}
		// Returns the original response, not the unwrapped element.
		return response;
	}
}
