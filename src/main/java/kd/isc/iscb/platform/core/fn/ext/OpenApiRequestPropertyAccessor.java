/*
 * Accessor whose isFor matches no object; get returns null and set returns false, so it neither
 * reads nor changes any property.
 */
package kd.isc.iscb.platform.core.fn.ext;

import kd.isc.iscb.util.script.core.PropertyAccessor;

/**
 * 开放平台的请求对象的属性（只在本模块注册：请求对象由开放平台提供，2.0 路由转交给 API 的是请求数据的映射）
 */
public class OpenApiRequestPropertyAccessor implements PropertyAccessor {
	@Override
	public boolean isFor(Object object) {
		return false;
	}

	@Override
	public Object get(Object object, String property) {
		return null;
	}

	@Override
	public boolean set(Object object, String property, Object value) {
		return false;
	}
}
