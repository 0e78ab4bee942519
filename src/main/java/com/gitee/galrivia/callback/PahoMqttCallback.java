/*
 * Logs each successful connect or reconnect with its running count and the client's settings, then
 * subscribes again to every topic registered on the attached PahoMqttClient.
 * PahoMqttClient.connect attaches itself here before registering this callback, so connectComplete
 * needs no null check. Subclasses implement the remaining MqttCallback methods.
 */
package com.gitee.galrivia.callback;

import com.gitee.galrivia.client.PahoMqttClient;
import com.gitee.galrivia.client.TopicInfo;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mqtt回调
 */
@SuppressWarnings("all")
public abstract class PahoMqttCallback implements MqttCallbackExtended {
	private static final Logger LOG = LoggerFactory.getLogger(PahoMqttCallback.class);
	/**
	 * Shared with subclasses; one increment per connectComplete, so the first connect logs 1 and
	 * the first reconnect logs 2.
	 */
	protected final AtomicInteger connectTimes = new AtomicInteger();
	private PahoMqttClient mqttClient;

	@Override
	public void connectComplete(boolean reconnect, String serverURI) {
		int connectTimes = this.connectTimes.incrementAndGet();
		LOG.info("连接broker成功, broker={}, clientId={}, username={}, " +
			"cleanSession={}, automaticReconnect={}, 连接次数={}",
			mqttClient.getBroker(), mqttClient.getClientId(), mqttClient.getUsername(),
			mqttClient.isCleanSession(), mqttClient.isAutomaticReconnect(), connectTimes);
		Set<TopicInfo> topicInfos = mqttClient.getTopicInfos();
		if (!topicInfos.isEmpty()) {
			// Each topic is tried on its own; a failed one is logged and the remaining topics are
			// still subscribed.
			mqttClient.subscribeTopics(success -> {
				LOG.info("订阅topic成功, clientId={}, topic={}, qos={}",
					mqttClient.getClientId(), success.getTopic(), success.getQos());
			}, fail -> {
				MqttException mqttException = fail.getMqttException();
				TopicInfo topicInfo = fail.getTopicInfo();
				// SLF4J logs the trailing exception with its stack trace.
				LOG.error("订阅topic失败，clientId={}, topic={}, qos={}",
					mqttClient.getClientId(), topicInfo.getTopic(), topicInfo.getQos(), mqttException);
			});
		}
	}

	public PahoMqttClient getPahoMqttClient() {
		return mqttClient;
	}

	public void setPahoMqttClient(PahoMqttClient mqttClient) {
		this.mqttClient = mqttClient;
	}
}
