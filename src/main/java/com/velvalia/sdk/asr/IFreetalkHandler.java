/*
 * Callbacks for a FreetalkStream session, each receiving that session: start with a code and
 * warnings, end with a reason, results, events and errors. NORMAL, CANCEL and ABNORMAL are defined
 * as 0, 1 and 2.
 */
package com.velvalia.sdk.asr;

public interface IFreetalkHandler {
	
	public static final int NORMAL = 0;
	
	public static final int CANCEL = 1;
	
	public static final int ABNORMAL = 2;

	public void onStart(FreetalkStream session, int code, Warning[] warnings);
	
	public void onEnd(FreetalkStream session, int reason);
	
	public void onResult(FreetalkStream session, FreetalkResult result);
	
	public void onEvent(FreetalkStream session, FreetalkEvent event);
	
	public void onError(FreetalkStream session, int code);
}
