/*
 * Wraps a connection record and derives the WebAPI root address from its server_url.
 */
package kd.isc.iscb.platform.core.connector.k3cloud;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 金蝶云·星空的连接：连接配置（isc_database_link 的 server_url、acct_id、user、password、lcid、icid）及 WebAPI 地址
 */
public class K3CloudProxyContext {
	private final DynamicObject config;

	public K3CloudProxyContext(DynamicObject config) {
		this.config = config;
	}

	public DynamicObject getConfig() {
		return config;
	}

	/** WebAPI 的根地址，以“/”结尾 */
	public String getRemoteURL() {
		String url = config.getString("server_url");
		// Appends one slash only when it is missing; a null server_url throws NullPointerException
		// here.
		return url.endsWith("/") ? url : url + "/";
	}
}
