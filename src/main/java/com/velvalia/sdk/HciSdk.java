/*
 * The SDK root object, plus two static helpers that load file or stream contents into memory.
 * Class initialization runs sys.load and then native_init, once per class load. Each new instance
 * calls the native ctor, and init then takes an HciSdkConfig and a context object. Sessions take
 * an HciSdk in their constructors, timers come from newTimer, and close pairs with waitForClosed,
 * which has a blocking form and a form taking a callback.
 */
package com.velvalia.sdk;

import hci.sys;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public final class HciSdk extends HciNative {
	static {
		sys.load(HciSdk.class);
		native_init();
	}
	
	private static native void native_init();
	
	/**
	 * Reads the whole file into a direct buffer sized from the channel size. Flipping the buffer
	 * sets its limit to the bytes read and its position to 0, so the caller reads from the start.
	 * The file is closed in finally even when reading throws.
	 */
	public static ByteBuffer readFile(String filePath) throws IOException {
		RandomAccessFile aFile = new RandomAccessFile(filePath, "r");
		try {
			FileChannel inChannel = aFile.getChannel();
			// The size is narrowed to int here, so only files under 2 GiB keep their true length.
			int size = (int)inChannel.size();

			ByteBuffer file_data = ByteBuffer.allocateDirect(size);

			inChannel.read(file_data);

			file_data.flip();
			return file_data;
		}
		finally {
			aFile.close();
		}
	}
	
	/**
	 * Copies the stream to its end in 8192-byte chunks and returns the bytes; an empty stream
	 * gives an empty array. The stream is left open, so the caller still owns and closes it.
	 */
	public static byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024 * 8];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, len);
        }
        return byteArrayOutputStream.toByteArray();
    }
	
	public HciSdk() {
		ctor();
	}
	
	private native void ctor();

	public native int state();

	public native int logLevel();

	public native void setLogLevel(int logLevel);

	public native int sessionCount();

	public native boolean inLoopThread();

	public native void e(String tag, String msg);

	public native void w(String tag, String msg);

	public native void i(String tag, String msg);

	public native void d(String tag, String msg);

	public native void t(String tag, String msg);
	
	public native int init(HciSdkConfig config, Object context);

	public native void close();
	
	public native void waitForClosed();

	public native void waitForClosed(IVoidCB callback);
	
	public native HciTimer newTimer(ITimerCB callback);
}
