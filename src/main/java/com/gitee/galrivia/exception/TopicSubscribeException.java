/*
 * Checked exception that pairs the Paho failure with the topic whose subscription failed;
 * subscribeTopics passes it to the failure consumer rather than throwing it.
 */
package com.gitee.galrivia.exception;

import com.gitee.galrivia.client.TopicInfo;

import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * 订阅topic失败异常
 */
public class TopicSubscribeException extends Exception {
	private static final long serialVersionUID = -6835498321482678413L;

	private final MqttException mqttException;
	private final TopicInfo topicInfo;

	public TopicSubscribeException(MqttException cause, TopicInfo topicInfo) {
		// Also set as the cause, so stack traces chain it.
		super(cause);
		this.mqttException = cause;
		this.topicInfo = topicInfo;
	}

	public MqttException getMqttException() {
		return mqttException;
	}

	public TopicInfo getTopicInfo() {
		return topicInfo;
	}
}
