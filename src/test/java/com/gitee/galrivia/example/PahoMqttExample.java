/*
 * Interactive demo that connects a client subscribed to robot/#, reads standard input line by line
 * and publishes each line as topic and payload, while PrintCallback prints every message that
 * arrives. End of input disconnects and closes the underlying Paho client.
 */
package com.gitee.galrivia.example;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.gitee.galrivia.callback.PahoMqttCallback;
import com.gitee.galrivia.client.PahoMqttClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * 示例：连接broker并订阅robot/#，把标准输入的每行“topic payload”发布出去，打印收到的消息
 * <p>
 * 参数：broker地址（默认tcp://127.0.0.1:1883），用户名，密码
 */
public class PahoMqttExample {
	public static void main(String[] args) throws Exception {
		// The current time in millis in the clientId keeps two runs from sharing one id.
		PahoMqttClient client = PahoMqttClient.create()
			.broker(args.length > 0 ? args[0] : "tcp://127.0.0.1:1883")
			.clientId("example-" + System.currentTimeMillis())
			.callback(new PrintCallback())
			.subscribe("robot/#");
		// Credentials are set only when both username and password are given; with just two
		// arguments the username is ignored.
		if (args.length > 2) {
			client.auth(args[1], args[2]);
		}
		client.connect();
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			// Splits at the first run of whitespace only, so "robot/arm move up" publishes "move
			// up" to robot/arm, and a one-word line only prints the usage hint.
			String[] parts = line.trim().split("\\s+", 2);
			if (parts.length < 2) {
				System.out.println("用法: topic payload");
				continue;
			}
			client.publish(parts[0], parts[1].getBytes(UTF_8));
		}
		client.getClient().disconnect();
		client.getClient().close();
	}

	/** 打印收到的消息 */
	private static class PrintCallback extends PahoMqttCallback {
		@Override
		public void messageArrived(String topic, MqttMessage message) {
			System.out.println(topic + ": " + new String(message.getPayload(), UTF_8));
		}

		@Override
		public void connectionLost(Throwable cause) {
			System.out.println("连接断开: " + cause);
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
		}
	}
}
