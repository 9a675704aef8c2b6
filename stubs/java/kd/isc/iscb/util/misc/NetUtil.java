// Replacement for ISC's utility module: this server's id, reading text from streams, JSON and raw bodies over HTTP.
package kd.isc.iscb.util.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.isc.iscb.util.dt.D;

public final class NetUtil {
	/** Connect and read timeout of httpAccess, in milliseconds. */
	public static final int TIMEOUT = 60000;
	private static final String SERVER_ID = serverId();

	private NetUtil() {
	}

	public static String getServerId() {
		return SERVER_ID;
	}

	private static String serverId() {
		String host;
		try {
			InetAddress address = InetAddress.getLocalHost();
			host = address.getHostName() + "/" + address.getHostAddress();
		} catch (UnknownHostException e) {
			host = "localhost/127.0.0.1";
		}
		return host + ":" + ManagementFactory.getRuntimeMXBean().getPid();
	}

	/** POSTs the parameters as JSON and returns the parsed JSON reply. */
	public static Object httpInvoke(String url, Map<Object, Object> params) {
		return postJson(url, params, null);
	}

	/** POSTs the body as JSON with the session cookie (none when null); returns the parsed JSON reply (map or list). */
	public static Object asyncHttpInvoke(String url, Object body, String cookie) {
		return postJson(url, body, cookie);
	}

	private static Object postJson(String url, Object body, String cookie) {
		try {
			HttpURLConnection cn = (HttpURLConnection) new URL(url).openConnection();
			cn.setRequestMethod("POST");
			cn.setConnectTimeout(10000);
			cn.setReadTimeout(60000);
			cn.setDoOutput(true);
			cn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			if (cookie != null) {
				cn.setRequestProperty("Cookie", cookie);
			}
			try (OutputStream out = cn.getOutputStream()) {
				out.write(Json.toString(body).getBytes(StandardCharsets.UTF_8));
			}
			if (cn.getResponseCode() / 100 != 2) {
				throw new IOException("HTTP " + cn.getResponseCode() + " from " + url);
			}
			try (InputStream in = cn.getInputStream()) {
				return Json.toObject(readText(in));
			}
		} catch (IOException e) {
			throw D.e(e);
		}
	}

	/**
	 * Sends the body (none when null) with the decorator's cookies and headers; returns the response body, or the
	 * error body when the server answers with an error status.
	 */
	public static InputStream httpAccess(String url, String method, byte[] body, String contentType,
			HttpConnectionDecorator decorator, int timeout) {
		try {
			HttpURLConnection cn = (HttpURLConnection) new URL(url).openConnection();
			cn.setRequestMethod(method);
			cn.setConnectTimeout(timeout);
			cn.setReadTimeout(timeout);
			decorator.before(cn);
			if (contentType != null) {
				cn.setRequestProperty("Content-Type", contentType);
			}
			if (body != null) {
				cn.setDoOutput(true);
				try (OutputStream out = cn.getOutputStream()) {
					out.write(body);
				}
			}
			decorator.after(cn);
			InputStream in = cn.getResponseCode() >= 400 ? cn.getErrorStream() : cn.getInputStream();
			return in == null ? InputStream.nullInputStream() : in;
		} catch (IOException e) {
			throw D.e(e);
		}
	}

	public static String readText(InputStream in) {
		return readText(new InputStreamReader(in, StandardCharsets.UTF_8));
	}

	public static String readText(Reader reader) {
		StringWriter s = new StringWriter();
		try {
			reader.transferTo(s);
			return s.toString();
		} catch (IOException e) {
			throw D.e(e);
		}
	}
}
