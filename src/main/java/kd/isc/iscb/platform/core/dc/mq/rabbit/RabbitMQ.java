/*
 * Publishes each message to RabbitMQ as a persistent message on a fresh channel with publisher
 * confirms, sharing one lazily opened connection across calls. Per-topic JSON chooses the exchange
 * and routing key. The outcome is written to the message, not thrown.
 */
package kd.isc.iscb.platform.core.dc.mq.rabbit;

import java.util.Collections;
import java.util.Map;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.MessageProperties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.PublishedMessage;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * RabbitMQ 服务：发布主题的自定义参数 exchange（默认为默认交换机）、routingKey（默认为主题）、existQueue（为 true 时
 * 不声明队列；否则使用默认交换机时声明与路由键同名的持久队列）；发布经确认后为成功
 */
public class RabbitMQ implements MessageQueueServer {
	private final ConnectionFactory factory;
	private final DynamicObject cfg;
	/**
	 * Guarded by the synchronized connection(), which replaces it when it is found closed.
	 */
	private Connection connection;

	public RabbitMQ(ConnectionFactory factory, DynamicObject cfg) {
		this.factory = factory;
		this.cfg = cfg;
	}

	@Override
	public DynamicObject getConfig() {
		return cfg;
	}

	@Override
	public void publish(String topic, PublishedMessage msg) {
		publish(topic, msg, null);
	}

	@Override
	public void publish(String topic, PublishedMessage msg, String customConfig) {
		Map<String, Object> custom = Json.toObject(customConfig);
		if (custom == null) {
			custom = Collections.emptyMap();
		}
		String exchange = D.s(custom.get("exchange"));
		String routingKey = D.s(custom.get("routingKey"));
		// Example: {} publishes to the default exchange with the topic as routing key and declares
		// that queue; {"exchange":"ex1"} publishes to ex1 with the topic as key and declares
		// nothing.
		routingKey = routingKey == null ? topic : routingKey;
		try (Channel channel = connection().createChannel()) {
			if (exchange == null && !D.x(custom.get("existQueue"))) {
				// queueDeclare(name, durable, exclusive, autoDelete, args) makes a durable,
				// shared, kept queue, so a message sent via the default exchange has a queue named
				// by its routing key to land in.
				channel.queueDeclare(routingKey, true, false, false, null);
			}
			// Confirm mode must be on before basicPublish for waitForConfirmsOrDie to apply; that
			// call throws if the broker nacks or 30000 ms pass, and the catch records it as F.
			channel.confirmSelect();
			channel.basicPublish(exchange == null ? "" : exchange, routingKey, MessageProperties.PERSISTENT_BASIC,
					msg.getData());
			channel.waitForConfirmsOrDie(30000);
			msg.setSuccess();
		} catch (Exception e) {
			msg.setFailed(e);
		}
	}

	private synchronized Connection connection() throws Exception {
		// A connection dropped by the broker is reopened on the next publish instead of failing
		// every later call.
		if (connection == null || !connection.isOpen()) {
			connection = factory.newConnection();
		}
		return connection;
	}
}
