/*
 * Drives FreetalkStream and FreetalkShortAudio end to end with a recorded PCM file, reading
 * outcomes from the Transcribe handler's log lines or from a result queue. The run helpers start a
 * stream, force-stop it if asked, wait for the end callback and then close the SDK. Log lines take
 * the forms start code, event type at time, interim or final text, error code and end reason, so
 * expected lists such as [start 0, end 1] read directly as callback sequences.
 */
package com.velvalia.sdk.asr;

import static org.junit.Assert.*;

import com.velvalia.sdk.HciSdk;
import com.velvalia.sdk.audio.IAudioSource;

import example.Transcribe;

import java.nio.ByteBuffer;
import java.util.concurrent.*;

import org.junit.Test;

public class StreamTest {
	static final String RAW = "/usr/share/pocketsphinx/test/data/goforward.raw";

	static IAudioSource file() throws Exception {
		return Transcribe.source(HciSdk.readFile(RAW));
	}

	private Transcribe run(FreetalkStream stream, FreetalkConfig config, boolean stopForce) throws Exception {
		Transcribe log = new Transcribe();
		// Passes the negation of stopForce as the last argument, so a forced run starts with false
		// there and is then stopped with stop(true).
		stream.start(config, file(), log, !stopForce);
		if (stopForce) {
			stream.stop(true);
		}
		log.await();
		// Closes the SDK that each run created, reached through the stream's sdk field.
		stream.sdk.close();
		return log;
	}

	private Transcribe run(FreetalkConfig config) throws Exception {
		return run(new FreetalkStream(Transcribe.sdk(), new CloudAsrConfig()), config, false);
	}

	@Test
	public void cloudAndLocalSessionsTranscribe() throws Exception {
		LocalAsrConfig local = new LocalAsrConfig();
		local.setModelPath("/usr/share/pocketsphinx/model/en-us");
		// Runs the same checks against a cloud session and a local session using the same config.
		for (boolean cloud : new boolean[] { true, false }) {
			HciSdk sdk = Transcribe.sdk();
			FreetalkConfig config = new FreetalkConfig();
			config.setInterimResults(true);
			config.setNBest(3);
			FreetalkSaConfig sa = new FreetalkSaConfig();
			sa.setOutputSpeed(true);
			config.setSa(sa);
			Transcribe log = run(cloud ? new FreetalkStream(sdk, new CloudAsrConfig()) : new FreetalkStream(sdk, local), config, false);
			assertEquals("event 1 at 500", log.log.get(1));
			assertTrue(log.log.get(2).startsWith("interim "));
			// The last three lines are fixed: event 2, the final text, then end 0.
			assertEquals(log.log.subList(log.log.size() - 3, log.log.size()).toString(), "[event 2 at 2780, final go forward ten meters, end 0]");
			FreetalkTextResult text = log.last.textResult();
			for (int i = 1; i < 4; i++) {
				// For i from 1 to 3, each of the first four words ends no later than the next one
				// starts.
				assertTrue(text.word(i - 1).endTime() <= text.word(i).startTime());
			}
			// With nBest 3 there are alternatives, and the first one differs from the primary
			// text.
			assertNotEquals(text.text(), log.last.alternative(0).text());
			assertTrue(log.last.analysis().speed() > 0);
			assertFalse(log.last.clone().isPrimary());
			// The extended JSON mirrors the text result under textResult.text.
			assertEquals(text.text(), log.last.extendResult().getJSONObject("textResult").getString("text"));
		}
	}

	@Test
	public void badPropertyOrFormatFailsToStart() throws Exception {
		FreetalkConfig config = new FreetalkConfig();
		config.setProperty("xx-none");
		config.setAddPunc(true);
		// Start fails with code 3 and the first warning's message appended; no end line follows
		// because Transcribe releases its latch on a failed start.
		assertEquals("[start 3 addPunc is set but not honoured by the stand-in]", run(config).log.toString());
		config = new FreetalkConfig();
		config.setAudioFormat("mp3");
		// An unsupported audio format fails start with code 4.
		assertEquals("[start 4]", run(config).log.toString());
	}

	@Test
	public void forcedStopCancels() throws Exception {
		// Forcing a stop right after a successful start ends with reason 1 and no results.
		assertEquals("[start 0, end 1]", run(new FreetalkStream(Transcribe.sdk(), new CloudAsrConfig()), new FreetalkConfig(), true).log.toString());
	}

	@Test
	public void failingSourceEndsAbnormally() throws Exception {
		Transcribe log = new Transcribe();
		// The source throws on its first read, so the session reports error 5 and then ends with
		// reason 2.
		new FreetalkStream(Transcribe.sdk(), new CloudAsrConfig()).start(new FreetalkConfig(), buffer -> {
			throw new IllegalStateException("broken microphone");
		}, log, true);
		log.await();
		assertEquals("[start 0, error 5, end 2]", log.log.toString());
	}

	private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

	/**
	 * Queues the text on success and the integer code otherwise, so each poll compares against
	 * either a String or an Integer.
	 */
	private final IShortAudioCB callback = (s, code, warnings, result) -> results.add(code == 0 ? result.textResult().text() : code);

	@Test
	public void recognisesBothWays() throws Exception {
		FreetalkShortAudio session = new FreetalkShortAudio(Transcribe.sdk(), new CloudAsrConfig());
		ByteBuffer audio = HciSdk.readFile(RAW);
		// The same buffer is recognised once synchronously and once with the callback; both yield
		// the same text.
		FreetalkSyncResult sync = session.recognize(new ShortAudioConfig(), audio);
		assertEquals(0, sync.code);
		assertEquals("go forward ten meters", sync.textResult().text());
		session.recognize(new ShortAudioConfig(), audio, callback);
		assertEquals("go forward ten meters", results.poll(60, TimeUnit.SECONDS));
		session.sdk.close();
	}

	@Test
	public void emptyAudioFailsAndCancelStops() throws Exception {
		FreetalkShortAudio session = new FreetalkShortAudio(Transcribe.sdk(), new CloudAsrConfig());
		// An empty buffer gives code 1 and no text result.
		FreetalkSyncResult empty = session.recognize(new ShortAudioConfig(), ByteBuffer.allocate(0));
		assertEquals(1, empty.code);
		assertNull(empty.textResult());
		session.recognize(new ShortAudioConfig(), HciSdk.readFile(RAW), callback);
		// Cancelling right after the async start makes the callback report code 6.
		session.cancel();
		assertEquals(6, results.poll(60, TimeUnit.SECONDS));
		session.sdk.close();
	}
}
