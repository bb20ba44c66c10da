/*
 * Groups the events for a REST transaction that creates a LinkingAttempt. The start event carries
 * an opts object, success carries the created LinkingAttempt, and failure carries a message and a
 * code.
 */
package com.norrolor.norrolor.net.rest_events;

import com.norrolor.norrolor.models.LinkingAttempt;

public class CreateLinkingAttemptEvent extends BaseRESTEvent {

    /**
     * A shared preset error with message UNHANDLED_MSG and code -1; the same instance is used
     * wherever it is referenced.
     */
    public final static OnLoadingError FAILED = new OnLoadingError("UNHANDLED_MSG",-1);

    /**
     * Has no fields, so the start event's typed payload holds no request data; it only marks that
     * a linking attempt was requested.
     */
    public static class CreateLinkingAttemptOpts {

        public CreateLinkingAttemptOpts() {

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
    public static class OnLoadingStart extends BaseRESTEvent.OnStart<CreateLinkingAttemptEvent.CreateLinkingAttemptOpts> {

        public OnLoadingStart(CreateLinkingAttemptEvent.CreateLinkingAttemptOpts opts) {
            super(opts);
        }
    }

    /**
     * Event fired on transaction success
     */
    public static class OnLoaded extends BaseRESTEvent.OnDone<LinkingAttempt> {

        public OnLoaded(LinkingAttempt linkingAttempt) {
            super(linkingAttempt);
        }
    }
}
