/*
 * Builds the call address of an API for its document from a server address, and carries the
 * request method and content type.
 */
package kd.isc.iscb.platform.core.connector.apic.doc;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 文档中 API 的调用信息：调用地址（服务地址 + /kapi/app/isc/ + API 编码）、请求方法及内容格式
 */
public class ApiInfo {
	private final String serverUrl;
	private final String method;
	private final String contentType;

	public ApiInfo(String serverUrl, String method, String contentType) {
		// Adds a trailing slash once, so srv and srv/ both become srv/, giving srv/kapi/app/isc/
		// followed by the API number.
		this.serverUrl = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
		this.method = method;
		this.contentType = contentType;
	}

	public String getNewUrl(DynamicObject api) {
		return serverUrl + "kapi/app/isc/" + api.getString("number");
	}

	public String getMethod() {
		return method;
	}

	public String getContentType() {
		return contentType;
	}
}
