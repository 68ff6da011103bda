/*
 * Analysis output held in native state: indexed emotion entries with a count, a gender entry, and
 * speed and volume figures. Java code gets instances from FreetalkResult.analysis, since the
 * constructor is private.
 */
package com.velvalia.sdk.asr;

import com.velvalia.sdk.HciResult;

import hci.asr;

public final class FreetalkAnalysisResult extends HciResult {

	static {
		asr.load(FreetalkAnalysisResult.class);
		native_init();
	}
	
	private static native void native_init();
	
	private FreetalkAnalysisResult() {
		
	}

	@Override
	public native FreetalkAnalysisResult clone();
	
	@Override
	public native String toString();

	public native int emotionCount();
	
	public native HciEmotionInfo emotion(int index);
	
	public native HciGenderInfo gender();
	
	public native float speed();
	
	public native float avgVol();
	
	public native float maxVol();
}
