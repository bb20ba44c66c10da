/*
 * Groups the event types for one REST transaction that starts from an auth code and ends with an
 * AccessToken. OnLoadingStart carries the opts, OnLoaded carries the token and OnLoadingError
 * carries a message and a code. Each constructor passes its value to the matching BaseRESTEvent
 * superclass.
 */
package com.norrolor.norrolor.net.rest_events;

import com.norrolor.norrolor.models.AccessToken;

public class AlexaDeauthenticationEvent extends BaseRESTEvent {

    /**
     * A single shared error instance built with the message UNHANDLED_MSG and code -1, so every
     * use refers to the same object.
     */
    public final static OnLoadingError FAILED = new OnLoadingError("UNHANDLED_MSG",-1);

    /**
     * Immutable input for the start event; the auth code is stored as given, with no check for
     * null or empty.
     */
    public static class AlexaDeauthOpts {

        private final String authCode;

        public AlexaDeauthOpts(String authCode) {
            this.authCode = authCode;
        }

        public String getAuthCode() { return authCode; }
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
    public static class OnLoadingStart extends BaseRESTEvent.OnStart<AlexaDeauthenticationEvent.AlexaDeauthOpts> {

        public OnLoadingStart(AlexaDeauthenticationEvent.AlexaDeauthOpts opts) {
            super(opts);
        }
    }

    /**
     * Event fired on transaction success
     */
    public static class OnLoaded extends BaseRESTEvent.OnDone<AccessToken> {

        public OnLoaded(AccessToken token) {
            super(token);
        }
    }
}
