package jp.zenvanex.omotenashi.conf;

/**
 * SDK settings: a value by key, whether the app is a debug build, and a value set at run time.
 */
public interface Config {
	String get(String key);

	boolean isDebugMode();

	void set(String key, String value);
}
