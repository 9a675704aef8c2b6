/*
 * Saves text as a file in a GitLab repository through its REST files API, using the tenant's
 * GitlabParam settings. postFile first probes the file with a GET on the branch, then sends PUT to
 * update or POST to create with branch, content and commit message as a JSON body, and throws on
 * any non-2xx status.
 */
package kd.isc.iscb.platform.core.resource.backup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * 通过 GitLab 的仓库文件接口保存资源文件：{实体}/{主键}.dts
 */
public class GitlabNetUtil {

	public static void postFile(String entity, String pk, String content, String commitMessage) {
		GitlabParam param = GitlabParam.get();
		// Entity sal_order and pk 42 give sal_order/42.dts, which is URL-encoded whole, so the
		// slash becomes %2F.
		String path = entity + "/" + pk + ".dts";
		String url = param.getDomain() + "/api/v4/projects/" + encode(param.getProjectId()) + "/repository/files/"
				+ encode(path);
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("branch", param.getBranch());
		body.put("content", content);
		body.put("commit_message", commitMessage);
		// Only HTTP 200 counts as existing; any other status, such as 404, leads to POST.
		String method = exists(url + "?ref=" + encode(param.getBranch()), param) ? "PUT" : "POST";
		int status = send(url, method, Json.toString(body), param);
		// Integer division by 100 accepts any 2xx, for example 201 from a POST.
		if (status / 100 != 2) {
			throw new IscBizException(String.format("GitLab %s %s failed: HTTP %s", method, path, status));
		}
	}

	private static boolean exists(String url, GitlabParam param) {
		return send(url, "GET", null, param) == 200;
	}

	private static int send(String url, String method, String body, GitlabParam param) {
		try {
			HttpURLConnection cn = (HttpURLConnection) new URL(url).openConnection();
			cn.setRequestMethod(method);
			cn.setConnectTimeout(10000);
			cn.setReadTimeout(60000);
			if (param.getToken() != null) {
				cn.setRequestProperty("PRIVATE-TOKEN", param.getToken());
			}
			if (body != null) {
				cn.setDoOutput(true);
				cn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				try (OutputStream out = cn.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = cn.getResponseCode();
			// Statuses from 400 up are read from the error stream; the body is read fully and
			// discarded.
			InputStream in = status >= 400 ? cn.getErrorStream() : cn.getInputStream();
			if (in != null) {
				NetUtil.readText(in);
				in.close();
			}
			return status;
		} catch (IOException e) {
			throw D.e(e);
		}
	}

	private static String encode(String s) {
		try {
			// URLEncoder turns spaces into +, which is replaced with %20 for use in a URL path.
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (IOException e) {
			throw D.e(e);
		}
	}
}
