// Stand-in for the Cosmic platform's web-API request: the request URL, its query parameters and the JSON body.
package kd.bos.entity.api;

import java.util.Map;

public class WebApiContext {
	private String requestURL;
	private Map<String, Object> queryString;
	private Map<String, Object> data;

	public WebApiContext(String requestURL, Map<String, Object> queryString, Map<String, Object> data) {
		this.requestURL = requestURL;
		this.queryString = queryString;
		this.data = data;
	}

	public String getRequestURL() {
		return requestURL;
	}

	public Map<String, Object> getQueryString() {
		return queryString;
	}

	public Map<String, Object> getData() {
		return data;
	}
}
