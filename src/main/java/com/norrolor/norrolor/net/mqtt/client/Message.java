package com.norrolor.norrolor.net.mqtt.client;

/**
 * A message received by a FutureConnection. It stands for fusesource's Message, which it holds.
 */
public class Message {

    final org.fusesource.mqtt.client.Message next;

    Message(org.fusesource.mqtt.client.Message next) {
        this.next = next;
    }
}
