/*
 * debugMode starts false, so v and d lines are dropped until init reads the debug flag from the
 * default config; init may be called again to re-read it.
 */
package jp.zenvanex.omotenashi.util;

import android.content.Context;
import android.util.Log;

import jp.zenvanex.omotenashi.conf.ConfigManager;

/**
 * The SDK's log: verbose and debug lines only in a debug build, the rest always.
 */
public class OmoteLog {
	/**
	 * Static, so one flag governs every caller in the process.
	 */
	private static boolean debugMode = false;

	public static void init(Context context) {
		debugMode = ConfigManager.getDefaultConfig(context).isDebugMode();
	}

	public static void v(String tag, String msg) {
		if (debugMode) {
			Log.v(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (debugMode) {
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
