/*
 * Builds a RabbitMQ server object from a configuration record. It fills a client ConnectionFactory
 * with host, port, credentials and an optional virtual host, then attaches custom_config, parsed
 * as JSON, as client properties. No connection is opened here; the factory and record are passed
 * to RabbitMQ.
 */
package kd.isc.iscb.platform.core.dc.mq.factory;

import com.rabbitmq.client.ConnectionFactory;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServerFactory;
import kd.isc.iscb.platform.core.dc.mq.rabbit.RabbitMQ;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 外部RabbitMQ服务
 *
 */
public class ExternalRabbitFactory implements MessageQueueServerFactory {

	@Override
	public MessageQueueServer create(DynamicObject cfg) {
		// 1. 连接参数
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(D.s(cfg.get("server_ip")));
		// The host is read back from the factory, so an empty or missing server_ip stops creation
		// before any other setting is applied.
		if (StringUtil.isEmpty(factory.getHost())) {
			throw new IscBizException(ResManager.loadKDString("服务器IP不能为空。", "ExternalRabbitFactory_0", "isc-iscb-platform-core", new Object[0]));
		}
		factory.setPort(D.i(cfg.get("server_port")));
		factory.setUsername(D.s(cfg.get("user")));
		factory.setPassword(D.s(cfg.get("password")));
		String virtualHost = D.s(cfg.get("vhost"));
		// A null vhost leaves the ConnectionFactory's default virtual host in place instead of
		// overwriting it.
		if (virtualHost != null) {
			factory.setVirtualHost(virtualHost);
		}
		// 2. 动态参数
		String customConfig = D.s(cfg.get("custom_config"));
		@SuppressWarnings("unchecked")
		Map<String, Object> customMap = (Map<String, Object>) Json.toObject(customConfig);
		// When parsing yields null, for example for absent custom_config, the factory's default
		// client properties stay untouched.
		if (customMap != null) {
			factory.setClientProperties(customMap);
		}
		// 3. 服务器节点信息
		return new RabbitMQ(factory, cfg);
	}

	@Override
	public boolean supportCustomParam() {
		return true;
	}

    @Override
    public Map<String, Object> getDefaultConfig() {
        // Each of the three keys maps to null, which lists the settings this server type accepts
        // without giving them preset values.
        Map<String, Object> map = new HashMap<String,Object>(2);
        map.put("exchange",null);
        map.put("routingKey",null);
        map.put("existQueue",null);
        return map;
    }

}
