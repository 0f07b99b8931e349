/*
 * Holds the state of one alarm unit as a set of decoded codes: its status, the last command sent
 * to it, how the command was answered, the event type and two timestamps. Each nested enum turns a
 * string code into a constant with fromCode and returns null for any code it does not list. The
 * status picks the icon, colour and text used for display. equals compares the fields one by one,
 * so Model can tell whether an incoming panel changes anything.
 */
package com.raldedex.dl643.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.raldedex.dl643.R;
import com.raldedex.dl643.utility.Colors;

import org.joda.time.DateTime;

/**
 * A class representing the data of an alarm unit.
 * 
 */
public class AlarmPanel {
	/**
	 * Status codes map as "0" to Unknown, "1" to Disarmed and "2" to Armed; for example
	 * fromCode("2") returns Armed.
	 */
	public enum Status {
		Unknown("0"), Disarmed ("1"), Armed ("2");

		private final String code;

		private Status(String code) {
			this.code = code;
		}

		public static Status fromCode(String code) {
			if (Unknown.code.equals(code)) {
				return Unknown;
			} else if (Disarmed.code.equals(code)) {
				return Disarmed;
			} else if (Armed.code.equals(code)) {
				return Armed;
			}

			// An unmatched code, including null, gives null rather than Unknown, so callers must
			// handle the null themselves.
			return null;
		}
	}

	/**
	 * "0" means the command is still pending, "99" means it failed and "100" means it succeeded.
	 */
	public enum ResponseStatus {
		Pending("0"), Failed("99"), Succeeded("100");

		private final String code;

		private ResponseStatus(String code) {
			this.code = code;
		}

		public static ResponseStatus fromCode(String code) {
			if (Pending.code.equals(code)) {
				return Pending;
			} else if (Failed.code.equals(code)) {
				return Failed;
			} else if (Succeeded.code.equals(code)) {
				return Succeeded;
			}

			return null;
		}
	}

	/**
	 * Only the codes "1" and "100" are recognised; any other code decodes to null.
	 */
	public enum EventType {
		UserGenerated("1"), Unsolicited("100");

		private final String code;

		private EventType(String code) {
			this.code = code;
		}

		public static EventType fromCode(String code) {
			if (UserGenerated.code.equals(code)) {
				return UserGenerated;
			} else if (Unsolicited.code.equals(code)) {
				return Unsolicited;
			}

			return null;
		}
	}

	private String uuid;
	private String name;
	/**
	 * getIcon, getColor and getStatusText all read this field.
	 */
	private Status status;
	private Command lastCommand;
	private DateTime lastStatusUpdateTime;
	private ResponseStatus responseStatus;
	private DateTime responseTime;
	private String response;
	private EventType eventType;

	public AlarmPanel(String uuid,
			String name,
			Status status,
			DateTime lastStatusUpdateTime,
			Command lastCommand,
			ResponseStatus responseStatus,
			DateTime responseTime,
			String response,
			EventType eventType) {
		this.uuid = uuid;
		this.name = name;
		this.status = status;
		this.lastStatusUpdateTime = lastStatusUpdateTime;
		this.lastCommand = lastCommand;
		this.responseStatus = responseStatus;
		this.responseTime = responseTime;
		this.response = response;
		this.eventType = eventType;
	}

	/**
	 * Chooses the drawable that matches the status.
	 */
	public Drawable getIcon(Context context) {
		switch (status) {
			case Unknown:
				return context.getResources().getDrawable(R.drawable.unknown);
			case Disarmed:
				return context.getResources().getDrawable(R.drawable.unarmed);
			case Armed:
				return context.getResources().getDrawable(R.drawable.armed);
		}

		// Reached only by a Status constant that has no case above, which then shows the unknown
		// icon.
		return context.getResources().getDrawable(R.drawable.unknown);
	}

	public String getStatusText() {
		// Returns the constant's name, such as "Disarmed", not its numeric code.
		return status.name();
	}

	public int getColor() {
		switch(status) {
			case Unknown:
				return Colors.alarmUnknownColor();
			case Disarmed:
				return Colors.alarmDisarmedColor();
			case Armed:
				return Colors.alarmArmedColor();
		}

		return Colors.alarmUnknownColor();
	}

	/**
	 * responseTime is not compared, so two panels that differ only in responseTime are equal and
	 * Model.updatePanel treats that change as no change. The enum fields are compared with ==,
	 * which works because each constant has exactly one instance.
	 */
	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if (other == this) {
			result = true;
		}
		else if (other instanceof AlarmPanel) {
			final AlarmPanel otherPanel = (AlarmPanel) other;
			result = (otherPanel.uuid.equals(uuid) &&
					otherPanel.name.equals(name) &&
					otherPanel.status == status &&
					otherPanel.lastStatusUpdateTime.equals(lastStatusUpdateTime) &&
					otherPanel.lastCommand == lastCommand &&
					otherPanel.responseStatus == responseStatus &&
					otherPanel.response.equals(response) &&
					otherPanel.eventType == eventType);
		}

		return result;
	}

	public String getUuid() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	public Status getStatus() {
		return status;
	}

	public DateTime getLastStatusUpdateTime() {
		return lastStatusUpdateTime;
	}

	public Command getLastCommand() {
		return lastCommand;
	}

	/**
	 * This is the only setter, so responseStatus is the only field that can change after
	 * construction.
	 */
	public void setResponseStatus(ResponseStatus responseStatus) {
		this.responseStatus = responseStatus;
	}

	public ResponseStatus getResponseStatus() {
		return responseStatus;
	}

	public DateTime getResponseTime() {
		return responseTime;
	}

	public String getResponse() {
		return response;
	}

	public EventType getEventType() {
		return eventType;
	}
}
