/*
 * Configures cloud recognition sessions; its constructor builds native state through ctor once the
 * class's native library is loaded.
 */
package com.velvalia.sdk.asr;

import com.velvalia.sdk.HciConfig;

import hci.asr;

public final class CloudAsrConfig extends HciConfig {
	static {
		asr.load(CloudAsrConfig.class);
	}

	public CloudAsrConfig() {
		ctor();
	}

	private native void ctor();
}
