package example;

import com.velvalia.sdk.HciSdk;
import com.velvalia.sdk.HciSdkConfig;
import com.velvalia.sdk.asr.*;
import com.velvalia.sdk.audio.IAudioSource;

import java.nio.ByteBuffer;

/**
 * Transcribes a raw 16 kHz, 16-bit mono PCM file with FreetalkStream and prints each event and
 * result.
 */
public class Transcribe {
	public static void main(String[] args) throws Exception {
		ByteBuffer audio = HciSdk.readFile(args[0]);
		HciSdk sdk = new HciSdk();
		HciSdkConfig sdkConfig = new HciSdkConfig();
		sdkConfig.setAppkey("example");
		sdkConfig.setSecret("example");
		if (sdk.init(sdkConfig, null) != 0) {
			throw new IllegalStateException("init failed");
		}
		FreetalkStream stream = new FreetalkStream(sdk, new CloudAsrConfig());
		FreetalkConfig config = new FreetalkConfig();
		config.setInterimResults(true);
		IAudioSource source = buffer -> {
			int n = Math.min(audio.remaining(), buffer.remaining());
			if (n == 0) {
				return -1;
			}
			ByteBuffer slice = audio.slice().limit(n);
			audio.position(audio.position() + n);
			buffer.put(slice);
			return n;
		};
		stream.start(config, source, new IFreetalkHandler() {
			public void onStart(FreetalkStream session, int code, Warning[] warnings) {
				System.out.println("start: " + code);
			}

			public void onEnd(FreetalkStream session, int reason) {
				System.out.println("end: " + reason);
				sdk.close();
			}

			public void onResult(FreetalkStream session, FreetalkResult result) {
				System.out.println((result.isFinal() ? "final: " : "interim: ") + result.textResult().text());
			}

			public void onEvent(FreetalkStream session, FreetalkEvent event) {
				System.out.println("event: " + event);
			}

			public void onError(FreetalkStream session, int code) {
				System.out.println("error: " + code);
			}
		}, true);
		sdk.waitForClosed();
	}
}
