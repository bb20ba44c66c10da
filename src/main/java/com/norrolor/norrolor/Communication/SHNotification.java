package com.norrolor.norrolor.Communication;

import java.util.Map;

/**
 * Notifications that SHBluetoothManager posts on APIBus. Each carries the map it was built from,
 * read with getContents.
 */
public class SHNotification {

	private static class Notification<T> {

		private final Map<String, T> contents;

		Notification(Map<String, T> contents) {
			this.contents = contents;
		}

		public Map<String, T> getContents() {
			return contents;
		}
	}

	public static class BluetoothConnected extends Notification<String> {
		public BluetoothConnected(Map<String, String> contents) {
			super(contents);
		}
	}

	public static class BluetoothDisconnected extends Notification<String> {
		public BluetoothDisconnected(Map<String, String> contents) {
			super(contents);
		}
	}

	public static class BluetoothReconnecting extends Notification<String> {
		public BluetoothReconnecting(Map<String, String> contents) {
			super(contents);
		}
	}

	public static class BluetoothReconnected extends Notification<String> {
		public BluetoothReconnected(Map<String, String> contents) {
			super(contents);
		}
	}

	/**
	 * The mirror's answer to SYNC: its serial, SKU and device id.
	 */
	public static class PeripheralAcknowledgement extends Notification<String> {
		public PeripheralAcknowledgement(Map<String, String> contents) {
			super(contents);
		}
	}

	/**
	 * The networks the mirror sees, a List of Network under "network_list".
	 */
	public static class VisibleNetworks extends Notification<Object> {
		public VisibleNetworks(Map<String, Object> contents) {
			super(contents);
		}
	}

	/**
	 * The mirror's answer to a Wi-Fi configuration.
	 */
	public static class ProvisioningResult extends Notification<Object> {
		public ProvisioningResult(Map<String, Object> contents) {
			super(contents);
		}
	}
}
