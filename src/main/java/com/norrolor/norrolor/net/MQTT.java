/*
 * Wraps one MQTT connection for one device at a time. Callers set the host, username and handlers,
 * then call connect(device). After that, subscribe, unsubscribe and publish hand their work to the
 * connection's dispatch queue. Results come back two ways: through the handler interfaces and as
 * Success or Failure events posted on the shared APIBus. The connected flag is written by listener
 * and disconnect callbacks and read by connect, which skips reconnecting when the same device is
 * still connected.
 */
package com.norrolor.norrolor.net;

import Tools.SHLog;

import android.content.Context;
import android.provider.Settings;

import com.norrolor.norrolor.models.Device;
import com.norrolor.norrolor.net.mqtt.client.Callback;
import com.norrolor.norrolor.net.mqtt.client.CallbackConnection;
import com.norrolor.norrolor.net.mqtt.client.Listener;
import com.norrolor.norrolor.net.mqtt.client.QoS;
import com.norrolor.norrolor.net.mqtt.client.Topic;
import com.norrolor.norrolor.net.mqtt_events.MQTTConnect;
import com.norrolor.norrolor.net.mqtt_events.MQTTMessageReceived;
import com.norrolor.norrolor.net.mqtt_events.MQTTPublish;
import com.norrolor.norrolor.net.mqtt_events.MQTTSubscribe;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;

public class MQTT {
    private final String TAG = "MQTT";

    /**
     * connected() runs from the listener's onConnected with no null check, so this handler must be
     * set before connect is called.
     */
    public interface MQTTConnected {
        void connected();
    }

    /**
     * disconnected() fires only when connect replaces an earlier connection and that disconnect
     * succeeds. messageReceived() runs for each incoming publish.
     */
    public interface MQTTEvent {
        void disconnected();

        void messageReceived(MQTTMessageReceived messageReceived);
    }

    /**
     * subscribed() runs on each successful subscribe without a null check, before the bus Success
     * event is posted.
     */
    public interface MQTTSubscribed {
        void subscribed();
    }

    public interface MQTTUnsubscribed {
        void unsubscribed();
    }

    /**
     * Shared by every connection this object creates, so its client id, host and username apply to
     * each later callbackConnection().
     */
    private final com.norrolor.norrolor.net.mqtt.client.MQTT client = new com.norrolor.norrolor.net.mqtt.client.MQTT();

    /**
     * Null until the first connect. Queued work reads this field when it runs, not when it was
     * queued, so it may reach a newer connection.
     */
    private CallbackConnection conn;

    /**
     * Set true by onConnected. Set false by setHostAndPort, a successful disconnect, or the
     * current connection's onDisconnected.
     */
    private boolean connected = false;

    private MQTTConnected connect;

    private MQTTEvent event;

    private String host;
    /**
     * Starts empty rather than null so the equals call in connect cannot throw.
     */
    private String deviceId = "";
    private String username;

    private MQTTSubscribed subscribed;

    private MQTTUnsubscribed unsubscribed;

    /**
     * With clientId "app" the client id becomes Android/<ANDROID_ID>_app.
     */
    public MQTT(Context context, String clientId) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        client.setClientId(String.format("Android/%s_%s", androidId, clientId));
    }

    /**
     * Errors from setHost are logged, not thrown. host is stored first, so getHost returns the new
     * value even when setHost rejected it. A connection made before is to the old host, so the
     * next connect() makes a new one.
     */
    public void setHostAndPort(final String host, final int port) {
        try {
            connected = false;
            this.host = host;
            client.setHost(host, port);
        } catch (Exception e) {
            SHLog.e(TAG, e.toString());
        }
    }

    public String getHost() {
        return host;
    }

    /**
     * Only connections created after this call use the new name.
     */
    public void setUsername(String username) {
        this.username = username;
        client.setUserName(this.username);
    }

    public String getUsername() {
        return username;
    }

    public void setEventHandler(MQTTEvent event) {
        this.event = event;
    }

    public void setConnectionHandler(MQTTConnected connect) {
        this.connect = connect;
    }

    public void setSubscriptionHandler(MQTTSubscribed subscribed) {
        this.subscribed = subscribed;
    }

    public void setUnSubscriptionHandler(MQTTUnsubscribed unsubscribed) {
        this.unsubscribed = unsubscribed;
    }

    public String getClientId() {
        return client.getClientId().toString();
    }

    /**
     * Makes a new connection when the device id differs or the flag is false; otherwise it does
     * nothing. The old connection is disconnected asynchronously, and the new one starts without
     * waiting for that. For example, calling again for the same device after onDisconnected
     * cleared the flag reconnects.
     */
    public void connect(final Device device) {
        if (!deviceId.equals(device.getId()) || !isConnected()) {
            deviceId = device.getId();
            if (conn != null) {
                // A failed disconnect of the replaced connection is ignored.
                conn.disconnect(new Callback<Void>() {
                    @Override
                    public void onSuccess(Void value) {
                        if (event != null)
                            event.disconnected();
                    }

                    @Override
                    public void onFailure(Throwable ignored) {
                    }
                });
            }
            conn = client.callbackConnection();
            setupConnection(conn, device);
        }
    }

    /**
     * The conn parameter shadows the field. onDisconnected compares the two so that a replaced
     * connection cannot clear the flag.
     */
    private void setupConnection(CallbackConnection conn, final Device device) {
        conn.listener(new Listener() {

            @Override
            public void onConnected() {
                connected = true;
                connect.connected();
            }

            @Override
            public void onDisconnected() {
                // Only the current connection's loss clears the flag, not that of one replaced.
                if (conn == MQTT.this.conn) connected = false;
                SHLog.e(TAG, "onDisconnected called in Listener");
            }

            @Override
            public void onPublish(UTF8Buffer topic, Buffer body, Runnable ack) {
                // event must be set before any message arrives. Topic and body are passed on as
                // strings, the body decoded as UTF-8.
                event.messageReceived(new MQTTMessageReceived(topic.toString(), body.utf8().toString()));

                // Runs only after the handler returns, so a message whose handler throws is not
                // acknowledged.
                ack.run();
            }

            @Override
            public void onFailure(Throwable value) {
                SHLog.e(TAG, value.getMessage());
            }
        });

        // The outcome also goes to APIBus, and Success carries the device id.
        conn.connect(new Callback<Void>() {
            @Override
            public void onSuccess(Void value) {
                APIBus.getInstance().post(new MQTTConnect.Success(device.getId()));
            }

            @Override
            public void onFailure(Throwable value) {
                APIBus.getInstance().post(new MQTTConnect.Failure(value));
            }
        });
    }

    /**
     * Subscribes one topic at QoS AT_LEAST_ONCE. It throws if connect was never called.
     */
    public void subscribe(String topic) {
        if (conn != null) {
            final Topic[] topics = {new Topic(topic, QoS.AT_LEAST_ONCE)};
            conn.getDispatchQueue().execute(new Runnable() {
                @Override
                public void run() {
                    conn.subscribe(topics, new Callback<byte[]>() {

                        @Override
                        public void onSuccess(byte[] value) {
                            subscribed.subscribed();

                            APIBus.getInstance()
                                    .post(new MQTTSubscribe
                                            .Success(value));
                        }

                        @Override
                        public void onFailure(Throwable value) {
                            APIBus.getInstance()
                                    .post(new MQTTSubscribe
                                            .Failure(value));

                            // A failed subscribe drops the whole connection after the Failure
                            // event is posted.
                            disconnect();
                        }
                    });
                }
            });
        } else {
            throw new RuntimeException("Tried to MQTT subscribe without connecting");
        }
    }

    /**
     * The connection check comes before the null-topic check, so even a null topic throws before
     * connect.
     */
    public void unsubscribe(final String topic) {
        if (conn == null) {
            throw new RuntimeException("Tried to MQTT unsubscribe without connecting");
        }
        if (topic != null) {
            // The Topic is built only for its UTF8Buffer name; only that name is passed to
            // unsubscribe.
            final UTF8Buffer[] topics = {new Topic(topic, QoS.AT_LEAST_ONCE).name()};

            conn.getDispatchQueue().execute(new Runnable() {
                @Override
                public void run() {
                    conn.unsubscribe(topics, new Callback<Void>() {
                        @Override
                        public void onSuccess(Void value) {
                        }

                        @Override
                        public void onFailure(Throwable value) {
                            // As with subscribe, a failure drops the connection, and success does
                            // nothing.
                            disconnect();
                        }
                    });
                }
            });
        }
    }

    // Retained messages by default
    public void publish(String topic, int value) {
        publish(topic, Integer.toString(value), true);
    }

    public void publish(String topic, int value, boolean retained) {
        publish(topic, Integer.toString(value), retained);
    }

    public void publish(String topic, float value) {
        publish(topic, Float.toString(value), true);
    }

    public void publish(String topic, float value, boolean retained) {
        publish(topic, Float.toString(value), retained);
    }

    /**
     * Booleans are sent as "1" or "0".
     */
    public void publish(String topic, boolean value) {
        publish(topic, Integer.toString(value ? 1 : 0), true);
    }

    public void publish(String topic, boolean value, boolean retained) {
        publish(topic, Integer.toString(value ? 1 : 0), retained);
    }

    // Only string publishing is actually handled
    public void publish(final String topic, final String value, final boolean retain) {
        // Every overload ends here. The string is sent as bytes in the platform default charset,
        // and results go only to APIBus.
        if (conn != null) {
            conn.getDispatchQueue().execute(new Runnable() {
                @Override
                public void run() {
                    conn.publish(topic, value.getBytes(), QoS.AT_LEAST_ONCE, retain, new Callback<Void>() {
                        @Override
                        public void onSuccess(Void v) {
                            APIBus.getInstance().post(new MQTTPublish.Success());
                        }

                        @Override
                        public void onFailure(Throwable value) {
                            APIBus.getInstance().post(new MQTTPublish.Failure(value));

                        }
                    });
                }
            });
        } else {
            throw new RuntimeException("Tried to MQTT publish without connecting");
        }
    }

    /**
     * Dereferences conn without a check, so it must follow connect. Only success clears the flag,
     * and the event handler is not told.
     */
    public void disconnect() {
        conn.disconnect(new Callback<Void>() {
            @Override
            public void onSuccess(Void value) {
                connected = false;
            }

            @Override
            public void onFailure(Throwable value) {
            }
        });
    }

    /**
     * Reads the name back from the client rather than from the username field.
     */
    public String getClientUsername() {
        return client.getUserName().toString();
    }

    public boolean isConnected() {
        return connected;
    }
}
