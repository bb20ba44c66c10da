/*
 * Groups the events for a REST transaction that fetches a Customer by email. Unlike
 * GetCustomerEvent, the email is wrapped in InfoOpts instead of being passed as a bare String.
 * Success carries the Customer and failure carries a message and a code.
 */
package com.norrolor.norrolor.net.rest_events;

import com.norrolor.norrolor.models.Customer;

public class GetCustomerInfoEvent extends BaseRESTEvent {

    /**
     * A shared preset error with message UNHANDLED_MSG and code -1.
     */
    public final static OnLoadingError FAILED = new OnLoadingError("UNHANDLED_MSG",-1);

    /**
     * Immutable holder for the lookup email, stored without validation.
     */
    public static class InfoOpts {

        private final String email;

        public InfoOpts(String email) {
            this.email = email;
        }

        public String getEmail() {
            return email;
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
    public static class OnLoadingStart extends BaseRESTEvent.OnStart<InfoOpts> {

        public OnLoadingStart(InfoOpts opts){
            super(opts);
        }
    }

    /**
     * Event fired on transaction success
     */
    public static class OnLoaded extends BaseRESTEvent.OnDone<Customer> {

        public OnLoaded(Customer customer){
            super(customer);
        }

    }
}
