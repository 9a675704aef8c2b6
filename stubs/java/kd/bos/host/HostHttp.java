// Stand-in for the Cosmic platform's host part: the loopback HTTP server that the stand-in servers share (query
// parameters, JSON bodies and replies).
package kd.bos.host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

abstract class HostHttp implements AutoCloseable {
	protected final HttpServer server;

	protected HostHttp() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/** The query parameters, each with all its values. */
	static Map<String, List<String>> query(HttpExchange exchange) {
		Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.computeIfAbsent(decode(pair.substring(0, eq)), k -> new ArrayList<String>())
						.add(decode(pair.substring(eq + 1)));
			}
		}
		return params;
	}

	static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> body(HttpExchange exchange) throws IOException {
		return JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
				Map.class);
	}

	static void reply(HttpExchange exchange, int status, Object json) throws IOException {
		byte[] bytes = JSON.toJSONString(json).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
