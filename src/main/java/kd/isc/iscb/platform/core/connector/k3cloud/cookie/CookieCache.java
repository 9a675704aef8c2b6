/*
 * Caches one login cookie per connection record key, logging in to the remote ValidateUser service
 * on first use. computeIfAbsent makes concurrent first requests for one connection share a single
 * login. remove drops the cookie so the next get logs in again, which CheckResult triggers for
 * MsgCode 1.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.cookie;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudProxyContext;
import kd.isc.iscb.platform.core.connector.k3cloud.metadata.K3CloudUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.HttpConnectionDecorator;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * 星空的会话：按连接登录（ValidateUser）一次，缓存登录返回的会话 Cookie
 */
public class CookieCache {
	private static final Map<Object, String> cookies = new ConcurrentHashMap<Object, String>();

	public static String get(DynamicObject cfg) {
		// If login throws, nothing is stored, so the next get tries again.
		return cookies.computeIfAbsent(cfg.getPkValue(), id -> login(cfg));
	}

	/** 会话失效后重新登录 */
	public static void remove(DynamicObject cfg) {
		cookies.remove(cfg.getPkValue());
	}

	private static String login(DynamicObject cfg) {
		String url = new K3CloudProxyContext(cfg).getRemoteURL()
				+ "Kingdee.BOS.WebApi.ServicesStub.AuthService.ValidateUser.common.kdsvc";
		// Parameters go in the order account id, user, password and locale; an lcid of 0 is
		// replaced by 2052.
		Object body = K3CloudUtil.getRequestParams(Arrays.asList(cfg.get("acct_id"), cfg.get("user"),
				cfg.get("password"), cfg.getInt("lcid") == 0 ? 2052 : cfg.getInt("lcid")));
		Map<String, Object> cookieMap = new HashMap<String, Object>();
		// cookieMap is checked after the call, and an empty map counts as a failed login.
		HttpConnectionDecorator decorator = new HttpConnectionDecorator(cookieMap, new HashMap<String, Object>());
		InputStream in = NetUtil.httpAccess(url, "POST", Json.toString(body).getBytes(StandardCharsets.UTF_8),
				"application/json; charset=UTF-8", decorator, NetUtil.TIMEOUT);
		Map<String, Object> result = Json.toObject(NetUtil.readText(in));
		// Success needs LoginResultType 1 and at least one cookie; otherwise the error carries the
		// server's Message.
		if (D.i(result.get("LoginResultType")) != 1 || cookieMap.isEmpty()) {
			throw new IscBizException(String.format(ResManager.loadKDString("登录金蝶云·星空（%1$s）失败：%2$s",
					"CookieCache_0", "isc-iscb-platform-core"), cfg.getString("number"), result.get("Message")));
		}
		StringBuilder cookie = new StringBuilder();
		for (Map.Entry<String, Object> c : cookieMap.entrySet()) {
			// Joins the cookies as name=value pairs separated by "; ", so {a=1, b=2} gives "a=1;
			// b=2" in the map's iteration order.
			cookie.append(cookie.length() == 0 ? "" : "; ").append(c.getKey()).append('=').append(c.getValue());
		}
		return cookie.toString();
	}
}
