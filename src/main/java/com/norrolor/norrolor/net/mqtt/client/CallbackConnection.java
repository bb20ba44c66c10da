package com.norrolor.norrolor.net.mqtt.client;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.hawtdispatch.DispatchQueue;

/**
 * A connection whose results arrive through callbacks. Hands on to fusesource's
 * CallbackConnection; callbacks and listener events run on its dispatch queue.
 */
public class CallbackConnection {

    final org.fusesource.mqtt.client.CallbackConnection next;

    CallbackConnection(org.fusesource.mqtt.client.CallbackConnection next) {
        this.next = next;
    }

    /**
     * Set before connect so that the connection's events reach the listener.
     */
    public CallbackConnection listener(final Listener listener) {
        next.listener(new org.fusesource.mqtt.client.Listener() {
            @Override
            public void onConnected() {
                listener.onConnected();
            }

            @Override
            public void onDisconnected() {
                listener.onDisconnected();
            }

            @Override
            public void onPublish(UTF8Buffer topic, Buffer body, Runnable ack) {
                listener.onPublish(topic, body, ack);
            }

            @Override
            public void onFailure(Throwable value) {
                listener.onFailure(value);
            }
        });
        return this;
    }

    public DispatchQueue getDispatchQueue() {
        return next.getDispatchQueue();
    }

    public void connect(Callback<Void> callback) {
        next.connect(callback(callback));
    }

    public void disconnect(Callback<Void> callback) {
        next.disconnect(callback(callback));
    }

    /**
     * On success the callback gets one granted QoS byte per topic.
     */
    public void subscribe(Topic[] topics, Callback<byte[]> callback) {
        next.subscribe(topics(topics), callback(callback));
    }

    public void unsubscribe(UTF8Buffer[] topics, Callback<Void> callback) {
        next.unsubscribe(topics, callback(callback));
    }

    public void publish(String topic, byte[] payload, QoS qos, boolean retain, Callback<Void> callback) {
        next.publish(topic, payload, qos(qos), retain, callback(callback));
    }

    /**
     * The library's callback that passes each outcome on to the given one.
     */
    static <T> org.fusesource.mqtt.client.Callback<T> callback(final Callback<T> callback) {
        return new org.fusesource.mqtt.client.Callback<T>() {
            @Override
            public void onSuccess(T value) {
                callback.onSuccess(value);
            }

            @Override
            public void onFailure(Throwable value) {
                callback.onFailure(value);
            }
        };
    }

    /**
     * The library's topics behind the given ones, in the same order.
     */
    static org.fusesource.mqtt.client.Topic[] topics(Topic[] topics) {
        org.fusesource.mqtt.client.Topic[] nextTopics = new org.fusesource.mqtt.client.Topic[topics.length];
        for (int i = 0; i < topics.length; i++) {
            nextTopics[i] = topics[i].next;
        }
        return nextTopics;
    }

    /**
     * Both enums list the levels in MQTT order, so the ordinal carries over.
     */
    static org.fusesource.mqtt.client.QoS qos(QoS qos) {
        return org.fusesource.mqtt.client.QoS.values()[qos.ordinal()];
    }
}
