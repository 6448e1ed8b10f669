/*
 * Hands out the SDK version, a constant fixed in the code.
 */
package jp.zenvanex.omotenashi.conf;

public class SdkVersion {
	private static final String SDK_VERSION = "1.0.0";

	public static String GetSdkVersion() {
		return SDK_VERSION;
	}
}
