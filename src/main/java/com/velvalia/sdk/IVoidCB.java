/*
 * Argument-less callback, such as the one SdkTest passes to waitForClosed.
 */
package com.velvalia.sdk;

public interface IVoidCB {
	public void run();
}
