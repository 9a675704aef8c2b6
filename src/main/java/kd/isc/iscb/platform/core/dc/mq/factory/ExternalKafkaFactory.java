/*
 * Builds a Kafka message queue server from a configuration record. It merges the cleaned bootstrap
 * list, custom parameters and SASL JAAS settings into one client config. It then proves the
 * connection by listing topics before wrapping the admin client in a KafkaServer.
 */
package kd.isc.iscb.platform.core.dc.mq.factory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectorError;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServerFactory;
import kd.isc.iscb.platform.core.dc.mq.kafka.KafkaServer;
import kd.isc.iscb.platform.core.dc.mq.kafka.KafkaUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

import org.apache.kafka.clients.admin.AdminClient;

/**
 * 外部kafka服务器
 *
 */
public class ExternalKafkaFactory implements MessageQueueServerFactory {

	@Override
	public boolean supportCustomParam() {
		return true;
	}

	@Override
	public MessageQueueServer create(DynamicObject cfg) {
		// 1. 连接参数
		Map<String, Object> conf = new HashMap<String, Object>();
		// bootstrap服务器地址
		String bootstrapServers = D.s(cfg.get("bootstrap_servers"));
		if (StringUtil.isEmpty(bootstrapServers)) {
			throw new IscBizException(ResManager.loadKDString("连接地址不能为空。", "ExternalKafkaFactory_0", "isc-iscb-platform-core", new Object[0]));
		}
		// Spaces are stripped, so "a:9092, b:9092" becomes "a:9092,b:9092". The node count passed
		// to KafkaServer is the comma count plus one, which is 2 here.
		bootstrapServers = bootstrapServers.replace(" ", "");
		conf.put("bootstrap.servers", bootstrapServers);
		// 3. 动态参数
		String customConfig = D.s(cfg.get("custom_config"));
		KafkaUtil.setCustomParam(conf, customConfig);
		// Called after the custom parameters are merged, so it receives the full map, including
		// anything custom_config added.
		KafkaUtil.checkSaslJaas(conf, cfg);
		// 4. 管理客户端
		AdminClient adminClient = AdminClient.create(conf);
		// 5. 测试连通性
		try {
			// A broker that does not answer within 20 seconds surfaces as a TimeoutException and
			// is reported as a connection error.
			adminClient.listTopics().names().get(20, TimeUnit.SECONDS);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			// The client is never handed to KafkaServer on failure, so it must be closed here or
			// its network resources stay open.
			adminClient.close();
			String name = cfg.getString("name");
			String number = cfg.getString("number");
			throw ConnectorError.KAFKA_CONNECT_ERROR.create(e, name, number, StringUtil.getMessage(e));
		}
		// 6. 服务器节点信息
		return new KafkaServer(adminClient, cfg, bootstrapServers,
				StringUtil.count(bootstrapServers, ",") + 1);
	}

}
