/*
 * Streaming recognition session over an IAudioSource, built from a cloud or local config;
 * HciSession stores sdk before the native ctor runs. start takes a FreetalkConfig, the audio
 * source, an IFreetalkHandler for the callbacks and an autoStop flag, and stop takes a force flag.
 */
package com.velvalia.sdk.asr;

import com.velvalia.sdk.HciSdk;
import com.velvalia.sdk.HciSession;
import com.velvalia.sdk.audio.IAudioSource;

import hci.asr;

public class FreetalkStream extends HciSession {
	
	static {
		asr.load(FreetalkStream.class);
		native_init();
	}
	
	private static native void native_init();
	
	public FreetalkStream(HciSdk sdk, CloudAsrConfig config) {
		super(sdk, true);
		 ctor(sdk, config);
	}
	
	private native void ctor(HciSdk sdk, CloudAsrConfig config);
	
	public FreetalkStream(HciSdk sdk, LocalAsrConfig config) {
		super(sdk, true);
		 ctor(sdk, config);
	}
	
	private native void ctor(HciSdk sdk, LocalAsrConfig config);
	
	public native void start(FreetalkConfig config, IAudioSource audio, IFreetalkHandler handler, boolean autoStop);
	
	public native void stop(boolean force);
}
