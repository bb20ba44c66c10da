/*
 * Groups the event types for one REST call that updates a preset. A start event carries
 * UpdatePresetOpts, a done event carries the resulting SavedPlace, and a failure event carries a
 * message and a response code. The options holder cannot be changed after construction, and its
 * constructor takes the device id first, then the profile id and the brightness.
 */
package com.norrolor.norrolor.net.rest_events;

import com.norrolor.norrolor.models.SavedPlace;

public class UpdatePresetEvent extends BaseRESTEvent {

    public static class OnLoadingStart extends BaseRESTEvent.OnStart<UpdatePresetOpts> {
        public OnLoadingStart(UpdatePresetOpts params) {
            super(params);
        }
    }

    public static class OnLoaded extends BaseRESTEvent.OnDone<SavedPlace> {
        public OnLoaded(SavedPlace data) {
            super(data);
        }
    }

    public static class OnLoadingError extends BaseRESTEvent.OnFailed {
        public OnLoadingError(String errorMessage, int responseCode) {
            super(errorMessage, responseCode);
        }
    }

    public static class UpdatePresetOpts {
        private String profileId;
        private int brightness;
        private String deviceId;

        public UpdatePresetOpts(String deviceId, String profileId, int brightness) {
            this.profileId = profileId;
            this.brightness = brightness;
            this.deviceId = deviceId;
        }

        public int getBrightness() {
            return brightness;
        }

        public String getProfileId() {
            return profileId;
        }

        public String getDeviceId() {
            return deviceId;
        }
    }

    /**
     * Shared failure instance whose response code is -1, a value outside the HTTP status range,
     * for errors that have no more specific result.
     */
    public static final OnLoadingError FAILED = new OnLoadingError("UNHANDLED_MSG", -1);
}
