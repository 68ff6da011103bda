/*
 * Wakeup settings passed to WakeupSession.start, with native setters for slice and buffer time.
 */
package com.velvalia.sdk.asr;

import com.velvalia.sdk.HciConfig;

import hci.asr;

public final class WakeupConfig extends HciConfig {
	
	static {
		asr.load(WakeupConfig.class);
	}

	public WakeupConfig() {
		ctor();
	}

	private native void ctor();
	
	@Override
	public native String toString();

	public native void setSlice(int slice);

	public native void setBufferTime(int bufferTime);	
}
