package com.gitee.galrivia.client;

import com.gitee.galrivia.callback.PahoMqttCallback;
import com.gitee.galrivia.exception.TopicSubscribeException;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Paho mqtt客户端
 */
@SuppressWarnings("all")
public class PahoMqttClient {
	/** topic信息 */
	private final Set<TopicInfo> topicInfos = new LinkedHashSet<>(4);

	/** mqtt客户端 */
	private MqttClient client;

	/** 连接选项 */
	private MqttConnectOptions options;

	/** 持久化 */
	private MqttClientPersistence persistence;

	/** broker地址 */
	private String broker;

	/** 客户端id，持久化session */
	private String clientId;

	/** 用户名 */
	private String username;

	/** 密码 */
	private String password;

	/** 是否清除session */
	private boolean cleanSession = true;

	/** 断开重连 */
	private boolean automaticReconnect = true;

	/** 回调 */
	private PahoMqttCallback callback;

	/** 默认qos */
	private int defaultQos = 2;

	/**
	 * Instances are built only through create() and the fluent setters.
	 */
	private PahoMqttClient() {
	}

	public static PahoMqttClient create() {
		return new PahoMqttClient();
	}

	/**
	 * 设置认证
	 *
	 * @param username 用户名
	 * @param password 密码
	 * @return this
	 */
	public PahoMqttClient auth(String username, String password) {
		this.username = username;
		this.password = password;
		return this;
	}

	/**
	 * 连接地址
	 *
	 * @param broker broker地址
	 * @return this
	 */
	public PahoMqttClient broker(String broker) {
		this.broker = broker;
		return this;
	}

	/**
	 * 客户端id
	 *
	 * @param clientId 客户端id
	 * @return this
	 */
	public PahoMqttClient clientId(String clientId) {
		this.clientId = clientId;
		return this;
	}

	/**
	 * 是否清除session，默认是true
	 *
	 * @param cleanSession 清除session
	 * @return this
	 */
	public PahoMqttClient cleanSession(boolean cleanSession) {
		this.cleanSession = cleanSession;
		return this;
	}

	/**
	 * 是否自动重连，默认是true
	 *
	 * @param automaticReconnect 是否自动重连
	 * @return this
	 */
	public PahoMqttClient automaticReconnect(boolean automaticReconnect) {
		this.automaticReconnect = automaticReconnect;
		return this;
	}

	/**
	 * 默认的qos，当订阅或发布不设置qos时使用此默认qos
	 *
	 * @param defaultQos 默认qos
	 * @return this
	 */
	public PahoMqttClient defaultQos(int defaultQos) {
		MqttMessage.validateQos(defaultQos);
		this.defaultQos = defaultQos;
		return this;
	}

	/**
	 * 订阅topic，使用默认qos
	 *
	 * @param topic topic
	 * @return this
	 */
	public PahoMqttClient subscribe(String topic) {
		// The default QoS is read now. Changing defaultQos later does not touch topics already
		// recorded.
		subscribe(topic, defaultQos);
		return this;
	}

	/**
	 * 订阅topic
	 *
	 * @param topic topic
	 * @param qos   qos
	 * @return this
	 */
	public PahoMqttClient subscribe(String topic, int qos) {
		MqttMessage.validateQos(qos);
		// This only records the topic. The broker subscription happens in connectComplete once a
		// connection exists.
		this.topicInfos.add(new TopicInfo(topic, qos));
		return this;
	}

	/**
	 * 动态订阅topic
	 *
	 * @param topic topic
	 * @param qos   qos
	 */
	public void subscribeTopic(String topic, int qos) throws MqttException {
		// Needs a prior connect(), since client is null until then.
		MqttMessage.validateQos(qos);
		// The broker subscribe comes before recording, so a topic that fails here is never
		// replayed on reconnect.
		this.client.subscribe(topic, qos);
		this.topicInfos.add(new TopicInfo(topic, qos));
	}

	/**
	 * 设置回调
	 *
	 * @param callback 回调
	 * @return this
	 */
	public PahoMqttClient callback(PahoMqttCallback callback) {
		this.callback = callback;
		return this;
	}

	/**
	 * 持久化session，默认是MemoryPersistence
	 *
	 * @param persistence 持久化session
	 * @return this
	 */
	public PahoMqttClient persistence(MqttClientPersistence persistence) {
		this.persistence = persistence;
		return this;
	}

	/**
	 * mqtt连接选项
	 *
	 * @param mqttConnectOptions mqtt连接选项
	 * @return this
	 */
	public PahoMqttClient mqttConnectOptions(MqttConnectOptions mqttConnectOptions) {
		this.options = mqttConnectOptions;
		return this;
	}

	/**
	 * 连接mqtt broker
	 *
	 * @return this
	 * @throws MqttException mqtt异常
	 */
	public PahoMqttClient connect() throws MqttException {
		// Fails fast on a missing broker, clientId or callback before any client is built.
		this.check();
		// The client and its persistence are created once. Later calls reuse them and ignore
		// changed broker or clientId values.
		if (this.client == null) {
			if (this.persistence == null) {
				this.persistence = new MemoryPersistence();
			}
			this.client = new MqttClient(this.broker, this.clientId, this.persistence);
			// This must precede setCallback and the connect, because connectComplete reads the
			// client back through the callback.
			this.callback.setPahoMqttClient(this);
			this.client.setCallback(this.callback);
		}
		this.doConnect();
		return this;
	}

	/**
	 * 发布消息，使用默认qos，和不保留消息
	 *
	 * @param topic   topic
	 * @param payload 负载
	 * @throws MqttException mqtt异常
	 */
	public void publish(String topic, byte[] payload) throws MqttException {
		publish(topic, payload, this.defaultQos);
	}

	/**
	 * 发布消息，不保留消息
	 *
	 * @param topic   topic
	 * @param payload 负载
	 * @param qos     消息等级
	 * @throws MqttException mqtt异常
	 */
	public void publish(String topic, byte[] payload, int qos) throws MqttException {
		publish(topic, payload, qos, false);
	}

	/**
	 * 发布消息
	 *
	 * @param topic    topic
	 * @param payload  负载
	 * @param qos      消息等级
	 * @param retained 是否保留消息
	 * @throws MqttException mqtt异常
	 */
	public void publish(String topic, byte[] payload, int qos, boolean retained) throws MqttException {
		// Like the other publish overloads, this needs connect() first.
		client.publish(topic, payload, qos, retained);
	}

	/**
	 * 发布消息，{@link MqttMessage 消息}
	 *
	 * @param topic       topic
	 * @param mqttMessage 消息
	 * @throws MqttException mqtt异常
	 */
	public void publish(String topic, MqttMessage mqttMessage) throws MqttException {
		client.publish(topic, mqttMessage);
	}

	/**
	 * 参数检查
	 */
	protected void check() {
		Objects.requireNonNull(this.broker, "broker can not null");
		Objects.requireNonNull(this.clientId, "clientId can not null");
		Objects.requireNonNull(this.callback, "callback can not null");
	}

	/**
	 * 连接broker
	 *
	 * @throws MqttException mqtt异常
	 */
	protected void doConnect() throws MqttException {
		// Calling connect() while already connected is a no-op.
		if (!this.client.isConnected()) {
			// Options are built once and reused. Auth, cleanSession or automaticReconnect set
			// after the first connect are ignored, and they never apply when options were passed
			// in.
			if (options == null) {
				this.options = createOptions();
			}
			this.client.connect(this.options);
		}
	}

	/**
	 * 创建默认MqttConnectOptions
	 *
	 * @return 连接选项
	 */
	protected MqttConnectOptions createOptions() {
		MqttConnectOptions options = new MqttConnectOptions();
		// Credentials are sent only when both username and password are set. Setting only one
		// sends neither.
		if (this.username != null && this.password != null) {
			options.setUserName(this.username);
			options.setPassword(this.password.toCharArray());
		}
		options.setCleanSession(this.cleanSession);
		options.setAutomaticReconnect(this.automaticReconnect);
		return options;
	}

	/**
	 * 检查是否连接
	 *
	 * @return true 已经连接，否则反之
	 */
	public boolean isConnected() {
		return client.isConnected();
	}

	/**
	 * 批量订阅topic
	 *
	 * @param onSuccess 订阅成功接口
	 * @param onFail    订阅失败返回接口
	 */
	public void subscribeTopics(Consumer<TopicInfo> onSuccess, Consumer<TopicSubscribeException> onFail) {
		// Each topic is tried on its own. A failure is reported and the loop continues. Either
		// handler may be null.
		for (TopicInfo topicInfo : this.topicInfos) {
			try {
				client.subscribe(topicInfo.getTopic(), topicInfo.getQos());
				if (onSuccess != null) {
					onSuccess.accept(topicInfo);
				}
			} catch (MqttException e) {
				if (onFail != null) {
					onFail.accept(new TopicSubscribeException(e, topicInfo));
				}
			}
		}
	}

	/**
	 * Returns the live set, so changes made through it alter what is resubscribed on reconnect.
	 */
	public Set<TopicInfo> getTopicInfos() {
		return topicInfos;
	}

	public MqttClientPersistence getPersistence() {
		return this.persistence;
	}

	public MqttClient getClient() {
		return this.client;
	}

	public String getClientId() {
		return this.clientId;
	}

	public String getBroker() {
		return this.broker;
	}

	public MqttConnectOptions getOptions() {
		return this.options;
	}

	public String getUsername() {
		return this.username;
	}

	public String getPassword() {
		return this.password;
	}

	public boolean isCleanSession() {
		return this.cleanSession;
	}

	public boolean isAutomaticReconnect() {
		return this.automaticReconnect;
	}

	public PahoMqttCallback getCallback() {
		return callback;
	}
}
