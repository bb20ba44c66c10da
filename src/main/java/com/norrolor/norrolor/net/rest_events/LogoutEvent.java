package com.norrolor.norrolor.net.rest_events;

public class LogoutEvent extends BaseRESTEvent {

	/**
	 * The start payload is a plain string named uuid, and the result is a Status.
	 */
	public static class OnLoadingStart extends OnStart<String> {
		public OnLoadingStart(String uuid) {
			super(uuid);
		}
	}

	public static class OnLoaded extends OnDone<Status> {
		public OnLoaded(Status response) {
			super(response);
		}
	}

	public static class OnLoadingError extends OnFailed {
		public OnLoadingError(String message, int errorCode) {
			super(message, errorCode);
		}
	}

	public static final OnLoadingError FAILED = new OnLoadingError("UNHANDLED_MSG", -1);

}
