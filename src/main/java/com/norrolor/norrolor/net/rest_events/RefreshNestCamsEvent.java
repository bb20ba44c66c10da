/*
 * Defines the messages for refreshing Nest cams. The start message carries a whole OwnedProduct,
 * and the loaded message returns the List of NestCam found for it.
 */
package com.norrolor.norrolor.net.rest_events;

import com.norrolor.norrolor.models.NestCam;
import com.norrolor.norrolor.models.OwnedProduct;

import java.util.List;

public class RefreshNestCamsEvent extends BaseRESTEvent {

	/**
	 * The payload is the full OwnedProduct object, not just its id.
	 */
	public static class OnLoadingStart extends OnStart<OwnedProduct> {
		public OnLoadingStart(OwnedProduct ownedProduct) {
			super(ownedProduct);
		}
	}

	public static class OnLoaded extends OnDone<List<NestCam>> {
		public OnLoaded(List<NestCam> cams) {
			super(cams);
		}
	}

	public static class OnLoadingError extends OnFailed {
		public OnLoadingError(String message, int errorCode) {
			super(message, errorCode);
		}
	}

	public static final OnLoadingError FAILED = new OnLoadingError("UNHANDLED_MSG", -1);

}
