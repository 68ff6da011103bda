/*
 * Native timer that Java code obtains from HciSdk.newTimer, as its constructor is private; the
 * one-argument start passes an interval of 0.
 */
package com.velvalia.sdk;

import hci.sys;

public class HciTimer extends HciNative {
	static { 
		sys.load(HciTimer.class);
	}
	
	private HciTimer(){}
	
	public native int start(int timeout, int interval);

	public int start(int timeout) {
		return start(timeout, 0);
	}
	
	public native int stop();
	
	public native void close();
}
