/*
 * Native config for the LocalAsrConfig constructors of FreetalkShortAudio, FreetalkStream and
 * WakeupSession, setting a model path and a grammar.
 */
package com.velvalia.sdk.asr;

import com.velvalia.sdk.HciConfig;

import hci.asr;

public final class LocalAsrConfig extends HciConfig {
	static {
	    asr.load(LocalAsrConfig.class);
	}

	public LocalAsrConfig() {
		ctor();
	}
	
	private native void ctor();
	
	public native void setModelPath(String modelPath);

	public native void setGrammar(String grammar);
}
