package com.raldedex.dl643.server;

// Simple class for storing important session related info 
// Can add more details as necessary
public class SessionContext {		
	private String sessionId;
	private boolean isDeviceValid;
	
	/**
	 * A session made with only an id starts with the device marked not valid.
	 */
	SessionContext(String sessionId) {
		this.sessionId = sessionId;
		this.isDeviceValid = false;
	}
	
	SessionContext(String sessionId, boolean isDeviceValid) {
		this.sessionId = sessionId;
		this.isDeviceValid = isDeviceValid;
	}
	
	public String getSessionId() {
		return this.sessionId;
	}
	
	public boolean isDeviceValid() {
		return this.isDeviceValid;
	}
}
