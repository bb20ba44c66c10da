/*
 * Holds one device's record, read and written as JSON through Gson, and derives MQTT details from
 * it. Gson maps "_id", "alarmTime_secs" and "timerExecutionTime_secs" onto id, alarmTime and
 * timerExecutionTime. getPublicMqttUrl turns the stored broker address into a URI, rewriting an
 * mqtt scheme to tcp in place. Each topic method builds a client id from identifier and id through
 * SHMQTTManager, then hands it, with a base topic, to SHMQTTManager's product or system topic
 * builder.
 */
package com.norrolor.norrolor.models;

import Tools.SHLog;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.norrolor.norrolor.Communication.SHMQTTManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class Device {

    /**
     * Repeat frequency codes 0 to 3. Nothing in this class reads them.
     */
    public final static int AlarmRepeatFrequencyNever = 0;
    public final static int AlarmRepeatFrequencyEveryday = 1;
    public final static int AlarmRepeatFrequencyWeekdays = 2;
    public final static int AlarmRepeatFrequencyWeekends = 3;

    private final static String TAG = "SH Device";

    @SerializedName("_id")
    private String id;
    private String identifier;
    private String serialNumber;
    private double nlBatteryVoltage;
    private String lastKnownIp;
    private String ownerId;
    private int currentState;
    private boolean isAlarmActive;
    /**
     * JSON carries this value under "alarmTime_secs", and toJson writes it back under the same
     * key.
     */
    @SerializedName("alarmTime_secs")
    private int alarmTime;
    private int alarmRepeatInterval;
    private boolean isTimerActive;
    @SerializedName("timerExecutionTime_secs")
    private int timerExecutionTime;
    private String publicMqttUrl;
    private List<CalLUXProfile> calLUXProfiles;
    private boolean isOffline;
    private boolean isDefaultDevice;

    /**
     * Fields missing from the JSON keep their defaults, such as false for isOffline and 0.0 for
     * nlBatteryVoltage.
     */
    public static Device fromJson(String json) { Gson gson = new Gson(); return gson.fromJson(json, Device.class);}
    public String toJson() { Gson gson = new Gson(); return gson.toJson(this);}

    /**
     * Leaves out isOffline and isDefaultDevice, so two devices that differ only in those fields
     * print the same.
     */
    @Override
    public String toString() {
        return "Device{" +
                "id='" + id + '\'' +
                ", identifier='" + identifier + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", nlBatteryVoltage=" + nlBatteryVoltage +
                ", lastKnownIp='" + lastKnownIp + '\'' +
                ", ownerId='" + ownerId + '\'' +
                ", currentState=" + currentState +
                ", isAlarmActive=" + isAlarmActive +
                ", alarmTime=" + alarmTime +
                ", alarmRepeatInterval=" + alarmRepeatInterval +
                ", isTimerActive=" + isTimerActive +
                ", timerExecutionTime=" + timerExecutionTime +
                ", publicMqttUrl='" + publicMqttUrl + '\'' +
                ", calLUXProfiles=" + calLUXProfiles +
                '}';
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public int getCurrentState() {
        return currentState;
    }

    public void setCurrentState(int currentState){
        this.currentState = currentState;
    }

    public String getLastKnownIp() {
        return lastKnownIp;
    }

    public void setLastKnownIp(String lastKnownIp) {
        this.lastKnownIp = lastKnownIp;
    }

    public double getNlBatteryVoltage() {
        return nlBatteryVoltage;
    }

    public void setNlBatteryVoltage(double nlBatteryVoltage) {
        this.nlBatteryVoltage = nlBatteryVoltage;
    }

    /**
     * Never returns null. A missing serial number comes back as "" so callers can use string
     * methods on it directly.
     */
    public String getSerialNumber() {
        return (serialNumber == null) ? "" : serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public List<CalLUXProfile> getCalLUXProfiles() {
        return calLUXProfiles;
    }

    public void setCalLUXProfiles(List<CalLUXProfile> calLUXProfiles) {
        this.calLUXProfiles = calLUXProfiles;
    }

    public boolean getIsOffline() {
        return isOffline;
    }

    public void setIsOffline(boolean isOffline) {
        this.isOffline = isOffline;
    }

    public boolean getIsDefaultDevice() {
        return isDefaultDevice;
    }

    public void setIsDefaultDevice(boolean isDefaultDevice) {
        this.isDefaultDevice = isDefaultDevice;
    }

    /**
     * Returns null when publicMqttUrl is null or cannot be parsed. A parse failure is logged
     * rather than thrown.
     */
    public URI getPublicMqttUrl() {
        URI mqttUrl = null;

        if (this.publicMqttUrl != null) {
            try {
                // Rewrite the mqtt scheme to tcp
                if (this.publicMqttUrl.startsWith("mqtt://")) {
                    this.publicMqttUrl = "tcp://" + this.publicMqttUrl.substring(7);
                }

                mqttUrl = new URI(this.publicMqttUrl);
            } catch (URISyntaxException uriE) {
                SHLog.i(TAG, "couldn't parse publicMqttUrl: " + this.publicMqttUrl);
            }
        }

        return mqttUrl;
    }

    public void setPublicMqttUrl(String publicMqttUrl) {
        this.publicMqttUrl = publicMqttUrl;
    }

    public boolean getIsAlarmActive() {
        return isAlarmActive;
    }

    public void setIsAlarmActive(boolean alarmActive) {
        isAlarmActive = alarmActive;
    }

    public int getAlarmTime() {
        return alarmTime;
    }

    public void setAlarmTime(int alarmTime) {
        this.alarmTime = alarmTime;
    }

    public int getAlarmRepeatInterval() {
        return alarmRepeatInterval;
    }

    public void setAlarmRepeatInterval(int alarmRepeatInterval) {
        this.alarmRepeatInterval = alarmRepeatInterval;
    }

    public boolean getIsTimerActive() {
        return isTimerActive;
    }

    public void setIsTimerActive(boolean timerActive) {
        isTimerActive = timerActive;
    }

    public int getTimerExecutionTime() {
        return timerExecutionTime;
    }

    public void setTimerExecutionTime(int timerExecutionTime) {
        this.timerExecutionTime = timerExecutionTime;
    }

    /**
     * Computed on every call from identifier and id, so it follows any later setIdentifier or
     * setId. Every topic method below depends on it.
     */
    public String getClientId() { return SHMQTTManager.clientIdWithSku(this.identifier, this.id); }

    /**
     * Every topic method except stateTopic goes through productTopic. Only stateTopic uses the
     * system topic form.
     */
    public String commandTopic() { return productTopic(SHMQTTManager.BASE_TOPIC_COMMAND_DEVICE); }

    public String clearWiFiProfileTopic() { return productTopic(SHMQTTManager.BASE_TOPIC_CLEAR_WIFI); }

    public String stateTopic() { return systemTopic(SHMQTTManager.BASE_TOPIC_STATE); }

    public String nlBatteryVoltageTopic() { return productTopic(SHMQTTManager.BASE_TOPIC_NL_BATTERY_VOLTAGE); }

    public String colorTemperatureTopic() { return productTopic(SHMQTTManager.BASE_TOPIC_COLOR_TEMPERATURE); }

    public String brightnessTopic() { return productTopic(SHMQTTManager.BASE_TOPIC_BRIGHTNESS); }

    public String desiredBrightnessTopic() { return productTopic(SHMQTTManager.BASE_TOPIC_DESIRED_BRIGHTNESS); }

    public String autoBrightnessTopic() { return productTopic(SHMQTTManager.BASE_TOPIC_AUTO_BRIGHTNESS); }

    public String alarmTopic() { return productTopic(SHMQTTManager.BASE_TOPIC_ALARM); }

    public String timerTopic() { return productTopic(SHMQTTManager.BASE_TOPIC_TIMER); }

    public String delayTopic() { return productTopic(SHMQTTManager.BASE_TOPIC_DELAY); }

    /**
     * Passes the base topic and this device's client id to SHMQTTManager, which builds the topic
     * string.
     */
    private String productTopic(String baseTopic) {
        return SHMQTTManager.productTopic(baseTopic, this.getClientId());
    }

    private String systemTopic(String baseTopic) { return SHMQTTManager.systemTopic(baseTopic, this.getClientId()); }
}
