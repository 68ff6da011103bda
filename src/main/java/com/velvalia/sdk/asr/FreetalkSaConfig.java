/*
 * Native options for emotion, gender, speed and volume output, attached through
 * FreetalkConfig.setSa or ShortAudioConfig.setSa.
 */
package com.velvalia.sdk.asr;

import com.velvalia.sdk.HciConfig;

import hci.asr;

public final class FreetalkSaConfig extends HciConfig {

	static {
		asr.load(FreetalkSaConfig.class);
	}

	public FreetalkSaConfig() {
		ctor();
	}
	
	private native void ctor();
	
	@Override
	public native String toString();

	public native void setCheckEmotion(boolean checkEmotion);

	public native void setCheckGender(boolean checkGender);

	public native void setOutputSpeed(boolean outputSpeed);

	public native void setOutputVolume(boolean outputVolume);
}
