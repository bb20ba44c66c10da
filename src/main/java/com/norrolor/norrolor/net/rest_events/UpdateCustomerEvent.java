/*
 * Defines the messages for updating a customer. The start message carries UpdateCustomerOpts
 * pairing a Customer with a new password, the loaded message returns the updated Customer, and the
 * error carries a message and a code.
 */
package com.norrolor.norrolor.net.rest_events;

import com.norrolor.norrolor.models.Customer;

public class UpdateCustomerEvent extends BaseRESTEvent {

	public static class OnLoadingStart extends OnStart<UpdateCustomerOpts> {
		public OnLoadingStart(UpdateCustomerOpts opts) {
			super(opts);
		}
	}

	public static class OnLoaded extends OnDone<Customer> {
		public OnLoaded(Customer customer) {
			super(customer);
		}
	}

	public static class UpdateCustomerOpts {
		private Customer customer;
		private String password;

		/**
		 * Stores the Customer reference as given, not a copy, so later changes to that object show
		 * up through getCustomer.
		 */
		public UpdateCustomerOpts(Customer updateCustomer, String newPassword) {
			customer = updateCustomer;
			password = newPassword;
		}
		public Customer getCustomer() { return customer; }
		public String getPassword() { return password; }
	}

	public static class OnLoadingError extends OnFailed {
		public OnLoadingError(String message, int errorCode) {
			super(message, errorCode);
		}
	}

	public static final OnLoadingError FAILED = new OnLoadingError("UNHANDLED_MSG", -1);

}
