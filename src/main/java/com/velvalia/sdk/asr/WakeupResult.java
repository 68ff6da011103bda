/*
 * Immutable word index with start and end times, handed to IWakeupHandler.onWakeup.
 */
package com.velvalia.sdk.asr;

public class WakeupResult {
	public final int wordIndex;
	
	public final int startTime;
	
	public final int endTime;
	
	public WakeupResult(int wordIndex, int startTime, int endTime) {
		this.wordIndex = wordIndex;
		this.startTime = startTime;
		this.endTime = endTime;
	}
}
