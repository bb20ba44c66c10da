/*
 * Groups the events for a REST transaction that creates a pending OwnedProduct. It declares its
 * own CreateOwnedProductOpts with the same fields as the class of that name in
 * CreateOwnedProductEvent. They are still separate types, so an opts object built for one event
 * cannot be passed to the other event's OnLoadingStart. Success carries an OwnedProduct, and
 * failure carries a message and a code.
 */
package com.norrolor.norrolor.net.rest_events;

import com.norrolor.norrolor.models.OwnedProduct;

public class CreatePendingOwnedProductEvent extends BaseRESTEvent {

    /**
     * A shared preset error with message UNHANDLED_MSG and code -1.
     */
    public final static CreatePendingOwnedProductEvent.OnLoadingError FAILED = new CreatePendingOwnedProductEvent.OnLoadingError("UNHANDLED_MSG",-1);

    public static class CreateOwnedProductOpts {

        private final String sku;
        private final String deviceId;
        private final String serialNumber;
        private final boolean get;
        /**
         * The pending flag is still supplied by the caller, even though this event is only for
         * pending products; nothing here forces it to true.
         */
        private final boolean pending;

        public CreateOwnedProductOpts(String sku, String deviceId, String serialNumber, boolean get, boolean pending) {
            this.sku = sku;
            this.deviceId = deviceId;
            this.serialNumber = serialNumber;
            this.get = get;
            this.pending = pending;
        }

        public String getSku() {
            return sku;
        }

        public String getDeviceId() { return deviceId; }

        public String getSerialNumber() { return serialNumber; }

        public boolean get() { return get; }

        /**
         * Returns the stored flag unchanged.
         */
        public boolean pending() { return pending; }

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
    public static class OnLoadingStart extends BaseRESTEvent.OnStart<CreatePendingOwnedProductEvent.CreateOwnedProductOpts> {

        public OnLoadingStart(CreatePendingOwnedProductEvent.CreateOwnedProductOpts opts){
            super(opts);
        }
    }


    /**
     * Event fired on transaction success
     */
    public static class OnLoaded extends BaseRESTEvent.OnDone<OwnedProduct> {

        public OnLoaded(OwnedProduct product){
            super(product);
        }

    }

}
