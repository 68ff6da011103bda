/*
 * Audio source whose read is implemented in the native library loaded by the static block; it
 * cannot be constructed from outside the class.
 */
package com.velvalia.sdk.audio;

import com.velvalia.sdk.HciNative;

import hci.sys;

import java.nio.ByteBuffer;

public final class HciAudioSource extends HciNative implements IAudioSource {
	static {
		sys.load(HciAudioSource.class);
	}

	private HciAudioSource(){}

	@Override
	public native int read(ByteBuffer buffer);
}
