package com.velvalia.sdk.audio;

import java.nio.ByteBuffer;

public interface IAudioSource {
	/**
	 * Fills the buffer from its position with 16 kHz, 16-bit little-endian mono PCM and returns
	 * the bytes written, 0 when none is ready yet, -1 at the end.
	 */
	public int read(ByteBuffer buffer);
}
