/*
 * Session that recognizes a ByteBuffer of audio and is built from either a CloudAsrConfig or a
 * LocalAsrConfig. Each constructor lets HciSession store sdk first, as Java requires super to run
 * first, and then calls the matching native ctor. recognize has a callback form that returns
 * nothing and a form that returns a FreetalkSyncResult directly.
 */
package com.velvalia.sdk.asr;

import com.velvalia.sdk.HciSdk;
import com.velvalia.sdk.HciSession;

import hci.asr;

import java.nio.ByteBuffer;

public final class FreetalkShortAudio extends HciSession {
	
	static {
		asr.load(FreetalkShortAudio.class);
		native_init();
	}
	
	private static native void native_init();
	
	public FreetalkShortAudio(HciSdk sdk, CloudAsrConfig cloudAsrConfig) {
		super(sdk, true);
		ctor(sdk, cloudAsrConfig);
	}
	
	private native void ctor(HciSdk sdk, CloudAsrConfig cloudAsrConfig);
	
	public FreetalkShortAudio(HciSdk sdk, LocalAsrConfig localAsrConfig) {
		super(sdk, true);
		ctor(sdk, localAsrConfig);
	}
	
	private native void ctor(HciSdk sdk, LocalAsrConfig localAsrConfig);
	
	public native void recognize(ShortAudioConfig config, ByteBuffer audio, IShortAudioCB callback);
	
	public native FreetalkSyncResult recognize(ShortAudioConfig config, ByteBuffer audio);
	
	public native void cancel();
}
