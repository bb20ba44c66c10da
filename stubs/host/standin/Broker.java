// Stand-in for the app's MQTT broker: Debian's mosquitto on loopback (see the class comment).
package standin;

import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.Message;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * A stand-in for the app's MQTT broker, not part of the app: Debian's mosquitto 2
 * (/usr/sbin/mosquitto) on a free port of 127.0.0.1, anonymous, no persistence.
 *
 * mosquitto 2 refuses every client write to "$SYS/..." (only its own bridge notifications may go
 * there), whatever the ACL says, yet the app reads the mirror's online flag from
 * "$SYS/client/connection/<sku>/<_id>/state". The config therefore bridges the broker to itself:
 * a message a client publishes on {@link #STATE_RELAY}<sku>/<_id>/state comes back, retain flag
 * and all, on "$SYS/client/connection/<sku>/<_id>/state" (bridged messages skip that check).
 *
 * One broker per test JVM: start() hands back the running one.
 */
public final class Broker {

    /** Prefix a device publishes its state under; the self-bridge moves it to "$SYS/client/connection/". */
    public static final String STATE_RELAY = "sys/client/connection/";

    private static Broker running;

    private final Process process;
    private final int port;
    private final File dir;

    private Broker(Process process, int port, File dir) {
        this.process = process;
        this.port = port;
        this.dir = dir;
    }

    public static synchronized Broker start() throws Exception {
        if (running != null && running.process.isAlive()) return running;
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        File dir = Files.createTempDirectory("standin-mosquitto").toFile();
        File conf = new File(dir, "mosquitto.conf");
        File log = new File(dir, "mosquitto.log");
        String config = "listener " + port + " 127.0.0.1\n"
                + "allow_anonymous true\n"
                + "persistence false\n"
                // The self-bridge that relays device state into $SYS (see the class comment).
                + "connection standin-state-relay\n"
                + "address 127.0.0.1:" + port + "\n"
                + "restart_timeout 1\n"
                + "topic # in 1 $SYS/client/connection/ " + STATE_RELAY + "\n";
        Files.write(conf.toPath(), config.getBytes(StandardCharsets.UTF_8));
        Process p = new ProcessBuilder("/usr/sbin/mosquitto", "-c", conf.getPath())
                .redirectErrorStream(true).redirectOutput(log).start();
        Broker b = new Broker(p, port, dir);
        Runtime.getRuntime().addShutdownHook(new Thread(b::stop));
        try {
            b.awaitReady(log);
        } catch (Exception e) {
            b.stop();
            throw e;
        }
        running = b;
        return b;
    }

    /** Waits until the port accepts connections and a probe sent to the relay arrives under $SYS. */
    private void awaitReady(File log) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                throw new IOException("mosquitto did not start: " + new String(Files.readAllBytes(log.toPath())));
            }
            try {
                new Socket("127.0.0.1", port).close();
                break;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        MQTT mqtt = new MQTT();
        mqtt.setHost("127.0.0.1", port);
        mqtt.setConnectAttemptsMax(1);
        BlockingConnection c = mqtt.blockingConnection();
        c.connect();
        try {
            c.subscribe(new Topic[]{new Topic("$SYS/client/connection/standin/probe/state", QoS.AT_LEAST_ONCE)});
            while (System.currentTimeMillis() < deadline) {
                c.publish(STATE_RELAY + "standin/probe/state", new byte[]{'1'}, QoS.AT_LEAST_ONCE, false);
                Message m = c.receive(100, TimeUnit.MILLISECONDS);
                if (m != null) {
                    m.ack();
                    return;
                }
            }
            throw new IOException("mosquitto's state relay did not come up");
        } finally {
            c.disconnect();
        }
    }

    public int port() {
        return port;
    }

    /** The form the backend hands the app as publicMqttUrl. */
    public String url() {
        return "mqtt://127.0.0.1:" + port;
    }

    public void stop() {
        process.destroy();
        try {
            process.waitFor(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) f.delete();
        dir.delete();
        synchronized (Broker.class) {
            if (running == this) running = null;
        }
    }
}
