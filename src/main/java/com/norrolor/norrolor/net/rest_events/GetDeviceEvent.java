/*
 * Groups the events for a REST transaction that fetches a Device. The start event carries the
 * device id String, success carries the Device, and failure carries a message and a code.
 */
package com.norrolor.norrolor.net.rest_events;

import com.norrolor.norrolor.models.Device;

public class GetDeviceEvent extends BaseRESTEvent {

    /**
     * A shared preset error instance with message UNHANDLED_MSG and code -1.
     */
    public final static OnLoadingError FAILED = new OnLoadingError("UNHANDLED_MSG",-1);

    /**
     * Event fired on transaction error
     */
    public static class OnLoadingError extends BaseRESTEvent.OnFailed {

        public OnLoadingError(String errorMessage, int code) {
            super(errorMessage, code);
        }
    }

    /**
     * Event fired on transaction start
     */
    public static class OnLoadingStart extends BaseRESTEvent.OnStart<String> {

        public OnLoadingStart(String deviceId){
            super(deviceId);
        }
    }

    /**
     * Event fired on transaction success
     */
    public static class OnLoaded extends BaseRESTEvent.OnDone<Device> {

        public OnLoaded(Device device){
            super(device);
        }

    }
}
