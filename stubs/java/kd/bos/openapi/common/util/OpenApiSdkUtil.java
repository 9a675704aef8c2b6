// Stand-in for the Cosmic open platform's SDK: calls an API published in this host (openapi_customapi) by its URL,
// through its 2.0 route, with the caller named by the header "caller".
package kd.bos.openapi.common.util;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Example;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OpenApiSdkUtil {
	public static Object invokeOpenApi(String url, Map<String, Object> params, Map<String, String> headers) {
		String path = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
		for (DynamicObject api : BusinessDataServiceHelper.load("openapi_customapi", "number,urlformat", null)) {
			String format = api.getString("urlformat");
			if (format != null && path.endsWith(format)) {
				try {
					return Example.route(api.getString("number"), headers.get("caller"), params);
				} catch (InvocationTargetException e) {
					throw new IllegalStateException(e.getCause());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}
		throw new IllegalArgumentException("No API published at " + url);
	}
}
