package com.norrolor.norrolor.net.mqtt.client;

import org.fusesource.hawtbuf.UTF8Buffer;

/**
 * A topic name with the QoS asked for it. Hands on to fusesource's Topic.
 */
public class Topic {

    final org.fusesource.mqtt.client.Topic next;

    public Topic(String name, QoS qos) {
        next = new org.fusesource.mqtt.client.Topic(name, CallbackConnection.qos(qos));
    }

    /**
     * The name UTF-8 encoded, as unsubscribe takes it.
     */
    public UTF8Buffer name() {
        return next.name();
    }
}
