/*
 * Int constants for session states, numbered 0 to 4 from IDLE through CLOSED.
 */
package com.velvalia.sdk;

public final class SessionState {
	private SessionState(){}
	
	public static final int IDLE = 0;
	
	public static final int RUNNING = 1;
	
	public static final int STOPPING = 2;
	
	public static final int CLOSING = 3;
	
	public static final int CLOSED = 4;
}
