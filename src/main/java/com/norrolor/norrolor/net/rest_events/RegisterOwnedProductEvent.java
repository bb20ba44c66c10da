/*
 * Defines the messages for registering an owned product. The start message carries
 * RegisterProductOpts with id, purchase date, retailer, email and serial number, the loaded
 * message returns the OwnedProduct, and the error carries a message and a code.
 */
package com.norrolor.norrolor.net.rest_events;

import com.norrolor.norrolor.models.OwnedProduct;

public class RegisterOwnedProductEvent extends BaseRESTEvent {

	public static class OnLoadingStart extends OnStart<RegisterProductOpts> {
		public OnLoadingStart(RegisterProductOpts opts) {
			super(opts);
		}
	}

	public static class OnLoaded extends OnDone<OwnedProduct> {
		public OnLoaded(OwnedProduct ownedProduct) {
			super(ownedProduct);
		}
	}

	/**
	 * All five values are fixed by the constructor, which takes them in field order; the getters
	 * are the only way to read them.
	 */
	public static class RegisterProductOpts {
		private String ownedProductId;
		/**
		 * Stored as a Java int, so it holds values up to 2147483647. A caller narrowing a larger
		 * long loses the high bits.
		 */
		private int dateOfPurchaseSecs;
		private String retailer;
		private String email;
		private String serialNumber;

		public RegisterProductOpts(String ownedProductId, int dateOfPurchaseSecs, String retailer, String email, String serialNumber) {
			this.ownedProductId = ownedProductId;
			this.dateOfPurchaseSecs = dateOfPurchaseSecs;
			this.retailer = retailer;
			this.email = email;
			this.serialNumber = serialNumber;
		}

		public String getOwnedProductId() { return ownedProductId; }
		public int getDateOfPurchaseSecs() { return dateOfPurchaseSecs; }
		public String getRetailer() { return retailer; }
		public String getEmail() { return email; }
		public String getSerialNumber() { return serialNumber; }
	}

	public static class OnLoadingError extends OnFailed {
		public OnLoadingError(String message, int errorCode) {
			super(message, errorCode);
		}
	}

	public static final OnLoadingError FAILED = new OnLoadingError("UNHANDLED_MSG", -1);

}
