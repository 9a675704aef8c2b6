/*
 * Sends each message as a byte record to the Kafka topic named like the publish topic, waiting up
 * to 30 seconds for the broker's acknowledgement and recording success or failure on the message.
 * Producers are cached per custom configuration text, so topics with the same text share one
 * producer. The server record's settings are applied beneath each topic's own settings.
 */
package kd.isc.iscb.platform.core.dc.mq.kafka;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteArraySerializer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.PublishedMessage;
import kd.isc.iscb.util.dt.D;

/**
 * Kafka 服务：消息发送到与发布主题同名的 topic；发布主题的自定义参数为生产者参数
 */
public class KafkaServer implements MessageQueueServer {
	private final AdminClient adminClient;
	private final DynamicObject cfg;
	private final String bootstrapServers;
	private final int nodeCount;
	/**
	 * Key is the exact customConfig text; the two-argument publish uses "", and text differing
	 * only in spacing builds a separate producer.
	 */
	private final Map<String, KafkaProducer<byte[], byte[]>> producers = new ConcurrentHashMap<String, KafkaProducer<byte[], byte[]>>();

	public KafkaServer(AdminClient adminClient, DynamicObject cfg, String bootstrapServers, int nodeCount) {
		this.adminClient = adminClient;
		this.cfg = cfg;
		this.bootstrapServers = bootstrapServers;
		this.nodeCount = nodeCount;
	}

	@Override
	public DynamicObject getConfig() {
		return cfg;
	}

	@Override
	public void publish(String topic, PublishedMessage msg) {
		publish(topic, msg, "");
	}

	@Override
	public void publish(String topic, PublishedMessage msg, String customConfig) {
		try {
			// Blocking on get turns the asynchronous send into a known result; a timeout or send
			// error lands in the catch.
			producer(customConfig).send(new ProducerRecord<byte[], byte[]>(topic, msg.getData())).get(30,
					TimeUnit.SECONDS);
			msg.setSuccess();
		} catch (Exception e) {
			msg.setFailed(e);
		}
	}

	private KafkaProducer<byte[], byte[]> producer(String customConfig) {
		return producers.computeIfAbsent(customConfig, c -> {
			Map<String, Object> conf = new HashMap<String, Object>();
			conf.put("bootstrap.servers", bootstrapServers);
			// The order sets precedence: server custom_config overrides bootstrap.servers, topic
			// text overrides both, and SASL defaults come last so they see a sasl.mechanism from
			// either source. Example: server acks=1 with topic acks=all gives acks=all.
			KafkaUtil.setCustomParam(conf, D.s(cfg.get("custom_config")));
			KafkaUtil.setCustomParam(conf, c);
			KafkaUtil.checkSaslJaas(conf, cfg);
			return new KafkaProducer<byte[], byte[]>(conf, new ByteArraySerializer(), new ByteArraySerializer());
		});
	}
}
