/*
 * Recognition result passed to IFreetalkHandler.onResult and extended by FreetalkSyncResult. All
 * accessors are native: start and end times, a final flag, the main text result, indexed
 * alternatives, analysis, and a JSON extend result.
 */
package com.velvalia.sdk.asr;

import com.velvalia.sdk.HciResult;

import hci.asr;

import org.json.JSONObject;

public class FreetalkResult extends HciResult {
	
	static {
		asr.load(FreetalkResult.class);
		native_init();
	}
	
	private static native void native_init();
	
	private FreetalkResult() {
		
	}
	
	/**
	 * Gives FreetalkSyncResult a reachable super constructor, since the no-argument one is
	 * private.
	 */
	protected FreetalkResult(boolean skip) {
		
	}
	
	@Override
	public native FreetalkResult clone();
	
	@Override
	public native String toString();

	public native int startTime();
	
	public native int endTime();
	
	public native boolean isFinal();
	
	public native FreetalkTextResult textResult();
	
	public native int alternativeCount();
	
	public native FreetalkTextResult alternative(int index);
	
	public native FreetalkAnalysisResult analysis();

	private JSONObject _extend_result = null;  

	public native JSONObject extendResult();
}
