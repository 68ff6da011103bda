package com.velvalia.sdk.asr;

import static org.junit.Assert.*;

import com.velvalia.sdk.HciConfig;
import com.velvalia.sdk.HciSdk;

import java.nio.ByteBuffer;

import org.junit.Test;

public class StreamTest {
	private Rec run(HciConfig model, FreetalkConfig config, boolean stopForce) throws Exception {
		HciSdk sdk = Rec.sdk();
		FreetalkStream stream = model instanceof LocalAsrConfig ? new FreetalkStream(sdk, (LocalAsrConfig)model) : new FreetalkStream(sdk, (CloudAsrConfig)model);
		Rec rec = new Rec();
		stream.start(config, Rec.file(), rec, !stopForce);
		if (stopForce) {
			stream.stop(true);
		}
		rec.await();
		sdk.close();
		return rec;
	}

	@Test
	public void cloudAndLocalSessionsTranscribe() throws Exception {
		LocalAsrConfig local = new LocalAsrConfig();
		local.setModelPath("/usr/share/pocketsphinx/model/en-us");
		for (HciConfig model : new HciConfig[] { new CloudAsrConfig(), local }) {
			FreetalkConfig config = new FreetalkConfig();
			config.setInterimResults(true);
			config.setNBest(3);
			FreetalkSaConfig sa = new FreetalkSaConfig();
			sa.setOutputSpeed(true);
			config.setSa(sa);
			Rec rec = run(model, config, false);
			int start = rec.log.indexOf("event " + FreetalkEvent.VOICE_START), end = rec.log.indexOf("event " + FreetalkEvent.VOICE_END);
			int fin = rec.log.indexOf("final go forward ten meters");
			assertTrue(rec.log.toString(), start >= 0 && start < end && end < fin);
			assertTrue(rec.log.get(start + 1).startsWith("interim "));
			assertEquals("end " + IFreetalkHandler.NORMAL, rec.log.get(rec.log.size() - 1));
			FreetalkTextResult text = rec.last.textResult();
			assertEquals(4, text.wordCount());
			for (int i = 1; i < 4; i++) {
				assertTrue(text.word(i - 1).endTime() <= text.word(i).startTime());
			}
			assertTrue(rec.last.alternativeCount() > 0);
			assertNotEquals(text.text(), rec.last.alternative(0).text());
			assertTrue(rec.last.analysis().speed() > 0);
		}
	}

	@Test
	public void badPropertyOrFormatFailsToStart() throws Exception {
		FreetalkConfig config = new FreetalkConfig();
		config.setProperty("xx-none");
		config.setAddPunc(true);
		assertEquals("[start 3 addPunc is set but not honoured by the stand-in]", run(new CloudAsrConfig(), config, false).log.toString());
		config = new FreetalkConfig();
		config.setAudioFormat("mp3");
		assertEquals("[start 4]", run(new CloudAsrConfig(), config, false).log.toString());
	}

	@Test
	public void forcedStopCancels() throws Exception {
		Rec rec = run(new CloudAsrConfig(), new FreetalkConfig(), true);
		assertEquals("end " + IFreetalkHandler.CANCEL, rec.log.get(rec.log.size() - 1));
	}

	@Test
	public void failingSourceEndsAbnormally() throws Exception {
		HciSdk sdk = Rec.sdk();
		Rec rec = new Rec();
		new FreetalkStream(sdk, new CloudAsrConfig()).start(new FreetalkConfig(), buffer -> {
			throw new IllegalStateException("broken microphone");
		}, rec, true);
		rec.await();
		assertEquals("[start 0, error 5, end " + IFreetalkHandler.ABNORMAL + "]", rec.log.toString());
		sdk.close();
	}
}
