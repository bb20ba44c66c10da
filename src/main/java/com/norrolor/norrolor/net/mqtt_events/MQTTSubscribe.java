/*
 * Event types for the outcome of a subscribe. Failure holds the error. Success holds the raw byte
 * result and can also give it as UTF-8 text.
 */
package com.norrolor.norrolor.net.mqtt_events;

import java.io.UnsupportedEncodingException;

public class MQTTSubscribe {

    public static class Failure {

        private final Throwable error;

        public Failure(Throwable error) {
            this.error = error;
        }

        public Throwable getError() {
            return error;
        }
    }

    public static class Success {

        private final byte[] value;

        public Success(byte[] value){
            this.value = value;
        }

        public byte[] getValue() { return this.value; }

        /**
         * Decodes the bytes as UTF-8. Every Java platform must support UTF-8, so the empty catch
         * should not run; if it did, this would return null.
         */
        public String getStringValue() {
            String s = null;
            try {
                s = new String(value,"UTF-8");

            } catch (UnsupportedEncodingException e) {
            }
            return s;
        }
    }
}
