/*
 * Reads node-level settings from system properties and builds a request context for a given
 * account and tenant from the current thread's context.
 */
package kd.isc.iscb.platform.core.util;

import kd.bos.context.RequestContext;

public class ContextUtil {

	/** 租户参数，未配置时为 null；本节点以同名系统属性配置 */
	public static String getTenantProperty(String key) {
		return System.getProperty(key);
	}

	public static RequestContext createRequestContext(String accountId, String tenantId) {
		// The two-argument form sets user id and name to null rather than keeping the current
		// ones.
		return createRequestContext(accountId, tenantId, null, null);
	}

	public static RequestContext createRequestContext(String accountId, String tenantId, String userId, String userName) {
		// Account, tenant and user are then set on the context returned by copy(); other fields
		// are whatever copy() carries.
		RequestContext ctx = RequestContext.get().copy();
		ctx.setAccountId(accountId);
		ctx.setTenantId(tenantId);
		ctx.setUserId(userId);
		ctx.setUserName(userName);
		return ctx;
	}
}
