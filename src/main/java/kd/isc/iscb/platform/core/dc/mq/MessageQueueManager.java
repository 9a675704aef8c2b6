/*
 * Hands out one MessageQueueServer per isc_mq_server id: each call checks the license, then
 * returns the cached server or builds it through the factory registered for the record's type. The
 * factories map is written only in the static block and read afterwards. servers is a concurrent
 * cache that nothing in this class clears, so an edited server record is not reloaded for an id
 * already cached.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectorError;
import kd.isc.iscb.platform.core.dc.mq.factory.ExternalKafkaFactory;
import kd.isc.iscb.platform.core.dc.mq.factory.ExternalRabbitFactory;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 消息服务的连接：按服务（isc_mq_server）的类型由工厂创建，创建后缓存
 */
public class MessageQueueManager {
	private static final Map<String, MessageQueueServerFactory> factories = new HashMap<String, MessageQueueServerFactory>();
	private static final Map<Long, MessageQueueServer> servers = new ConcurrentHashMap<Long, MessageQueueServer>();

	static {
		// Type keys must match the record's type exactly; e.g. "kafka" finds no factory.
		factories.put("Kafka", new ExternalKafkaFactory());
		factories.put("RabbitMQ", new ExternalRabbitFactory());
	}

	/** 消息服务须有许可（当前资源有许可时不再校验），同连接 */
	public static MessageQueueServer get(long serverId) {
		// The license check runs before the cache lookup, so even a cached server is refused once
		// neither license holds; the record is loaded only to name the server in the error.
		if (!ConnectionManager.hasResLicense() && !IscLicenseUtil.mqHasLicense(serverId)) {
			DynamicObject cfg = BusinessDataServiceHelper.loadSingle(serverId, "isc_mq_server");
			throw ConnectorError.NO_LICENSE.create(cfg.getString("name"), cfg.getString("number"), cfg.getString("type"));
		}
		// computeIfAbsent stores nothing when the loader throws, so an unsupported type or a
		// failed create is tried again on the next call.
		return servers.computeIfAbsent(serverId, id -> {
			DynamicObject cfg = BusinessDataServiceHelper.loadSingle(id, "isc_mq_server");
			MessageQueueServerFactory factory = factories.get(cfg.getString("type"));
			if (factory == null) {
				throw new IscBizException(String.format(ResManager.loadKDString("不支持的消息服务类型：%s",
						"MessageQueueManager_0", "isc-iscb-platform-core"), cfg.getString("type")));
			}
			return factory.create(cfg);
		});
	}
}
