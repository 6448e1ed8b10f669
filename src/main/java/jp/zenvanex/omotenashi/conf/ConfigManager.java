package jp.zenvanex.omotenashi.conf;

import android.content.Context;

public class ConfigManager {
	/**
	 * The manifest-backed settings of the app that context belongs to.
	 */
	public static Config getDefaultConfig(Context context) {
		return new DefaultConfig(context);
	}
}
