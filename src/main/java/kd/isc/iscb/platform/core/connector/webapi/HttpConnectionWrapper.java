/*
 * Connection for a Web API system that keeps the context map built by WebApiConnectionFactory and
 * can replace it after logging in again.
 */
package kd.isc.iscb.platform.core.connector.webapi;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

/**
 * 通过 Web API 访问的业务系统的连接：连接上下文（$website、$session 等）
 */
public class HttpConnectionWrapper extends ConnectionWrapper {
	private final WebApiConnectionFactory factory;
	private Map<String, Object> ctx;

	HttpConnectionWrapper(DynamicObject config, WebApiConnectionFactory factory) {
		super(config);
		this.factory = factory;
		// The context, including the session, is built once, when the wrapper is made.
		this.ctx = factory.generateCtx(config);
	}

	@Override
	public ConnectionFactory getFactory() {
		return factory;
	}

	public Object get(String name) {
		return ctx.get(name);
	}

	/** 重新登录，刷新会话 */
	Object relogin() {
		// Login stores the new session in the connection config cache first, so the context
		// rebuilt next picks it up instead of the old one.
		factory.login(getConfig());
		ctx = factory.generateCtx(getConfig());
		return ctx.get("$session");
	}

	/**
	 * close releases nothing; the wrapper holds only the config, the factory and a map.
	 */
	@Override
	public void close() {
	}
}
