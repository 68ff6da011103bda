/*
 * Callback that is run with the HciTimer that fired it.
 */
package com.velvalia.sdk;

public interface ITimerCB {
	public void run(HciTimer timer);
}
