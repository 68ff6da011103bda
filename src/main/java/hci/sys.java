package hci;

/**
 * Loads the SDK's native library, which holds the native part of every class.
 */
public final class sys {
	private sys(){}

	public static void load(Class<?> cls) {
		System.loadLibrary("hci");
	}
}
