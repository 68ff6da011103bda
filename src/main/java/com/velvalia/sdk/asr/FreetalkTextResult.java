/*
 * Native text result with the text, a confidence, pinyin, and words read by index alongside
 * wordCount. It is returned by FreetalkResult.textResult and alternative.
 */
package com.velvalia.sdk.asr;

import com.velvalia.sdk.HciResult;

import hci.asr;

public final class FreetalkTextResult extends HciResult {
	
	static {
		asr.load(FreetalkTextResult.class);
		native_init();
	}
	
	private static native void native_init();
	
	private FreetalkTextResult() {
		super();
	}
	
	@Override
	public native FreetalkTextResult clone();
	
	@Override
	public native String toString();
	
	public native String text();
	
	public native int wordCount();
	
	public native HciWordInfo word(int index);
	
	public native float confidence();
	
	public native String pinyin();
}
