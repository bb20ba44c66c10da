/*
 * Groups the events for a forgot-password REST transaction. The start event carries the email
 * address as a plain String, success carries a Status, and failure carries a message and a code.
 */
package com.norrolor.norrolor.net.rest_events;

public class ForgotPasswordEvent extends BaseRESTEvent {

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

        public OnLoadingStart(String email){
            super(email);
        }
    }

    /**
     * Event fired on transaction success
     */
    public static class OnLoaded extends BaseRESTEvent.OnDone<Status> {

        public OnLoaded(Status status){
            super(status);
        }

    }
}
