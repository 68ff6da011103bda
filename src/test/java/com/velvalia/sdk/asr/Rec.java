package com.velvalia.sdk.asr;

import static org.junit.Assert.assertEquals;

import com.velvalia.sdk.HciSdk;
import com.velvalia.sdk.HciSdkConfig;
import com.velvalia.sdk.audio.IAudioSource;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: records every callback of a stream or wake-up session as a line.
 */
public class Rec implements IFreetalkHandler, IWakeupHandler {
	public static final String RAW = "/usr/share/pocketsphinx/test/data/goforward.raw";

	public final List<String> log = new CopyOnWriteArrayList<>();

	public final CountDownLatch ended = new CountDownLatch(1);

	public FreetalkResult last;

	public int action = RESUME;

	public static HciSdk sdk() {
		HciSdk sdk = new HciSdk();
		HciSdkConfig config = new HciSdkConfig();
		config.setAppkey("key");
		config.setSecret("secret");
		assertEquals(0, sdk.init(config, null));
		return sdk;
	}

	public static IAudioSource source(ByteBuffer audio) {
		return buffer -> {
			int n = Math.min(audio.remaining(), buffer.remaining());
			if (n == 0) {
				return -1;
			}
			buffer.put(audio.slice().limit(n));
			audio.position(audio.position() + n);
			return n;
		};
	}

	public static IAudioSource file() throws Exception {
		return source(HciSdk.readFile(RAW));
	}

	public void await() throws InterruptedException {
		ended.await(60, TimeUnit.SECONDS);
	}

	public void onStart(FreetalkStream session, int code, Warning[] warnings) {
		log.add("start " + code + (warnings.length > 0 ? " " + warnings[0].message : ""));
		if (code != 0) {
			ended.countDown();
		}
	}

	public void onEnd(FreetalkStream session, int reason) {
		log.add("end " + reason);
		ended.countDown();
	}

	public void onResult(FreetalkStream session, FreetalkResult result) {
		log.add((result.isFinal() ? "final " : "interim ") + result.textResult().text());
		last = result;
	}

	public void onEvent(FreetalkStream session, FreetalkEvent event) {
		log.add("event " + event.type());
	}

	public void onError(FreetalkStream session, int code) {
		log.add("error " + code);
	}

	public void onStart(WakeupSession session, int mode) {
		log.add("start " + mode);
	}

	public void onEnd(WakeupSession session, int reason, int mode) {
		log.add("end " + reason);
		ended.countDown();
	}

	public int onWakeup(WakeupSession session, WakeupResult result, int mode) {
		log.add("wakeup " + result.wordIndex + " " + result.startTime + " " + result.endTime);
		return action;
	}

	public void onResume(WakeupSession session, int mode) {
		log.add("resume");
	}

	public void onError(WakeupSession session, int code, int mode) {
		log.add("error " + code);
	}

	public void onAudioSource(WakeupSession session, IAudioSource audioSource, int mode) {
		log.add("source " + mode);
	}

	public void onRawAudio(WakeupSession session, ByteBuffer audioBuff, int mode) {
		log.add("raw " + audioBuff.remaining());
	}
}
