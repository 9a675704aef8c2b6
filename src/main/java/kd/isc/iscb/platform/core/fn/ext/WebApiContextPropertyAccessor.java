/*
 * Gives scripts read-only access to three WebApiContext properties; any other name reads as null,
 * and set always returns false, so writes are refused.
 */
package kd.isc.iscb.platform.core.fn.ext;

import kd.bos.entity.api.WebApiContext;
import kd.isc.iscb.util.script.core.PropertyAccessor;

/**
 * 脚本中读取开放平台请求（WebApiContext）的 data、queryString、requestURL
 */
public class WebApiContextPropertyAccessor implements PropertyAccessor {
	@Override
	public boolean isFor(Object object) {
		return object instanceof WebApiContext;
	}

	@Override
	public Object get(Object object, String property) {
		WebApiContext ctx = (WebApiContext) object;
		// The string switch matches names case-sensitively, so "Data" reads as null.
		switch (property) {
		case "data":
			return ctx.getData();
		case "queryString":
			return ctx.getQueryString();
		case "requestURL":
			return ctx.getRequestURL();
		default:
			return null;
		}
	}

	@Override
	public boolean set(Object object, String property, Object value) {
		return false;
	}
}
