/*
 * Runs WakeupSession on a local grammar of two phrases, acting as its handler and recording
 * callbacks into a log, a latch and fields. The action field sets what onWakeup returns, which
 * decides whether the audio after wakeup arrives as a source through onAudioSource or as raw
 * buffers through onRawAudio. Each test sets action before run and then waits on ended or on the
 * transcript's latch.
 */
package com.velvalia.sdk.asr;

import static org.junit.Assert.*;

import com.velvalia.sdk.HciSdk;
import com.velvalia.sdk.audio.IAudioSource;

import example.Transcribe;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.*;

import org.junit.Test;

public class WakeupTest implements IWakeupHandler {
	private final List<String> log = new CopyOnWriteArrayList<>();

	private final CountDownLatch ended = new CountDownLatch(1);

	private final Transcribe transcript = new Transcribe();

	/**
	 * Stays 0 unless a test assigns one of the handler constants.
	 */
	private int action;

	private WakeupResult woken;

	private int raw;

	private WakeupSession run(IAudioSource source) throws Exception {
		HciSdk sdk = Transcribe.sdk();
		LocalAsrConfig config = new LocalAsrConfig();
		config.setModelPath("/usr/share/pocketsphinx/model/en-us");
		// One phrase per line, so forward is word index 1, as spotsThePhrase expects.
		config.setGrammar("hello\nforward");
		WakeupSession session = new WakeupSession(sdk, config);
		session.start(new WakeupConfig(), source, this, true);
		return session;
	}

	@Test
	public void spotsThePhrase() throws Exception {
		run(StreamTest.file());
		assertTrue(ended.await(60, TimeUnit.SECONDS));
		assertEquals(1, woken.wordIndex);
		assertTrue(0 < woken.startTime && woken.startTime < woken.endTime && woken.endTime < 2787);
		assertEquals("end " + NORMAL, log.get(log.size() - 1));
	}

	@Test
	public void copiedAudioIsRecognised() throws Exception {
		action = COPY_WITHOUT_WAKEUP_WORD;
		run(StreamTest.file());
		transcript.await();
		// Copying without the wake word leaves only the rest of the utterance, so the final
		// transcript is ten meters.
		assertTrue(transcript.log.toString(), transcript.log.contains("final ten meters"));
	}

	@Test
	public void rawCopyHandsOnTheRest() throws Exception {
		action = RAW_COPY_WITH_WAKEUP_WORD;
		run(StreamTest.file());
		assertTrue(ended.await(60, TimeUnit.SECONDS));
		// The raw bytes equal the file size minus the audio before the wake word; at 16 kHz 16-bit
		// mono, each millisecond is 32 bytes, so a startTime of 500 drops 16000 bytes.
		assertEquals(HciSdk.readFile(StreamTest.RAW).remaining() - woken.startTime * 32, raw);
	}

	@Test
	public void badManualWakeupAndForcedStop() throws Exception {
		// The source never yields audio; manualWakeup(2) fails with error 1, and the forced stop
		// ends with CANCEL.
		WakeupSession session = run(buffer -> 0);
		session.manualWakeup(2);
		session.stop(true);
		assertTrue(ended.await(60, TimeUnit.SECONDS));
		assertEquals(List.of("start", "error 1", "end " + CANCEL), log);
	}

	public void onStart(WakeupSession session, int mode) {
		log.add("start");
	}

	public void onEnd(WakeupSession session, int reason, int mode) {
		log.add("end " + reason);
		ended.countDown();
	}

	public int onWakeup(WakeupSession session, WakeupResult result, int mode) {
		woken = result;
		return action;
	}

	public void onResume(WakeupSession session, int mode) {
	}

	public void onError(WakeupSession session, int code, int mode) {
		log.add("error " + code);
	}

	public void onAudioSource(WakeupSession session, IAudioSource audioSource, int mode) {
		// Feeds the handed-on audio to a new cloud stream that reports to transcript.
		new FreetalkStream(session.sdk, new CloudAsrConfig()).start(new FreetalkConfig(), audioSource, transcript, true);
	}

	public void onRawAudio(WakeupSession session, ByteBuffer audioBuff, int mode) {
		// Adds up the bytes of every raw buffer that is passed on.
		raw += audioBuff.remaining();
	}
}
