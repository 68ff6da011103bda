/*
 * Immutable pair of a warning code and its message text.
 */
package com.velvalia.sdk.asr;

public class Warning {
	public final int code;

	public final String message;

	public Warning(int code, String message) {
		this.code = code;
		this.message = message;
	}
}
