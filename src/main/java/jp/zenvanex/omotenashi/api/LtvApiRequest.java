package jp.zenvanex.omotenashi.api;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.zenvanex.omotenashi.common.CommonQueryStringBuilder;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * LTVAPIリクエストクラス.
 */
public class LtvApiRequest extends AbstractApiRequest {

    private static final String ENDPOINT = "/MeasurementLTV";

    public static final String LTV_PARAM_ID = "LTV_PARAM_ID";
    public static final String LTV_PARAM_SKU = "LTV_PARAM_SKU";
    public static final String LTV_PARAM_QUANTITY = "LTV_PARAM_QUANTITY";
    public static final String LTV_PARAM_PRICE = "LTV_PARAM_PRICE";
    public static final String LTV_PARAM_CURRENCTY = "LTV_PARAM_CURRENCY";
    
    /**
     * Static and shared. addParam calls accumulate here until sendLtv hands the map to its request
     * and starts a new one.
     */
    static Map<String, String> map = null;

    /**
     * The params of this request, taken when sendLtv ran.
     */
    private Map<String, String> ltvParams;
    
    private LtvApiRequest(Context context) {
        super(context);
    }

    /**
     * LTV拡張パラメタの追加
     * @param name パラメータ名
     * @param value パラメーター値
     */
    public static void addParam(String name, String value) {
        
        // null or empty names are ignored with a warning. A null value goes as "", since
        // ConcurrentHashMap rejects null.
        if (name == null || name.equals("")) {
            OmoteLog.w("omote_sdk", "パラメータのキーが null または空文字です。");
            return;
        }
        
        if (map == null) {
            map = new ConcurrentHashMap<String, String>();
        }
        map.put(name, value == null ? "" : value);
    }

    /**
     * LTVリクエストの送信
     * @param context アプリケーションContext
     * @param package_id 購入したパッケージID
     */
    public static void sendLtv(Context context, int package_id) {
        
        // Overwrites any earlier LTV_PARAM_ID, so the last package_id wins.
        addParam(LTV_PARAM_ID, String.valueOf(package_id));
        
        LtvApiRequest request = new LtvApiRequest(context);
        // This request keeps the params added so far, and the next sendLtv starts empty.
        request.ltvParams = map;
        map = new ConcurrentHashMap<String, String>();
        request.doSendWaitConversion();
    }

    @Override
    public void buildRequest() {

        try {
            this.request = new HttpPost(
                    CommonQueryStringBuilder.buildFullURI(context, SERVER_URL, ENDPOINT));

            List<NameValuePair> params = this.buildBasicParams();

            // ペースト
            for (String key : ltvParams.keySet()) {

                String value = ltvParams.get(key);
                params.add(new BasicNameValuePair(key, value));
            }

            ((HttpEntityEnclosingRequestBase) this.request).setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

        } catch (Exception e) {
            OmoteLog.e("omote_sdk", e.getMessage());
        }
    }
}
