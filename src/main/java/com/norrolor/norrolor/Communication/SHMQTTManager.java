/*
 * Keeps one MQTT client per device, found by the device id that serves as the client's username,
 * and routes publishes, subscriptions and incoming messages through those clients. Topics come in
 * two shapes, products/sku/device/base and $SYS/client/connection/sku/device/base; the static
 * helpers build and split them, and the instance methods pick clients by the device id segment.
 * Each publish is queued and recorded as the topic's retained value, and every matching client
 * also hands it to the Bluetooth manager. Incoming messages that repeat a queued pair are dropped
 * as echoes, while all others go out on APIBus. connectForDevice has to run first for a device,
 * because publish and subscribe act only on clients that already exist; a publicUrl message moves
 * a client to a new broker host.
 */
package com.norrolor.norrolor.Communication;

import Tools.SHLog;

import android.content.Context;
import android.support.annotation.NonNull;

import com.norrolor.norrolor.models.Device;
import com.norrolor.norrolor.net.APIBus;
import com.norrolor.norrolor.net.MQTT;
import com.norrolor.norrolor.net.mqtt_events.MQTTConnect;
import com.norrolor.norrolor.net.mqtt_events.MQTTMessageReceived;
import com.norrolor.norrolor.net.mqtt_events.MQTTSubscribe;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SHMQTTManager {

    private String TAG = "SHMQTTManager";

    public static String NOTIFICATION_MQTT_CONNECTED = "mqtt_connected";
    public static String NOTIFICATION_MQTT_SUBSCRIBED = "mqtt_subscribed";
    public static String NOTIFICATION_MQTT_MESSAGE_RECEIVED = "mqtt_message_received";
    public static String NOTIFICATION_MQTT_UNSUBSCRIBED = "mqtt_unsubscribed";
    public static String NOTIFICATION_MQTT_DISCONNECTED = "mqtt_disconnected";
    /**
     * Base topics form the last segment of a full topic. The command, response, ping and pong ones
     * are the six that shouldRetain publishes without retain.
     */
    public static String BASE_TOPIC_COMMAND_SERVER = "cmdServer";
    public static String BASE_TOPIC_RESPONSE_SERVER = "rspServer";
    public static String BASE_TOPIC_COMMAND_DEVICE = "cmdDevice";
    public static String BASE_TOPIC_RESPONSE_DEVICE = "rspDevice";
    public static String BASE_TOPIC_PING = "ping";
    public static String BASE_TOPIC_PONG = "pong";
    public static String BASE_TOPIC_CLEAR_WIFI = "clearWiFiProfiles";
    public static String BASE_TOPIC_STATE = "state";

    public static String BASE_TOPIC_NL_BATTERY_VOLTAGE = "nlBatteryVoltage";
    public static String BASE_TOPIC_COLOR_TEMPERATURE = "colorTemperature";
    public static String BASE_TOPIC_BRIGHTNESS = "brightness";
    public static String BASE_TOPIC_DESIRED_BRIGHTNESS = "desiredBrightness";
    public static String BASE_TOPIC_AUTO_BRIGHTNESS = "autoBrightness";
    public static String BASE_TOPIC_ALARM = "alarm";
    public static String BASE_TOPIC_TIMER = "timer";
    public static String BASE_TOPIC_SWITCH = "switch";
    public static String BASE_TOPIC_DELAY = "delay";

    public static String BASE_TOPIC_LATEST_FIRMWARE_VERSION = "latestFirmwareVersion";
    public static String BASE_TOPIC_LATEST_FIRMWARE_URL = "latestFirmwareURL";
    public static String BASE_TOPIC_WHITE_LED_STATUS = "whiteLEDStatus";

    public static String BASE_TOPIC_BATTERY_STATE = "batteryState";
    public static String BASE_TOPIC_BATTERY_VOLTAGE = "batteryVoltage";
    public static String BASE_TOPIC_PROX_COUNTS = "proxCounts";
    public static String BASE_TOPIC_ALS_COUNTS = "alsCounts";
    public static String BASE_TOPIC_TEMPERATURE = "temperature";
    public static String BASE_TOPIC_CHARGER_STATUS = "chargerStatus";
    public static String BASE_TOPIC_CHARGE_CURRENT = "chargeCurrent";
    public static String BASE_TOPIC_CHARGING_IC_STATUS = "chargingICStatus";
    public static String BASE_TOPIC_DEVICE_STATE = "deviceState";
    public static String BASE_TOPIC_LOW_BAT_OPERATIONS = "lowBatOperations";
    public static String BASE_TOPIC_CHARGE_FAULTS = "chargeFaults";
    public static String BASE_TOPIC_LOG_OTA_UPDATE = "logOTAUpdate";


    public Context context;
    /**
     * The single shared manager, created lazily by sharedManager.
     */
    static SHMQTTManager instance;
    /**
     * Holds the last value seen for each full topic, whether it came from publish or from an
     * incoming message. subscribeToTopics replays it on the bus for a connected client.
     */
    private Map<String, String> retainedValues;
    /**
     * Holds the clients made by connectForDevice. allMQTTClients holds the same clients and is the
     * list that disconnection and publicUrl switching walk.
     */
    private List<MQTT> normalMQTTClients;
    private List<MQTT> proxyMQTTClients;
    private List<MQTT> allMQTTClients;
    private List<String> normalSubscribedTopics;
    private List<String> proxySubscribedTopics;
    private List<String> allSubscribeTopics;
    /**
     * Each published topic/payload pair waits here until the broker sends the same pair back.
     * messageRecieved then drops that echo instead of posting it.
     */
    private List<Map<String, String>> queuedMessages;
    /**
     * Topics listed here are cleared for a client once that client connects.
     */
    private List<String> ignoredTopics;

    /**
     * The first call builds and initialises the instance. Every call replaces its context with the
     * one given, so new clients and Bluetooth sends use the most recent caller's context.
     */
    public static SHMQTTManager sharedManager(@NonNull Context context){

        if (instance == null){
            instance = new SHMQTTManager();
            instance.init();
        }
        instance.context = context;
        return instance;
    }

    private void init() {
        // Written on the main thread while publish walks it on an MQTT thread.
        normalMQTTClients = new CopyOnWriteArrayList<>();
        proxyMQTTClients = new ArrayList<>();
        allMQTTClients = new ArrayList<>();
        normalSubscribedTopics = new ArrayList<>();
        proxySubscribedTopics = new ArrayList<>();
        allSubscribeTopics = new ArrayList<>();
        queuedMessages = new ArrayList<>();
        retainedValues = new HashMap<>();
        ignoredTopics = new ArrayList<>();
    }

    private void synchronize() {
    }

    public void connectForDevice(final Device device){
        URI url;
        // When the device has no public URL, a fixed default broker host and port are used.
        if (device.getPublicMqttUrl() != null) {
            url = device.getPublicMqttUrl();
        } else {
            url = URI.create("mqtt://iot.broker.example:1883");
        }

        MQTT client = null;
        MQTT created = null;

        // Looks for an existing client by username, which is the device id. If several match, the
        // last one wins.
        for (MQTT item : normalMQTTClients){
            if (item.getClientUsername().equals(device.getId())){
                client = item;
            }
        }

        // A new client's username is the device id, which is how publish, subscribe and disconnect
        // find it later. Its incoming messages go to messageRecieved.
        if (client == null) {
            client = new MQTT(context, device.getId());
            client.setHostAndPort(url.getHost(), url.getPort());
            client.setUsername(device.getId());
            client.setEventHandler(new MQTT.MQTTEvent() {
                @Override
                public void disconnected() {

                }

                @Override
                public void messageReceived(MQTTMessageReceived message) {
                    SHMQTTManager.this.messageRecieved(message);
                }
            });
            created = client;
            normalMQTTClients.add(client);
            allMQTTClients.add(client);
        }

        // A client that is already connected reports success at once. Otherwise the handler below
        // reports it when the connection comes up.
        if (client != null && client.isConnected()) {
            APIBus.getInstance().post(new MQTTConnect.Success(device.getId()));
        }
        else {
            SHLog.i(TAG, String.format("Connection for device: %s as client: %s", device.getId(), client.getClientId()));
            // On connect the handler posts success and subscribes to this device's publicUrl topic
            // so a broker move can be followed. It then clears the ignored topics for this client.
            client.setConnectionHandler(new MQTT.MQTTConnected() {
                @Override
                public void connected() {
                    APIBus.getInstance().post(new MQTTConnect.Success(device.getId()));

                    // subscribeToTopic passes isNew as true, so the tracked subscription lists
                    // then hold only this publicUrl topic.
                    SHMQTTManager.this.subscribeToTopic(SHMQTTManager.productTopic("publicUrl", device.getClientId()));

                    List<String> topicsToRemove = new ArrayList<String>();
                    for (String topic : ignoredTopics) {
                        // For client id s1/d9, both products/s1/d9/alarm and
                        // $SYS/client/connection/s1/d9/state match and are removed.
                        if (SHMQTTManager.clientIdFromFullTopic(topic).equals(device.getClientId())) {
                            topicsToRemove.add(topic);
                        }
                    }
                    ignoredTopics.removeAll(topicsToRemove);
                }
            });
        }
        // Connected only once the handler is set: on a fast link the connection is up before it.
        if (created != null) created.connect(device);
    }

    /**
     * True only when a client for the device exists and reports itself connected.
     */
    public boolean isConnectedForDevice(Device device) {
        for (MQTT item : normalMQTTClients){
            if (item.getUsername().equals(device.getId()) && item.isConnected()){
                return true;
            }
        }
        return false;
    }

    public void disconnectForDevice(Device device) {

        if (allMQTTClients.size() > 0) {
            // Walking from the end keeps index-based removal from skipping the next element.
            // Clients are matched by a username equal to the device id.
            for (int i = allMQTTClients.size() - 1; i >= 0; i--) {
                MQTT client = allMQTTClients.get(i);
                if (client.getUsername().equals(device.getId())) {
                    SHLog.i(TAG, String.format("Disconnecting client: %s", client.getClientId()));
                    client.disconnect();
                    allMQTTClients.remove(i);
                    normalMQTTClients.remove(client);
                    allMQTTClients.remove(client);
                }
            }

            // Topic pruning sits inside the client-count check, so with no clients nothing is
            // pruned. A tracked topic is dropped when its device id segment equals the device's
            // id.
            if (allSubscribeTopics.size() > 0) {
                for (int i = allSubscribeTopics.size() - 1; i >= 0; i--) {
                    String topic = allSubscribeTopics.get(i);
                    if (SHMQTTManager.deviceIdFromFullTopic(topic).equals(device.getId())) {
                        allSubscribeTopics.remove(topic);
                    }
                }
            }
        }
    }

    public void disconnectAllDevices() {
        // Every client is disconnected before the lists are cleared. retainedValues,
        // queuedMessages and ignoredTopics are kept, so a later subscription can still replay a
        // retained value.
        if (allMQTTClients.size() > 0) {
            for (int i = allMQTTClients.size() - 1; i >= 0; i--) {
                MQTT client = allMQTTClients.get(i);
                SHLog.i(TAG, String.format("Disconnecting client: %s", client.getClientId()));
                client.disconnect();
            }

            normalMQTTClients.clear();
            allMQTTClients.clear();
            normalSubscribedTopics.clear();
            allSubscribeTopics.clear();
        }
    }

    public void publish(boolean value, String topic){
        // Booleans go out as 1 or 0, ints as decimal text and floats through Float.toString, so
        // 0.5f becomes 0.5. The clientId overloads first build the topic with fullTopic.
        String stringValue = (value) ? "1" : "0";
        this.publish(stringValue, topic);
    }

    public void publish(boolean value, String clientId, String baseTopic){
        String topic = fullTopic(baseTopic, clientId);
        this.publish(value, topic);
    }

    public void publish(int value, String topic){
        String stringValue = Integer.toString(value);
        this.publish(stringValue, topic);
    }

    public void publish(int value, String clientId, String baseTopic){
        String topic = fullTopic(baseTopic, clientId);
        this.publish(value, topic);
    }

    public void publish(float value, String topic){
        String stringValue = Float.toString(value);
        this.publish(stringValue, topic);
    }

    public void publish(float value, String clientId, String baseTopic){
        String topic = fullTopic(baseTopic, clientId);
        this.publish(value, topic);
    }

    /**
     * Precondition: topic must be a full topic whose device id can be parsed.
     */
    public void publish(String value, String topic) {

        Map<String, String> dict = new HashMap<>();
        dict.put("topic", topic);
        dict.put("payload", value);
        // The pair is queued and retained before any client is checked. Even with no matching
        // client the value is remembered, and a later echo of the same pair is still filtered.
        queuedMessages.add(dict);
        retainedValues.put(topic, value);

        String deviceId = SHMQTTManager.deviceIdFromFullTopic(topic);

        for (MQTT item : normalMQTTClients) {
            if (item.getUsername().equals(deviceId)  ) {
                SHLog.i(TAG, String.format("Publishing value: %s to topic: %s", value, topic));

                // Each matching client also sends the value over Bluetooth with the client id and
                // topic. This happens before the MQTT publish, whose retain flag comes from
                // shouldRetain.
                SHBluetoothManager.sharedManager(context).sendMessage(value, SHMQTTManager.clientIdFromFullTopic(topic), null, topic);

                item.publish(topic, value, shouldRetain(topic));
            }
        }
    }

    public void subscribeToTopic(String topic){
        List<String> topics = new ArrayList<>();
        topics.add(topic);
        this.subscribeToTopics(topics);
    }

    public void subscribeToTopics(List<String> topics){
        this.subscribeToTopics(topics, true);
    }

    /**
     * For each topic, every client whose username equals the topic's device id gets a fresh
     * subscription handler, which replaces the previous one, and then subscribes.
     */
    public void subscribeToTopics(List<String> topics, boolean isNew){
        for (String topic : topics){
            String deviceId = SHMQTTManager.deviceIdFromFullTopic(topic);

            for (MQTT item : normalMQTTClients){
                if (item.getClientUsername().equals(deviceId)){
                    SHLog.i(TAG, String.format("Subscribing to topic: %s", topic));
                    item.setSubscriptionHandler(new MQTT.MQTTSubscribed() {
                        @Override
                        public void subscribed() {
                            APIBus.getInstance().post(new MQTTSubscribe.Success(new byte[]{1}));
                        }
                    });
                    item.subscribe(topic);

                    // When the client is connected and a retained value exists for the topic, that
                    // value is posted on the bus at once. A new subscriber therefore sees the last
                    // known state without waiting for the broker.
                    String value = retainedValues.get(topic);
                    if (item.isConnected() && value != null) {
                        APIBus.getInstance().post(new MQTTMessageReceived(topic, value));
                    }
                }
            }

            // With isNew, the tracked lists are replaced by the whole argument rather than
            // appended to. After subscribing to [a, b] they hold exactly [a, b] and earlier topics
            // are forgotten; doing this inside the loop gives the same result on every pass.
            if (isNew) {
                allSubscribeTopics.clear();
                allSubscribeTopics.addAll(topics);
                normalSubscribedTopics.clear();
                normalSubscribedTopics.addAll(topics);
            }
        }
    }

    /**
     * Removing before adding keeps a single copy of the topic and moves it to the end.
     */
    private void ignoreNestMessageForTopic(String topic) {
        ignoredTopics.remove(topic);
        ignoredTopics.add(topic);
    }

    public void unsubscribeFromTopics(String topic){
        List<String> topics = new ArrayList<>();
        topics.add(topic);
        this.unsubscribeFromTopics(topics);
    }

    /**
     * Unsubscribes each topic from its device's clients, then clears both tracked lists whatever
     * topics were named.
     */
    public void unsubscribeFromTopics(List<String> topics) {
        for (String topic : topics){
            String deviceId = SHMQTTManager.deviceIdFromFullTopic(topic);

            for (MQTT item : normalMQTTClients){
                if (item.getUsername().equals(deviceId)){
                    SHLog.i(TAG, String.format("Unsubscribing from topic: %s", topic));
                    item.setUnSubscriptionHandler(new MQTT.MQTTUnsubscribed() {
                        @Override
                        public void unsubscribed() {
                            // Posts the same MQTTSubscribe.Success event type that subscribing
                            // posts.
                            APIBus.getInstance().post(new MQTTSubscribe.Success(new byte[]{1}));
                        }
                    });
                    item.unsubscribe(topic);
                }
            }
        }

        normalSubscribedTopics.clear();
        allSubscribeTopics.clear();
    }

    /**
     * Called from the event handler that connectForDevice attaches to each new client.
     */
    private void messageRecieved(final MQTTMessageReceived message) {
        SHLog.i(TAG, String.format("Value received: %s for topic: %s", message.getBody(), message.getTopic()));

        String clientId = SHMQTTManager.clientIdFromFullTopic(message.getTopic());
        String deviceId = SHMQTTManager.deviceIdFromFullTopic(message.getTopic());

        // Stored before the echo check, so even an echo that gets dropped updates the retained
        // value.
        retainedValues.put(message.getTopic(), message.getBody());

        List<Map<String, String>> messagesToRemove = new ArrayList<>();

        // Collects every queued entry with the same topic and payload. Publishing 1 to
        // products/s1/d9/switch queues that pair; when the broker returns 1 the entry is dropped
        // and nothing is posted, while a later 0 from the device finds no match and is posted.
        for (int i = queuedMessages.size() - 1; i >= 0; i--) {
            Map<String, String> dict = queuedMessages.get(i);
            if (dict.get("topic").equals(message.getTopic()) && dict.get("payload").equals(message.getBody())) {
                messagesToRemove.add(dict);
            }
        }

        // A match means the message is this app's own publish coming back, so it is not forwarded
        // on the bus.
        if (messagesToRemove.size() > 0) {
            queuedMessages.removeAll(messagesToRemove);
            ignoredTopics.removeAll(messagesToRemove);
        } else {
            SHMQTTManager.userInfoForClientId(SHMQTTManager.clientIdFromFullTopic(message.getTopic()), SHMQTTManager.deviceIdFromFullTopic(message.getTopic()));
            APIBus.getInstance().post(new MQTTMessageReceived(message.getTopic(), message.getBody()));
        }

        // switch url if necessary
        if (SHMQTTManager.baseTopicFromFullTopic(message.getTopic()).equals("publicUrl")) {
            // When a publicUrl message names a host other than the one a client of this device
            // uses, that client moves to the new URL and reconnects. Its handler reposts success
            // and resubscribes to normalSubscribedTopics.
            for (final MQTT item : allMQTTClients) {
                // Precondition: the body must be a URI string, since URI.create throws on
                // malformed input. The body is parsed again for each client.
                URI url = URI.create(message.getBody());
                String host = url.getHost();
                if (item.getUsername().equals(deviceId) && !item.getHost().equals(host)) {
                    final Map<String, String> info = SHMQTTManager.userInfoForClientId(clientId, deviceId);
                    item.setConnectionHandler(new MQTT.MQTTConnected() {
                        @Override
                        public void connected() {
                            APIBus.getInstance().post(new MQTTConnect.Success(info.get("deviceId")));
                            // A copy: subscribeToTopics replaces normalSubscribedTopics as it goes.
                            SHMQTTManager.this.subscribeToTopics(new ArrayList<>(SHMQTTManager.this.normalSubscribedTopics));
                        }
                    });
                    item.setHostAndPort(host, url.getPort());
                    // The reconnect is handed a Device that carries only the id.
                    Device device = new Device();
                    device.setId(deviceId);
                    item.connect(device);
                }
            }
        }
    }




    /**
     * Client ids join the SKU and device id with a slash, so s1 and d9 give s1/d9. The parsers
     * below expect exactly one slash.
     */
    public static String clientIdWithSku(String skuId, String deviceId){
        return String.format("%s/%s", skuId, deviceId);
    }

    /**
     * Returns null unless the id splits into exactly two parts. d9 and a/b/c give null, and so
     * does s1/, because split drops the trailing empty part.
     */
    public static String skuIdFromClient(String client){
        String[] components = client.split("/");
        if (components.length == 2){
            return components[0];
        }
        else {
            return null;
        }
    }

    public static String deviceIdFromClient(String client){
        String[] components = client.split("/");
        if (components.length == 2){
            return components[1];
        }
        else {
            return null;
        }
    }

    public static String deviceIdFromFullTopic(String topic){
        String client = SHMQTTManager.clientIdFromFullTopic(topic);
        return SHMQTTManager.deviceIdFromClient(client);
    }

    /**
     * Builds products/clientId/base: client s1/d9 with base brightness gives
     * products/s1/d9/brightness, which has four segments.
     */
    public static String productTopic(String baseTopic, String clientId){
        return String.format("products/%s/%s", clientId, baseTopic);
    }
    /**
     * Client s1/d9 with base state gives $SYS/client/connection/s1/d9/state, which has six
     * segments.
     */
    public static String systemTopic(String baseTopic, String clientId){
        return String.format("$SYS/client/connection/%s/%s", clientId, baseTopic);
    }

    /**
     * Only the state base topic uses the system path; every other base topic uses the product
     * path.
     */
    public static String fullTopic(String baseTopic, String clientId){
        if (baseTopic.equals(SHMQTTManager.BASE_TOPIC_STATE)){
            return SHMQTTManager.systemTopic(baseTopic, clientId);
        }
        else {
            return SHMQTTManager.productTopic(baseTopic, clientId);
        }
    }

    /**
     * Reverses both topic shapes: products/s1/d9/brightness and $SYS/client/connection/s1/d9/state
     * both yield s1/d9. Any other segment count or prefix yields null, which deviceIdFromFullTopic
     * cannot split, so topics passed in must have one of these shapes.
     */
    public static String clientIdFromFullTopic(String fullTopic){
        String[] components = fullTopic.split("/");
        if (components.length == 4 && components[0].equals("products")){
            return SHMQTTManager.clientIdWithSku(components[1], components[2]);
        }
        else if (components.length == 6 && components[0].equals("$SYS")){
            return SHMQTTManager.clientIdWithSku(components[3], components[4]);
        }
        else {
            return null;
        }
    }

    /**
     * Returns the last segment of either shape, such as brightness, and null for anything else.
     */
    public static String baseTopicFromFullTopic(String fullTopic){
        String[] components = fullTopic.split("/");
        if (components.length == 4 && components[0].equals("products")){
            return components[3];
        }
        else if (components.length == 6 && components[0].equals("$SYS")){
            return components[5];
        }
        else {
            return null;
        }
    }


    /**
     * Puts the two ids under the keys clientId and deviceId. The publicUrl handler reads deviceId
     * back from this map.
     */
    public static Map<String, String> userInfoForClientId(String clientId, String deviceId){
        Map<String, String> dict= new HashMap<>();
        dict.put("clientId", clientId);
        dict.put("deviceId", deviceId);
        return dict;
    }

    /**
     * Command, response, ping and pong topics are sent without retain, so products/s1/d9/ping
     * gives false. Every other base topic is retained, as is a topic that does not parse, because
     * each equals check against null is false.
     */
    public static boolean shouldRetain(@NonNull String fullTopic) {
        String topic = SHMQTTManager.baseTopicFromFullTopic(fullTopic);

        return !SHMQTTManager.BASE_TOPIC_COMMAND_SERVER.equals(topic)
                && !SHMQTTManager.BASE_TOPIC_RESPONSE_SERVER.equals(topic)
                && !SHMQTTManager.BASE_TOPIC_PING.equals(topic)
                && !SHMQTTManager.BASE_TOPIC_PONG.equals(topic)
                && !SHMQTTManager.BASE_TOPIC_COMMAND_DEVICE.equals(topic)
                && !SHMQTTManager.BASE_TOPIC_RESPONSE_DEVICE.equals(topic);
    }
}
