/*
 * Loads native code for recognition classes by delegating to sys.load.
 */
package hci;

public final class asr {
	private asr(){}

	public static void load(Class<?> cls) {
		sys.load(cls);
	}
}
