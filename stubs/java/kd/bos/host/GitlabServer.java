// Stand-in for a GitLab server's repository files API (/api/v4/projects/{id}/repository/files/{path}) on this
// machine: tells whether a file exists (GET), creates (POST) and updates (PUT) the files it is sent and keeps them
// with their branch and last commit message. Point isc_gitlab_domain at url().
package kd.bos.host;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GitlabServer extends HostHttp {
	private static final String FILES = "/repository/files/";
	private final Map<String, Map<String, Object>> files = new ConcurrentHashMap<String, Map<String, Object>>();

	public GitlabServer() throws IOException {
		server.createContext("/api/v4/projects/", exchange -> {
			String path = exchange.getRequestURI().getRawPath();
			int at = path.indexOf(FILES);
			String key = decode(path.substring("/api/v4/projects/".length(), at)) + ":"
					+ decode(path.substring(at + FILES.length()));
			boolean exists = files.containsKey(key);
			switch (exchange.getRequestMethod()) {
			case "GET":
				reply(exchange, exists ? 200 : 404, exists ? files.get(key) : Collections.emptyMap());
				break;
			case "POST":
			case "PUT":
				if (exists == "POST".equals(exchange.getRequestMethod())) {
					reply(exchange, 400, Collections.singletonMap("message", exists ? "A file with this name already exists"
							: "A file with this name doesn't exist"));
				} else {
					files.put(key, body(exchange));
					reply(exchange, exists ? 200 : 201, Collections.singletonMap("file_path", key));
				}
				break;
			default:
				reply(exchange, 405, Collections.emptyMap());
			}
		});
		server.start();
	}

	/** The files by project:path, each with its branch, content and commit_message. */
	public Map<String, Map<String, Object>> getFiles() {
		return files;
	}
}
