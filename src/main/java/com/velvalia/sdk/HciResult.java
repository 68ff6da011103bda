/*
 * Shared parent of the result types, adding a native isPrimary query.
 */
package com.velvalia.sdk;

import hci.sys;

public class HciResult extends HciNative {
	static {
		sys.load(HciResult.class);
	}
	
	protected HciResult(){}

	public native boolean isPrimary();
}
