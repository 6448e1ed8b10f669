/*
 * Stamps the SDK's common HTTP headers onto a request before it is sent. Values come from the
 * default config, the app viewer ID, the install ID, the package version name and the event time,
 * which defaults to now. setHeader replaces existing headers, so stamping a request again still
 * leaves one header per name.
 */
package jp.zenvanex.omotenashi.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.zenvanex.omotenashi.api.InstallIdApi;
import jp.zenvanex.omotenashi.conf.Config;
import jp.zenvanex.omotenashi.conf.ConfigManager;
import jp.zenvanex.omotenashi.id.AppViewerIdManager;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.client.methods.HttpRequestBase;

public class CommonHeaderBuilder {

    public static final String APP_ID_KEY = "App-id";
    public static final String SERVER_URL_KEY = "Server-url";
    public static final String APP_SALT_KEY = "App-salt";
    public static final String ENVIRONMENT_MODE_KEY = "Environment-mode";
    public static final String INSTALL_ID_KEY = "Install-id";
    public static final String APP_VERSION_KEY = "App-version";
    public static final String EVENT_DATE_KEY = "Event-date";
    public static final String SDK_VERSION_KEY = "Sdk-version";
    public static final String APP_OPTIONS_KEY = "App-options";
    public static final String APP_VIEWER_ID_KEY = "App-viewer-id";
    public static final String RETRY_COUNT_KEY = "Retry-count";

    public static HttpRequestBase setCommonHeaders(Context context, HttpRequestBase request) {
        // A null eventTime makes the four-argument form stamp the current time, and the retry
        // count starts at 0.
        return setCommonHeaders(context, request, null, 0);
    }

    public static HttpRequestBase setCommonHeaders(Context context,
                                                   HttpRequestBase request, String eventTime, int retryCount) {
        final String EMPTY = "";

        // A null request returns null with no headers set.
        if (request == null) {
            return null;
        }

        // 日付作成
        if (eventTime == null) {
            Date now = new Date(System.currentTimeMillis());
            // The pattern "yyyy-MM-dd HH:mm:ss" is applied in the device's default time zone;
            // Locale.JAPAN only sets the formatting locale.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    Locale.JAPAN);
            eventTime = fmt.format(now);
        }

        // configから設定を取得
        Config config = ConfigManager.getDefaultConfig(context);

        String appOptions = config.get("OMOTENASHI_SDK_APP_OPTIONS");
        if (appOptions != null) {
            // replace removes every "opt_", not only a leading one. For example, "opt_debug" is
            // sent as "debug", and likewise "appid_42" below becomes "42".
            appOptions = appOptions.replace("opt_", "");
        }
        String appId = config.get("OMOTENASHI_SDK_APP_ID");
        if (appId != null) {
            appId = appId.replace("appid_", "");
        }

        // appViewrIdを取得
        AppViewerIdManager viewerIdManager = AppViewerIdManager.getInstance(context);
        String appViewerId = viewerIdManager.getAppViewerId();
        // A null or empty viewer ID is logged and sent as "", so the header is still set.
        if (appViewerId == null || appViewerId.equals("")) {
            OmoteLog.e("omote_sdk", "アプリ内 viewer_id が空です。");
            appViewerId = EMPTY;
        }

        request.setHeader(APP_ID_KEY, appId);
        request.setHeader(SERVER_URL_KEY,
                config.get("OMOTENASHI_SDK_SERVER_URL"));
        request.setHeader(APP_SALT_KEY, config.get("OMOTENASHI_SDK_APP_SALT"));
        request.setHeader(ENVIRONMENT_MODE_KEY, appOptions);
        request.setHeader(INSTALL_ID_KEY, InstallIdApi.getInstallId(context));
        request.setHeader(APP_VERSION_KEY, getAppVersion(context));
        request.setHeader(EVENT_DATE_KEY, eventTime);
        request.setHeader(SDK_VERSION_KEY, config.get("OMOTENASHI_SDK_VERSION"));
        request.setHeader(APP_VIEWER_ID_KEY, appViewerId);
        // The count goes out as a decimal string, which ApiTask parses back with Integer.parseInt
        // when a request times out.
        request.setHeader(RETRY_COUNT_KEY, String.valueOf(retryCount));



        return request;
    }

    private static String getAppVersion(Context context) {
        final String EMPTY = "";
        PackageManager packageManager = context.getPackageManager();
        String result = EMPTY;
        try {
            // If the package cannot be found, the exception is printed and "" is returned;
            // otherwise versionName is returned as is.
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), PackageManager.GET_ACTIVITIES);
            result = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

}
