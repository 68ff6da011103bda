/*
 * Result of the returning recognize form, adding a code and warnings; Java callers cannot
 * construct it.
 */
package com.velvalia.sdk.asr;

public class FreetalkSyncResult extends FreetalkResult {
	
	public final int code;
	
	public final Warning[] warnings;
	
	private FreetalkSyncResult(int code, Warning[] warnings) {
		super(true);
		this.code = code;
		this.warnings = warnings;
	}
}
