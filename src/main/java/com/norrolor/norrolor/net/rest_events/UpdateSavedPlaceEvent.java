/*
 * Groups the event types for one REST call that updates a saved place. A start event carries
 * UpdateSavedPlaceOpts, a done event carries the updated SavedPlace, and a failure event carries a
 * message and a response code. The options holder cannot be changed after construction and takes
 * the saved place id, the brightness and the name, in that order.
 */
package com.norrolor.norrolor.net.rest_events;

import com.norrolor.norrolor.models.SavedPlace;

public class UpdateSavedPlaceEvent extends BaseRESTEvent {

    public static class OnLoadingStart extends BaseRESTEvent.OnStart<UpdateSavedPlaceOpts> {
        public OnLoadingStart(UpdateSavedPlaceOpts params) {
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

    public static class UpdateSavedPlaceOpts {
        private String savedPlaceId;
        private int brightness;
        private String name;

        public UpdateSavedPlaceOpts(String savedPlaceId, int brightness, String name) {
            this.savedPlaceId = savedPlaceId;
            this.brightness = brightness;
            this.name = name;
        }

        public String getSavedPlaceId() {
            return savedPlaceId;
        }

        public int getBrightness() {
            return brightness;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Shared failure instance whose response code is -1, outside the HTTP status range, used when
     * an error has no more specific outcome.
     */
    public static final OnLoadingError FAILED = new OnLoadingError("UNHANDLED_MSG", -1);
}
