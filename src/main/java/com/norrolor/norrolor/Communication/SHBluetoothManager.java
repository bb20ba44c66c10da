/*
 * Finds, connects to and talks with BLE peripherals through one shared instance. Scans start from
 * advertised service UUIDs or from the SKUs of known client ids, and each scan hit either
 * reconnects a known SHPeripheralRecord or creates a new record with its own GATT connection. The
 * GATT callback then runs a fixed order: connect, discover services, assign characteristics to the
 * record and enable RX notifications, and, once that descriptor write completes, stop scanning,
 * post BluetoothConnected and send "<CMD&SYNC>" over TX. Outgoing text is chunked through the
 * record's write buffer, and incoming RX notifications are reassembled in its read buffer and
 * parsed into events posted on APIBus. A disconnect of an unprovisioned record with a clientId
 * starts a ten-second removal timer on the main-thread handler, keyed by the record, and two
 * static tables translate between characteristic UUID strings and base topic strings.
 */
package com.norrolor.norrolor.Communication;

import Tools.BluetoothUuid;
import Tools.SHLog;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.ArrayMap;
import android.util.SparseArray;

import com.norrolor.norrolor.models.BLEConstants;
import com.norrolor.norrolor.models.Network;
import com.norrolor.norrolor.models.SHAnalytics;
import com.norrolor.norrolor.net.APIBus;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps all BLE state in one instance: the scan callbacks, the records and the handler are fields,
 * so every public call acts on the same set of connections.
 */
public class SHBluetoothManager {
    /**
     * Only read on the pre-Lollipop path, where it blocks a second startLeScan while one is
     * running; the Lollipop path restarts its scan instead.
     */
    private boolean isScanning;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;

    private static SHBluetoothManager instance;

    private Context mContext;

    /**
     * One record per device this manager has connected to or is connecting to, looked up by
     * device, clientId or deviceId; each lookup returns the first match.
     */
    private List<SHPeripheralRecord> peripheralRecords;
    /**
     * Client ids whose SKU selects an identification UUID in scanForPeripherals;
     * confirmDisconnection removes a record's id from here.
     */
    private List<String> clientIds;
    /**
     * Advertised service UUID strings, each held at most once, ordered by latest request; a
     * non-empty list lets scanForPeripherals start a scan.
     */
    private List<String> advertisementIds;

    /**
     * Messages that found no peripheral with a usable characteristic, each a map with keys
     * message, uuid and clientId, holding at most one entry per clientId and uuid pair.
     */
    private List<Map<String, String>> queuedMessages;

    /**
     * Callback of the current pre-Lollipop scan, kept so stopLeScan receives the same instance
     * that startLeScan got.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    /**
     * Callback of the current Lollipop scan; each start stops the old one before replacing it.
     */
    private ScanCallback mScanCallback;

    /**
     * Turns on the detailed logging of discovered characteristics and updated values.
     */
    private static final boolean LOG_BLUETOOTH_VERBOSE = true;

    // client characteristic configuration descriptor
    private static final String UUID_CONFIG_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Built by connectWithAdvertisementUUIDString with a single filter for the latest UUID, so a
     * Lollipop scan reports only devices advertising that service.
     */
    private List<ScanFilter> filters;
    /**
     * Low-latency scan mode, set once in init on Lollipop and later.
     */
    private ScanSettings settings;

    private final String TAG = "BluetoothConnectionHandler";
    private final String TAGBLE = "[bluetooth]";

    /**
     * Main-looper handler holding the delayed removals; each removal is posted with its record as
     * the token so it can be cancelled for that record alone.
     */
    private Handler handler;
    /**
     * Holds the most recently scheduled removal; cancelling goes by record token, not through this
     * field.
     */
    private Runnable confirmDisconnectionRunnable;

    /**
     * Provisioning service of whichever gatt was last handled in onServicesDiscovered or
     * onDescriptorWrite; one field shared by all peripherals.
     */
    private BluetoothGattService service;
    /**
     * Single-entry array for the pre-Lollipop path, where leScanCallback compares advertised
     * service UUIDs with its first element.
     */
    private UUID[] uuids;

    /**
     * Set in init on Lollipop and later and null on older versions, where the adapter's own LE
     * scan is used.
     */
    private BluetoothLeScanner mLEScanner;

    /**
     * Maps a characteristic UUID string to a base topic. topicMap below holds the exact inverse of
     * each pair, so an entry added or removed here must be changed there too.
     */
    private static final Map<String, String> characteristicMap = new HashMap<>();
    static {
        characteristicMap.put(BLEConstants.CHARACTERISTIC_UUID_COLOR_TEMPERATURE, SHMQTTManager.BASE_TOPIC_COLOR_TEMPERATURE);
        characteristicMap.put(BLEConstants.CHARACTERISTIC_UUID_BRIGHTNESS, SHMQTTManager.BASE_TOPIC_BRIGHTNESS);
        characteristicMap.put(BLEConstants.CHARACTERISTIC_UUID_SWITCH, SHMQTTManager.BASE_TOPIC_SWITCH);
        characteristicMap.put(BLEConstants.CHARACTERISTIC_UUID_ALARM, SHMQTTManager.BASE_TOPIC_ALARM);
        characteristicMap.put(BLEConstants.CHARACTERISTIC_UUID_AUTO_BRIGHTNESS, SHMQTTManager.BASE_TOPIC_AUTO_BRIGHTNESS);
        characteristicMap.put(BLEConstants.CHARACTERISTIC_UUID_DELAY, SHMQTTManager.BASE_TOPIC_DELAY);
        characteristicMap.put(BLEConstants.CHARACTERISTIC_UUID_TIMER, SHMQTTManager.BASE_TOPIC_TIMER);
        characteristicMap.put(BLEConstants.CHARACTERISTIC_UUID_RSP_SERVER, SHMQTTManager.BASE_TOPIC_RESPONSE_SERVER);
        characteristicMap.put(BLEConstants.CHARACTERISTIC_UUID_CMD_DEVICE, SHMQTTManager.BASE_TOPIC_COMMAND_DEVICE);
        characteristicMap.put(BLEConstants.CHARACTERISTIC_UUID_PING, SHMQTTManager.BASE_TOPIC_PING);
        characteristicMap.put(BLEConstants.CHARACTERISTIC_UUID_CLEAR_WIFI_PROFILES, SHMQTTManager.BASE_TOPIC_CLEAR_WIFI);
        characteristicMap.put(BLEConstants.CHARACTERISTIC_UUID_LATEST_FIRMWARE_VERSION, SHMQTTManager.BASE_TOPIC_LATEST_FIRMWARE_VERSION);
        characteristicMap.put(BLEConstants.CHARACTERISTIC_UUID_LATEST_FIRMWARE_URL, SHMQTTManager.BASE_TOPIC_LATEST_FIRMWARE_URL);
        characteristicMap.put(BLEConstants.CHARACTERISTIC_UUID_DESIRED_BRIGHTNESS, SHMQTTManager.BASE_TOPIC_DESIRED_BRIGHTNESS);
        characteristicMap.put(BLEConstants.CHARACTERISTIC_UUID_WHITE_LED_STATUS, SHMQTTManager.BASE_TOPIC_WHITE_LED_STATUS);
        characteristicMap.put(BLEConstants.CHARACTERISTIC_UUID_BATTERY_STATE, SHMQTTManager.BASE_TOPIC_BATTERY_STATE);
        characteristicMap.put(BLEConstants.CHARACTERISTIC_UUID_BATTERY_VOLTAGE, SHMQTTManager.BASE_TOPIC_BATTERY_VOLTAGE);
        characteristicMap.put(BLEConstants.CHARACTERISTIC_UUID_PROX_COUNTS, SHMQTTManager.BASE_TOPIC_PROX_COUNTS);
        characteristicMap.put(BLEConstants.CHARACTERISTIC_UUID_ALS_COUNTS, SHMQTTManager.BASE_TOPIC_ALS_COUNTS);
        characteristicMap.put(BLEConstants.CHARACTERISTIC_UUID_TEMPERATURE, SHMQTTManager.BASE_TOPIC_TEMPERATURE);
        characteristicMap.put(BLEConstants.CHARACTERISTIC_UUID_CMD_SERVER, SHMQTTManager.BASE_TOPIC_COMMAND_SERVER);
        characteristicMap.put(BLEConstants.CHARACTERISTIC_UUID_RSP_DEVICE, SHMQTTManager.BASE_TOPIC_RESPONSE_DEVICE);
        characteristicMap.put(BLEConstants.CHARACTERISTIC_UUID_PONG, SHMQTTManager.BASE_TOPIC_PONG);
        characteristicMap.put(BLEConstants.CHARACTERISTIC_UUID_CHARGER_STATUS, SHMQTTManager.BASE_TOPIC_CHARGER_STATUS);
        characteristicMap.put(BLEConstants.CHARACTERISTIC_UUID_CHARGE_CURRENT, SHMQTTManager.BASE_TOPIC_CHARGE_CURRENT);
        characteristicMap.put(BLEConstants.CHARACTERISTIC_UUID_CHARGING_IC_STATUS, SHMQTTManager.BASE_TOPIC_CHARGING_IC_STATUS);
        characteristicMap.put(BLEConstants.CHARACTERISTIC_UUID_DEVICE_STATE, SHMQTTManager.BASE_TOPIC_DEVICE_STATE);
        characteristicMap.put(BLEConstants.CHARACTERISTIC_UUID_LOW_BAT_OPERATIONS, SHMQTTManager.BASE_TOPIC_LOW_BAT_OPERATIONS);
        characteristicMap.put(BLEConstants.CHARACTERISTIC_UUID_CHARGE_FAULTS, SHMQTTManager.BASE_TOPIC_CHARGE_FAULTS);
        characteristicMap.put(BLEConstants.CHARACTERISTIC_UUID_LOG_OTA_UPDATE, SHMQTTManager.BASE_TOPIC_LOG_OTA_UPDATE);
        characteristicMap.put(BLEConstants.CHARACTERISTIC_UUID_NL_BATTERY_VOLTAGE, SHMQTTManager.BASE_TOPIC_NL_BATTERY_VOLTAGE);
    }

    /**
     * Inverse of characteristicMap, from base topic to characteristic UUID string; a topic missing
     * here makes uuidStringForBaseTopic return null.
     */
    private static final Map<String, String> topicMap = new HashMap<>();
    static {
        topicMap.put(SHMQTTManager.BASE_TOPIC_COLOR_TEMPERATURE, BLEConstants.CHARACTERISTIC_UUID_COLOR_TEMPERATURE);
        topicMap.put(SHMQTTManager.BASE_TOPIC_BRIGHTNESS, BLEConstants.CHARACTERISTIC_UUID_BRIGHTNESS);
        topicMap.put(SHMQTTManager.BASE_TOPIC_SWITCH, BLEConstants.CHARACTERISTIC_UUID_SWITCH);
        topicMap.put(SHMQTTManager.BASE_TOPIC_ALARM, BLEConstants.CHARACTERISTIC_UUID_ALARM);
        topicMap.put(SHMQTTManager.BASE_TOPIC_AUTO_BRIGHTNESS, BLEConstants.CHARACTERISTIC_UUID_AUTO_BRIGHTNESS);
        topicMap.put(SHMQTTManager.BASE_TOPIC_DELAY, BLEConstants.CHARACTERISTIC_UUID_DELAY);
        topicMap.put(SHMQTTManager.BASE_TOPIC_TIMER, BLEConstants.CHARACTERISTIC_UUID_TIMER);
        topicMap.put(SHMQTTManager.BASE_TOPIC_RESPONSE_SERVER, BLEConstants.CHARACTERISTIC_UUID_RSP_SERVER);
        topicMap.put(SHMQTTManager.BASE_TOPIC_COMMAND_DEVICE, BLEConstants.CHARACTERISTIC_UUID_CMD_DEVICE);
        topicMap.put(SHMQTTManager.BASE_TOPIC_PING, BLEConstants.CHARACTERISTIC_UUID_PING);
        topicMap.put(SHMQTTManager.BASE_TOPIC_CLEAR_WIFI, BLEConstants.CHARACTERISTIC_UUID_CLEAR_WIFI_PROFILES);
        topicMap.put(SHMQTTManager.BASE_TOPIC_LATEST_FIRMWARE_VERSION, BLEConstants.CHARACTERISTIC_UUID_LATEST_FIRMWARE_VERSION);
        topicMap.put(SHMQTTManager.BASE_TOPIC_LATEST_FIRMWARE_URL, BLEConstants.CHARACTERISTIC_UUID_LATEST_FIRMWARE_URL);
        topicMap.put(SHMQTTManager.BASE_TOPIC_DESIRED_BRIGHTNESS, BLEConstants.CHARACTERISTIC_UUID_DESIRED_BRIGHTNESS);
        topicMap.put(SHMQTTManager.BASE_TOPIC_WHITE_LED_STATUS, BLEConstants.CHARACTERISTIC_UUID_WHITE_LED_STATUS);
        topicMap.put(SHMQTTManager.BASE_TOPIC_BATTERY_STATE, BLEConstants.CHARACTERISTIC_UUID_BATTERY_STATE);
        topicMap.put(SHMQTTManager.BASE_TOPIC_BATTERY_VOLTAGE, BLEConstants.CHARACTERISTIC_UUID_BATTERY_VOLTAGE);
        topicMap.put(SHMQTTManager.BASE_TOPIC_PROX_COUNTS, BLEConstants.CHARACTERISTIC_UUID_PROX_COUNTS);
        topicMap.put(SHMQTTManager.BASE_TOPIC_ALS_COUNTS, BLEConstants.CHARACTERISTIC_UUID_ALS_COUNTS);
        topicMap.put(SHMQTTManager.BASE_TOPIC_TEMPERATURE, BLEConstants.CHARACTERISTIC_UUID_TEMPERATURE);
        topicMap.put(SHMQTTManager.BASE_TOPIC_COMMAND_SERVER, BLEConstants.CHARACTERISTIC_UUID_CMD_SERVER);
        topicMap.put(SHMQTTManager.BASE_TOPIC_RESPONSE_DEVICE, BLEConstants.CHARACTERISTIC_UUID_RSP_DEVICE);
        topicMap.put(SHMQTTManager.BASE_TOPIC_PONG, BLEConstants.CHARACTERISTIC_UUID_PONG);
        topicMap.put(SHMQTTManager.BASE_TOPIC_CHARGER_STATUS, BLEConstants.CHARACTERISTIC_UUID_CHARGER_STATUS);
        topicMap.put(SHMQTTManager.BASE_TOPIC_CHARGE_CURRENT, BLEConstants.CHARACTERISTIC_UUID_CHARGE_CURRENT);
        topicMap.put(SHMQTTManager.BASE_TOPIC_CHARGING_IC_STATUS, BLEConstants.CHARACTERISTIC_UUID_CHARGING_IC_STATUS);
        topicMap.put(SHMQTTManager.BASE_TOPIC_DEVICE_STATE, BLEConstants.CHARACTERISTIC_UUID_DEVICE_STATE);
        topicMap.put(SHMQTTManager.BASE_TOPIC_LOW_BAT_OPERATIONS, BLEConstants.CHARACTERISTIC_UUID_LOW_BAT_OPERATIONS);
        topicMap.put(SHMQTTManager.BASE_TOPIC_CHARGE_FAULTS, BLEConstants.CHARACTERISTIC_UUID_CHARGE_FAULTS);
        topicMap.put(SHMQTTManager.BASE_TOPIC_LOG_OTA_UPDATE, BLEConstants.CHARACTERISTIC_UUID_LOG_OTA_UPDATE);
        topicMap.put(SHMQTTManager.BASE_TOPIC_NL_BATTERY_VOLTAGE, BLEConstants.CHARACTERISTIC_UUID_NL_BATTERY_VOLTAGE);
    }

    /**
     * Lazily creates the single instance and initialises it with the first context. Every call
     * then replaces mContext, so connectGatt and the Activity cast in the pre-Lollipop scan
     * callback use the latest context passed, which on that path must be an Activity.
     */
    public static SHBluetoothManager sharedManager(@NonNull Context context) {
        if (instance == null) {
            instance = new SHBluetoothManager();
            instance.init(context);
        }
        instance.mContext = context;
        return instance;
    }

    public static boolean isBluetoothAvailable() {
        // true if ability exists on device and it is turned on
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled());
    }

    /**
     * Must run before any other instance method. It creates the collections and the handler,
     * fetches the adapter and, on Lollipop and later, the LE scanner and scan settings.
     */
    private void init(Context context) {
        // Written on the main thread while GATT callbacks walk it on a binder thread.
        peripheralRecords = new CopyOnWriteArrayList<>();
        clientIds = new ArrayList<>();
        advertisementIds = new ArrayList<>();
        queuedMessages = new ArrayList<>();
        handler = new Handler(Looper.getMainLooper()); // also when first used from an MQTT thread
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mLEScanner = bluetoothAdapter.getBluetoothLeScanner();
            settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
        }
    }

    /**
     * Returns the adapter's state constant, such as STATE_ON or STATE_OFF. A missing adapter is
     * fetched again through mContext, so sharedManager must have been called first.
     */
    public int bluetoothState() {
        if (bluetoothAdapter == null) {
            bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        return bluetoothAdapter.getState();
    }

    /**
     * Matches by address (BluetoothDevice.equals), so a connection made with another instance of
     * the same device, e.g. from a later scan, finds the record too.
     */
    private SHPeripheralRecord recordForPeripheral(@NonNull BluetoothDevice peripheral){
        // Null when no record holds the device, so callers must check the result before using it.
        SHPeripheralRecord returnRecord = null;
        for(SHPeripheralRecord record : peripheralRecords) {
            if (record.peripheral.equals(peripheral)) {
                returnRecord = record;
                break;
            }
        }
        return returnRecord;
    }

    /**
     * Returns the first record whose clientId equals the argument, skipping records that have no
     * clientId, or null if none matches.
     */
    public SHPeripheralRecord recordWithClientId(@NonNull String clientId) {
        SHPeripheralRecord returnRecord = null;
        for(SHPeripheralRecord record : peripheralRecords) {
            if (record.getClientId() != null && record.getClientId().equals(clientId)) {
                returnRecord = record;
                break;
            }
        }
        return returnRecord;
    }

    /**
     * Registers an advertised service UUID and starts scanning. On Lollipop and later the scan
     * filter is replaced by one for this UUID alone; on older versions the uuids field is
     * replaced. Either way, only the latest call decides which devices match.
     */
    public void connectWithAdvertisementUUIDString(String uuidString) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            filters = new ArrayList<>();
            filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(uuidString)).build());
        } else {
            uuids = new UUID[1];
            uuids[0] = UUID.fromString(uuidString);
        }
        // Remove then add keeps one copy and moves it to the end: with [A, B], adding B again
        // leaves [A, B], and adding A gives [B, A].
        advertisementIds.remove(uuidString);
        advertisementIds.add(uuidString);
        scanForPeripherals();
    }

    /**
     * Gathers identification UUIDs for the SKUs of known client ids plus every registered
     * advertisement UUID. The list only decides whether a scan starts; the scan itself uses the
     * filters or uuids field set by connectWithAdvertisementUUIDString. This local list shadows
     * that field.
     */
    private void scanForPeripherals(){
        List<UUID> uuids = new ArrayList<>();
        for(String clientId : clientIds){
            // ST3007 and ST3011 share one identification UUID, and ST3008 and ST3014 share
            // another; client ids with other SKUs add nothing.
            if("ST3007".equals(SHMQTTManager.skuIdFromClient(clientId))
                    ||"ST3011".equals(SHMQTTManager.skuIdFromClient(clientId))){
                uuids.add(UUID.fromString(BLEConstants.IDENTIFICATION_UUID_ST3007));
            }else if("ST3008".equals(SHMQTTManager.skuIdFromClient(clientId))
                    ||"ST3014".equals(SHMQTTManager.skuIdFromClient(clientId))){
                uuids.add(UUID.fromString(BLEConstants.IDENTIFICATION_UUID_ST3008));
            }
        }
        for(String uuid : advertisementIds){
            uuids.add(UUID.fromString(uuid));
        }
        // With no client ids of those SKUs and no advertisement UUIDs, no scan is started.
        if(!uuids.isEmpty()){
            scanLeDevice(true);
        }
    }

    /**
     * Drops every connection and all pending work: it forgets the ids, disconnects and closes each
     * gatt, clears the records, stops the scan and empties the handler.
     */
    public void disconnectAllDevices()
    {
        clientIds.clear();
        advertisementIds.clear();
        for(SHPeripheralRecord record : peripheralRecords){
            record.gatt.disconnect();
            record.gatt.close();
        }
        // Each gatt is closed before the list is cleared; after this, callbacks for these devices
        // find no record.
        peripheralRecords.clear();
        stopScanning();
        if (handler != null) {
            // A null token removes every pending callback, including the delayed removals for all
            // records.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Sends text over the TX characteristic of every record with this deviceId, because the loop
     * does not stop at the first match. addStringToWriteBuffer supplies the first chunk, and
     * onCharacteristicWrite sends the following chunks after each successful write. Records
     * without a TX characteristic are skipped silently.
     */
    public void sendMessage(@NonNull String message, @NonNull String deviceId) {
        for(SHPeripheralRecord record : peripheralRecords){
            if(Objects.equals(record.getDeviceId(), deviceId)){
                BluetoothGattCharacteristic characteristic = record.getCharacteristicWithUUID(BLEConstants.CHARACTERISTIC_UUID_TX);
                if(characteristic != null) {
                    SHLog.i(TAGBLE, String.format("sending message: %s deviceId: %s", message, deviceId));
                    sendCommandData(record.addStringToWriteBuffer(message), characteristic, record.gatt);
                }
            }
        }
    }

    /**
     * Sends to the first record with this clientId whose characteristic resolves, looking it up by
     * uuidString first and by topic only when uuidString is null. The message is written whole,
     * not through the write buffer. If no record and characteristic match, the message is queued
     * instead.
     */
    public void sendMessage(@NonNull String message, @NonNull String clientId, @Nullable String uuidString, @Nullable String topic) {
        for(SHPeripheralRecord record : peripheralRecords){
            if(clientId.equals(record.getClientId())){
                BluetoothGattCharacteristic characteristic = null;
                if(uuidString != null) {
                    // send the message over the characteristic with uuidString
                    characteristic = record.getCharacteristicWithUUID(uuidString);
                }else if(topic != null){
                    // send the message over the characteristic for the base topic provided
                    characteristic = record.getCharacteristicForTopic(topic);
                }
                if(characteristic != null) {
                    // Returning here skips queueing, so a single successful match ends the method.
                    sendCommand(message, characteristic, record.gatt);
                    return;
                }
            }
        }

        // drop earlier queued messages for the same client and characteristic
        List<Map> messagesToRemove = new ArrayList<>();
        // Entries match on clientId and uuid. A topic-only call stores a null uuid, so all
        // topic-only messages for one client replace one another. Example: queuing "a" and then
        // "b" for client C with uuid U leaves only "b".
        for(Map<String, String> map : queuedMessages){
            if(clientId.equals(map.get("clientId")) && Objects.equals(uuidString, map.get("uuid"))){
                messagesToRemove.add(map);
            }
        }
        // The removal happens before the add, so the new message is never dropped.
        queuedMessages.removeAll(messagesToRemove);

        // no matching peripheral, queue the message
        Map<String, String> newMessage = new HashMap<>();
        newMessage.put("message", message);
        newMessage.put("uuid", uuidString);
        newMessage.put("clientId", clientId);
        queuedMessages.add(newMessage);
    }

    /**
     * Converts with String.getBytes() and the platform default charset, unlike the string writer
     * below, which names UTF-8.
     */
    public void sendCommand(String commandOrder, BluetoothGattCharacteristic characteristic, BluetoothGatt peripheral) {
        sendCommandData(commandOrder.getBytes(), characteristic, peripheral);
    }

    /**
     * Writes the bytes as one characteristic value; the writer's boolean result is not passed
     * back.
     */
    public void sendCommandData(byte[] data, BluetoothGattCharacteristic characteristic, BluetoothGatt peripheral) {
        writeCharacteristic(peripheral, characteristic, data);
    }

    /**
     * Exact lookup in characteristicMap; a UUID string that is absent, or differs in case from the
     * stored key, returns null.
     */
    public static String baseTopicForCharacteristicUUID(String uuidString) {
        return characteristicMap.get(uuidString);
    }

    /**
     * Exact lookup in topicMap; an unknown topic returns null.
     */
    public static String uuidStringForBaseTopic(String topicString) {
        return topicMap.get(topicString);
    }

    /**
     * Runs on the main handler when a disconnected record's ten-second timer fires without being
     * cancelled. It drops the record and its clientId, so later scans no longer look for that
     * client's SKU, and posts BluetoothDisconnected carrying the clientId.
     */
    private void confirmDisconnection(SHPeripheralRecord record) {
        if (peripheralRecords != null && !peripheralRecords.isEmpty()) {
            peripheralRecords.remove(record);
        }
        if (clientIds != null && !clientIds.isEmpty()) {
            clientIds.remove(record.getClientId());
        }
        Map<String, String> map = new HashMap<>();
        map.put("clientId", record.getClientId());
        APIBus.getInstance().post(new SHNotification.BluetoothDisconnected(map));
    }

    /**
     * One callback serves every connectGatt call. Each method finds its record through
     * gatt.getDevice(), so the callback keeps no per-device state of its own.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            SHLog.i("onConnectionStateChange", "Status: " + status);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    SHLog.i("gattCallback", "STATE_CONNECTED");
                    SHAnalytics.reportWifiEvent("connection", "connected", status);
                    // Discovery completes in onServicesDiscovered, which continues the setup.
                    gatt.discoverServices(); // starts the process of discovering characteristics
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    SHLog.e("gattCallback", "STATE_DISCONNECTED");

                    SHAnalytics.reportWifiEvent("connection", "disconnected", status);
                    SHPeripheralRecord disconnectedRecord = recordForPeripheral(gatt.getDevice());
                    // An unprovisioned record that already has a clientId is kept through a
                    // disconnect. Its buffers are cleared so a half-sent or half-read message is
                    // not resumed. Scanning restarts, and after 10 seconds confirmDisconnection
                    // removes the record unless a scan hit or descriptor write for it cancels the
                    // timer first.
                    if (disconnectedRecord != null && !disconnectedRecord.provisioned && disconnectedRecord.getClientId() != null) {
                        disconnectedRecord.clearBuffers();
                        disconnectedRecord.isReconnecting = true;
                        // we have clientId, do not remove until all services have been discovered once more
                        scanForPeripherals();
                        Map<String, String> map = new HashMap<>();
                        map.put("clientId", disconnectedRecord.getClientId());
                        APIBus.getInstance().post(new SHNotification.BluetoothReconnecting(map));
                        confirmDisconnectionRunnable = confirmDisconnectionRunnable(disconnectedRecord);
                        // Using the record as the token lets removeCallbacksAndMessages(record) in
                        // connectPeripheral or onDescriptorWrite cancel this exact removal without
                        // touching other records' timers.
                        handler.postAtTime(confirmDisconnectionRunnable, disconnectedRecord, SystemClock.uptimeMillis() + 10000); // after 10 seconds, remove record
                    } else {
                        // Provisioned records, records without a clientId and unknown devices take
                        // this path. The gatt is closed, but the record stays in
                        // peripheralRecords. For an unknown device the close throws and the catch
                        // swallows it, and scanning restarts either way.
                        try {
                            disconnectedRecord.gatt.close();
                        } catch (Exception ignored) {
                        }
                        scanForPeripherals();
                    }
                    break;
                default:
                    SHLog.e("gattCallback", "STATE_OTHER");
                    SHAnalytics.reportWifiEvent("connection", "other", status);
                    break;
            }
        }


        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only GATT_SUCCESS does any work. The listed error codes are logged and any other
            // status is ignored, which leaves the record without characteristics assigned.
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    SHPeripheralRecord record = recordForPeripheral(gatt.getDevice());
                    // A reconnecting record only posts BluetoothReconnected. Characteristics are
                    // not reassigned and notifications are not re-enabled, so no descriptor write,
                    // connected event or sync command follows on this path.
                    if (record != null && record.isReconnecting) {
                        Map<String, String> map = new HashMap<>();
                        map.put("clientId", record.getClientId());
                        APIBus.getInstance().post(new SHNotification.BluetoothReconnected(map));
                    } else {
                        // commands now map to characteristic for further command sending
                        service = gatt.getService(UUID.fromString(BLEConstants.SERVICE_UUID_NETWORK_PROVISIONING));
                        if (LOG_BLUETOOTH_VERBOSE)
                            SHLog.i(TAGBLE, String.format("[bluetooth] discovered characteristics: %s on service: %s for peripheral: %s", service.getCharacteristics(), service, gatt));
                        // Every characteristic of the service goes to the record through
                        // assignCharacteristic, and only RX gets notifications turned on.
                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                            if (record != null) {
                                record.assignCharacteristic(characteristic);
                            }
                            if (characteristic.getUuid().toString().equals(BLEConstants.CHARACTERISTIC_UUID_RX)) {
                                // Enabling notifications locally is not enough: the peripheral
                                // sends them only after its client configuration descriptor is
                                // written with ENABLE_NOTIFICATION_VALUE, and that write completes
                                // in onDescriptorWrite.
                                gatt.setCharacteristicNotification(characteristic, true);
                                for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                                    // UUID.toString() yields lowercase text, so the constant is
                                    // lowercased for the comparison.
                                    if ((descriptor.getUuid().toString().equals(UUID_CONFIG_DESCRIPTOR.toLowerCase()))) {
                                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        gatt.writeDescriptor(descriptor);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                case BluetoothGatt.GATT_INVALID_OFFSET:
                case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                case BluetoothGatt.GATT_FAILURE:
                    SHLog.e("unexpected status", "onServicesDiscovered: " + status);
                    break;
                default:
                    break;
            }
        }


        // Reads are not handled here; incoming data arrives only through RX notifications in
        // onCharacteristicChanged.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            SHLog.i(TAG, "onCharacteristicWrite: ");
            switch (status) {
                // On success, addStringToWriteBuffer(null) is asked for what remains, and a null
                // result ends the chain. A status other than GATT_SUCCESS does nothing, so the
                // chain stops at that write.
                case BluetoothGatt.GATT_SUCCESS:
                    final SHPeripheralRecord record = recordForPeripheral(gatt.getDevice());
                    if (record != null) {
                        byte[] remaining = record.addStringToWriteBuffer(null);
                        if (remaining != null) {
                            // write didnt return null, there is more data to write
                            writeCharacteristic(gatt, characteristic, remaining);
                        }
                    }
                    break;
            }
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // valueString serves only the log. A decoding failure leaves it null, and the raw
            // bytes still reach the read buffer.
            String valueString = null;
            final SHPeripheralRecord record = recordForPeripheral(gatt.getDevice());
            try {
                //translate byte[] to String, print to log
                valueString = new String(characteristic.getValue(), "UTF-8");
            } catch (Exception e) {
                SHLog.e(TAG, e.toString());
            }

            if (LOG_BLUETOOTH_VERBOSE)
                SHLog.i(TAGBLE, String.format("updated value: %s for characteristic: %s", valueString, characteristic.getUuid().toString()));
            // Only RX notifications from known records are assembled. Whatever addDataToReadBuffer
            // returns goes to parseMessage, which does nothing for null.
            if (characteristic.getUuid().toString().equals(BLEConstants.CHARACTERISTIC_UUID_RX) && record != null) {
                parseMessage(record.addDataToReadBuffer(characteristic.getValue()), record);
            }
        }


        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Runs after the descriptor write issued in onServicesDiscovered and completes the
            // setup; the status argument is not examined.
            if (descriptor.getUuid().toString().equals(UUID_CONFIG_DESCRIPTOR.toLowerCase())) {
                service = gatt.getService(UUID.fromString(BLEConstants.SERVICE_UUID_NETWORK_PROVISIONING));
                final SHPeripheralRecord record = recordForPeripheral(gatt.getDevice());
                BluetoothGattCharacteristic readChar = null;
                if (record != null) {
                    readChar = record.getCharacteristicWithUUID(BLEConstants.CHARACTERISTIC_UUID_TX);
                }
                // A completed setup ends the scan and cancels this record's pending removal started
                // by an earlier disconnect.
                stopScanning();
                if (handler != null && record != null) {
                    handler.removeCallbacksAndMessages(record);
                }
                // Without a TX characteristic on the record, setup ends with the scan stopped and
                // the timer cancelled, but with no connected event and no sync.
                if (readChar != null) {
                    // notify listeners that this peripheral is connected
                    Map<String, String> map = new HashMap<>();
                    map.put("clientId", record.getClientId());
                    APIBus.getInstance().post(new SHNotification.BluetoothConnected(map));

                    // send the sync command to the device
                    writeCharacteristic(gatt, readChar, "<CMD&SYNC>");
                    SHAnalytics.reportWifiEvent("command", "<CMD&SYNC>", null);
                }
            }
        }
    };

    /**
     * Tries three parsers in a fixed order (configuration response, acknowledgement, then network
     * list) and posts the event for the first that returns non-null. A value that none accepts is
     * dropped, and a string that could satisfy more than one parser is classified by the earliest.
     */
    public void parseMessage(String value, SHPeripheralRecord record) {
        if (value != null) {
            Map<String, Object> configResponse = record.parseConfigurationResponse(value);
            if (configResponse != null) {
                SHAnalytics.reportWifiEvent("configuration_response", value, configResponse.toString());
                APIBus.getInstance().post(new SHNotification.ProvisioningResult(configResponse));
            } else {
                Map<String, String> ack = record.parseAcknowledgementResponse(value);
                if (ack != null) {
                    SHAnalytics.reportWifiEvent("acknowledgement", value, ack.toString());
                    APIBus.getInstance().post(new SHNotification.PeripheralAcknowledgement(ack));
                } else {
                    Map<String, Object> networks = record.parseNetworkListResponse(value);
                    if (networks != null) {
                        ArrayList<String> networksString = new ArrayList<>();
                        // The network list parser must store an ArrayList of Network under
                        // network_list for this cast and the loop below to work.
                        ArrayList<Network> networkArrayList = (ArrayList<Network>) networks.get("network_list");
                        for (Network network : networkArrayList) {
                            networksString.add(network.toString());
                        }

                        SHAnalytics.reportWifiEvent("network_list", networks.get("message"), networksString);
                        APIBus.getInstance().post(new SHNotification.VisibleNetworks(networks));
                    }
                }
            }
        }
    }

    /**
     * Captures the record, so the delayed removal acts on the record that disconnected even if
     * confirmDisconnectionRunnable has since been reassigned.
     */
    private Runnable confirmDisconnectionRunnable(final SHPeripheralRecord record) {
        return new Runnable() {
            public void run() {
                confirmDisconnection(record);
            }
        };
    }

    /**
     * Starts or stops the LE scan for the running platform version. On older versions a start is
     * ignored while isScanning is set. On Lollipop and later each start restarts the scan with the
     * current filters and settings, so a new filter takes effect at once.
     */
    @SuppressLint("NewApi")
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (bluetoothAdapter != null && !isScanning) {
                    // Set before startLeScan, so a second request during this scan is ignored
                    // until a stop clears the flag.
                    isScanning = true;
                    mLeScanCallback = leScanCallback();
                    bluetoothAdapter.startLeScan(mLeScanCallback);
                }
            } else {
                if (mLEScanner != null) {
                    // A scan still running is stopped first: its callback is replaced here.
                    if (mScanCallback != null) mLEScanner.stopScan(mScanCallback);
                    mScanCallback = scanCallback();
                    // Passes the filters list as built by the latest
                    // connectWithAdvertisementUUIDString; it is null if that method has not run
                    // yet.
                    mLEScanner.startScan(filters, settings, mScanCallback);
                }
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (bluetoothAdapter != null && mLeScanCallback != null) {
                    isScanning = false;
                    bluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            } else {
                // A stop leaves mScanCallback set, so the next start calls stopScan on it once
                // more before replacing it.
                if (mLEScanner != null && mScanCallback != null) {
                    mLEScanner.stopScan(mScanCallback);
                }
            }
        }
    }

    /**
     * Public way to stop scanning; it does nothing when no scan callback exists yet.
     */
    public void stopScanning() {
        scanLeDevice(false);
    }


    /**
     * Every scan hit stops the scan. A known device's pending removal is cancelled, and it is
     * reconnected only if its record has a clientId; otherwise it is ignored. An unknown device
     * gets a new record.
     */
    private void connectPeripheral(final BluetoothDevice device) {
        if (advertisementIds.size() >= 0) {
            stopScanning();
        }
        // Records are matched by device equality. Returning after a match means a known device
        // never gets a second record, even when it is not reconnected.
        for (SHPeripheralRecord record : peripheralRecords) {
            if (record.peripheral.equals(device)) {
                if (handler != null) {
                    handler.removeCallbacksAndMessages(record);
                }
                if (record.getClientId() != null) {
                    SHLog.v(TAG, "[bluetooth] reconnecting peripheral: " + device);
                    // A fresh connectGatt replaces the record's gatt; autoConnect false asks for a
                    // direct connection attempt now.
                    record.gatt = device.connectGatt(mContext, false, gattCallback);
                }
                return;
            }
        }
        initPeripheral(device);
    }

    /**
     * Creates a record for an unseen device and adds it at once, before the connection completes,
     * so gattCallback's lookups by device can find it.
     */
    private void initPeripheral(final BluetoothDevice device) {
        SHPeripheralRecord record = new SHPeripheralRecord();
        record.peripheral = device;
        record.gatt = device.connectGatt(mContext, false, gattCallback);
        peripheralRecords.add(record);
    }

    /**
     * Encodes as UTF-8 and starts a write. It returns false when the characteristic is missing or
     * encoding fails; otherwise it returns the platform's answer to the write request. The write's
     * outcome arrives later in onCharacteristicWrite, and callers in this file ignore the result.
     */
    private boolean writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, String value) {
        boolean status;
        if (characteristic == null) {
            SHLog.e(TAG, "lost connection");
            status = false;
        } else {
            try {
                byte[] b = value.getBytes("UTF-8");
                characteristic.setValue(b);
                status = gatt.writeCharacteristic(characteristic);
            } catch (UnsupportedEncodingException e) {
                SHLog.e(TAG, e.toString());
                status = false;
            }
        }
        return status;
    }

    /**
     * Byte version of the writer, with the same null check and return meaning. The value is set on
     * the characteristic object just before the write.
     */
    private boolean writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        boolean status;
        if (characteristic == null) {
            SHLog.e(TAG, "lost connection");
            status = false;
        } else {
            characteristic.setValue(value);
            status = gatt.writeCharacteristic(characteristic);
        }
        return status;
    }

    /**
     * Reads consecutive UUIDs of uuidLength bytes from an AD field's data. Example: dataLength 4
     * with uuidLength 2 reads two 16-bit UUIDs, at currentPos and currentPos+2, and returns
     * currentPos+4. The callers ignore the return value and advance by dataLength themselves.
     */
    private static int parseServiceUuid(byte[] scanRecord,
                                        int currentPos, int dataLength, int uuidLength,
                                        List<ParcelUuid> serviceUuids) {
        while (dataLength > 0) {
            byte[] uuidBytes = extractBytes(scanRecord, currentPos, uuidLength);
            serviceUuids.add(BluetoothUuid.parseUuidFrom(uuidBytes));
            dataLength -= uuidLength;
            currentPos += uuidLength;
        }
        return currentPos;
    }

    /**
     * Copies length bytes starting at start. A range beyond the array throws, and the scan
     * callback's catch absorbs the exception.
     */
    private static byte[] extractBytes(byte[] scanRecord, int start, int length) {
        byte[] bytes = new byte[length];
        System.arraycopy(scanRecord, start, bytes, 0, length);
        return bytes;
    }

    /**
     * Pre-Lollipop scan callback. It parses the raw advertisement into AD structures and connects
     * when one of the advertised service UUIDs equals the first entry of the uuids field.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback() {
        return new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

                // runOnUiThread below needs an Activity, so mContext must be one on this path; the
                // cast sits outside the try.
                final Activity activity = (Activity) mContext;
                try {
                    // Parse the payload of the advertisement packet
                    // into the fields of pre-defined data structures.
                    int currentPos = 0;
                    List<ParcelUuid> serviceUuids = new ArrayList<>();
                    SparseArray<byte[]> manufacturerData = new SparseArray<>();
                    Map<ParcelUuid, byte[]> serviceData = new ArrayMap<>();

                    // Each AD structure is a length byte, then a type byte, then length-1 data
                    // bytes. Example: a structure starting with 3 and 0x03 has two data bytes,
                    // read as one 16-bit UUID, after which currentPos moves past them to the next
                    // length byte.
                    while (currentPos < scanRecord.length) {
                        int length = scanRecord[currentPos++] & 0xFF;

                        // A zero length ends parsing, so any bytes after it are ignored.
                        if (length == 0) {
                            break;
                        }
                        int dataLength = length - 1;
                        int fieldType = scanRecord[currentPos++] & 0xFF;
                        switch (fieldType) {
                            case 0x02:           // Partial list of 16-bit UUIDs
                            case 0x03:           // Complete list of 16-bit UUIDs
                                parseServiceUuid(scanRecord, currentPos, dataLength, 2,
                                        serviceUuids);
                                break;

                            case 0x04:           // Partial list of 32 Service UUIDs
                            case 0x05:           // Complete list of 32 Service UUIDs
                                parseServiceUuid(scanRecord, currentPos,
                                        dataLength, 4, serviceUuids);
                                break;

                            case 0x06:           // Partial list of 128-bit UUIDs
                            case 0x07:           // Complete list of 128-bit UUIDs
                                parseServiceUuid(scanRecord, currentPos, dataLength, 16,
                                        serviceUuids);
                                break;

                            case 0x16:           // Service Data, there can be multiple occurrences
                                {
                                    // Service data starts with a 16-bit UUID and the rest is
                                    // payload, so dataLength 5 gives 3 payload bytes.
                                    int serviceUuidLength = 2;
                                    ParcelUuid serviceDataUuid = BluetoothUuid.parseUuidFrom(
                                            extractBytes(scanRecord, currentPos,
                                                    serviceUuidLength));
                                    byte[] serviceDataArray = extractBytes(scanRecord,
                                            currentPos + serviceUuidLength, dataLength - serviceUuidLength);
                                    serviceData.put(serviceDataUuid, serviceDataArray);
                                }
                                break;


                            case 0xFF:           // Manufacturer Specific data, there can be multiple occurrences
                                {
                                    // The company id is little-endian in the first two bytes: 0x34
                                    // followed by 0x12 gives 0x1234. The remaining dataLength-2
                                    // bytes are the payload.
                                    int manufacturerId = ((scanRecord[currentPos + 1] & 0xFF) << 8) + (scanRecord[currentPos] & 0xFF);
                                    byte[] manufacturerDataBytes = extractBytes(scanRecord, currentPos + 2,
                                            dataLength - 2);
                                    manufacturerData.put(manufacturerId, manufacturerDataBytes);
                                }
                                break;

                            default:
                                break;
                        }

                        // The position advances by dataLength after every field type, unhandled
                        // ones included, so parsing stays in step whatever the switch did.
                        currentPos += dataLength;
                    }
                    // Only service UUIDs decide a match; the manufacturer and service data are
                    // collected but not used.
                    if (!serviceUuids.isEmpty()) {
                        UUID uuid = uuids[0];
                        String matchString = uuid.toString();
                        SHLog.i("result", serviceUuids.toString());
                        if (serviceUuids.contains(ParcelUuid.fromString(matchString))) {
                            // connectPeripheral runs on the UI thread, so the records and the scan
                            // are changed from there.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    connectPeripheral(device);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Any parse or lookup failure is logged and that advertisement is skipped; the
                    // scan itself continues.
                    SHLog.e(TAG, e.toString());

                }

            }
        };
    }


    /**
     * Lollipop scan callback. The filters given to startScan narrow the results, and each result
     * goes straight to connectPeripheral, which stops the scan.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback scanCallback() {
        return new ScanCallback() {

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                SHLog.i("result", result.toString());
                BluetoothDevice device = result.getDevice();
                connectPeripheral(device);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Batch results are only logged and never connected.
                for (ScanResult sr : results) {
                    SHLog.i("ScanResult - Results", sr.toString());
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                // A failed scan is only logged; nothing here retries it or changes the scan state.
                SHLog.e("Scan Failed", "Error Code: " + errorCode);
            }
        };
    }

}
