package com.norrolor.norrolor.net.mqtt.codec;

/**
 * A frame sent or received on a connection, as Tracer sees it. It stands for fusesource's
 * MQTTFrame, which it holds.
 */
public class MQTTFrame {

    private final org.fusesource.mqtt.codec.MQTTFrame next;

    public MQTTFrame(org.fusesource.mqtt.codec.MQTTFrame next) {
        this.next = next;
    }

    @Override
    public String toString() {
        return next.toString();
    }
}
