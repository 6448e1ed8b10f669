/*
 * Reports an app install. sendConversion always records the app viewer ID, but builds a request,
 * with its device details in the static map, only while the install status is unsent. buildRequest
 * posts those details to /Install, with APP_VIEWER_ID also in the query string. onRequestSuccess
 * stores the INSTALL_ID from the reply and marks the conversion as sent.
 */
package jp.zenvanex.omotenashi.api;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.zenvanex.omotenashi.common.CommonQueryStringBuilder;
import jp.zenvanex.omotenashi.conf.ConfigManager;
import jp.zenvanex.omotenashi.id.AppViewerIdManager;
import jp.zenvanex.omotenashi.id.InstallIdManger;
import jp.zenvanex.omotenashi.id.SharedPreferencesInstallIdManager;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * コンバージョンAPIリクエスター
 */

public class ConversionApiRequest extends AbstractApiRequest {
    public static final String CONV_PARAM_DEVICE_MODEL = "DEVICE_MODEL";
    public static final String CONV_PARAM_CARRIER = "CARRIER";
    public static final String CONV_PARAM_OS = "OS";
    public static final String CONV_PARAM_OS_VERSION = "OS_VERSION";
    public static final String CONV_PARAM_ANDROID_ID = "ANDROID_ID";
    public static final String CONV_PARAM_APP_VIEWER_ID = "APP_VIEWER_ID";

    private static final String ENDPOINT = "/Install";

    /**
     * Static and shared: sendConversion fills it just before doSend, and buildRequest replaces it
     * with an empty map after copying.
     */
    static Map<String, String> map = null;
    private InstallIdManger iim;
    /**
     * Set by sendConversion and never null there; it goes into the URL query.
     */
    private String appViewerId;

   /**
     * コンストラクタ.
     * @param context アプリケーションContext
     */
    private ConversionApiRequest(Context context) {
        super(context);
        iim = new SharedPreferencesInstallIdManager(context);
        // This request is sent without retry; doSend passes the flag on to ApiTask.
        retryFlg = false;
    }

    /**
     * コンバージョンリクエストの送信<br>
     * appViewerIdを記録し、未送信の場合のみコンバージョンリクエストを送信する。<br>
     * @param context
     * @param appViewerId
     */
    public static void sendConversion(Context context, String appViewerId) {

        // アプリビューアーIDを記録
        AppViewerIdManager appViewerIdManger = AppViewerIdManager.getInstance(context);
        // Done before the status check, so the ID is recorded even when no request goes out.
        appViewerIdManger.setAppViewerId(appViewerId);

        SharedPreferencesInstallIdManager spiim 
            = new SharedPreferencesInstallIdManager(context);

        // A request is sent only while getStatus is false; onRequestSuccess calls writeStatus once
        // an install ID arrives.
        if (spiim.getStatus() == false) {
            ConversionApiRequest converter = new ConversionApiRequest(context);

            map = new ConcurrentHashMap <String, String>();
            // Build.DEVICE and Build.BRAND are sent as the model and carrier values.
            map.put(CONV_PARAM_DEVICE_MODEL, Build.DEVICE);
            map.put(CONV_PARAM_CARRIER, Build.BRAND);
            map.put(CONV_PARAM_OS, "Android");
            map.put(CONV_PARAM_OS_VERSION, Build.VERSION.RELEASE);
            // ConcurrentHashMap rejects null values, so a missing id goes as "".
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            map.put(CONV_PARAM_ANDROID_ID, androidId == null ? "" : androidId);
            map.put(CONV_PARAM_APP_VIEWER_ID, appViewerId == null ? "" : appViewerId);

            // The same null-to-empty rule as the map entry above, since this value also becomes a
            // pair in the URL.
            converter.appViewerId = appViewerId == null ? "" : appViewerId;
            converter.doSend();
        }

        // Logged on every call, whether or not a request was sent.
        OmoteLog.i("omote_sdk", "Omotenashi SDK version ：" + ConfigManager.getDefaultConfig(context).get("OMOTENASHI_SDK_VERSION"));
    }

    @Override
    public void buildRequest() {

        try {
            List<NameValuePair> paramsUrl = new ArrayList<NameValuePair>();
            // APP_VIEWER_ID travels twice: here in the URL query, and in the POST body via the
            // map.
            paramsUrl.add(new BasicNameValuePair(CONV_PARAM_APP_VIEWER_ID, appViewerId));
            this.request = new HttpPost(
                    CommonQueryStringBuilder.buildFullURI(context, SERVER_URL, ENDPOINT, paramsUrl));

            List<NameValuePair> paramsPost = this.buildBasicParams();

            // Copies the static map after the ID pair; the map is then replaced so these device
            // values are not reused by a later build.
            for (String key : map.keySet()) {

                String value = map.get(key);
                paramsPost.add(new BasicNameValuePair(key, value));
            }

            ((HttpEntityEnclosingRequestBase) this.request).setEntity(new UrlEncodedFormEntity(paramsPost, "UTF-8"));

            // map オブジェクトの破棄
            map = new ConcurrentHashMap<String, String>();

        } catch (Exception e) {
            OmoteLog.e("omote_sdk", e.getMessage());
        }
    }

    /**
     * レスポンスのインストールIDを保存
     * @param response
     */
    @Override
    public void onRequestSuccess(String response) {
        OmoteLog.i("omote_sdk", response);

        // インストールIDと送信済み状態を保存
        try {

            // A reply that is not JSON or lacks INSTALL_ID throws JSONException, so nothing is
            // stored and writeStatus is not called.
            JSONObject jobj = new JSONObject(response);
            String installId = jobj.getString("INSTALL_ID");
            iim.write(installId);
            iim.writeStatus();
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }
}
