/*
 * Loads the hci library via System.loadLibrary, which the JVM loads once per class loader.
 */
package hci;

public final class sys {
	private sys(){}

	public static void load(Class<?> cls) {
		System.loadLibrary("hci");
	}
}
