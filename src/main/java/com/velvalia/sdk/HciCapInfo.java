package com.velvalia.sdk;

import hci.sys;

/**
 * Returned by HciSession.capInfo; toString describes the session as JSON.
 */
public final class HciCapInfo extends HciResult {
	static {
		sys.load(HciCapInfo.class);
	}

	private HciCapInfo(){}

	@Override
	public native String toString();
}
