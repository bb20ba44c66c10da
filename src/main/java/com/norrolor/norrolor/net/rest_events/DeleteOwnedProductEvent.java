/*
 * Groups the events for a REST transaction that deletes an OwnedProduct. It has no opts class: the
 * start event carries just the product id String, while success carries an OwnedProduct object.
 */
package com.norrolor.norrolor.net.rest_events;

import com.norrolor.norrolor.models.OwnedProduct;

public class DeleteOwnedProductEvent extends BaseRESTEvent {

    /**
     * A shared preset error with message UNHANDLED_MSG and code -1.
     */
    public final static DeleteOwnedProductEvent.OnLoadingError FAILED = new DeleteOwnedProductEvent.OnLoadingError("UNHANDLED_MSG",-1);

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

        public OnLoadingStart(String ownedProductId){
            super(ownedProductId);
        }
    }

    /**
     * Event fired on transaction success
     */
    public static class OnLoaded extends BaseRESTEvent.OnDone<OwnedProduct> {

        public OnLoaded(OwnedProduct ownedProduct){
            super(ownedProduct);
        }

    }
}
