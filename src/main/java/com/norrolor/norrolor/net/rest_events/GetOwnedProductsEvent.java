/*
 * Defines the messages for loading every owned product. The start message carries only a uuid
 * string, the loaded message carries a List of OwnedProduct, and the error carries a message and a
 * code.
 */
package com.norrolor.norrolor.net.rest_events;

import com.norrolor.norrolor.models.OwnedProduct;

import java.util.List;

public class GetOwnedProductsEvent extends BaseRESTEvent {

	public static class OnLoadingStart extends OnStart<String> {
		public OnLoadingStart(String uuid) {
			super(uuid);
		}
	}

	public static class OnLoaded extends OnDone<List<OwnedProduct>> {
		public OnLoaded(List<OwnedProduct> ownedProducts) {
			super(ownedProducts);
		}
	}

	public static class OnLoadingError extends OnFailed {
		public OnLoadingError(String message, int errorCode) {
			super(message, errorCode);
		}
	}

	/**
	 * One shared object with message UNHANDLED_MSG and code -1, so every use of FAILED refers to
	 * the same instance.
	 */
	public static final OnLoadingError FAILED = new OnLoadingError("UNHANDLED_MSG", -1);

}
