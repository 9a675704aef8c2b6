/*
 * Base class for per-type connection factories. The default getConnection refuses, so only
 * subclasses that override it can open connections.
 */
package kd.isc.iscb.platform.core.connector;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 连接工厂：创建某一类型的连接。工厂所在的包决定连接的许可分组。
 */
public abstract class ConnectionFactory {
	/**
	 * 按连接配置（isc_database_link）建立连接；不能建立连接的类型抛出异常
	 */
	public ConnectionWrapper getConnection(DynamicObject cfg) throws Exception {
		// The message names the record's database_type, for example a dedicated type such as self.
		throw new UnsupportedOperationException(String.format(ResManager.loadKDString("连接类型（%s）不能建立连接。",
				"ConnectionFactory_0", "isc-iscb-platform-core"), cfg.getString("database_type")));
	}
}
