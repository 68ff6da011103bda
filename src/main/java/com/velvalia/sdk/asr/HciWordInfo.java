/*
 * Native per-word entry from FreetalkTextResult.word, with start and end times, an int type, a
 * confidence, the word text and pinyin.
 */
package com.velvalia.sdk.asr;

import com.velvalia.sdk.HciResult;

import hci.asr;

public final class HciWordInfo extends HciResult {
	
	/**
	 * Each constant is one distinct bit, 1, 2, 4, 8, 16 and 128, so several can be combined with |
	 * and tested with &.
	 */
	public static final int N = 0x1;

	public static final int P = 0x1 << 1;

	public static final int S = 0x1 << 2;

	public static final int M = 0x1 << 3;

	public static final int D = 0x1 << 4;

	public static final int U = 0x1 << 7;
	
	static {
		asr.load(HciWordInfo.class);
	}

	private HciWordInfo() {
		
	}
	
	@Override
	public native HciWordInfo clone();
	
	@Override
	public native String toString();
	
	public native int startTime();
	
	public native int endTime();
	
	public native int type();
	
	public native float confidence();
	
	public native String word();
	
	public native String pinyin();
}
