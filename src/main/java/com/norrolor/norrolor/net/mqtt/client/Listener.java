/*
 * Connection event hooks: incoming publishes with a Runnable to acknowledge them, failures,
 * connection and disconnection.
 */
package com.norrolor.norrolor.net.mqtt.client;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;

public interface Listener {


    void onPublish(UTF8Buffer topic, Buffer payload, Runnable ack);

    void onFailure(Throwable value);

    void onConnected();

    void onDisconnected();
}
