// Replacement for ISC's utility module: sets the cookies and headers of an HTTP request and, after it, puts the
// response code, the response headers and the cookies the server set into the same maps.
package kd.isc.iscb.util.misc;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;

public class HttpConnectionDecorator {
	private final Map<String, Object> cookies;
	private final Map<String, Object> headers;
	private int responseCode;

	public HttpConnectionDecorator(Map<String, Object> cookies, Map<String, Object> headers) {
		this.cookies = cookies;
		this.headers = headers;
	}

	void before(HttpURLConnection cn) {
		for (Map.Entry<String, Object> header : headers.entrySet()) {
			cn.setRequestProperty(header.getKey(), D.s(header.getValue()));
		}
		if (!cookies.isEmpty()) {
			StringBuilder cookie = new StringBuilder();
			for (Map.Entry<String, Object> c : cookies.entrySet()) {
				cookie.append(cookie.length() == 0 ? "" : "; ").append(c.getKey()).append('=').append(c.getValue());
			}
			cn.setRequestProperty("Cookie", cookie.toString());
		}
	}

	void after(HttpURLConnection cn) throws IOException {
		responseCode = cn.getResponseCode();
		headers.clear();
		for (Map.Entry<String, List<String>> header : cn.getHeaderFields().entrySet()) {
			if (header.getKey() == null) {
				continue;
			}
			headers.put(header.getKey(), String.join(",", header.getValue()));
			if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
				for (String value : header.getValue()) {
					for (HttpCookie cookie : HttpCookie.parse(value)) {
						cookies.put(cookie.getName(), cookie.getValue());
					}
				}
			}
		}
	}

	public int getResponseCode() {
		return responseCode;
	}
}
