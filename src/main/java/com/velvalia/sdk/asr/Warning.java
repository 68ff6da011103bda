package com.velvalia.sdk.asr;

/**
 * A plain value object: a setting that was set but not honoured.
 */
public class Warning {
	public final int code;

	public final String message;

	public Warning(int code, String message) {
		this.code = code;
		this.message = message;
	}
}
