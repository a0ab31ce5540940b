/*
 * Groups a Paho Android MQTT client with a map of message listeners keyed by string and a message
 * counter, all as public mutable fields.
 */
package com.zenvivio.liborbwebiot;

import java.util.HashMap;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;

public class MqttClientHolder {
    public MqttAndroidClient client;
    public HashMap<String, IMqttMessageListener> listeners = new HashMap<String, IMqttMessageListener>();
    public int messageCount = 0;
}
