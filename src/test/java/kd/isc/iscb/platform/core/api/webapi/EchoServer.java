/*
 * Runs a JDK HttpServer on a loopback port and answers every path with status 200 and a JSON
 * reply. The reply echoes the request's method, path, raw query, X-Shop and Content-Type headers,
 * and body read as UTF-8. The constructor starts the server, url() gives its base address, and
 * close() stops it at once.
 */
package kd.isc.iscb.platform.core.api.webapi;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** A web system on this machine for WebAPI calls: it answers with what it received. */
class EchoServer implements AutoCloseable {
	private final HttpServer server;

	EchoServer() throws IOException {
		// Port 0 lets the system pick a free port, and url() reads back the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::echo);
		server.start();
	}

	String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void echo(HttpExchange exchange) throws IOException {
		Map<String, Object> request = new LinkedHashMap<>();
		request.put("method", exchange.getRequestMethod());
		request.put("path", exchange.getRequestURI().getPath());
		request.put("query", exchange.getRequestURI().getRawQuery());
		request.put("shop", exchange.getRequestHeaders().getFirst("X-Shop"));
		request.put("contentType", exchange.getRequestHeaders().getFirst("Content-Type"));
		request.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		Map<String, Object> reply = new LinkedHashMap<>();
		// Beside the echoed request, code "0" and an undeclared field extra are sent, so
		// WebApiTest can check type conversion and that formatting drops undeclared fields.
		reply.put("code", "0");
		reply.put("extra", "not declared");
		reply.put("request", request);
		byte[] bytes = JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8);
		// The byte length is known before sending, so it is given as the response length.
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
