/*
 * Exposes tenant properties as a read-only script context: reads go to ContextUtil, writes are
 * refused, and a property whose value is null counts as absent.
 */
package kd.isc.iscb.platform.core.env;

import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.script.context.Context;

/**
 * 脚本对象 ISC_ENV：其属性为租户参数（只读）
 */
public class EnvironmentVariable implements Context {
	@Override
	public Object get(String property) {
		return ContextUtil.getTenantProperty(property);
	}

	@Override
	public boolean set(String property, Object value) {
		return false;
	}

	@Override
	public boolean contains(String property) {
		return ContextUtil.getTenantProperty(property) != null;
	}
}
