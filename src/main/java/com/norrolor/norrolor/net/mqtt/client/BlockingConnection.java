/*
 * Wraps a FutureConnection so that MQTT calls block the calling thread. Connect, disconnect, kill,
 * subscribe, unsubscribe, publish and receive each forward to the wrapped connection and await the
 * Future it returns, so the result or the exception reaches the caller directly. isConnected,
 * suspend and resume forward without waiting. The timed receive is the only place with its own
 * logic: a message that arrives too late is handed back to the wrapped connection instead of being
 * dropped.
 */
package com.norrolor.norrolor.net.mqtt.client;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;

public class BlockingConnection {

    /**
     * The future-based connection that every call goes to; this class keeps no connection state of
     * its own.
     */
    private final FutureConnection next;

    public BlockingConnection(FutureConnection next) {
        this.next = next;
    }

    /**
     * @return true if the connection has been connected.
     */
    public boolean isConnected() {
        return next.isConnected();
    }

    public void connect() throws Exception {
        next.connect().await();
    }

    public void disconnect() throws Exception {
        next.disconnect().await();
    }


    public void kill() throws Exception {
        next.kill().await();
    }

    /**
     * Blocks until the subscribe Future completes and returns its byte array unchanged.
     */
    public byte[] subscribe(Topic[] topics) throws Exception {
        return next.subscribe(topics).await();
    }

    public void unsubscribe(String[] topics) throws Exception {
        next.unsubscribe(topics).await();
    }

    public  void unsubscribe(UTF8Buffer[] topics) throws Exception {
        next.unsubscribe(topics).await();
    }

    public void publish(UTF8Buffer topic, Buffer payload, QoS qos, boolean retain) throws Exception {
        next.publish(topic, payload, qos, retain).await();
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Encodes the topic with Buffer.utf8 and wraps the payload array, then calls the buffer
     * overload, so both overloads block in the same way.
     */
    public void publish(String topic, byte[] payload, QoS qos, boolean retain) throws Exception {
        publish(Buffer.utf8(topic), new Buffer(payload), qos, retain);
    }

    public Message receive() throws Exception {
        return next.receive().await();
    }

    public Message receive(long amount, TimeUnit unit) throws Exception {
        Future<Message> receive = next.receive();
        Message message;
        try {
            // Other exceptions from the await propagate; only TimeoutException is turned into a
            // null result below.
            message = receive.await(amount, unit);
        } catch (TimeoutException e) {
            // Hand a message that arrives after the timeout back to the connection
            receive.then(new Callback<Message>() {
                public void onSuccess(Message value) {
                    next.putBackMessage(value);
                }

                public void onFailure(Throwable value) {
                }
            });
            // Null means nothing arrived within the limit, so callers of this overload must check
            // for it.
            message = null;
        }
        return message;
    }

    public void resume() {
        next.resume();
    }

    public void suspend() {
        next.suspend();
    }
}
