/*
 * Defines the messages for loading products of one type. The start message carries the type as an
 * Integer, the loaded message a List of Product, and the error a message and a code.
 */
package com.norrolor.norrolor.net.rest_events;

import com.norrolor.norrolor.models.Product;

import java.util.List;

public class GetProductsByTypeEvent extends BaseRESTEvent {

	/**
	 * The type is a boxed Integer rather than an int, so null passes into OnStart unchanged.
	 */
	public static class OnLoadingStart extends OnStart<Integer> {
		public OnLoadingStart(Integer productType) {
			super(productType);
		}
	}

	public static class OnLoaded extends OnDone<List<Product>> {
		public OnLoaded(List<Product> products) {
			super(products);
		}
	}

	public static class OnLoadingError extends OnFailed {
		public OnLoadingError(String message, int errorCode) {
			super(message, errorCode);
		}
	}

	public static final OnLoadingError FAILED = new OnLoadingError("UNHANDLED_MSG", -1);

}
