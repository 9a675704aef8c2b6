/*
 * Builds the request body for a WebAPI call: the parameters are serialized to JSON text and sent
 * with fixed format, agent and version fields, a random request id and the current time in
 * milliseconds.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.metadata;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kd.isc.iscb.util.misc.Json;

public class K3CloudUtil {
	/**
	 * 星空 WebAPI 的请求体：parameters 为参数列表的 JSON 文本
	 */
	public static Object getRequestParams(Object params) {
		// A LinkedHashMap keeps the keys in the order they are put.
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("format", 1);
		body.put("useragent", "ApiClient");
		body.put("rid", UUID.randomUUID().toString());
		body.put("parameters", Json.toString(params));
		body.put("timestamp", String.valueOf(System.currentTimeMillis()));
		body.put("v", "1.0");
		return body;
	}
}
