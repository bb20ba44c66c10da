/*
 * Defines the messages for the IFTTT deauthentication call. The start message wraps an auth code
 * in IFTTTDeauthOpts, the loaded message carries an AccessToken, and the error carries a message
 * and a code.
 */
package com.norrolor.norrolor.net.rest_events;

import com.norrolor.norrolor.models.AccessToken;

public class IFTTTDeauthenticationEvent extends BaseRESTEvent {

	public static class OnLoadingStart extends OnStart<IFTTTDeauthOpts> {
		public OnLoadingStart(IFTTTDeauthOpts opts) {
			super(opts);
		}
	}

	public static class OnLoaded extends OnDone<AccessToken> {
		public OnLoaded(AccessToken accessToken) {
			super(accessToken);
		}
	}

	/**
	 * Holds only the auth code, which is set once in the constructor and has no setter.
	 */
	public static class IFTTTDeauthOpts {
		private String authCode;

		public IFTTTDeauthOpts(String authCode) {
			this.authCode = authCode;
		}
		public String getAuthCode() { return authCode; }
	}

	public static class OnLoadingError extends OnFailed {
		public OnLoadingError(String message, int errorCode) {
			super(message, errorCode);
		}
	}

	public static final OnLoadingError FAILED = new OnLoadingError("UNHANDLED_MSG", -1);

}
