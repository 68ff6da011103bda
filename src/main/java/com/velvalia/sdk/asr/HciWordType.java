/*
 * Holds the int constants DISABLED 0, WORD 1 and CHAR 2, and cannot be instantiated.
 */
package com.velvalia.sdk.asr;

public final class HciWordType {
	private HciWordType(){}
	
	public static final int DISABLED = 0; 
	
	public static final int WORD = 1;
	
	public static final int CHAR = 2;
}
