package com.norrolor.norrolor.net.mqtt_events;

/**
 * Holder for the two connect outcomes. Success names the device whose client connected and
 * Failure carries the cause.
 */
public class MQTTConnect {

    /**
     * Event fired when the connection could not be made
     */
    public static class Failure {

        private final Throwable error;

        public Failure(Throwable error) {
            this.error = error;
        }

        public Throwable getError() {
            return error;
        }
    }

    /**
     * Event fired when a device's client is connected
     */
    public static class Success {

        private final String deviceId;

        public Success(String deviceId) {
            this.deviceId = deviceId;
        }

        public String getDeviceId() {
            return deviceId;
        }
    }

}
