/*
 * Native gender entry from FreetalkAnalysisResult.gender, with an int gender value and a
 * confidence; FEMALE is 0 and MALE is 1.
 */
package com.velvalia.sdk.asr;

import com.velvalia.sdk.HciResult;

import hci.asr;

public final class HciGenderInfo extends HciResult {
	
	public static final int FEMALE = 0;
	
	public static final int MALE = 1;
	
	static {
		asr.load(HciGenderInfo.class);
	}
	
	private HciGenderInfo() {
		
	}

	@Override
	public native HciGenderInfo clone();
	
	@Override
	public native String toString();
	
	public native int gender();
	
	public native float confidence();
}
