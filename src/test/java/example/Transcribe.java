/*
 * Builds initialised SDKs and buffer-backed audio sources, and records FreetalkStream callbacks as
 * text lines, each printed and appended to log. The ended latch opens on onEnd or on a failed
 * onStart. await waits on it for at most 60 seconds, so callers then check the log rather than
 * assume the run ended.
 */
package example;

import com.velvalia.sdk.HciSdk;
import com.velvalia.sdk.HciSdkConfig;
import com.velvalia.sdk.asr.*;
import com.velvalia.sdk.audio.IAudioSource;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Transcribes a raw 16 kHz, 16-bit mono PCM file with FreetalkStream and prints each event and
 * result. The tests use its handler too.
 */
public class Transcribe implements IFreetalkHandler {
	public final List<String> log = new CopyOnWriteArrayList<>();

	public final CountDownLatch ended = new CountDownLatch(1);

	/**
	 * Holds the most recent result, whether interim or final.
	 */
	public FreetalkResult last;

	public static void main(String[] args) throws Exception {
		HciSdk sdk = sdk();
		Transcribe handler = new Transcribe();
		new FreetalkStream(sdk, new CloudAsrConfig()).start(new FreetalkConfig(), source(HciSdk.readFile(args[0])), handler, true);
		handler.await();
		sdk.close();
	}

	public static HciSdk sdk() {
		HciSdk sdk = new HciSdk();
		HciSdkConfig config = new HciSdkConfig();
		config.setAppkey("key");
		config.setSecret("secret");
		// A non-zero init code means failure; throwing here spares each test its own check.
		if (sdk.init(config, null) != 0) {
			throw new IllegalStateException("init failed");
		}
		return sdk;
	}

	/**
	 * Hands the buffer on slice by slice, then -1.
	 */
	public static IAudioSource source(ByteBuffer audio) {
		return buffer -> {
			// Copies the smaller of what is left and what fits: with 10 bytes left and 4 free per
			// call, it gives 4, then 4, then 2, and -1 once nothing is left.
			int n = Math.min(audio.remaining(), buffer.remaining());
			if (n == 0) {
				return -1;
			}
			// Putting a limited slice leaves audio's position unmoved, so the position is advanced
			// by hand on the next line.
			buffer.put(audio.slice().limit(n));
			audio.position(audio.position() + n);
			return n;
		};
	}

	public void await() throws InterruptedException {
		ended.await(60, TimeUnit.SECONDS);
	}

	private void add(String line) {
		System.out.println(line);
		log.add(line);
	}

	public void onStart(FreetalkStream session, int code, Warning[] warnings) {
		// Only the first warning's message is appended.
		add("start " + code + (warnings.length > 0 ? " " + warnings[0].message : ""));
		if (code != 0) {
			// A failed start is not followed by onEnd, so the latch is released here.
			ended.countDown();
		}
	}

	public void onEnd(FreetalkStream session, int reason) {
		add("end " + reason);
		ended.countDown();
	}

	public void onResult(FreetalkStream session, FreetalkResult result) {
		add((result.isFinal() ? "final " : "interim ") + result.textResult().text());
		last = result;
	}

	public void onEvent(FreetalkStream session, FreetalkEvent event) {
		add("event " + event.type() + " at " + event.timestamp());
	}

	public void onError(FreetalkStream session, int code) {
		add("error " + code);
	}
}
