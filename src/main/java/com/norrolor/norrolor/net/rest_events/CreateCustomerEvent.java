/*
 * Defines the sign-up event trio. A screen posts OnLoadingStart with a CreateCustomerOpts, and
 * REST reads the opts back through getRequest. REST answers with OnLoaded, which carries the
 * created Customer, or with OnLoadingError, which carries the message and the HTTP status. The
 * caller tells sign-up replies apart from other requests' replies by these subclass types, since
 * each only wraps the matching base class.
 */
package com.norrolor.norrolor.net.rest_events;

import com.norrolor.norrolor.models.Customer;

/**
 * Sign-up: the new account's details go out, the created customer comes back.
 */
public class CreateCustomerEvent extends BaseRESTEvent {

    public static class OnLoadingStart extends OnStart<CreateCustomerOpts> {
        public OnLoadingStart(CreateCustomerOpts opts) {
            super(opts);
        }
    }

    public static class OnLoaded extends OnDone<Customer> {
        public OnLoaded(Customer customer) {
            super(customer);
        }
    }

    /**
     * The error type that sign-up listeners wait for; its code follows the base rule of HTTP
     * status, or -1 when no reply came.
     */
    public static class OnLoadingError extends OnFailed {
        public OnLoadingError(String message, int errorCode) {
            super(message, errorCode);
        }
    }

    /**
     * A single shared ready-made error with the no-reply code -1, for posting without building a
     * new instance each time.
     */
    public static final OnLoadingError FAILED = new OnLoadingError("UNHANDLED_MSG", -1);

    /**
     * Holds the four sign-up fields as the request payload; all are final and set only by the
     * constructor, so the opts cannot change after posting.
     */
    public static class CreateCustomerOpts {
        private final String email;
        private final String password;
        private final String firstName;
        private final String lastName;

        public CreateCustomerOpts(String email, String password, String firstName, String lastName) {
            this.email = email;
            this.password = password;
            this.firstName = firstName;
            this.lastName = lastName;
        }

        public String getEmail() {
            return email;
        }

        public String getPassword() {
            return password;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }
    }

}
