/*
 * Hooks for debug logging and for each MQTT frame sent or received; every body is empty, so by
 * default tracing does nothing.
 */
package com.norrolor.norrolor.net.mqtt.client;

import com.norrolor.norrolor.net.mqtt.codec.MQTTFrame;

public class Tracer {

    public void debug(String message, Object ... args) {
    }

    public void onSend(MQTTFrame frame) {
    }

    public void onReceive(MQTTFrame frame) {
    }
}
