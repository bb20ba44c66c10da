/*
 * Holds the state of one Bluetooth LE peripheral: its GATT characteristics keyed by UUID string,
 * identity values learned from handshake replies, and two byte buffers for chunked transport.
 * Incoming bytes pile up in addDataToReadBuffer until a '>' completes a message. The parse methods
 * split such bracketed, '&'-separated messages and update provisioned, sku and deviceId. Outgoing
 * strings are cut into 20-byte packets by addStringToWriteBuffer, which keeps the remainder queued
 * for later calls with null. Network scan lines build up across calls until the terminator
 * response sorts them and returns them.
 */
package com.norrolor.norrolor.Communication;

import Tools.SHLog;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.Nullable;

import com.norrolor.norrolor.models.BLEConstants;
import com.norrolor.norrolor.models.Device;
import com.norrolor.norrolor.models.Network;
import com.norrolor.norrolor.net.APIBus;
import com.norrolor.norrolor.net.rest_events.GetDeviceEvent;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SHPeripheralRecord {

    /**
     * Set by parseConfigurationResponse, true only when both numeric status fields are zero.
     */
    public boolean provisioned;
    public boolean isProxy;
    public boolean isReconnecting;
    public BluetoothDevice peripheral;
    public BluetoothGatt gatt;

    private Device device;
    /**
     * Keyed by the UUID string form that assignCharacteristic produces.
     */
    private Map<String, BluetoothGattCharacteristic> characteristics;
    /**
     * Bytes of an incoming message whose closing '>' has not yet arrived.
     */
    private byte[] readBuffer;
    /**
     * Bytes already queued for sending that did not fit in an earlier packet.
     */
    private byte[] writeBuffer;
    /**
     * Builds up over several parseNetworkListResponse calls, at most one entry per SSID.
     */
    private List<Network> listOfNetworks;
    private List<String> rawNetworkStrings;

    public String sku;
    private String deviceId;
    private String nickName;

    /**
     * Fields start empty rather than null, so the getters can call isEmpty without null checks.
     */
    public SHPeripheralRecord() {
        this.characteristics = new HashMap<String, BluetoothGattCharacteristic>();
        this.readBuffer = new byte[0];
        this.writeBuffer = new byte[0];
        this.listOfNetworks = new ArrayList<>();
        this.rawNetworkStrings = new ArrayList<>();
        this.sku = "";
        this.deviceId = "";
        this.nickName = "";
    }

    // Getters and setters

    public String getDeviceId() {
        // A deviceId taken from an acknowledgement wins; otherwise the cached value of the "2a23"
        // characteristic is decoded with the default charset, and "" comes back if neither exists.
        String returnStr = "";
        if (!deviceId.isEmpty()) {
            returnStr = deviceId;
        }
        else {
            BluetoothGattCharacteristic deviceIdChar = characteristics.get("2a23");
            if (deviceIdChar != null) {
                returnStr = new String(deviceIdChar.getValue());
            }
        }

        return returnStr;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public Device getDevice() {
        return this.device;
    }

    public String getClientId() {
        // Stays null unless both sku and a device id are known.
        String clientId = null;

        if (!sku.isEmpty() && !getDeviceId().isEmpty()) {
            clientId = SHMQTTManager.clientIdWithSku(sku, getDeviceId());
        }

        return clientId;
    }

    public String getNickName() {
        // Unlike getDeviceId, this returns null rather than "" when nothing is known.
        String nick_name = null;
        if (!nickName.isEmpty()) {
            nick_name = nickName;
        }
        else {
            BluetoothGattCharacteristic nickNameCharacteristic = characteristics.get(BLEConstants.CHARACTERISTIC_UUID_NICKNAME);
            if (nickNameCharacteristic != null) {
                nick_name = new String(nickNameCharacteristic.getValue());
            }
        }

        return nick_name;
    }


    // General utils

    public void assignCharacteristic(BluetoothGattCharacteristic characteristic) {
        // A second characteristic with the same UUID string replaces the first.
        this.characteristics.put(characteristic.getUuid().toString(), characteristic);
    }

    public void enableNotificationsForDeviceFeatures() {
        // Needs gatt to be assigned first; only characteristics whose service is the
        // device-features service are enabled.
        Set<String> keys = characteristics.keySet();

        for (String key : keys) {
            BluetoothGattCharacteristic characteristic = characteristics.get(key);
            if (characteristic.getService().getUuid().toString().equals(BLEConstants.SERVICE_UUID_DEVICE_FEATURES)){
                this.gatt.setCharacteristicNotification(characteristic, true);
            }
        }
    }

    public BluetoothGattCharacteristic getCharacteristicForTopic(String topic) {
        // The topic is mapped to a UUID key by SHBluetoothManager; the result is null if no such
        // characteristic was assigned.
        String uuid = SHBluetoothManager.uuidStringForBaseTopic(topic);
        return characteristics.get(uuid);
    }

    public BluetoothGattCharacteristic getCharacteristicWithUUID(String uuid) {
        return characteristics.get(uuid);
    }


    //
    // Acknowledgment / configuration handshake
    //

    public Map<String,Object> parseConfigurationResponse(String response) {

        Map<String,Object> result = null;

        // Example: "<RSP&CWN&a&0&b&0>" loses its brackets and splits into 6 parts, and parts 3 and
        // 5 (0 and 0) mark the device provisioned. Non-numeric parts throw NumberFormatException.
        // The result is null when the marker or the count does not match.
        if (response.contains("<RSP&CWN")) {
            String receivedString = response.replaceAll("<", "");
            receivedString = receivedString.replaceAll(">", "");

            String [] components = receivedString.split("&");

            if (components.length == 6) {
                int component1 = Integer.valueOf(components[3]);
                int component2 = Integer.valueOf(components[5]);

                this.provisioned = component1 == 0 && component2 == 0;

                result = new HashMap<>();
                result.put("status", provisioned);
                result.put("message", receivedString);
                result.put("component1", Integer.valueOf(components[3]));
                result.put("component2", Integer.valueOf(components[5]));
            }

        }

        return result;
    }

    public Map<String,String> parseAcknowledgementResponse(String response) {
        Map<String,String> result = null;

        // A reply must contain '>' and split into exactly 9 parts; serial number, sku and device
        // id sit at indexes 4, 6 and 8.
        if(response.contains(">")) {

            String receivedString = response.replaceAll("<","");
            receivedString = receivedString.replaceAll(">","");

            String [] components = receivedString.split("&");

            if (components.length == 9) {

                String serialNumber = components[4]; // serial number
                // sku and deviceId are stored before the emptiness check, so an empty id still
                // replaces a stored one, but then no event is posted and null is returned.
                this.sku = components[6]; // sku
                this.deviceId = components[8]; // device ID

                if (this.deviceId != null && this.deviceId.length() > 0) {
                    APIBus.getInstance().post(new GetDeviceEvent.OnLoadingStart(this.deviceId));

                    result = new HashMap<>();
                    result.put("deviceId", this.deviceId);
                    result.put("sku", this.sku);
                    result.put("serial_number", serialNumber);
                }
            }
        }

        return result;
    }


    //
    // Network utils
    //

    public Map<String,Object> parseNetworkListResponse(String response) {
        Map<String, Object> result = null;

        // Only this exact string ends a scan; the list is sorted by signalStrength, strongest
        // first, because o2 is compared with o1.
        if (response.equals("<RSP&RWN&RWE>")) {
            Collections.sort(this.listOfNetworks, new Comparator<Network>() {
                @Override
                public int compare(Network o1, Network o2) {
                    return o2.signalStrength().compareTo(o1.signalStrength());
                }
            });

            for (int i=0; i<this.listOfNetworks.size(); i++) {
                Network n = listOfNetworks.get(i);
                this.rawNetworkStrings.add(n.rawString);
            }

            result = new HashMap<>();
            // Copies go into the map, so clearing the fields just after does not empty the
            // returned lists and the next scan starts fresh.
            result.put("message", new ArrayList<>(this.rawNetworkStrings));
            result.put("network_list", new ArrayList<>(this.listOfNetworks));
            this.rawNetworkStrings.clear();
            this.listOfNetworks.clear();

        }
        else if (response.contains(">")) {
            // Any other line containing '>' is parsed as one network; a null parse result is
            // dropped.
            Network network = Network.networkWithString(response);
            if (network != null) {
                boolean existing = false;

                // Duplicates by SSID keep the stronger reading: an existing rssi of -70 is
                // replaced by a new -60. The list is changed inside the loop only right before
                // break, so iteration never resumes after the change.
                for (Network net : listOfNetworks) {
                    if (net.ssid.equals(network.ssid)) {
                        existing = true;

                        if (network.rssi > net.rssi) {
                            listOfNetworks.remove(net);
                            listOfNetworks.add(network);
                        }

                        break;
                    }
                }

                if (!existing) {
                    listOfNetworks.add(network);
                }

            }
        }

        return result;
    }


    //
    // Buffer utils
    //

    public String addDataToReadBuffer(byte[] data) {

        // Old and new bytes are joined through a ByteArrayOutputStream, which then becomes the new
        // read buffer.
        byte[] oldBuffer = readBuffer.length != 0 ? readBuffer : new byte[0];

        readBuffer = new byte [ oldBuffer.length + data.length ];

        ByteArrayOutputStream output = new ByteArrayOutputStream();

        try {
            output.write(oldBuffer);
        }
        catch (Exception e) {
            SHLog.e("SHPeripheralRecord", e.toString());
        }
        try {
            output.write(data);
        }
        catch (Exception e) {
            SHLog.e("SHPeripheralRecord", e.toString());
        }
        this.readBuffer = output.toByteArray();


        String result = null;
        try {
            // Example: chunks "<RSP&" and then "RWN>" return null and then "<RSP&RWN>". The whole
            // buffer, including any bytes after '>', is returned and cleared. A decoding failure
            // returns null and leaves the buffer as it is.
            result = new String(readBuffer, "UTF-8");
        }
        catch (Exception ex) {
            return result;
        }

        if(result.contains(">")) {
            readBuffer = new byte[0];
        }
        else {
            result = null;
        }

        return result;
    }

    public byte[] addStringToWriteBuffer(@Nullable String outputString) {

        // Each returned packet is at most 20 bytes.
        int packetSize = 20;

        byte [] data;

        byte [] source = writeBuffer;
        // The total counts bytes still queued plus the new string encoded with the default
        // charset.
        int length = source.length + (outputString != null ? outputString.getBytes().length : 0);
        ByteBuffer buffer = ByteBuffer.allocate(length);

        //assign data differently depending on outputString supplied
        if (outputString != null) {
            if (buffer.array().length != 0) {
                // Bytes still queued go out first, then the new string.
                buffer.put(writeBuffer);
                buffer.put(outputString.getBytes());
            }
            else {
                buffer.put(writeBuffer);
            }
        }
        else {
            // With no new string and nothing queued, null tells the caller there is nothing left
            // to send.
            if (buffer.array().length != 0) {
                if (writeBuffer.length != 0) {
                    buffer.put(writeBuffer);
                }
            }
            else return null;
        }

        // Example: with 45 bytes queued, the first call returns bytes 0 to 19 and keeps 25, the
        // next null call returns 20 and keeps 5, then 5 come back and the queue empties, and a
        // further call returns null.
        if (buffer.hasArray() && buffer.array().length <= packetSize) {
            //if data size is less than or equal to packet size assign all to data and clear writeBuffer for reuse
            data = buffer.array();
            writeBuffer = new byte[0];
        }
        else {
            //if data size is bigger then packet size assign [start, end) to data, and move remaining to writeBuffer for later use
            source = buffer.array();
            int start = 0;
            int end = packetSize;
            data = Arrays.copyOfRange(source, start, end);
            writeBuffer = Arrays.copyOfRange(source, end, source.length);
        }
        return data;
    }

    /**
     * Drops a half-received message and any unsent packets together.
     */
    public void clearBuffers() {
        this.readBuffer = new byte[0];
        this.writeBuffer = new byte[0];
    }
}
