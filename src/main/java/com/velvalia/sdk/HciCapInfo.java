/*
 * Wraps native capability information whose text comes from a native toString; it cannot be
 * constructed from outside the class.
 */
package com.velvalia.sdk;

import hci.sys;

public final class HciCapInfo extends HciResult {
	static {
		sys.load(HciCapInfo.class);
	}

	private HciCapInfo(){}

	@Override
	public native String toString();
}
