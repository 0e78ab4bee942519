/*
 * Tests PahoMqttClient against an in-process Moquette broker on a free loopback port, with one
 * broker per class that only the reconnect test restarts. Each test builds its clients through
 * client(), which gives each one a distinct clientId and records it so closeClients can disconnect
 * and close it afterwards. A Recorder callback turns connection completions into semaphore permits
 * and arrived messages into "topic: payload" strings in a queue. Tests block on awaitConnect and
 * next instead of sleeping. Publishing to a topic and reading the message back from next is how
 * each test proves a subscription is live.
 */
package com.gitee.galrivia.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.gitee.galrivia.callback.PahoMqttCallback;
import com.gitee.galrivia.exception.TopicSubscribeException;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthorizatorPolicy;
import io.moquette.broker.subscriptions.Topic;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PahoMqttClient测试，broker是测试JVM里的Moquette
 */
public class PahoMqttClientTest {
	/**
	 * These are the only credentials the authenticator accepts; loginWithAuthOrOwnOptions pairs
	 * USER with a wrong password to get a refusal.
	 */
	private static final String USER = "robot";
	private static final String PASSWORD = "secret";
	/** broker拒绝读取的topic */
	private static final String REFUSED = "robot/secret";
	/**
	 * Shared across all tests so every client on the one broker gets its own clientId.
	 */
	private static final AtomicInteger IDS = new AtomicInteger();
	/**
	 * Stays 0 until the first startBroker picks a port, then is kept so a restarted broker listens
	 * where existing clients reconnect.
	 */
	private static int port;
	private static Server broker;
	private final List<PahoMqttClient> clients = new ArrayList<>();

	@BeforeClass
	public static void startBroker() throws IOException {
		if (port == 0) {
			// Binding port 0 lets the OS choose a free port; the socket closes at once so the
			// broker can bind that port.
			try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				port = socket.getLocalPort();
			}
		}
		Properties properties = new Properties();
		properties.setProperty("host", "127.0.0.1");
		properties.setProperty("port", String.valueOf(port));
		properties.setProperty("telemetry_enabled", "false");
		// With persistence off and a new Server on each start, a restart keeps no subscriptions,
		// so after one the client must subscribe again itself.
		properties.setProperty("persistence_enabled", "false");
		broker = new Server();
		// No extra handlers or SSL are given; the lambda accepts a login only when the username
		// equals USER and the password bytes, read as UTF-8, equal PASSWORD.
		broker.startServer(new MemoryConfig(properties), null, null,
			(clientId, username, password) -> USER.equals(username) && PASSWORD.equals(new String(password, UTF_8)),
			new IAuthorizatorPolicy() {
				@Override
				public boolean canWrite(Topic topic, String user, String client) {
					return true;
				}

				@Override
				public boolean canRead(Topic topic, String user, String client) {
					// Writes are always allowed, but reading REFUSED is denied, so subscribing to
					// it fails while other topics still work.
					return !REFUSED.equals(topic.toString());
				}
			});
	}

	@AfterClass
	public static void stopBroker() {
		// Also called in the middle of reconnectsAndSubscribesAgain, which must then call
		// startBroker again.
		broker.stopServer();
	}

	@After
	public void closeClients() throws MqttException {
		for (PahoMqttClient client : clients) {
			MqttClient mqtt = client.getClient();
			// Clients with no MqttClient are skipped; disconnect runs only while connected, then
			// close(true) forces the close.
			if (mqtt != null) {
				if (mqtt.isConnected()) {
					mqtt.disconnect();
				}
				mqtt.close(true);
			}
		}
	}

	/**
	 * Returns an unconnected client for the shared broker with a fresh clientId, registered for
	 * closeClients; callers add topics or auth before connect.
	 */
	private PahoMqttClient client(Recorder callback) {
		PahoMqttClient client = PahoMqttClient.create().broker("tcp://127.0.0.1:" + port)
			.clientId("test-" + IDS.incrementAndGet()).callback(callback);
		clients.add(client);
		return client;
	}

	private static byte[] bytes(String text) {
		return text.getBytes(UTF_8);
	}

	@Test
	public void connectSubscribesRememberedTopics() throws Exception {
		Recorder callback = new Recorder();
		// Topics given to subscribe before connect are expected to be subscribed once the
		// connection completes, and 1 means this is the first completion.
		PahoMqttClient client = client(callback).subscribe("robot/cmd").subscribe("robot/status", 1).connect();
		assertEquals(1, callback.awaitConnect());
		assertTrue(client.isConnected());
		client.publish("robot/cmd", bytes("forward"));
		// The client receives its own publish only through that subscription; next gives null
		// after 10 seconds if nothing arrived.
		assertEquals("robot/cmd: forward", callback.next());
		client.publish("robot/status", bytes("ok"));
		assertEquals("robot/status: ok", callback.next());
	}

	@Test
	public void subscribeTopicAndPublishForms() throws Exception {
		Recorder callback = new Recorder();
		PahoMqttClient client = client(callback).connect();
		callback.awaitConnect();
		client.subscribeTopic("robot/arm", 1);
		// On a connected client, subscribeTopic is expected both to subscribe now and to add the
		// TopicInfo to getTopicInfos.
		assertTrue(client.getTopicInfos().contains(new TopicInfo("robot/arm", 1)));
		client.publish("robot/arm", new MqttMessage(bytes("up")));
		assertEquals("robot/arm: up", callback.next());
		// Sent with qos 1 and the true flag before anyone subscribes; it reaches the callback only
		// because the broker retains it and delivers it when robot/pose is subscribed next.
		client.publish("robot/pose", bytes("home"), 1, true);
		client.subscribeTopic("robot/pose", 1);
		assertEquals("robot/pose: home", callback.next());
	}

	@Test
	public void reconnectsAndSubscribesAgain() throws Exception {
		Recorder callback = new Recorder();
		PahoMqttClient client = client(callback).subscribe("robot/odom", 1).connect();
		callback.awaitConnect();
		client.subscribeTopic("robot/lidar", 1);
		// Restarting on the same port drops the connection, and the client is expected to
		// reconnect on its own.
		stopBroker();
		startBroker();
		assertEquals(2, callback.awaitConnect());
		// Both the builder topic and the one added later with subscribeTopic must be subscribed
		// again after the reconnect.
		client.publish("robot/odom", bytes("1"));
		assertEquals("robot/odom: 1", callback.next());
		client.publish("robot/lidar", bytes("2"));
		assertEquals("robot/lidar: 2", callback.next());
	}

	@Test
	public void loginWithAuthOrOwnOptions() throws Exception {
		assertTrue(client(new Recorder()).auth(USER, PASSWORD).connect().isConnected());
		assertThrows(MqttException.class, () -> client(new Recorder()).auth(USER, "wrong").connect());
		MqttConnectOptions options = new MqttConnectOptions();
		options.setUserName(USER);
		options.setPassword(PASSWORD.toCharArray());
		// Options supplied directly with the right credentials win over the wrong password given
		// to auth.
		assertTrue(client(new Recorder()).auth(USER, "wrong").mqttConnectOptions(options).connect().isConnected());
	}

	@Test
	public void refusedTopicGoesToOnFail() throws Exception {
		Recorder callback = new Recorder();
		PahoMqttClient client = client(callback).subscribe(REFUSED, 1).subscribe("robot/open", 1).connect();
		callback.awaitConnect();
		List<TopicInfo> subscribed = new ArrayList<>();
		List<TopicSubscribeException> failed = new ArrayList<>();
		// Each remembered topic goes to one of the two consumers; the refused one comes back with
		// its TopicInfo and an MqttException carrying the subscribe-failed reason code.
		client.subscribeTopics(subscribed::add, failed::add);
		assertEquals(Collections.singletonList(new TopicInfo("robot/open", 1)), subscribed);
		assertEquals(1, failed.size());
		assertEquals(new TopicInfo(REFUSED, 1), failed.get(0).getTopicInfo());
		assertEquals(MqttException.REASON_CODE_SUBSCRIBE_FAILED, failed.get(0).getMqttException().getReasonCode());
	}

	@Test
	public void settingsAreChecked() {
		// Each case leaves out one required setting and expects connect to throw a
		// NullPointerException naming it.
		assertEquals("broker can not null", assertThrows(NullPointerException.class,
			() -> PahoMqttClient.create().clientId("x").callback(new Recorder()).connect()).getMessage());
		assertEquals("clientId can not null", assertThrows(NullPointerException.class,
			() -> PahoMqttClient.create().broker("tcp://127.0.0.1:1").callback(new Recorder()).connect()).getMessage());
		assertEquals("callback can not null", assertThrows(NullPointerException.class,
			() -> PahoMqttClient.create().broker("tcp://127.0.0.1:1").clientId("x").connect()).getMessage());
		// QoS outside 0 to 2, here 3 or -1, is rejected at once, without any connection.
		assertThrows(IllegalArgumentException.class, () -> PahoMqttClient.create().defaultQos(3));
		assertThrows(IllegalArgumentException.class, () -> PahoMqttClient.create().subscribe("t", -1));
		assertThrows(IllegalArgumentException.class, () -> PahoMqttClient.create().subscribeTopic("t", 3));
		// subscribe without a qos takes the defaultQos set before it, here 1.
		assertEquals(1, PahoMqttClient.create().defaultQos(1).subscribe("t").getTopicInfos().iterator().next().getQos());
	}

	/** 记录连接完成和收到的消息 */
	private static class Recorder extends PahoMqttCallback {
		/**
		 * Each completed connection releases one permit, so each awaitConnect consumes exactly one
		 * completion, whether initial or reconnect.
		 */
		private final Semaphore connected = new Semaphore(0);
		private final BlockingQueue<String> arrived = new LinkedBlockingQueue<>();

		@Override
		public void connectComplete(boolean reconnect, String serverURI) {
			// The parent runs first, so its work, including the counter awaitConnect reads, is
			// done before the permit wakes the test.
			super.connectComplete(reconnect, serverURI);
			connected.release();
		}

		@Override
		public void messageArrived(String topic, MqttMessage message) {
			// Payloads are decoded as UTF-8 and queued in the "topic: payload" form the tests
			// compare against.
			arrived.add(topic + ": " + new String(message.getPayload(), UTF_8));
		}

		/**
		 * Connection loss and delivery are ignored; the tests watch only connection completions
		 * and arrived messages.
		 */
		@Override
		public void connectionLost(Throwable cause) {
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
		}

		/** 等待连接完成（含订阅），返回连接次数 */
		int awaitConnect() throws InterruptedException {
			// Fails the test after 30 seconds instead of hanging; the tests expect the count to be
			// 1 after the first connect and 2 after a reconnect.
			assertTrue("连接超时", connected.tryAcquire(30, TimeUnit.SECONDS));
			return connectTimes.get();
		}

		String next() throws InterruptedException {
			// Gives null after 10 seconds without a message, which makes the caller's assertEquals
			// fail.
			return arrived.poll(10, TimeUnit.SECONDS);
		}
	}
}
