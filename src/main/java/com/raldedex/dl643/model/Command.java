package com.raldedex.dl643.model;

/**
 * The set of possible commands to the alarm panel.
 * 
 * - Status implies a request for the current status of the alarm unit
 * - Disarm implies a request to turn off the alarm
 * - Arm implies a request to turn on the alarm
 * 
 */
public enum Command {
	/**
	 * fromCode returns null for any code other than these three.
	 */
	Status("0"), Disarm("1"), Arm("2");

	private final String code;

	private Command(String code) {
		this.code = code;
	}

	public static Command fromCode(String code) {
		if (Status.code.equals(code)) {
			return Status;
		} else if (Disarm.code.equals(code)) {
			return Disarm;
		} else if (Arm.code.equals(code)) {
			return Arm;
		}

		return null;
	}
}
