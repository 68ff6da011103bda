/*
 * Delivers a short-audio outcome; the tests read the result only when the code is 0.
 */
package com.velvalia.sdk.asr;

public interface IShortAudioCB {
	public void run(FreetalkShortAudio session, int code, Warning[] warnings, FreetalkResult result);
}
