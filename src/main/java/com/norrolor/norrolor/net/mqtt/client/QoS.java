/*
 * MQTT delivery guarantee levels passed with each publish, listed from weakest to strongest.
 */
package com.norrolor.norrolor.net.mqtt.client;

public enum QoS {

    AT_MOST_ONCE,
    AT_LEAST_ONCE,
    EXACTLY_ONCE
    ;

}
