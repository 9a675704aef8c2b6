/*
 * Creates Web API connections and builds the context their scripts run with. generateCtx reuses
 * the session cached on the connection config and calls login only when no session is cached.
 * login runs the connection type's login script with the same this and $website values and stores
 * the result as the new cached session, which is what relogin relies on.
 */
package kd.isc.iscb.platform.core.connector.webapi;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;

/**
 * 通过 Web API 访问的业务系统（连接类型由 isc_connection_type 定义）的连接工厂。
 * 连接的上下文：this 为连接参数（params_tag 及编码、名称），$website 为网站地址（server_url），
 * $session 为连接类型的登录脚本（login_script_tag）的结果，按连接缓存，重新登录时刷新。
 */
public class WebApiConnectionFactory extends ConnectionFactory {
	public static final WebApiConnectionFactory INSTANCE = new WebApiConnectionFactory();

	private static final String SESSION = "$session";

	@Override
	public HttpConnectionWrapper getConnection(DynamicObject cfg) {
		return new HttpConnectionWrapper(cfg, this);
	}

	public Map<String, Object> generateCtx(DynamicObject linkConfig) {
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("this", getParams(linkConfig));
		ctx.put("$website", D.s(linkConfig.get("server_url")));
		Object session = ConnectionConfig.getConnectionConfig(linkConfig.getLong("id")).getProperty(SESSION);
		// A cached session wins, so the login script runs once per connection until a relogin
		// overwrites the cache; a script result of null is cached as null, so the next call logs
		// in again.
		ctx.put(SESSION, session != null ? session : login(linkConfig));
		return ctx;
	}

	/**
	 * 执行连接类型的登录脚本，缓存并返回会话信息；没有登录脚本时会话为空
	 */
	public Object login(DynamicObject linkConfig) {
		// The connection type is found by using the config's database_type as its number.
		DynamicObject type = BusinessDataServiceHelper.loadSingleFromCache("isc_connection_type", "login_script_tag",
				new QFilter[] { new QFilter("number", "=", linkConfig.getString("database_type")) });
		String script = type == null ? null : D.s(type.get("login_script_tag"));
		// With no type or no script the session is an empty map, not null, so later calls reuse it
		// without running login.
		Object session = new HashMap<String, Object>();
		if (script != null) {
			Map<String, Object> ctx = new HashMap<String, Object>();
			ctx.put("this", getParams(linkConfig));
			ctx.put("$website", D.s(linkConfig.get("server_url")));
			// The script sees the same this and $website as the connection context, but no
			// $session.
			session = Script.compile(script).eval(ctx);
		}
		ConnectionConfig.getConnectionConfig(linkConfig.getLong("id")).setProperty(SESSION, session);
		return session;
	}

	private static Map<String, Object> getParams(DynamicObject linkConfig) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		String tag = D.s(linkConfig.get("params_tag"));
		// params_tag is JSON object text, and its keys are put into the map first.
		if (tag != null) {
			params.putAll(Json.<Map<String, Object>>toObject(tag));
		}
		// number and name are put last, so they override keys of the same name that come from
		// params_tag.
		params.put("number", linkConfig.getString("number"));
		params.put("name", linkConfig.getString("name"));
		return params;
	}
}
