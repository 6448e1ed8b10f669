/*
 * Builds request URIs by joining a base URL and API path with a query string of five common
 * parameters: app id, install id, event timestamp, retry count and viewer id. Both buildFullURI
 * overloads call the private build helper, which collects the parameters and URL-encodes them as
 * UTF-8. A URI parse failure is logged and returned as null. RetryData later rewrites the
 * RETRY_COUNT parameter inside these URLs by pattern, so that key must keep its form.
 */
package jp.zenvanex.omotenashi.common;

import android.content.Context;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.zenvanex.omotenashi.api.InstallIdApi;
import jp.zenvanex.omotenashi.conf.Config;
import jp.zenvanex.omotenashi.conf.ConfigManager;
import jp.zenvanex.omotenashi.id.AppViewerIdManager;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * 共通的なクエリーストリングを作るクラス
 */
public class CommonQueryStringBuilder {
	public static final String APP_ID_KEY = "APP_ID";
	public static final String EVENT_DATE_KEY = "EVENT_DATE";
	public static final String INSTALL_ID_KEY = "INSTALL_ID";
	public static final String RETRY_COUNT_KEY = "RETRY_COUNT";
	public static final String APP_VIEWER_ID_KEY = "APP_VIEWER_ID";

	/**
	 * Any caller-supplied pairs come first and the five common pairs are added after them,
	 * straight into the passed list, so a caller reusing one list across calls gets the common
	 * pairs repeated.
	 */
	private static String build(Context context, List<NameValuePair> append) {
		Config config = ConfigManager.getDefaultConfig(context);
		Date now = new Date(System.currentTimeMillis());
		// Uses device local time with a zero-padded 24-hour clock and no zone in the string.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
		String appId = config.get("OMOTENASHI_SDK_APP_ID");
		if (appId != null)
			appId = appId.replace("appid_", "");
		String app_viewer_id = AppViewerIdManager.getInstance(context).getAppViewerId();
		if (app_viewer_id == null)
			app_viewer_id = ""; // 空文字列にしておく
		if (append == null) {
			append = new ArrayList<NameValuePair>();
		}
		append.add(new BasicNameValuePair(APP_ID_KEY, appId));
		append.add(new BasicNameValuePair(INSTALL_ID_KEY, InstallIdApi.getInstallId(context)));
		append.add(new BasicNameValuePair(EVENT_DATE_KEY, sdf.format(now)));
		// Every freshly built URL starts at zero; RetryData.restoreHttpRequest rewrites this value
		// with the incremented count on each resend.
		append.add(new BasicNameValuePair(RETRY_COUNT_KEY, "0"));
		append.add(new BasicNameValuePair(APP_VIEWER_ID_KEY, app_viewer_id));
		return URLEncodedUtils.format(append, "UTF-8");
	}

	public static URI buildFullURI(Context context, String base, String apiPath) {
		try {
			final String queryString = build(context, null);
			// Plain concatenation, so a base or path that already carries a query would end up
			// with two '?' separators.
			return new URI(base + apiPath + "?" + queryString);
		} catch (URISyntaxException e) {
			OmoteLog.e("omote_sdk", "URLのフォーマットが不正です。");
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same as the other overload except the caller's pairs are encoded ahead of the common ones.
	 */
	public static URI buildFullURI(Context context, String base, String apiPath, List<NameValuePair> append) {
		try {
			final String queryString = build(context, append);
			return new URI(base + apiPath + "?" + queryString);
		} catch (URISyntaxException e) {
			OmoteLog.e("omote_sdk", "URLのフォーマットが不正です。");
			e.printStackTrace();
		}
		return null;
	}
}
