/*
 * Groups the events for a REST transaction that fetches a Customer by uuid. The start event
 * carries the uuid String, success carries the Customer, and failure carries a message and a code.
 */
package com.norrolor.norrolor.net.rest_events;

import com.norrolor.norrolor.models.Customer;

public class GetCustomerEvent extends BaseRESTEvent {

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

        public OnLoadingStart(String uuid){
            super(uuid);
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
