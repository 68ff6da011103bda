/*
 * Wakeup session built only from a LocalAsrConfig; HciSession stores sdk before the native ctor
 * runs. start takes a WakeupConfig, an audio source, an IWakeupHandler and a resumable flag.
 * resume, stop with a force flag, and manualWakeup with a word index are native.
 */
package com.velvalia.sdk.asr;

import com.velvalia.sdk.HciSdk;
import com.velvalia.sdk.HciSession;
import com.velvalia.sdk.audio.IAudioSource;

import hci.asr;

public class WakeupSession extends HciSession {
	
	static {
		asr.load(WakeupSession.class);
		native_init();
	}
	
	private static native void native_init();
	
	public WakeupSession(HciSdk sdk, LocalAsrConfig config) {
		super(sdk, true);
		ctor(sdk, config);
	}
	
	private native void ctor(HciSdk sdk, LocalAsrConfig config);
	
	public native void start(WakeupConfig config, IAudioSource audioSource, IWakeupHandler handler, boolean resumable);
	
	public native void resume();
	
	public native void stop(boolean force);
	
	public native void manualWakeup(int wordIndex);
}
