/*
 * Defines the messages for Nest deauthentication. Like the authentication messages, the start
 * message wraps a Nest auth code and the loaded message carries an AccessToken, while the error
 * carries a message and a code.
 */
package com.norrolor.norrolor.net.rest_events;

import com.norrolor.norrolor.models.AccessToken;

public class NestDeauthenticationEvent extends BaseRESTEvent {

	public static class OnLoadingStart extends OnStart<NestAuthOpts> {
		public OnLoadingStart(NestAuthOpts opts) {
			super(opts);
		}
	}

	public static class OnLoaded extends OnDone<AccessToken> {
		public OnLoaded(AccessToken accessToken) {
			super(accessToken);
		}
	}

	/**
	 * This is its own nested type, not the one in NestAuthenticationEvent. Build this class when
	 * creating this event's start message.
	 */
	public static class NestAuthOpts {
		private String nestAuthCode;

		public NestAuthOpts(String nestAuthCode) {
			this.nestAuthCode = nestAuthCode;
		}
		public String getNestAuthCode() { return nestAuthCode; }
	}

	public static class OnLoadingError extends OnFailed {
		public OnLoadingError(String message, int errorCode) {
			super(message, errorCode);
		}
	}

	public static final OnLoadingError FAILED = new OnLoadingError("UNHANDLED_MSG", -1);

}
