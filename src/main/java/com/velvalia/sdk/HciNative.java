/*
 * Base that the native-backed types extend: it holds two private context fields and declares
 * native dispose and finalize.
 */
package com.velvalia.sdk;

import hci.sys;

public class HciNative {
	static { 
		sys.load(HciNative.class);
	}
	
	protected HciNative(){}
	
	/**
	 * use `dispose` instead of `finalize`
	 */
	public native void dispose();

	private long native_context;
	
	private Object object_context;
	
	@Override
	protected native void finalize() throws Throwable;
}
