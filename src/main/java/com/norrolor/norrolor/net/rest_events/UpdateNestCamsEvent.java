/*
 * Defines the messages for updating one Nest cam. The start message carries a NestCam with an int
 * update type, and the loaded message returns the updated NestCam.
 */
package com.norrolor.norrolor.net.rest_events;

import com.norrolor.norrolor.models.NestCam;

public class UpdateNestCamsEvent extends BaseRESTEvent {

	public static class OnLoadingStart extends OnStart<UpdateNestCamsOpts> {
		public OnLoadingStart(UpdateNestCamsOpts opts) {
			super(opts);
		}
	}

	public static class OnLoaded extends OnDone<NestCam> {
		public OnLoaded(NestCam nestCam) {
			super(nestCam);
		}
	}

	public static class UpdateNestCamsOpts {

		private NestCam nestCam;
		private int NestUpdateType;

		/**
		 * The update type is stored exactly as passed, with no range check.
		 */
		public UpdateNestCamsOpts(NestCam cam, int updateType) {
			this.nestCam = cam;
			this.NestUpdateType = updateType;
		}

		public NestCam getNestCam() {
			return nestCam;
		}

		public int getNestUpdateType() {
			return NestUpdateType;
		}
	}

	public static class OnLoadingError extends OnFailed {
		public OnLoadingError(String message, int errorCode) {
			super(message, errorCode);
		}
	}

	public static final OnLoadingError FAILED = new OnLoadingError("UNHANDLED_MSG", -1);

}
