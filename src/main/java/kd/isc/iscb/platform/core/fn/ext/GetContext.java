/*
 * Builds a new map on every call from RequestContext.get(), so scripts may change it freely;
 * LinkedHashMap keeps the keys in the order accountId, tenantId, userId, userName, lang.
 */
package kd.isc.iscb.platform.core.fn.ext;

import javax.script.ScriptContext;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 GetContext：当前请求的上下文：账套、租户、用户及语言
 */
public class GetContext implements NativeFunction {
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		RequestContext rc = RequestContext.get();
		Map<String, Object> context = new LinkedHashMap<>();
		context.put("accountId", rc.getAccountId());
		context.put("tenantId", rc.getTenantId());
		context.put("userId", rc.getUserId());
		context.put("userName", rc.getUserName());
		// String.valueOf turns the language into text, giving "null" when none is set.
		context.put("lang", String.valueOf(rc.getLang()));
		return context;
	}

	@Override
	public String name() {
		return "GetContext";
	}
}
