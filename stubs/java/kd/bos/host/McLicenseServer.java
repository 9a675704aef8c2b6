// Stand-in for the MC licence endpoint (/kapi/app/mc/getlicensebytenantid) on this machine: it always refuses
// (the tenant has no modules and no licences) and keeps the requests it is sent. Point mc.server.url at url().
package kd.bos.host;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class McLicenseServer extends HostHttp {
	private final List<Map<String, Object>> requests = new CopyOnWriteArrayList<Map<String, Object>>();

	public McLicenseServer() throws IOException {
		server.createContext("/kapi/app/mc/getlicensebytenantid", exchange -> {
			Map<String, Object> request = body(exchange);
			requests.add(request);
			Map<String, Object> tenant = new LinkedHashMap<String, Object>();
			tenant.put("tenantId", request.get("tenantId"));
			tenant.put("content", Collections.singletonMap("moduleDetails", Collections.emptyList()));
			reply(exchange, 200, Collections.singletonMap("data", Collections.singletonList(tenant)));
		});
		server.start();
	}

	public List<Map<String, Object>> getRequests() {
		return requests;
	}
}
