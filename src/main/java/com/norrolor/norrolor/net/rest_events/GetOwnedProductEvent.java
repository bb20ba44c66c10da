/*
 * Defines the messages around loading one owned product. OnLoadingStart carries a
 * GetOwnedProductOpts holding the uuid and the owned product id, OnLoaded carries the OwnedProduct
 * that came back, and OnLoadingError carries a message and an error code. An error can also carry
 * the product id that was asked for.
 */
package com.norrolor.norrolor.net.rest_events;

import com.norrolor.norrolor.models.OwnedProduct;

public class GetOwnedProductEvent extends BaseRESTEvent {

	public static class OnLoadingStart extends OnStart<GetOwnedProductOpts> {
		public OnLoadingStart(GetOwnedProductOpts opts) {
			super(opts);
		}
	}

	public static class OnLoaded extends OnDone<OwnedProduct> {
		public OnLoaded(OwnedProduct ownedProduct) {
			super(ownedProduct);
		}
	}

	/**
	 * Both values are set only by the constructor and have no setters, so the options stay as
	 * built for the whole request.
	 */
	public static class GetOwnedProductOpts {

		private String uuid;

		private String ownedProductId;

		public GetOwnedProductOpts(String uuid, String ownedProductId) {
			this.uuid = uuid;
			this.ownedProductId = ownedProductId;
		}

		public String getUUID() {
			return uuid;
		}

		public String getOwnedProductId() {
			return ownedProductId;
		}
	}

	public static class OnLoadingError extends OnFailed {
		private String ownedProductId;

		public OnLoadingError(String message, int errorCode) {
			super(message, errorCode);
		}

		/**
		 * Handlers can use this form to tie a failure back to the request's id, for example when
		 * several products load at once. The two-argument form leaves the id null.
		 */
		public OnLoadingError(String message, int errorCode, String ownedProductId) {
			super(message, errorCode);
			this.ownedProductId = ownedProductId;
		}

		/** The id the failed request asked for; null when the failure does not say. */
		public String getOwnedProductId() {
			return ownedProductId;
		}
	}

	/**
	 * A single shared instance built with the two-argument constructor, so its message is
	 * UNHANDLED_MSG, its code is -1 and getOwnedProductId returns null.
	 */
	public static final OnLoadingError FAILED = new OnLoadingError("UNHANDLED_MSG", -1);

}
