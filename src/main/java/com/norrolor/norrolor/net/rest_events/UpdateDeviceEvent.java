/*
 * Defines the messages for updating a device. UpdateDeviceOpts has two constructors: one sets only
 * the default flag and marks the update type as DeviceUpdateTypeDefault, the other sets the alarm
 * and timer values and leaves the type at 0. getDeviceUpdateType tells the two cases apart.
 */
package com.norrolor.norrolor.net.rest_events;

import com.norrolor.norrolor.models.Device;

public class UpdateDeviceEvent extends BaseRESTEvent {

	public static class OnLoadingStart extends OnStart<UpdateDeviceOpts> {
		public OnLoadingStart(UpdateDeviceOpts opts) {
			super(opts);
		}
	}

	public static class OnLoaded extends OnDone<Device> {
		public OnLoaded(Device device) {
			super(device);
		}
	}

	public static class UpdateDeviceOpts {
		/**
		 * Public, static and not final, so it is shared by all instances and can be reassigned.
		 * The first constructor reads whatever value it holds at construction time.
		 */
		public static int DeviceUpdateTypeDefault = 1;

		private String deviceId;

		private boolean isAlarmActive;
		private int alarmTime_secs;
		private int alarmRepeatInterval;

		private boolean isTimerActive;
		private int timerExecutionTime_secs;

		private boolean isDefault;

		/**
		 * Stays 0 when the alarm and timer constructor is used, because that constructor never
		 * assigns it.
		 */
		private int DeviceUpdateType = 0;

		/**
		 * Sets the update type from DeviceUpdateTypeDefault, which is 1 unless changed. The alarm
		 * and timer fields keep their Java defaults of false and 0.
		 */
		public UpdateDeviceOpts(String deviceId, boolean isDefault) {
			this.deviceId = deviceId;
			this.isDefault = isDefault;
			DeviceUpdateType = DeviceUpdateTypeDefault;
		}

		/**
		 * Leaves isDefault false and DeviceUpdateType 0. For example, new UpdateDeviceOpts(id,
		 * true, 3600, 1, false, 0) returns 0 from getDeviceUpdateType.
		 */
		public UpdateDeviceOpts(String deviceId, boolean isAlarmActive, int alarmTime_secs, int alarmRepeatInterval, boolean isTimerActive, int timerExecutionTime_secs) {
			this.deviceId = deviceId;
			this.isAlarmActive = isAlarmActive;
			this.alarmTime_secs = alarmTime_secs;
			this.alarmRepeatInterval = alarmRepeatInterval;
			this.isTimerActive = isTimerActive;
			this.timerExecutionTime_secs = timerExecutionTime_secs;
		}

		public int getDeviceUpdateType() {
			return DeviceUpdateType;
		}

		public String getDeviceId() { return deviceId; }
		public void setDeviceId(String deviceId) { this.deviceId = deviceId; }

		public boolean isAlarmActive() { return isAlarmActive; }
		public void setIsAlarmActive(boolean isAlarmActive) { this.isAlarmActive = isAlarmActive; }
		public int getAlarmTime_secs() { return alarmTime_secs; }
		public void setAlarmTime_secs(int alarmTime_secs) { this.alarmTime_secs = alarmTime_secs; }
		public int getAlarmRepeatInterval() { return alarmRepeatInterval; }
		public void setAlarmRepeatInterval(int alarmRepeatInterval) { this.alarmRepeatInterval = alarmRepeatInterval; }

		public boolean isTimerActive() { return isTimerActive; }
		public void setIsTimerActive(boolean isTimerActive) { this.isTimerActive = isTimerActive; }
		public int getTimerExecutionTime_secs() { return timerExecutionTime_secs; }
		public void setTimerExecutionTime_secs(int timerExecutionTime_secs) { this.timerExecutionTime_secs = timerExecutionTime_secs; }

		/**
		 * No setter changes DeviceUpdateType. Calling setIsDefault or the alarm setters later does
		 * not switch an object from one update type to the other.
		 */
		public void setIsDefault(boolean isDefault) { this.isDefault = isDefault; }
		public boolean isDefault() { return isDefault; }
	}

	public static class OnLoadingError extends OnFailed {
		public OnLoadingError(String message, int errorCode) {
			super(message, errorCode);
		}
	}

	public static final OnLoadingError FAILED = new OnLoadingError("UNHANDLED_MSG", -1);

}
