/*
 * Records one transaction for an alarm unit: when it happened, whether a user or the panel issued
 * it, which Command it was, how it ended and a user name. Each nested enum decodes a string code
 * with fromCode and returns null for an unknown code. The constructor stores every value as given,
 * and the rest of the class only reads them back.
 */
package com.raldedex.dl643.model;

import org.joda.time.DateTime;

/**
 * The data related to a particular transaction for a particular alarm unit.
 * 
 */
public class LogEntry {
	/**
	 * The codes start at "2": "2" is User and "3" is Panel, and any other code, such as "1", gives
	 * null.
	 */
	public enum CommandSource {
		User("2"), Panel("3");

		private final String code;

		private CommandSource(String code) {
			this.code = code;
		}

		public static CommandSource fromCode(String code) {
			if (User.code.equals(code)) {
				return User;
			} else if (Panel.code.equals(code)) {
				return Panel;
			}

			return null;
		}
	}

	/**
	 * "0" means success, "1" means failure and "99" means the panel never answered.
	 */
	public enum CommandResponse {
		Success("0"), Failure("1"), NoResponse("99");

		private final String code;

		private CommandResponse(String code) {
			this.code = code;
		}

		public static CommandResponse fromCode(String code) {
			if (Success.code.equals(code)) {
				return Success;
			} else if (Failure.code.equals(code)) {
				return Failure;
			} else if (NoResponse.code.equals(code)) {
				return NoResponse;
			}

			return null;
		}
	}

	private DateTime dateTime;
	private CommandSource commandSource;
	private Command command;
	private CommandResponse commandResponse;
	private String userName;

	public LogEntry(DateTime dateTime, CommandSource commandSource, Command command,
			CommandResponse commandResponse, String userName) {
		this.dateTime = dateTime;
		this.commandSource = commandSource;
		this.command = command;
		this.commandResponse = commandResponse;
		this.userName = userName;
	}

	public DateTime getDateTime() {
		return dateTime;
	}

	public CommandSource getCommandSource() {
		return commandSource;
	}

	public Command getCommand() {
		return command;
	}

	public CommandResponse getCommandResponse() {
		return commandResponse;
	}

	public String getUserName() {
		return userName;
	}
}
