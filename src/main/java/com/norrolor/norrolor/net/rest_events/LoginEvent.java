/*
 * Defines the messages for a login request. The start message carries a LoginOpts holding an email
 * and a password, the loaded message returns the Customer, and the error carries a message and a
 * code.
 */
package com.norrolor.norrolor.net.rest_events;

import com.norrolor.norrolor.models.Customer;

public class LoginEvent extends BaseRESTEvent {

	public static class OnLoadingStart extends OnStart<LoginOpts> {
		public OnLoadingStart(LoginOpts opts) {
			super(opts);
		}
	}

	public static class OnLoaded extends OnDone<Customer> {
		public OnLoaded(Customer customer) {
			super(customer);
		}
	}

	public static class OnLoadingError extends OnFailed {
		public OnLoadingError(String message, int errorCode) {
			super(message, errorCode);
		}
	}

	public static final OnLoadingError FAILED = new OnLoadingError("UNHANDLED_MSG", -1);

	/**
	 * Both fields are final and set only by the constructor, so an instance keeps the credentials
	 * it was built with. The password is held as a plain String.
	 */
	public static class LoginOpts {
		private final String email;
		private final String password;

		public LoginOpts(String email, String password) {
			this.email = email;
			this.password = password;
		}

		public String getEmail() {
			return email;
		}

		public String getPassword() {
			return password;
		}
	}

}
