package com.norrolor.norrolor.net.mqtt_events;

/**
 * Event fired for a message that arrived on a topic, with topic and payload as text.
 */
public class MQTTMessageReceived {

    private final String topic;
    private final String body;

    public MQTTMessageReceived(String topic, String body) {
        this.topic = topic;
        this.body = body;
    }

    public String getTopic() {
        return topic;
    }

    /**
     * The payload as text, decoded as UTF-8.
     */
    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "MQTTMessageReceived{topic='" + topic + "', body='" + body + "'}";
    }
}
