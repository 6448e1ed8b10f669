/*
 * Supplies configuration strings from the app's manifest meta-data, with a static map of defaults
 * behind it. get asks the manifest first, caching each value it finds, then falls back to
 * fallbackValues. set writes only to fallbackValues, so a key that is present in the manifest
 * keeps the manifest value. isDebugMode reads the debuggable flag from ApplicationInfo on each
 * call.
 */
package jp.zenvanex.omotenashi.conf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.zenvanex.omotenashi.util.OmoteLog;

public class DefaultConfig implements Config {
	private Context context;
	/**
	 * Both caches are static and shared by every instance, so the first context that loads
	 * cachedInfo serves all later lookups.
	 */
	private static Map<String, String> cachedPair = new ConcurrentHashMap<String, String>();
	private static ApplicationInfo cachedInfo;

	/**
	 * Numeric settings are kept as strings, and callers parse them themselves.
	 */
	public static final Map<String, String> fallbackValues = new ConcurrentHashMap<String, String>() {
		private static final long serialVersionUID = 6137533681099709619L;
		{
			put("HTTP_CONNECTION_TIMEOUT", "5000");
			put("HTTP_SO_TIMEOUT", "1000");
			put("OMOTENASHI_SDK_VERSION", SdkVersion.GetSdkVersion());
		}
	};

	public DefaultConfig(Context context) {
		this.context = context;
	}

	private String getFromManifest(String key) {
		try {
			// If the lookup fails, cachedInfo stays null and the lookup is tried again on the next
			// call.
			if (cachedInfo == null) {
				cachedInfo = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(),
						PackageManager.GET_META_DATA);
			}
		} catch (PackageManager.NameNotFoundException e) {
			OmoteLog.e("omote_sdk", e.getMessage());
		}
		if (cachedPair != null) {
			String ret = cachedPair.get(key);
			if (ret != null) {
				return ret;
			}
		}

		// Only non-null values are cached, so absent keys are looked up again each time. A
		// non-string meta-data value, or no meta-data at all, reads as null here.
		String ret = (cachedInfo == null || cachedInfo.metaData == null) ? null : cachedInfo.metaData.getString(key);
		if (ret != null) {
			OmoteLog.d("omote_sdk", "getFromManifest(" + key + ") -> " + ret);
			cachedPair.put(key, ret);
		}
		return ret;
	}

	@Override
	public String get(String key) {
		String ret = getFromManifest(key);
		if (ret != null)
			return ret;
		else
			return fallbackValues.get(key);
	}

	@Override
	public boolean isDebugMode() {
		boolean result = false;
		PackageManager pm = context.getPackageManager();

		ApplicationInfo info = null;
		try {
			info = pm.getApplicationInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("omote_sdk", "sDebugFlg can’t get application infomation");
		}

		// The result is true only when the application was built with the debuggable flag set; if
		// the info can't be read, it is false.
		if (info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE)
			result = true;

		return result;
	}

	@Override
	public void set(String key, String value) {
		// The defaults map is static, so a value set here applies to every DefaultConfig and
		// replaces the built-in default for that key.
		fallbackValues.put(key, value);
	}
}
