/*
 * Tests the core SDK objects: config JSON output, dispose, version ordering, file reading, init
 * rules, log filtering, timers and session shutdown. Tests that need a running SDK get it from
 * Transcribe.sdk, which initialises with an appkey and a secret, and each of them closes it at the
 * end. The timer and close tests sleep or wait on latches because timer callbacks run on the SDK's
 * loop thread, not the test thread.
 */
package com.velvalia.sdk;

import static org.junit.Assert.*;

import com.velvalia.sdk.asr.*;

import example.Transcribe;

import java.io.*;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.*;

import org.json.JSONObject;
import org.junit.Test;

public class SdkTest {
	@Test
	public void configPrintsItsValuesAsJson() {
		FreetalkConfig config = new FreetalkConfig();
		config.setVadHead(3000);
		config.setAddPunc(true);
		FreetalkSaConfig sa = new FreetalkSaConfig();
		sa.setCheckGender(true);
		config.setSa(sa);
		config.setExtendConfig(new JSONObject().put("x", 1));
		// The keys come out in alphabetical order and include only the fields that were set, with
		// the nested sa config written as an object.
		assertEquals("{\"addPunc\":true,\"extendConfig\":{\"x\":1},\"sa\":{\"checkGender\":true},\"vadHead\":3000}", config.toString());
	}

	@Test
	public void disposedObjectThrows() {
		HciSdkConfig config = new HciSdkConfig();
		config.dispose();
		// A second dispose must not throw; only using the object after dispose raises
		// IllegalStateException.
		config.dispose();
		assertThrows(IllegalStateException.class, config::toString);
	}

	@Test
	public void versionsOrderAndPrint() {
		// Parts compare as numbers, so minor 2 sorts before 10 even though "10" sorts before "2"
		// as text.
		assertTrue(new HciVersion(1, 2).compareTo(new HciVersion(1, 10)) < 0);
		// A version with the tag rc1 sorts after the same version without a tag.
		assertTrue(new HciVersion(1, 2, 3, "rc1").compareTo(new HciVersion(1, 2, 3)) > 0);
		// Versions that differ only in the fifth argument are equal and hash alike, so the set
		// keeps one.
		assertEquals(1, new java.util.HashSet<>(List.of(new HciVersion(1, 2, 3, "a", "x"), new HciVersion(1, 2, 3, "a", "y"))).size());
		assertEquals("1.2.3-rc1 (abc)", new HciVersion(1, 2, 3, "rc1", "abc").toString());
	}

	@Test
	public void readsFiles() throws IOException {
		File file = File.createTempFile("hci", ".raw");
		file.deleteOnExit();
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		assertEquals(3, HciSdk.readFile(file.getPath()).remaining());
		assertArrayEquals(new byte[] { 1, 2, 3 }, HciSdk.readAll(new FileInputStream(file)));
	}

	@Test
	public void initNeedsAppkeyAndSecretOnce() {
		HciSdk sdk = new HciSdk();
		HciSdkConfig config = new HciSdkConfig();
		config.setSecret("secret");
		// Init fails without an appkey but still marks the config readonly, so the later setAppkey
		// leaves the JSON unchanged and the SDK stays IDLE.
		assertNotEquals(0, sdk.init(config, null));
		assertTrue(config.isReadonly());
		config.setAppkey("key");
		assertEquals("{\"secret\":\"secret\"}", config.toString());
		assertEquals(SessionState.IDLE, sdk.state());
		sdk = Transcribe.sdk();
		assertEquals(SessionState.RUNNING, sdk.state());
		// A second init on a running SDK fails.
		assertNotEquals(0, sdk.init(new HciSdkConfig(), null));
		sdk.close();
	}

	@Test
	public void logsWithinTheLevel() {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		HciSdk sdk = new HciSdk();
		// At level 2, warnings print and info lines are dropped; stderr is captured and then
		// restored so only the W line is compared.
		sdk.setLogLevel(2);
		sdk.w("T", "warned");
		sdk.i("T", "told");
		System.setErr(err);
		assertEquals("W/T: warned\n", out.toString());
	}

	@Test
	public void timersFireOnTheLoopThreadUntilStopped() throws Exception {
		HciSdk sdk = Transcribe.sdk();
		List<Boolean> once = new CopyOnWriteArrayList<>(), again = new CopyOnWriteArrayList<>();
		HciTimer oneShot = sdk.newTimer(t -> once.add(sdk.inLoopThread())), timer = sdk.newTimer(t -> again.add(sdk.inLoopThread()));
		assertEquals(0, oneShot.start(10));
		// The one-shot timer takes a single argument, while the repeating one takes a second
		// argument for the repeat.
		assertEquals(0, timer.start(0, 20));
		Thread.sleep(200);
		timer.stop();
		Thread.sleep(50);
		// The count is taken 50 ms after stop so that a callback already under way is included;
		// the later sleep then shows that nothing more fires.
		int fired = again.size();
		Thread.sleep(100);
		assertEquals(List.of(true), once);
		assertTrue(fired >= 3 && again.size() == fired && !again.contains(false));
		assertFalse(sdk.inLoopThread());
		sdk.close();
	}

	@Test
	public void closingTheSdkClosesItsSessions() throws Exception {
		HciSdk sdk = Transcribe.sdk();
		FreetalkStream a = new FreetalkStream(sdk, new CloudAsrConfig()), b = new FreetalkStream(sdk, new CloudAsrConfig());
		assertEquals("{\"cloud\":true,\"kind\":\"FreetalkStream\",\"model\":\"/usr/share/pocketsphinx/model/en-us\"}", a.capInfo().toString());
		assertEquals(2, sdk.sessionCount());
		a.close();
		// Waiting for the session to close makes sure the count has dropped to 1 before the check.
		a.waitForClosed();
		assertEquals(1, sdk.sessionCount());
		CountDownLatch called = new CountDownLatch(1);
		// The callback is registered before close, and the latch proves that it ran.
		sdk.waitForClosed(called::countDown);
		sdk.close();
		sdk.waitForClosed();
		assertTrue(called.await(5, TimeUnit.SECONDS));
		// Closing the SDK also closed b, and afterwards the SDK refuses new sessions.
		assertEquals(SessionState.CLOSED, b.state());
		assertEquals(0, sdk.sessionCount());
		assertThrows(IllegalStateException.class, () -> new FreetalkStream(sdk, new CloudAsrConfig()));
	}
}
