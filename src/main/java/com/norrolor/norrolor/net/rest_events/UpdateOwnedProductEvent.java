/*
 * Defines the messages for updating an owned product. The start message carries the product id and
 * a new nickname, the loaded message returns the OwnedProduct, and the error carries a message and
 * a code.
 */
package com.norrolor.norrolor.net.rest_events;

import com.norrolor.norrolor.models.OwnedProduct;

public class UpdateOwnedProductEvent extends BaseRESTEvent {

	public static class OnLoadingStart extends OnStart<UpdateOwnedProductOpts> {
		public OnLoadingStart(UpdateOwnedProductOpts opts) {
			super(opts);
		}
	}

	public static class OnLoaded extends OnDone<OwnedProduct> {
		public OnLoaded(OwnedProduct ownedProduct) {
			super(ownedProduct);
		}
	}

	/**
	 * Holds just the id and the nickname, both fixed by the constructor. No setters exist, so a
	 * different nickname needs a new instance.
	 */
	public static class UpdateOwnedProductOpts {
		private String ownedProductId;
		private String nickname;

		public UpdateOwnedProductOpts(String ownedProductId, String nickname) {
			this.ownedProductId = ownedProductId;
			this.nickname = nickname;
		}
		public String getOwnedProductId() { return ownedProductId; }
		public String getNickname() { return nickname; }
	}

	public static class OnLoadingError extends OnFailed {
		public OnLoadingError(String message, int errorCode) {
			super(message, errorCode);
		}
	}

	public static final OnLoadingError FAILED = new OnLoadingError("UNHANDLED_MSG", -1);

}
