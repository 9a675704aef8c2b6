/*
 * Keeps runtime properties for each link id in a holder that is created on first request and lives
 * for the JVM. The link record itself is loaded separately from the platform cache.
 */
package kd.isc.iscb.platform.core.cache.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 业务系统连接（isc_database_link）的配置，及连接使用中得到的属性（如星空的创建人）
 */
public class ConnectionConfig {
	private static final Map<Long, ConnectionConfig> configs = new ConcurrentHashMap<Long, ConnectionConfig>();

	private final Map<String, Object> properties = new ConcurrentHashMap<String, Object>();

	public static ConnectionConfig getConnectionConfig(long linkId) {
		// computeIfAbsent makes concurrent first calls for one id share one holder.
		return configs.computeIfAbsent(linkId, id -> new ConnectionConfig());
	}

	public static DynamicObject getConfig(long linkId) {
		// Independent of the property holder: returns the cached record, not a ConnectionConfig.
		return BusinessDataServiceHelper.loadSingleFromCache(linkId, "isc_database_link");
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, Object value) {
		// The map is a ConcurrentHashMap, so a null name or value throws NullPointerException.
		properties.put(name, value);
	}
}
