/*
 * Groups the events for a REST transaction that creates a SavedPlace. OnLoadingStart carries
 * CreateSavedPlaceOpts: the owning product id, two image byte arrays, a colour temperature, a
 * brightness and a name. OnLoaded carries the created SavedPlace, and OnLoadingError carries a
 * message and a code.
 */
package com.norrolor.norrolor.net.rest_events;

import com.norrolor.norrolor.models.SavedPlace;

public class CreateSavedPlaceEvent extends BaseRESTEvent {

    /**
     * A shared preset error instance with message UNHANDLED_MSG and code -1.
     */
    public final static OnLoadingError FAILED = new OnLoadingError("UNHANDLED_MSG",-1);

    /**
     * The fields are not final, but there are no setters, so the values stay fixed after
     * construction.
     */
    public static class CreateSavedPlaceOpts {

        private String ownedProductId;
        /**
         * The image arrays are stored and returned by reference, so any later change to the
         * caller's array shows through the getters.
         */
        private byte[] thumbnailImageFile;
        private byte[] previewImageFile;
        /**
         * Colour temperature and brightness are plain ints with no range check here; any int,
         * negative ones included, is kept as given.
         */
        private int colorTemperature;
        private int brightness;
        private String name;

        /**
         * Assigns each argument directly, with no null checks on the id, the images or the name.
         */
        public CreateSavedPlaceOpts(String ownedProductId, byte[] thumbnailImageFile, byte[] previewImageFile,
                                    int colorTemperature, int brightness, String name) {
            this.ownedProductId = ownedProductId;
            this.thumbnailImageFile = thumbnailImageFile;
            this.previewImageFile = previewImageFile;
            this.colorTemperature = colorTemperature;
            this.brightness = brightness;
            this.name = name;
        }

        public String getOwnedProductId() {
            return ownedProductId;
        }

        public byte[] getThumbnailImageFile() {
            return thumbnailImageFile;
        }

        public byte[] getPreviewImageFile() {
            return previewImageFile;
        }

        public int getColorTemperature() {
            return colorTemperature;
        }

        public int getBrightness() {
            return brightness;
        }

        public String getName() {
            return name;
        }
    }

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
    public static class OnLoadingStart extends BaseRESTEvent.OnStart<CreateSavedPlaceOpts> {

        public OnLoadingStart(CreateSavedPlaceOpts opts){
            super(opts);
        }
    }

    /**
     * Event fired on transaction success
     */
    public static class OnLoaded extends BaseRESTEvent.OnDone<SavedPlace> {

        public OnLoaded(SavedPlace savedPlace){
            super(savedPlace);
        }

    }
}
