/*
 * Native emotion entry from FreetalkAnalysisResult.emotion, with start and end times, an int
 * emotion value and a confidence. Four constants, numbered 0 to 3, are defined for the emotion
 * value.
 */
package com.velvalia.sdk.asr;

import com.velvalia.sdk.HciResult;

import hci.asr;

public final class HciEmotionInfo extends HciResult {
	
	public static final int HAPPY = 0;
	
	public static final int ANGRY = 1;

	public static final int SAD = 2;
	
	public static final int DISGUSTED = 3;
	
	static {
		asr.load(HciEmotionInfo.class);
	}
	
	private HciEmotionInfo() {
		
	}

	@Override
	public native HciEmotionInfo clone();
	
	@Override
	public native String toString();
	
	public native int startTime();
	
	public native int endTime();
	
	public native int emotion();
	
	public native float confidence();
}
