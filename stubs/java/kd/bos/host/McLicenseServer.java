// Stand-in for the MC licence endpoint (/kapi/app/mc/getlicensebytenantid) on this machine: it always refuses
// (the tenant has no modules and no licences) and keeps the requests it is sent. Point mc.server.url at url().
package kd.bos.host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

public class McLicenseServer implements AutoCloseable {
	private final HttpServer server;
	private final List<Map<String, Object>> requests = new CopyOnWriteArrayList<Map<String, Object>>();

	@SuppressWarnings("unchecked")
	public McLicenseServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/kapi/app/mc/getlicensebytenantid", exchange -> {
			Map<String, Object> request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8), Map.class);
			requests.add(request);
			String reply = "{\"data\":[{\"tenantId\":" + JSON.toJSONString(request.get("tenantId"))
					+ ",\"content\":{\"moduleDetails\":[]}}]}";
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public List<Map<String, Object>> getRequests() {
		return requests;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
