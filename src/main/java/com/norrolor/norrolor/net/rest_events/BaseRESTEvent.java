package com.norrolor.norrolor.net.rest_events;

/**
 * Base of the REST events posted on APIBus. Each event class nests three kinds: OnStart carries
 * the request to REST, OnDone carries the parsed reply back, and OnFailed carries the error.
 */
public class BaseRESTEvent {

    /**
     * Posted by a screen to start a request; REST reads the payload with getRequest.
     */
    public static class OnStart<T> {

        private final T request;

        public OnStart(T request) {
            this.request = request;
        }

        public T getRequest() {
            return request;
        }
    }

    /**
     * Posted by REST when a request succeeded, with the body of the reply.
     */
    public static class OnDone<T> {

        private final T response;

        public OnDone(T response) {
            this.response = response;
        }

        public T getResponse() {
            return response;
        }
    }

    /**
     * Posted by REST when a request failed. The code is the HTTP status, or -1 when no reply came.
     */
    public static class OnFailed {

        private final String errorMessage;
        private final int code;

        public OnFailed(String errorMessage, int code) {
            this.errorMessage = errorMessage;
            this.code = code;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public int getCode() {
            return code;
        }

        /**
         * The message alone, e.g. "UNHANDLED_MSG" for an event's FAILED constant; REST reports it
         * to analytics when a failure has no message of its own.
         */
        @Override
        public String toString() {
            return errorMessage;
        }
    }
}
