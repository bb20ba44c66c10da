/*
 * Groups the events for a REST transaction that deletes a NestCam. The start event carries
 * DeleteNestCamOpts, which pairs the cam with an OwnedProduct that may be null. Success carries a
 * String response and failure carries a message and a code.
 */
package com.norrolor.norrolor.net.rest_events;

import android.support.annotation.Nullable;

import com.norrolor.norrolor.models.NestCam;
import com.norrolor.norrolor.models.OwnedProduct;

public class DeleteNestCamEvent extends BaseRESTEvent {

    /**
     * A shared preset error with message UNHANDLED_MSG and code -1.
     */
    public final static DeleteNestCamEvent.OnLoadingError FAILED = new DeleteNestCamEvent.OnLoadingError("UNHANDLED_MSG",-1);

    public static class DeleteNestCamOpts {

        private NestCam nestCam;
        private OwnedProduct ownedProduct;

        public DeleteNestCamOpts(NestCam nestCam, @Nullable OwnedProduct ownedProduct) {
            this.nestCam = nestCam;
            this.ownedProduct = ownedProduct;
        }

        public NestCam getNestCam() {
            return nestCam;
        }

        /**
         * May return null when the opts were built without an owned product.
         */
        public OwnedProduct getOwnedProduct() {
            return ownedProduct;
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
    public static class OnLoadingStart extends BaseRESTEvent.OnStart<DeleteNestCamOpts> {

        public OnLoadingStart(DeleteNestCamOpts opts){
            super(opts);
        }
    }

    /**
     * Event fired on transaction success
     */
    public static class OnLoaded extends BaseRESTEvent.OnDone<String> {

        public OnLoaded(String resp){
            super(resp);
        }

    }
}
