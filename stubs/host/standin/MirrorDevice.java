// Stand-in for the mirror, a device: its side on MQTT (see the class comment).
package standin;

import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.FutureConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.Message;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * A stand-in for the mirror's side on MQTT, not part of the app. It connects to the {@link Broker}
 * as the device (username = _id, client id "<sku>/<_id>"), keeps its state "1" (retained) while up
 * and "0" once gone, listens on products/<sku>/<_id>/#, keeps the last value seen on each topic,
 * and answers the app's battery command ("cmd=set;type=batteryVoltage;...") on cmdDevice with its
 * voltage on nlBatteryVoltage. Payloads are plain text, QoS 1, retained except the command,
 * response and ping topics. Each time it comes online it reports the address it connects from to
 * the backend stand-in as the device's lastKnownIp.
 *
 * The state goes out on Broker.STATE_RELAY, which the broker's self-bridge republishes as
 * "$SYS/client/connection/<sku>/<_id>/state" (mosquitto 2 refuses client writes to $SYS).
 */
public final class MirrorDevice {

    private static final Set<String> NOT_RETAINED = new HashSet<>(Arrays.asList(
            "cmdServer", "rspServer", "cmdDevice", "rspDevice", "ping", "pong"));

    private final String identifier;
    private final String deviceId;
    private final Backend backend;
    private final MQTT mqtt = new MQTT();
    private final Map<String, String> values = new ConcurrentHashMap<>();
    private volatile double batteryVoltage = 3.72;
    private volatile BlockingConnection conn;
    private Thread reader;

    /** brokerUrl "mqtt://host:port", identifier the SKU (e.g. ST3007), deviceId the device's _id, backend its server. */
    public MirrorDevice(String brokerUrl, String identifier, String deviceId, Backend backend) {
        this.identifier = identifier;
        this.deviceId = deviceId;
        this.backend = backend;
        URI uri = URI.create(brokerUrl);
        try {
            mqtt.setHost(uri.getHost(), uri.getPort());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(brokerUrl, e);
        }
        mqtt.setClientId(identifier + "/" + deviceId);
        mqtt.setUserName(deviceId);
        mqtt.setConnectAttemptsMax(1);
        // Should the connection drop without a goodbye, the broker itself sets the state to "0".
        mqtt.setWillTopic(topic("state"));
        mqtt.setWillMessage("0");
        mqtt.setWillQos(QoS.AT_LEAST_ONCE);
        mqtt.setWillRetain(true);
    }

    private String topic(String base) {
        String path = identifier + "/" + deviceId + "/" + base;
        return "state".equals(base) ? Broker.STATE_RELAY + path : "products/" + path;
    }

    /** Connects, subscribes, goes online (state "1", retained) and reports its address to the backend. */
    public synchronized void start() throws Exception {
        if (conn != null) return;
        CallbackConnection callbacks = mqtt.callbackConnection();
        BlockingConnection c = new BlockingConnection(new FutureConnection(callbacks));
        c.connect();
        c.subscribe(new Topic[]{new Topic("products/" + identifier + "/" + deviceId + "/#", QoS.AT_LEAST_ONCE)});
        conn = c;
        reader = new Thread(() -> read(c), "MirrorDevice " + identifier + "/" + deviceId);
        reader.setDaemon(true);
        reader.start();
        publish("state", "1", true);
        InetSocketAddress local = (InetSocketAddress) callbacks.transport().getLocalAddress();
        backend.device(deviceId).addProperty("lastKnownIp", local.getAddress().getHostAddress());
    }

    /** Goes offline cleanly: state "0" (retained), then disconnects. */
    public synchronized void stop() throws Exception {
        BlockingConnection c = conn;
        if (c == null) return;
        publish("state", "0", true);
        conn = null;
        c.disconnect();
        reader.join(1000);
    }

    /** Goes offline as a mirror losing power would: the socket closes and the broker sends the will ("0"). */
    public synchronized void goOffline() throws Exception {
        BlockingConnection c = conn;
        if (c == null) return;
        conn = null;
        c.kill();
        reader.join(1000);
    }

    private void read(BlockingConnection c) {
        while (conn == c) {
            try {
                Message m = c.receive(200, TimeUnit.MILLISECONDS);
                if (m == null) continue;
                String topic = m.getTopic();
                String body = new String(m.getPayload(), StandardCharsets.UTF_8);
                m.ack();
                String base = topic.substring(topic.lastIndexOf('/') + 1);
                values.put(base, body);
                if (base.equals("cmdDevice")) answer(body);
            } catch (Exception e) {
                if (conn == c) e.printStackTrace();
                return;
            }
        }
    }

    /** Commands are "key=value" pairs joined by ';'. Only the battery request is answered. */
    private void answer(String command) throws Exception {
        Map<String, String> f = new HashMap<>();
        for (String part : command.replace("ascii: ", "").split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) f.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
        }
        if ("set".equals(f.get("cmd")) && "batteryVoltage".equals(f.get("type"))) {
            // Retained: the app asks before it subscribes to nlBatteryVoltage (B2Fragment).
            publish("nlBatteryVoltage", String.format(Locale.ROOT, "%.2f", batteryVoltage), true);
        }
    }

    /** Publishes as the device on products/<sku>/<_id>/<base> ("state" goes to the $SYS state topic). */
    public void publish(String base, String value, boolean retained) throws Exception {
        BlockingConnection c = conn;
        if (c == null) throw new IllegalStateException("MirrorDevice not started");
        c.publish(topic(base), value.getBytes(StandardCharsets.UTF_8), QoS.AT_LEAST_ONCE, retained);
    }

    /** Publishes with the app's retain rule (all but cmdServer, rspServer, cmdDevice, rspDevice, ping, pong). */
    public void publish(String base, String value) throws Exception {
        publish(base, value, !NOT_RETAINED.contains(base));
    }

    /** The last payload seen on products/<sku>/<_id>/<base> (from the app, a retained value, or this device), or null. */
    public String value(String base) {
        return values.get(base);
    }

    public void setBatteryVoltage(double volts) {
        batteryVoltage = volts;
    }

    public double batteryVoltage() {
        return batteryVoltage;
    }
}
