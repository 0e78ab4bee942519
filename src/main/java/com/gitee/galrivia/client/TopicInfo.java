/*
 * Immutable pair of a topic name and its QoS, compared by both fields, so the same topic at two
 * QoS levels counts as two distinct entries in sets and lists.
 */
package com.gitee.galrivia.client;

import java.util.Objects;

/**
 * topic信息
 */
public class TopicInfo {
	/** topic */
	private final String topic;

	/** qos */
	private final int qos;

	public TopicInfo(String topic, int qos) {
		this.topic = topic;
		this.qos = qos;
	}

	public String getTopic() {
		return topic;
	}

	public int getQos() {
		return qos;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// The instanceof check also returns false for null.
		if (!(o instanceof TopicInfo)) {
			return false;
		}
		TopicInfo that = (TopicInfo) o;
		return qos == that.qos && Objects.equals(topic, that.topic);
	}

	@Override
	public int hashCode() {
		return Objects.hash(topic, qos);
	}
}
