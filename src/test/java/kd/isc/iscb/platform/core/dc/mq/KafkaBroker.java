/*
 * Starts a single-node Kafka in KRaft mode inside the test process, acting as both broker and
 * controller, and stops it on close. The constructor takes two free ports, one for clients and one
 * for the controller, and writes the properties to server.properties in a new temporary directory.
 * It formats the storage with StorageTool and then starts the server from the same properties.
 * Replication factors of 1 and a zero initial rebalance delay suit the single node.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.kafka.common.utils.Time;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import kafka.tools.StorageTool;

/** A Kafka broker and controller in KRaft mode in this process, on free ports of this machine. */
class KafkaBroker implements AutoCloseable {
	private final KafkaRaftServer server;
	private final String bootstrapServers;

	KafkaBroker() throws IOException {
		Path dir = Files.createTempDirectory("kafka");
		int port = freePort();
		bootstrapServers = "127.0.0.1:" + port;
		Properties props = new Properties();
		props.put("process.roles", "broker,controller");
		props.put("node.id", "1");
		props.put("listeners", "PLAINTEXT://127.0.0.1:" + port + ",CONTROLLER://127.0.0.1:" + freePort());
		props.put("advertised.listeners", "PLAINTEXT://" + bootstrapServers);
		props.put("controller.listener.names", "CONTROLLER");
		props.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
		props.put("controller.quorum.voters", "1@" + props.getProperty("listeners").split("CONTROLLER://")[1]);
		props.put("log.dirs", dir.resolve("logs").toString());
		props.put("offsets.topic.replication.factor", "1");
		props.put("transaction.state.log.replication.factor", "1");
		props.put("group.initial.rebalance.delay.ms", "0");
		Path config = dir.resolve("server.properties");
		try (OutputStream out = Files.newOutputStream(config)) {
			props.store(out, null);
		}
		// Storage is formatted from the written file before the server is built, and the tool's
		// output is discarded.
		StorageTool.execute(new String[] { "format", "-t", "iscb-test-cluster-0001", "-c", config.toString() },
				new PrintStream(OutputStream.nullOutputStream()));
		server = new KafkaRaftServer(KafkaConfig.fromProps(props), Time.SYSTEM);
		server.startup();
	}

	static int freePort() {
		// Port 0 asks the system for any free port. The socket is closed on return and only its
		// number is kept.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	String getBootstrapServers() {
		return bootstrapServers;
	}

	@Override
	public void close() {
		// shutdown begins the stop and awaitShutdown blocks until it is done, so close returns
		// only once the server has stopped.
		server.shutdown();
		server.awaitShutdown();
	}
}
