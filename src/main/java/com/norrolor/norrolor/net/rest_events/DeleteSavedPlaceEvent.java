/*
 * Groups the events for a REST transaction that deletes a SavedPlace. The start event carries opts
 * with the place id and its owning product id, success carries a String response, and failure
 * carries a message and a code.
 */
package com.norrolor.norrolor.net.rest_events;

public class DeleteSavedPlaceEvent extends BaseRESTEvent {

    /**
     * A shared preset error with message UNHANDLED_MSG and code -1.
     */
    public final static OnLoadingError FAILED = new OnLoadingError("UNHANDLED_MSG",-1);

    /**
     * Both ids are needed to identify the place; the constructor takes the saved place id first
     * and the owned product id second.
     */
    public static class DeleteSavedPlaceOpts {

        private String savedPlaceId;
        private String ownedProductId;

        public DeleteSavedPlaceOpts(String savedPlaceId, String ownedProductId){
            this.savedPlaceId = savedPlaceId;
            this.ownedProductId = ownedProductId;
        }

        public String getSavedPlaceId() { return savedPlaceId; }

        public String getOwnedProductId() { return ownedProductId; }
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
    public static class OnLoadingStart extends BaseRESTEvent.OnStart<DeleteSavedPlaceEvent.DeleteSavedPlaceOpts> {

        public OnLoadingStart(DeleteSavedPlaceEvent.DeleteSavedPlaceOpts opts){
            super(opts);
        }
    }

    /**
     * Event fired on transaction success
     */
    public static class OnLoaded extends OnDone<String> {

        public OnLoaded(String resp){
            super(resp);
        }

    }
}
