/*
 * Defines the messages for looking up one product by its sku. The start message carries the sku
 * string, the loaded message a single Product, and the error a message and a code.
 */
package com.norrolor.norrolor.net.rest_events;

import com.norrolor.norrolor.models.Product;

public class GetProductBySkuEvent extends BaseRESTEvent {
	public static class OnLoadingStart extends OnStart<String> {
		public OnLoadingStart(String sku) {
			super(sku);
		}
	}

	public static class OnLoaded extends OnDone<Product> {
		public OnLoaded(Product product) {
			super(product);
		}
	}

	public static class OnLoadingError extends OnFailed {
		public OnLoadingError(String message, int errorCode) {
			super(message, errorCode);
		}
	}

	/**
	 * A shared error instance with message UNHANDLED_MSG and code -1.
	 */
	public static final OnLoadingError FAILED = new OnLoadingError("UNHANDLED_MSG", -1);

}
