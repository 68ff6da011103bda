/*
 * Base for the session types: it keeps the owning HciSdk and exposes native state, capability
 * info, close and waitForClosed.
 */
package com.velvalia.sdk;

import hci.sys;

public class HciSession extends HciNative {
	static {
		sys.load(HciSession.class);
	}

	/**
	 * Reference to the SDK instance this session belongs to
	 * 
	 */
	public final HciSdk sdk;

	/**
	 * Assigning null meets Java's rule that every constructor must set a final field.
	 */
	private HciSession() {
		this.sdk = null;
	}

	protected HciSession(HciSdk sdk, boolean skip_session_register) {
		this.sdk = sdk;
	}

	public native int state();

	public native HciCapInfo capInfo();

	public native void close();

	public native void waitForClosed(IVoidCB callback);
	
	public native void waitForClosed();
}
