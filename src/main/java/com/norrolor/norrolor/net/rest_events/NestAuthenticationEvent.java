/*
 * Defines the messages for Nest authentication. The start message wraps a Nest auth code, the
 * loaded message carries the resulting AccessToken, and the error carries a message and a code.
 */
package com.norrolor.norrolor.net.rest_events;

import com.norrolor.norrolor.models.AccessToken;

public class NestAuthenticationEvent extends BaseRESTEvent {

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
	 * This class is separate from NestDeauthenticationEvent.NestAuthOpts. The two have the same
	 * shape, but Java treats the nested classes as unrelated types, so one cannot be passed where
	 * the other is expected.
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
