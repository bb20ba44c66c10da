/*
 * Collects constants for talking to devices over Bluetooth Low Energy: service and characteristic
 * UUID strings, identification UUIDs, advertising data type codes, a scan period chosen from the
 * OS version, and string keys. Nothing here has behaviour, so all meaning comes from the code that
 * compares against or looks up these values. The UUIDs come in three shapes: 16-bit short forms,
 * full 128-bit strings in lower or upper case, and a standard descriptor UUID written out in full.
 */
package com.norrolor.norrolor.models;

import android.os.Build;

/**
 * Only static fields, so the class is used by name and never needs an instance.
 */
public class BLEConstants {
    // 16-bit UUIDs
    public final static String SERVICE_UUID_DEVICE_INFORMATION = "180a";

    /**
     * Standard Bluetooth SIG 16-bit characteristic numbers for model number string, manufacturer
     * name string and system ID. Like the service above, they are short forms, so UUID.fromString
     * would reject them as written; they must be expanded into the Bluetooth base UUID or compared
     * against the short part of a full UUID.
     */
    public final static String CHARACTERISTIC_UUID_MODEL_NUMBER = "2a24";
    public final static String CHARACTERISTIC_UUID_MANUFACTURER_NAME = "2a29";
    public final static String CHARACTERISTIC_UUID_SYSTEM_ID= "2a23";

    // proprietary 128-bit UUIDs
    // network provisioning protocol services
    public final static String SERVICE_UUID_NETWORK_PROVISIONING = "d973f2e0-b19e-11e2-9e96-0800200c9a66";

    /**
     * TX and RX share every digit with the provisioning service UUID except the last hex digit of
     * the first group (e0, e1, e2), so a change to one should be checked against the others.
     */
    public final static String CHARACTERISTIC_UUID_TX = "d973f2e1-b19e-11e2-9e96-0800200c9a66";
    public final static String CHARACTERISTIC_UUID_RX = "d973f2e2-b19e-11e2-9e96-0800200c9a66";
    /**
     * Written partly in upper case, unlike most of its neighbours. A plain String.equals against a
     * lower-case UUID string from the platform would not match, so compare case-insensitively or
     * parse both with UUID.fromString, which ignores case.
     */
    public final static String CHARACTERISTIC_UUID_DEVICE_ID = "4904c023-F650-4343-8E4A-6AC01CF13E57";

    // device feature services
    public final static String SERVICE_UUID_DEVICE_FEATURES = "fd206906-99f0-400b-85e0-d72726caf7e0";

    /**
     * The four command and response characteristics are grouped as two pairs: CMD_SERVER with
     * RSP_DEVICE, and CMD_DEVICE with RSP_SERVER.
     */
    public final static String CHARACTERISTIC_UUID_CMD_SERVER = "fe5d34a4-a787-4d53-9e9b-ca34a67d16a6";
    public final static String CHARACTERISTIC_UUID_RSP_DEVICE = "bc349f1c-734b-4172-9cc2-50520d2d40c6";

    public final static String CHARACTERISTIC_UUID_CMD_DEVICE = "d3b8b0c8-60d1-47ff-9f15-75af2d63b7fc";
    public final static String CHARACTERISTIC_UUID_RSP_SERVER = "5455653a-6e4e-4764-8022-63dde5dc9fa4";

    public final static String CHARACTERISTIC_UUID_NICKNAME = "251e4850-3fde-11e6-bdf4-0800200c9a66";
    public final static String CHARACTERISTIC_UUID_SKU = "95cc936f-7ba1-4fa6-a475-a52be365b702";
    public final static String CHARACTERISTIC_UUID_CHARGING_IC_STATUS = "58386536-3e3c-4964-ac9d-ccc61bf6085a";
    public final static String CHARACTERISTIC_UUID_CHARGE_FAULTS = "ba72f0a0-b811-429c-aa5a-bba1c9249655";
    
    public final static String CHARACTERISTIC_UUID_LATEST_FIRMWARE_VERSION = "3fab0b59-d6a5-4055-83fd-f3b054f94679";
    public final static String CHARACTERISTIC_UUID_BRIGHTNESS = "af75c2db-8b6f-47db-86bc-32d2a92572bf";
    /**
     * Upper case, like CHARACTERISTIC_UUID_DEVICE_ID, so the same case rule applies when matching.
     */
    public final static String CHARACTERISTIC_UUID_COLOR_TEMPERATURE = "8205CE3E-C100-410C-A84E-EC376876CF08";
    public final static String CHARACTERISTIC_UUID_DELAY = "6b74163a-9a62-48ed-b87e-df0e5de200e2";
    public final static String CHARACTERISTIC_UUID_DESIRED_BRIGHTNESS = "d348b076-befe-424f-aaae-6c51066ad922";
    public final static String CHARACTERISTIC_UUID_CHARGER_STATUS = "f6c259d7-8fe2-416c-b98d-45fa6d5b8b8d";
    public final static String CHARACTERISTIC_UUID_SWITCH = "28dc6fcb-8150-4945-b17b-a3bcd0b26033";
    public final static String CHARACTERISTIC_UUID_CHARGE_CURRENT = "898b9358-f3bc-4618-acdc-75a25af90cba";
    public final static String CHARACTERISTIC_UUID_AUTO_BRIGHTNESS = "cbafee7a-86e4-49d2-a0cb-72f8be381465";

    public final static String CHARACTERISTIC_UUID_NL_BATTERY_VOLTAGE = "0da5658d-7178-42f2-a1d6-cd5f75f94708";

    public final static String CHARACTERISTIC_UUID_ALS_COUNTS = "4bc0b13e-4f58-40ee-923e-9182f605d35f";
    public final static String CHARACTERISTIC_UUID_WHITE_LED_STATUS = "b35f358b-79cf-42ea-b308-518556625cc0";
    public final static String CHARACTERISTIC_UUID_PROX_COUNTS = "072966eb-e508-42d1-888d-6174bbe60010";

    public final static String CHARACTERISTIC_UUID_TIMER = "dd6dd7d9-e2c2-46ba-931e-f6d943b71663";
    public final static String CHARACTERISTIC_UUID_LOW_BAT_OPERATIONS = "42d1b747-6a97-437d-b434-d3016510ad77";
    public final static String CHARACTERISTIC_UUID_TEMPERATURE = "460622c2-6427-4f40-9ac7-1bf812c0210f";
    public final static String CHARACTERISTIC_UUID_CLEAR_WIFI_PROFILES = "593aaaf6-f3f0-482d-8b79-71fa579611db";

    /**
     * Ping and pong are separate characteristics, each with its own UUID.
     */
    public final static String CHARACTERISTIC_UUID_PING = "5455ff1f-77d4-498b-9b31-f911dc57919f";
    public final static String CHARACTERISTIC_UUID_PONG = "360068af-3820-4d78-9cf1-323f10b77af2";

    public final static String CHARACTERISTIC_UUID_BATTERY_VOLTAGE = "ba8b912c-4324-47e3-90ed-4765541e54a1";
    public final static String CHARACTERISTIC_UUID_BATTERY_STATE = "187c0a74-698a-4e15-8fab-0e3b9d3e1627";
    public final static String CHARACTERISTIC_UUID_DEVICE_STATE = "d270faf1-cf79-4b42-a1de-1514086bbfe4";
    public final static String CHARACTERISTIC_UUID_ALARM = "f277f502-5f86-4396-b675-5f4c358d95bd";
    public final static String CHARACTERISTIC_UUID_LOG_OTA_UPDATE = "31c1a916-c724-4a97-b530-284cbc6beeae";

    public static final String CHARACTERISTIC_UUID_LATEST_FIRMWARE_URL = "5b73ef40-ccb6-454e-afbf-38f107844622";

    /**
     * These identification UUIDs belong to no service above. They are distinct values that code
     * can match against to tell device kinds apart.
     */
    public final static String IDENTIFICATION_UUID_ST3007 = "6b6effc8-34c8-4ece-8c87-054e8dbd8aef";
    public final static String IDENTIFICATION_UUID_ST3008 = "b04695d8-c455-4837-a05e-34deee6b88fb";

    // UUID for identifying devices with a direct BLE connection
    public final static String IDENTIFICATION_UUID_DIRECT_BLE = "97401CEE-FA02-41E2-AB89-7C5474D26D13";

    /**
     * The standard Client Characteristic Configuration descriptor (0x2902) written out in the full
     * Bluetooth base UUID form. Writing to this descriptor is how a central turns on notifications
     * or indications for a characteristic.
     */
    public final static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /*
    * AD types
    */
    public final static int DATA_TYPE_FLAGS = 0x01;

    /**
     * Advertising data type codes from the Bluetooth assigned numbers, each marking the kind of
     * one length-type-value field in an advertisement, for example 0x09 for the complete local
     * name and 0xFF for manufacturer specific data. They are ints, so a signed byte read from a
     * packet must be masked with 0xFF before it can equal 0xFF.
     */
    public final static int DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;

    public final static int DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;

    public final static int DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;

    public final static int DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;

    public final static int DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;

    public final static int DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;

    public final static int DATA_TYPE_LOCAL_NAME_SHORT = 0x08;

    public final static int DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09;

    public final static int DATA_TYPE_TX_POWER_LEVEL = 0x0A;

    public final static int DATA_TYPE_SERVICE_DATA = 0x16;

    public final static int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    /**
     * Evaluated once when the class loads, from the OS it runs on: 10000 on Lollipop (API 21) or
     * newer, and 20000 on anything older.
     */
    public static final long SCAN_PERIOD = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? 10000 : 20000;

    /**
     * String keys shared by whatever code puts values in, or reads them out of, key-value
     * containers. Reader and writer must use the same constant, because a typo in a literal would
     * only show up as a missing value.
     */
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_STATUS = "status";
    public static final String KEY_NETWORK_LIST = "network_list";
    public static final String KEY_DEVICE_PROVISIONED = "provisioned";
    public static final String KEY_DEVICE_ID = "deviceId";
    public static final String KEY_SERIAL_NUMBER = "serial_number";
    public static final String KEY_SKU = "sku";
    public static final String KEY_CLIENT_ID = "clientId";
    public static final String KEY_COMPONENT1 = "component1";
    public static final String KEY_COMPONENT2 = "component2";
    /**
     * Holds the key under which a characteristic UUID string is passed, alongside the other keys
     * above.
     */
    public static final String KEY_CHARACTERISTIC_UUID = "characteristic_uuid";


}
