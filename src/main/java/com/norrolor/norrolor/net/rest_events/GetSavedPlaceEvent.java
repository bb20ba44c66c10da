/*
 * Defines the messages for loading saved places. The start message is keyed by an owned product id
 * string, and the loaded message carries a List of SavedPlace, so one request can yield several
 * places or none.
 */
package com.norrolor.norrolor.net.rest_events;

import com.norrolor.norrolor.models.SavedPlace;

import java.util.List;

public class GetSavedPlaceEvent extends BaseRESTEvent {

	public static class OnLoadingStart extends OnStart<String> {
		public OnLoadingStart(String ownedProductId) {
			super(ownedProductId);
		}
	}

	public static class OnLoaded extends OnDone<List<SavedPlace>> {
		public OnLoaded(List<SavedPlace> savedPlaces) {
			super(savedPlaces);
		}
	}

	public static class OnLoadingError extends OnFailed {
		public OnLoadingError(String message, int errorCode) {
			super(message, errorCode);
		}
	}

	public static final OnLoadingError FAILED = new OnLoadingError("UNHANDLED_MSG", -1);

}
