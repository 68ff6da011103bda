/*
 * Callbacks for a WakeupSession, each receiving the session and a mode, and onWakeup alone returns
 * an int. The constants overlap: RESUME and NORMAL are both 0, and SUSPEND and CANCEL are both 1.
 * An int alone therefore does not say which group it belongs to, and its meaning depends on the
 * callback it is used with.
 */
package com.velvalia.sdk.asr;

import com.velvalia.sdk.audio.IAudioSource;

import java.nio.ByteBuffer;

public interface IWakeupHandler {
	public static final int NORMAL = 0;
	
	public static final int CANCEL = 1;
	
	public static final int ABNORMAL = 2;
	
	public static final int RESUME = 0;
	
	public static final int SUSPEND = 1;
	
	//for onAudioSource & onRawAudio:
	public static final int COPY_WITH_WAKEUP_WORD = 2;
	
	public static final int COPY_WITHOUT_WAKEUP_WORD = 3;
	
	public static final int RAW_COPY_WITH_WAKEUP_WORD = 4;
	
	public static final int RAW_COPY_WITHOUT_WAKEUP_WORD = 5;

	public void onStart(WakeupSession session, int mode);

	public void onEnd(WakeupSession session, int action, int mode);

	public int onWakeup(WakeupSession session, WakeupResult wakeupResult, int mode);
	
	public void onResume(WakeupSession session, int mode);
	
	public void onError(WakeupSession session, int code, int mode);
	
	public void onAudioSource(WakeupSession session, IAudioSource audioSource, int mode);
	
	public void onRawAudio(WakeupSession session, ByteBuffer audioBuff, int mode);
}
