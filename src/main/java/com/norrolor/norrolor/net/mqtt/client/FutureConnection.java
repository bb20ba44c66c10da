package com.norrolor.norrolor.net.mqtt.client;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Promise;

/**
 * A connection whose calls return futures. Hands on to fusesource's FutureConnection, built on
 * the given connection.
 *
 * Received messages are handed out here rather than by the library, because the library's
 * putBackMessage cannot be reached from this package: each message goes to the oldest receive
 * that is still waiting, and is kept for the next receive when none is.
 */
public class FutureConnection {

    private final org.fusesource.mqtt.client.FutureConnection next;

    /**
     * Receives waiting for a message, oldest first.
     */
    private final LinkedList<Promise<Message>> receiveFutures = new LinkedList<>();

    /**
     * Messages that came while no receive was waiting, next one first.
     */
    private final LinkedList<Message> receivedMessages = new LinkedList<>();

    public FutureConnection(CallbackConnection connection) {
        next = new org.fusesource.mqtt.client.FutureConnection(connection.next);
    }

    public boolean isConnected() {
        return next.isConnected();
    }

    public Future<Void> connect() {
        return new Adapter<>(next.connect());
    }

    public Future<Void> disconnect() {
        return new Adapter<>(next.disconnect());
    }

    public Future<Void> kill() {
        return new Adapter<>(next.kill());
    }

    public Future<byte[]> subscribe(Topic[] topics) {
        return new Adapter<>(next.subscribe(CallbackConnection.topics(topics)));
    }

    public Future<Void> unsubscribe(String[] topics) {
        return new Adapter<>(next.unsubscribe(topics));
    }

    public Future<Void> unsubscribe(UTF8Buffer[] topics) {
        return new Adapter<>(next.unsubscribe(topics));
    }

    public Future<Void> publish(UTF8Buffer topic, Buffer payload, QoS qos, boolean retain) {
        return new Adapter<>(next.publish(topic, payload, CallbackConnection.qos(qos), retain));
    }

    /**
     * Completes with a kept message at once if there is one; otherwise with the next message that
     * arrives for no older receive.
     */
    public Future<Message> receive() {
        Promise<Message> promise = new Promise<>();
        Message kept = null;
        synchronized (this) {
            if (receivedMessages.isEmpty()) {
                receiveFutures.add(promise);
            } else {
                kept = receivedMessages.removeFirst();
            }
        }
        if (kept != null) {
            promise.onSuccess(kept);
            return new Adapter<>(promise);
        }

        // Each library receive brings one message, which goes to whichever receive waits longest
        next.receive().then(new org.fusesource.mqtt.client.Callback<org.fusesource.mqtt.client.Message>() {
            @Override
            public void onSuccess(org.fusesource.mqtt.client.Message value) {
                deliverMessage(new Message(value), false);
            }

            @Override
            public void onFailure(Throwable value) {
                Promise<Message> waiting;
                synchronized (FutureConnection.this) {
                    waiting = receiveFutures.poll();
                }
                if (waiting != null) {
                    waiting.onFailure(value);
                }
            }
        });
        return new Adapter<>(promise);
    }

    /**
     * Hands a message back: the oldest waiting receive gets it, or else the next receive does,
     * before any message that arrived earlier.
     */
    void putBackMessage(Message message) {
        deliverMessage(message, true);
    }

    public void resume() {
        next.resume();
    }

    public void suspend() {
        next.suspend();
    }

    private void deliverMessage(Message message, boolean first) {
        Promise<Message> waiting;
        synchronized (this) {
            waiting = receiveFutures.poll();
            if (waiting == null) {
                if (first) {
                    receivedMessages.addFirst(message);
                } else {
                    receivedMessages.add(message);
                }
            }
        }
        if (waiting != null) {
            waiting.onSuccess(message);
        }
    }

    /**
     * The library's future seen through this package's Future.
     */
    private static class Adapter<T> implements Future<T> {

        private final org.fusesource.mqtt.client.Future<T> next;

        Adapter(org.fusesource.mqtt.client.Future<T> next) {
            this.next = next;
        }

        @Override
        public T await() throws Exception {
            return next.await();
        }

        @Override
        public T await(long amount, TimeUnit unit) throws Exception {
            return next.await(amount, unit);
        }

        @Override
        public void then(Callback<T> callback) {
            next.then(CallbackConnection.callback(callback));
        }
    }
}
