package jp.zenvanex.omotenashi.util;

import app.util.NetUtils;

public class Hash {
	/**
	 * The lower-case hex MD5 of s.
	 */
	public static String string2MD5(String s) {
		return NetUtils.md5(s);
	}
}
