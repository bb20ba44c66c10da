/*
 * Groups the events for a REST transaction that lists the NestCams linked to an OwnedProduct. The
 * start event carries the OwnedProduct itself rather than an id, success carries a List of
 * NestCam, and failure carries a message and a code.
 */
package com.norrolor.norrolor.net.rest_events;

import com.norrolor.norrolor.models.NestCam;
import com.norrolor.norrolor.models.OwnedProduct;

import java.util.List;

public class GetNestCamsEvent extends BaseRESTEvent {

    /**
     * A shared preset error with message UNHANDLED_MSG and code -1.
     */
    public final static GetNestCamsEvent.OnLoadingError FAILED = new GetNestCamsEvent.OnLoadingError("UNHANDLED_MSG",-1);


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
    public static class OnLoadingStart extends BaseRESTEvent.OnStart<OwnedProduct> {

        public OnLoadingStart(OwnedProduct ownedProduct){
            super(ownedProduct);
        }
    }

    /**
     * Event fired on transaction success
     */
    public static class OnLoaded extends BaseRESTEvent.OnDone<List<NestCam>> {

        /**
         * The list is passed straight to the superclass, with no copy made here.
         */
        public OnLoaded(List<NestCam> cams){
            super(cams);
        }

    }
}
