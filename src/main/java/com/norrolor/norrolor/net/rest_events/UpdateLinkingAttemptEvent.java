/*
 * Defines the messages for updating a linking attempt. UpdateLinkingAttemptOpts copies every field
 * of a LinkingAttempt into public fields. The start message carries these options, the loaded
 * message returns the updated LinkingAttempt, and the error carries a message and a code.
 */
package com.norrolor.norrolor.net.rest_events;

import com.norrolor.norrolor.models.LinkingAttempt;

import java.util.List;

public class UpdateLinkingAttemptEvent extends BaseRESTEvent {

	public static class OnLoadingStart extends OnStart<UpdateLinkingAttemptOpts> {
		public OnLoadingStart(UpdateLinkingAttemptOpts opts) {
			super(opts);
		}
	}

	public static class OnLoaded extends OnDone<LinkingAttempt> {
		public OnLoaded(LinkingAttempt linkingAttempt) {
			super(linkingAttempt);
		}
	}

	/**
	 * Every field is public and also has a getter, so values can be read or overwritten directly
	 * after construction.
	 */
	public static class UpdateLinkingAttemptOpts {
		public String linkingAttemptId;
		public Long bluetoothConnectedAt;
		public String[] bluetoothConnected;
		public String deviceId;
		public Long networksReceivedAt;
		public List<String> networksReceived;
		public Boolean typedSpecialCharacter;
		public Long sentConfigureCommandAt;
		public String[] sentConfigureCommand;
		public Long receivedResponseAt;
		public String[] receivedResponse;
		public String result;

		/**
		 * Copies each field by plain assignment. The arrays and the list are the same objects as
		 * in the source LinkingAttempt, so changes to their contents show up on both sides. A null
		 * linkingAttempt throws NullPointerException on the first read.
		 */
		public UpdateLinkingAttemptOpts(LinkingAttempt linkingAttempt) {
			this.linkingAttemptId = linkingAttempt.linkingAttemptId;
			this.bluetoothConnectedAt = linkingAttempt.bluetoothConnectedAt;
			this.bluetoothConnected = linkingAttempt.bluetoothConnected;
			this.deviceId = linkingAttempt.deviceId;
			this.networksReceivedAt = linkingAttempt.networksReceivedAt;
			this.networksReceived = linkingAttempt.networksReceived;
			this.typedSpecialCharacter = linkingAttempt.typedSpecialCharacter;
			this.sentConfigureCommandAt = linkingAttempt.sentConfigureCommandAt;
			this.sentConfigureCommand = linkingAttempt.sentConfigureCommand;
			this.receivedResponseAt = linkingAttempt.receivedResponseAt;
			this.receivedResponse = linkingAttempt.receivedResponse;
			this.result = linkingAttempt.result;
		}

		public String getLinkingAttemptId() {
			return linkingAttemptId;
		}

		/**
		 * Returns a primitive long, so the Long field is unboxed; if it is null, the call throws
		 * NullPointerException. The same holds for the other getters ending in At.
		 */
		public long getBluetoothConnectedAt() {
			return bluetoothConnectedAt;
		}

		public String[] getBluetoothConnected() {
			return bluetoothConnected;
		}

		public String getDeviceId() {
			return deviceId;
		}

		public long getNetworksReceivedAt() {
			return networksReceivedAt;
		}

		public List<String> getNetworksReceived() {
			return networksReceived;
		}

		/**
		 * Returns the boxed Boolean as is, so callers may get null.
		 */
		public Boolean getTypedSpecialCharacter() {
			return typedSpecialCharacter;
		}

		public long getSentConfigureCommandAt() {
			return sentConfigureCommandAt;
		}

		public String[] getSentConfigureCommand() {
			return sentConfigureCommand;
		}

		public long getReceivedResponseAt() {
			return receivedResponseAt;
		}

		public String[] getReceivedResponse() {
			return receivedResponse;
		}

		public String getResult() {
			return result;
		}
	}

	public static class OnLoadingError extends OnFailed {
		public OnLoadingError(String message, int errorCode) {
			super(message, errorCode);
		}
	}

	public static final OnLoadingError FAILED = new OnLoadingError("UNHANDLED_MSG", -1);

}
