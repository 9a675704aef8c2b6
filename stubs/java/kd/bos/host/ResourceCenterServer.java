// Stand-in for the cloud resource centre on this machine: serves the solutions, their categories and domains and
// the whitelist from the data it is given, page by page, and the pictures it is given under /files/; answers the
// solution statistics commands and keeps the statistics it is sent. Requests must be signed with its app key and secret; setAsResourceCenter points the settings here.
package kd.bos.host;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.codec.digest.DigestUtils;

import com.sun.net.httpserver.HttpExchange;

public class ResourceCenterServer extends HostHttp {
	private final String appKey;
	private final String appSecret;
	private final List<Map<String, Object>> solutions = new CopyOnWriteArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> categories = new CopyOnWriteArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> domains = new CopyOnWriteArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> whiteList = new CopyOnWriteArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> statistics = new CopyOnWriteArrayList<Map<String, Object>>();
	private final List<String> queries = new CopyOnWriteArrayList<String>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private final Map<String, Set<String>> enjoys = new ConcurrentHashMap<String, Set<String>>();

	public ResourceCenterServer(String appKey, String appSecret) throws IOException {
		this.appKey = appKey;
		this.appSecret = appSecret;
		list("/kapi/v2/kdec/iscb/isc_solution_center/query_solution_list", solutions, "id");
		list("/kapi/v2/kdec/iscb/isc_solution_category/query_category_list", categories, "id");
		list("/kapi/v2/kdec/iscb/isc_solution_domain/query_domain_list", domains, "id");
		list("/kapi/v2/kdec/iscb/isc_white_list/query_white_list", whiteList, "spk");
		server.createContext("/kapi/v2/kdec/kdec_eip_resource/kdec_eip_resource/uploadSolutionStatistics",
				this::statistics);
		server.createContext("/files/", exchange -> {
			byte[] file = files.get(exchange.getRequestURI().getPath().substring("/files/".length()));
			exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
			if (file != null) {
				exchange.getResponseBody().write(file);
			}
			exchange.close();
		});
		server.start();
	}

	/** Points the settings isc_resource_center_url, _app_key and _app_secret here (cleared on close). */
	public void setAsResourceCenter(String key, String secret) {
		System.setProperty("isc_resource_center_url", url());
		System.setProperty("isc_resource_center_app_key", key);
		System.setProperty("isc_resource_center_app_secret", secret);
	}

	@Override
	public void close() {
		super.close();
		System.clearProperty("isc_resource_center_url");
		System.clearProperty("isc_resource_center_app_key");
		System.clearProperty("isc_resource_center_app_secret");
	}

	/** GET path?id=..&pageNo=..&pageSize=..: the rows whose key is one of the ids (all without ids), one page. */
	private void list(String path, List<Map<String, Object>> rows, String key) {
		server.createContext(path, exchange -> {
			queries.add(path + "?" + exchange.getRequestURI().getRawQuery());
			if (!signed(exchange)) {
				reply(exchange, 401, Collections.singletonMap("status", false));
				return;
			}
			Map<String, List<String>> query = query(exchange);
			List<Object> found = new ArrayList<Object>();
			for (Map<String, Object> row : rows) {
				if (!query.containsKey("id") || query.get("id").contains(String.valueOf(row.get(key)))) {
					found.add(row);
				}
			}
			if (query.containsKey("pageNo")) {
				int size = Integer.parseInt(query.get("pageSize").get(0));
				int from = Math.min(found.size(), (Integer.parseInt(query.get("pageNo").get(0)) - 1) * size);
				found = found.subList(from, Math.min(found.size(), from + size));
			}
			Map<String, Object> result = new LinkedHashMap<String, Object>();
			result.put("status", true);
			result.put("data", Collections.singletonMap("rows", found));
			reply(exchange, 200, result);
		});
	}

	private boolean signed(HttpExchange exchange) {
		String timestamp = exchange.getRequestHeaders().getFirst("timestamp");
		return appKey.equals(exchange.getRequestHeaders().getFirst("appKey"))
				&& DigestUtils.md5Hex(appKey + timestamp + appSecret).equals(exchange.getRequestHeaders().getFirst("sign"));
	}

	@SuppressWarnings("unchecked")
	private void statistics(HttpExchange exchange) throws IOException {
		Map<String, Object> result = new HashMap<String, Object>();
		if (!signed(exchange)) {
			result.put("errorCode", "401");
			reply(exchange, 200, result);
			return;
		}
		Map<String, Object> content = (Map<String, Object>) body(exchange).get("content");
		statistics.add(content);
		String id = String.valueOf(content.get("id"));
		Set<String> enjoyed = enjoys.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet());
		result.put("errorCode", "0");
		switch (String.valueOf(content.get("command"))) {
		case "enjoy":
			result.put("data", enjoyed.add(String.valueOf(content.get("enjoyId"))));
			break;
		case "getEnjoyCount":
			result.put("data", enjoyed.size());
			break;
		case "getUserEnjoy":
			result.put("data", enjoyed.contains(String.valueOf(content.get("enjoyId"))));
			break;
		case "getCloudSolution":
			result.put("data", solutions.stream().filter(s -> id.equals(String.valueOf(s.get("id")))).findFirst().orElse(null));
			break;
		case "checkApi":
		case "deployStatistics":
		case "downloadStatistics":
		case "clickStatistics":
		case "feedback":
			result.put("data", true);
			break;
		default:
			result.put("errorCode", "-1");
			result.put("message", "unknown command " + content.get("command"));
		}
		reply(exchange, 200, result);
	}

	public List<Map<String, Object>> getSolutions() {
		return solutions;
	}

	public List<Map<String, Object>> getCategories() {
		return categories;
	}

	public List<Map<String, Object>> getDomains() {
		return domains;
	}

	public List<Map<String, Object>> getWhiteList() {
		return whiteList;
	}

	/** The pictures served at url()/files/{name}, by name. */
	public Map<String, byte[]> getFiles() {
		return files;
	}

	/** The statistics contents received, in order. */
	public List<Map<String, Object>> getStatistics() {
		return statistics;
	}

	/** The list requests received: path?query. */
	public List<String> getQueries() {
		return queries;
	}
}
