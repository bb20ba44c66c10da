// Stand-in for the mirror, a device: its Bluetooth LE side under Robolectric (see the class comment).
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * A stand-in for the mirror, a device, not part of the app: its Bluetooth LE side, played under
 * Robolectric's shadows by the protocol the app speaks. It advertises its SKU's
 * service UUID to the phone's LE scanner, serves the provisioning GATT service to the connection the
 * app opens, and answers over the air: callbacks reach the app later on the main looper, as a radio
 * would deliver them. It reassembles the app's writes up to '>', answers SYNC with its serial, SKU
 * and device id, RWN with its own networks (one notification message each, then the end marker),
 * CWN by checking the password against that network's; replies go out in 20-byte notifications.
 * Once provisioned it comes online on MQTT as {@link MirrorDevice}, and tells the backend stand-in
 * so (the server sees its devices' connections; without a broker the mirror has no internet).
 */
public final class BleMirror {
    public static final UUID SERVICE = UUID.fromString("d973f2e0-b19e-11e2-9e96-0800200c9a66");
    public static final UUID TX = UUID.fromString("d973f2e1-b19e-11e2-9e96-0800200c9a66");
    public static final UUID RX = UUID.fromString("d973f2e2-b19e-11e2-9e96-0800200c9a66");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long AIR_MS = 30;

    public final String sku, serial, deviceId;
    private final List<String[]> networks = new ArrayList<>();   // ssid, keytype, rssi, password
    private final Map<String, String[]> byName = new HashMap<>();
    private final Handler air = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic rx;
    private boolean notifying;
    private String brokerUrl;
    private Backend backend;
    private MirrorDevice mqtt;
    private final List<String> heard = new ArrayList<>();

    public BleMirror(String sku, String serial, String deviceId) {
        this.sku = sku;
        this.serial = serial;
        this.deviceId = deviceId;
        byte[] a = ByteBuffer.allocate(4).putInt(deviceId.hashCode()).array();
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
                String.format("C0:FF:%02X:%02X:%02X:%02X", a[0], a[1], a[2], a[3]));
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    /** A Wi-Fi network the mirror sees; keyType 0 (open) to 5 (enterprise). */
    public BleMirror network(String ssid, int keyType, int rssi, String password) {
        String[] n = {ssid, String.valueOf(keyType), String.valueOf(rssi), password};
        networks.add(n);
        byName.put(ssid, n);
        return this;
    }

    /** Where it goes once on Wi-Fi: the broker of the backend's publicMqttUrl, and that backend. */
    public BleMirror server(String brokerUrl, Backend backend) {
        this.brokerUrl = brokerUrl;
        this.backend = backend;
        return this;
    }

    /** Powers up unprovisioned: advertises the SKU's service UUID (ST3007/ST3011 have their own). */
    public void advertise() {
        String uuid = sku.equals("ST3007") || sku.equals("ST3011")
                ? "6b6effc8-34c8-4ece-8c87-054e8dbd8aef" : "b04695d8-c455-4837-a05e-34deee6b88fb";
        // Advertising data: flags, then the complete list of 128-bit service UUIDs (little-endian).
        ByteBuffer u = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        UUID id = UUID.fromString(uuid);
        u.putLong(id.getLeastSignificantBits()).putLong(id.getMostSignificantBits());
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(2); adv.write(0x01); adv.write(0x06);
        adv.write(17); adv.write(0x07); adv.write(u.array(), 0, 16);
        ScanRecord record = ScanRecord.parseFromBytes(adv.toByteArray());
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, record, -48, System.nanoTime()));
    }

    /** The frames the app wrote, in order (passwords included: this is the device's side). */
    public List<String> heard() {
        return heard;
    }

    public boolean isOnline() {
        return mqtt != null;
    }

    /** Loses power: off MQTT (the broker sends its will), and the server marks it offline. */
    public void goOffline() throws Exception {
        if (mqtt != null) mqtt.goOffline();
        mqtt = null;
        if (backend != null) backend.device(deviceId).addProperty("isOffline", true);
    }

    /** Back on its known Wi-Fi: online on MQTT, and the server marks it online. */
    public void comeOnline() throws Exception {
        mqtt = new MirrorDevice(brokerUrl, sku, deviceId, backend);
        mqtt.start();
        backend.device(deviceId).addProperty("isOffline", false);
    }

    // ------------------------------------------------------------- the air between phone and mirror

    /** The app called connectGatt on this mirror: serve the service and connect a moment later. */
    private void connected(BluetoothGatt g) {
        gatt = g;
        app = shadowOf(g).getGattCallback();
        incoming.reset();
        notifying = false;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        rx = new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);
        shadowOf(g).addDiscoverableService(service);
        shadowOf(g).setGattCallback(new Radio());
        air.postDelayed(() -> shadowOf(g).notifyConnection(device.getAddress()), AIR_MS);
    }

    /** Sits between the shadow GATT and the app's callback: sees the writes, delays the answers. */
    private final class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            air.postDelayed(() -> app.onConnectionStateChange(g, status, state), AIR_MS);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            air.postDelayed(() -> app.onServicesDiscovered(g, status), AIR_MS);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (d.getUuid().equals(CCCD)) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            air.postDelayed(() -> app.onDescriptorWrite(g, d, status), AIR_MS);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (c.getUuid().equals(TX)) received(c.getValue());
            air.postDelayed(() -> app.onCharacteristicWrite(g, c, status), AIR_MS);
        }
    }

    /** Joins the bytes of a message up to '>' before decoding: a character may span two writes. */
    private void received(byte[] chunk) {
        for (byte b : chunk) {
            incoming.write(b);
            if (b != '>') continue;
            String frame = new String(incoming.toByteArray(), StandardCharsets.UTF_8);
            incoming.reset();
            heard.add(frame);
            answer(frame.replace("<", "").replace(">", "").split("&"));
        }
    }

    private void answer(String[] f) {
        if (f.length < 2 || !f[0].equals("CMD")) return;
        switch (f[1]) {
            case "SYNC":
                send("<RSP&SYNC&ACK&SN&" + serial + "&SKU&" + sku + "&ID&" + deviceId + ">");
                break;
            case "RWN":
                for (String[] n : networks) send("<RSP&RWN&SSID&" + n[0] + "&KEYTYPE&" + n[1] + "&RSSI&" + n[2] + ">");
                send("<RSP&RWN&RWE>");
                break;
            case "CWN":
                Map<String, String> v = new HashMap<>();
                for (int i = 2; i + 1 < f.length; i += 2) v.put(f[i], f[i + 1]);
                String[] n = byName.get(v.get("SSID"));
                String result;
                if (n == null || !n[1].equals(v.get("KEYTYPE"))) {
                    result = "-2&b&-1";                       // no such network: Wi-Fi problem
                } else if (!n[1].equals("0") && !n[3].equals(v.get("PASSWORD"))) {
                    result = "-1&b&-1";                       // wrong password
                } else if (brokerUrl == null) {
                    result = "0&b&-1";                        // on Wi-Fi, no internet
                } else {
                    result = "0&b&0";
                    air.postDelayed(this::online, 200);
                }
                send("<RSP&CWN&a&" + result + ">");
                break;
            default:
                break;
        }
    }

    private void online() {
        try {
            if (mqtt == null) comeOnline();
        } catch (Exception e) {
            throw new IllegalStateException("mirror could not reach the broker", e);
        }
    }

    /** One message in 20-byte notifications, only once the app has enabled them. */
    private void send(String message) {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i += 20) {
            byte[] part = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20));
            air.postDelayed(() -> {
                if (!notifying || gatt == null) return;
                rx.setValue(part);
                app.onCharacteristicChanged(gatt, rx);
            }, AIR_MS);
        }
    }
}
