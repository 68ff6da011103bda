/*
 * Event delivered to IFreetalkHandler.onEvent, read through native timestamp and type accessors.
 * The class defines six int constants numbered 1 to 6, and clone and toString are native.
 */
package com.velvalia.sdk.asr;

import com.velvalia.sdk.HciResult;

import hci.asr;

public final class FreetalkEvent extends HciResult {
	
	public static final int VOICE_START = 1;
	
	public static final int VOICE_END = 2;
	
	public static final int EXCEEDED_SILENCE = 3;
	
	public static final int EXCEEDED_END_SILENCE = 4;
	
	public static final int EXCEEDED_AUDIO = 5;
	
	public static final int NOISE = 6;
	
	static {
		asr.load(FreetalkEvent.class);
	}
	
	private FreetalkEvent() {
		
	}
	
	@Override
	public native FreetalkEvent clone();

	@Override
	public native String toString();
	
	public native int timestamp();

	public native int type();
}
