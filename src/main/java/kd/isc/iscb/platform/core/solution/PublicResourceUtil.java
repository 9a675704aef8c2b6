/*
 * Reads pages of data from the resource center over HTTP. getAppInfo gathers the server address
 * and application credentials from tenant properties, and getHeaders signs each request with them.
 * queryListByGet builds the GET URL, sends it with those headers and unwraps the rows from the
 * JSON response. Each call to queryListByGet rereads the tenant properties and computes a fresh
 * timestamp and signature.
 */
package kd.isc.iscb.platform.core.solution;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * 访问公共资源云（资源中心）：地址和应用密钥为租户参数 isc_resource_center_url、isc_resource_center_app_key、
 * isc_resource_center_app_secret
 */
public class PublicResourceUtil {
	/**
	 * Page size sent with paged queries; SolutionUtil passes it as pageSize.
	 */
	public static final int DEFAULT_PAGE_SIZE = 100;

	public static Map<String, Object> getAppInfo() {
		String url = ContextUtil.getTenantProperty("isc_resource_center_url");
		// Only the URL is checked; the key and secret entries may hold null.
		if (url == null) {
			throw new IscBizException(ResManager.loadKDString("没有配置公共资源云的地址（isc_resource_center_url）。",
					"PublicResourceUtil_0", "isc-iscb-platform-core"));
		}
		Map<String, Object> appInfo = new HashMap<String, Object>();
		appInfo.put("server_url", url);
		appInfo.put("app_key", ContextUtil.getTenantProperty("isc_resource_center_app_key"));
		appInfo.put("app_secret", ContextUtil.getTenantProperty("isc_resource_center_app_secret"));
		return appInfo;
	}

	/**
	 * 认证请求头：应用标识、时间戳及签名 md5(应用标识+时间戳+应用密钥)
	 */
	public static Map<String, Object> getHeaders(Map<String, Object> appInfo, Map<String, Object> body) {
		String appKey = D.s(appInfo.get("app_key"));
		// The timestamp is milliseconds since the epoch, so each call signs a different string,
		// e.g. key k, time 1700000000000 and secret s sign k1700000000000s.
		String timestamp = String.valueOf(System.currentTimeMillis());
		Map<String, Object> headers = new HashMap<String, Object>();
		headers.put("appKey", appKey);
		headers.put("timestamp", timestamp);
		headers.put("sign", Hash.md5(appKey + timestamp + D.s(appInfo.get("app_secret"))));
		return headers;
	}

	/**
	 * GET 查询一页数据：返回 {data: {rows: [...]}} 中的 rows，没有数据时为空列表
	 */
	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> queryListByGet(String api, Map<String, Object> params) {
		Map<String, Object> appInfo = getAppInfo();
		String serverUrl = D.s(appInfo.get("server_url"));
		// A slash is added only when the server address lacks one, so the address and the api path
		// are joined by exactly one separator.
		StringBuilder url = new StringBuilder(serverUrl.endsWith("/") ? serverUrl : serverUrl + "/").append(api);
		if (params != null) {
			for (Map.Entry<String, Object> param : params.entrySet()) {
				// The first parameter gets '?' and each later one '&'; keys and values are
				// appended as given, e.g. pageSize 100 then pageNo 2 gives ?pageSize=100&pageNo=2.
				url.append(url.indexOf("?") < 0 ? '?' : '&').append(param.getKey()).append('=').append(param.getValue());
			}
		}
		try {
			HttpURLConnection cn = (HttpURLConnection) new URL(url.toString()).openConnection();
			cn.setConnectTimeout(10000);
			cn.setReadTimeout(60000);
			cn.setRequestProperty("Accept", "application/json");
			// The signing headers come from the same appInfo that supplied the URL.
			for (Map.Entry<String, Object> header : getHeaders(appInfo, params).entrySet()) {
				cn.setRequestProperty(header.getKey(), D.s(header.getValue()));
			}
			// Any status other than 200 is reported with the api path and the status code.
			if (cn.getResponseCode() != 200) {
				throw new IscBizException(String.format(ResManager.loadKDString("公共资源云请求失败（%1$s）：HTTP %2$s",
						"PublicResourceUtil_1", "isc-iscb-platform-core"), api, cn.getResponseCode()));
			}
			Map<String, Object> result;
			try (InputStream in = cn.getInputStream()) {
				result = Json.toObject(NetUtil.readText(in));
			}
			// A missing result, data or rows all give an empty list, which paging callers treat as
			// the end.
			Map<String, Object> data = result == null ? null : (Map<String, Object>) result.get("data");
			List<Map<String, Object>> rows = data == null ? null : (List<Map<String, Object>>) data.get("rows");
			return rows == null ? Collections.<Map<String, Object>>emptyList() : rows;
		} catch (IOException e) {
			// An IOException from connecting or reading is rethrown through D.e.
			throw D.e(e);
		}
	}
}
