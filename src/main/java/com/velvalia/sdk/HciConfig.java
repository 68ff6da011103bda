/*
 * Shared parent of the config types, adding a native read-only query.
 */
package com.velvalia.sdk;

import hci.sys;

public class HciConfig extends HciNative {
	static { 
		sys.load(HciConfig.class);
	}
	
	protected HciConfig(){}

	public native boolean isReadonly();
}
