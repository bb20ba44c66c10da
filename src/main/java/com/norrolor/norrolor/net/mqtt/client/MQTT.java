package com.norrolor.norrolor.net.mqtt.client;

import java.net.URISyntaxException;

import org.fusesource.hawtbuf.UTF8Buffer;

/**
 * The settings of a client: id, broker and user name. Hands on to fusesource's MQTT, which the
 * connections built here are made from.
 */
public class MQTT {

    private final org.fusesource.mqtt.client.MQTT next = new org.fusesource.mqtt.client.MQTT();

    public void setClientId(String clientId) {
        next.setClientId(clientId);
    }

    public UTF8Buffer getClientId() {
        return next.getClientId();
    }

    /**
     * The broker is reached over TCP at host:port. Throws when the two do not form a valid URI.
     */
    public void setHost(String host, int port) throws URISyntaxException {
        next.setHost(host, port);
    }

    public void setUserName(String userName) {
        next.setUserName(userName);
    }

    public UTF8Buffer getUserName() {
        return next.getUserName();
    }

    /**
     * A new, unconnected connection. It takes a copy of the settings, so later changes here do
     * not reach it.
     */
    public CallbackConnection callbackConnection() {
        return new CallbackConnection(next.callbackConnection());
    }
}
