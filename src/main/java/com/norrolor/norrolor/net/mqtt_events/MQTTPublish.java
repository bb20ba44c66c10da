package com.norrolor.norrolor.net.mqtt_events;

/**
 * Holder for the two publish outcomes. Failure carries the cause and Success carries no data.
 */
public class MQTTPublish {
	
	/**
	 * Event fired on error
	 */
	public static class Failure {
		
		private final Throwable error;

		public Failure(Throwable error) {
			this.error = error;
		}

		public Throwable getError() {
			return error;
		}
	}
	
	/**
	 * Event fired when a message is successfully published
	 */
	public static class Success {
		
		
		public Success() {
		}

	}

}
