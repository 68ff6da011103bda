package hci;

/**
 * Loads the native part of the asr classes, which lives in the same library as the SDK's.
 */
public final class asr {
	private asr(){}

	public static void load(Class<?> cls) {
		sys.load(cls);
	}
}
