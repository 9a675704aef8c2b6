/*
 * Publishes and consumes messages through the module's Kafka and RabbitMQ server factories, and
 * checks the published and received records it writes. Kafka is started in-process before all
 * tests and closed after them. The seeded servers point at that broker, at a local RabbitMQ, and
 * at a free port where nothing listens. MQUtil.publish returns the id of an isc_mq_data_published
 * row, whose state and stack trace the tests read, and some messages are read back with the plain
 * client libraries. Further tests cover reconsumption, digest templates and a script function for
 * bill attachments.
 */
package kd.isc.iscb.platform.core.dc.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Example;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.f.script.DataFileToolKit;
import kd.isc.iscb.platform.core.dc.mq.factory.ExternalKafkaFactory;
import kd.isc.iscb.platform.core.dc.mq.factory.ExternalRabbitFactory;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

/** Kafka runs in this process (KRaft); RabbitMQ is the local server that .ci/run starts (guest on port 5672). */
class MessageQueueTest {
	/**
	 * Shared by all tests: started once in start and closed in stop.
	 */
	private static KafkaBroker kafka;

	@BeforeAll
	static void start() throws Exception {
		kafka = new KafkaBroker();
		Example.login();
		// Server 7703 uses a port that was found free and then left unbound, so connecting there
		// fails. Publisher 7712 is disabled. The subscriber's parse script throws for any no other
		// than 1.
		Example.seed("{\"isc_mq_server\": [{\"id\": 7701, \"number\": \"kafka\", \"type\": \"Kafka\", \"bootstrap_servers\": \""
				+ kafka.getBootstrapServers() + "\"},"
				+ " {\"id\": 7702, \"number\": \"rabbit\", \"type\": \"RabbitMQ\", \"server_ip\": \"127.0.0.1\", \"server_port\": \"5672\","
				+ "  \"user\": \"guest\", \"password\": \"guest\"},"
				+ " {\"id\": 7703, \"number\": \"nowhere\", \"type\": \"RabbitMQ\", \"server_ip\": \"127.0.0.1\", \"server_port\": \""
				+ KafkaBroker.freePort() + "\", \"user\": \"guest\", \"password\": \"guest\"}],"
				+ "\"isc_mq_publisher\": [{\"id\": 7711, \"number\": \"iscb.orders\", \"charset\": \"UTF-8\", \"enable\": true,"
				+ "  \"msg_digest\": \"订单${$data.no}\"},"
				+ " {\"id\": 7712, \"number\": \"iscb.off\", \"charset\": \"UTF-8\", \"enable\": false}],"
				+ "\"isc_mq_subscriber\": [{\"id\": 7721, \"number\": \"iscb.in\","
				+ "  \"parse_script\": \"if ($data.no != 1) throw 'bad order ' + $data.no; $topic\"}]}");
	}

	@AfterAll
	static void stop() {
		kafka.close();
	}

	@BeforeEach
	void login() {
		Example.login();
	}

	private static DynamicObject load(String entity, long id) {
		return BusinessDataServiceHelper.loadSingle(id, entity);
	}

	@Test
	void messagePublishedToKafkaIsConsumedBackAndRecorded() {
		MessageQueueServer server = new ExternalKafkaFactory().create(load("isc_mq_server", 7701));
		// The payload goes to the topic iscb.orders, named after the publisher's number, and the
		// digest template fills in no = 7.
		long id = MQUtil.publish("{\"no\":7}", server, load("isc_mq_publisher", 7711), "test");

		DynamicObject row = load("isc_mq_data_published", id);
		assertEquals("S", row.getString("state"), row.getString("stack_trace_tag"));
		assertEquals("订单7", row.getString("msg_digest"));
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("bootstrap.servers", kafka.getBootstrapServers());
		conf.put("group.id", "iscb-test");
		// earliest lets the new group read the message that was published before it subscribed.
		conf.put("auto.offset.reset", "earliest");
		try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<byte[], byte[]>(conf, new ByteArrayDeserializer(),
				new ByteArrayDeserializer())) {
			consumer.subscribe(Collections.singletonList("iscb.orders"));
			String received = null;
			// Polls up to 20 times for 500 ms each, about ten seconds, and keeps the last value
			// seen.
			for (int i = 0; i < 20 && received == null; i++) {
				for (ConsumerRecord<byte[], byte[]> record : consumer.poll(Duration.ofMillis(500))) {
					received = new String(record.value(), StandardCharsets.UTF_8);
				}
			}
			assertEquals("{\"no\":7}", received);
		}
	}

	@Test
	void kafkaWithoutABrokerIsAConnectError() {
		DynamicObject server = BusinessDataServiceHelper.newDynamicObject("isc_mq_server");
		server.set("number", "down");
		server.set("name", "停用的Kafka");
		server.set("bootstrap_servers", "127.0.0.1:" + KafkaBroker.freePort());
		// Short client timeouts in custom_config keep the failed connection down to a few seconds.
		server.set("custom_config", "default.api.timeout.ms=2000\nrequest.timeout.ms=1000");

		// Equal thread counts before and after show that the failed create did not leave an admin
		// client thread running.
		long clients = adminClientThreads();
		IscBizException e = assertThrows(IscBizException.class, () -> new ExternalKafkaFactory().create(server));
		assertTrue(e.getMessage().contains("连接Kafka服务（停用的Kafka，down）失败"), e.getMessage());
		assertEquals(clients, adminClientThreads());
	}

	private static long adminClientThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("kafka-admin-client-thread")).count();
	}

	@Test
	void messagePublishedToRabbitIsConsumedBackAndFailuresAreRecorded() throws Exception {
		ExternalRabbitFactory factory = new ExternalRabbitFactory();
		// The RabbitMQ factory's default config has three entries, as many as the three names
		// listed.
		assertEquals(Arrays.asList("exchange", "routingKey", "existQueue").size(), factory.getDefaultConfig().size());
		long id = MQUtil.publish("{\"no\":8}", factory.create(load("isc_mq_server", 7702)), load("isc_mq_publisher", 7711), "test");
		assertEquals("S", load("isc_mq_data_published", id).getString("state"));

		// The check relies on the client's default port and guest credentials. basicGet with
		// auto-ack takes the message off the queue iscb.orders.
		ConnectionFactory cf = new ConnectionFactory();
		cf.setHost("127.0.0.1");
		try (Connection cn = cf.newConnection(); Channel channel = cn.createChannel()) {
			GetResponse response = channel.basicGet("iscb.orders", true);
			assertNotNull(response);
			assertEquals("{\"no\":8}", new String(response.getBody(), StandardCharsets.UTF_8));
		}

		// Through 7703 no server is reached, so the row is F and its stack trace mentions the
		// connect error.
		long failed = MQUtil.publish("{\"no\":9}", factory.create(load("isc_mq_server", 7703)), load("isc_mq_publisher", 7711), "test");
		DynamicObject row = load("isc_mq_data_published", failed);
		assertEquals("F", row.getString("state"));
		assertTrue(row.getString("stack_trace_tag").contains("Connect"), row.getString("stack_trace_tag"));
	}

	@Test
	void disabledPublisherFailsAndRepublishNeedsTheServersLicence() {
		// A disabled publisher is recorded as an F row with the not-enabled message instead of
		// throwing.
		long id = MQUtil.publish("{\"no\":10}", new ExternalKafkaFactory().create(load("isc_mq_server", 7701)),
				load("isc_mq_publisher", 7712), "test");
		DynamicObject row = load("isc_mq_data_published", id);
		assertEquals("F", row.getString("state"));
		assertTrue(row.getString("stack_trace_tag").contains("发布主题未启用"));

		// the server is got through the licence check: the refusing licence service gives Kafka no licence
		IscBizException refused = assertThrows(IscBizException.class, () -> MQUtil.republish(Collections.<Object>singletonList(id)));
		assertTrue(refused.getMessage().contains("没有许可"), refused.getMessage());
		// Looking up server 7701 directly in MessageQueueManager is refused as well.
		assertThrows(IscBizException.class, () -> MessageQueueManager.get(7701));
	}

	@Test
	void receivedMessagesAreConsumedAgainByTheParseScript() throws Exception {
		// Both received rows start as F: 7731 carries no 1, which the parse script accepts, and
		// 7732 carries no 2, which it rejects.
		Example.seed("{\"isc_mq_data_received\": [{\"id\": 7731, \"state\": \"F\", \"message_queue\": 7721, \"data_tag\": \"{\\\"no\\\":1}\"},"
				+ " {\"id\": 7732, \"state\": \"F\", \"message_queue\": 7721, \"data_tag\": \"{\\\"no\\\":2}\"}]}");

		// Reconsumption runs in the background and rows pass through state R, so the loop waits up
		// to 100 times 50 ms while either row is still R.
		MQUtil.reconsume(Arrays.<Object>asList(7731L, 7732L));

		for (int i = 0; i < 100 && ("R".equals(load("isc_mq_data_received", 7731).getString("state"))
				|| "R".equals(load("isc_mq_data_received", 7732).getString("state"))); i++) {
			Thread.sleep(50);
		}
		assertEquals("S", load("isc_mq_data_received", 7731).getString("state"));
		DynamicObject bad = load("isc_mq_data_received", 7732);
		// 7732 stays F with retry_count 1, and its stack trace holds the text thrown by the
		// script.
		assertEquals("F", bad.getString("state"));
		assertEquals(1, bad.getInt("retry_count"));
		assertTrue(bad.getString("stack_trace_tag").contains("bad order 2"), bad.getString("stack_trace_tag"));
	}

	@Test
	void digestIsTheTemplateOrTheMessageWithinAHundredCharacters() {
		// An empty message gives a single space even when a template is given. Without a template
		// the message is cut to 100 characters, here from 150.
		assertEquals(" ", MQUtil.parseMsgDigest("", "x"));
		String longText = String.join("", Collections.nCopies(30, "abcde"));
		assertEquals(longText.substring(0, 100), MQUtil.parseMsgDigest(longText, null));
		// ${$data.no} is filled from the parsed message. With the four-argument form, a template
		// without placeholders comes back unchanged.
		assertEquals("单号42", MQUtil.parseMsgDigest("{\"no\":42}", "单号${$data.no}"));
		assertEquals("单号x", MQUtil.parseMsgDigest("{}", "单号x", Collections.singletonMap("no", 1)));
	}

	@Test
	void scriptReadsTheAttachmentsOfABill() throws Exception {
		// The attachment links bill 7741 of bd_material to spec.pdf, and pdf is the type expected
		// back for that file.
		Example.seed("{\"bos_attachment\": [{\"formid\": \"bd_material\", \"interid\": \"7741\", \"attachkey\": \"attachmentpanel\","
				+ " \"name\": \"spec.pdf\", \"url\": \"/bd/spec.pdf\"}]}");
		// DataFileToolKit is registered before compiling so that the script can call DataFile.
		Script.register(new DataFileToolKit());

		List<?> files = (List<?>) Script.compile("DataFile.getIerpFileInfoByBillId('bd_material', 7741)").eval();

		assertEquals(1, files.size());
		assertEquals("pdf", ((Map<?, ?>) files.get(0)).get("type"));
	}
}
