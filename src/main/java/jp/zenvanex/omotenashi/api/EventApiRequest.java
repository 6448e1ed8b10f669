/*
 * Sends one custom measurement event. sendEvent turns its arguments into string form fields in a
 * per-request map and starts the task that waits for conversion. buildRequest posts the ID pair
 * plus those fields as a UTF-8 form to the /MeasurementEvent endpoint.
 */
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
 * イベントAPIリクエスター.
 */
public class EventApiRequest extends AbstractApiRequest {

    public static final String EVENT_PARAM_EVENT_ID = "EVENT_ID";
    public static final String EVENT_PARAM_ACTION = "ACTION";
    public static final String EVENT_PARAM_LABEL = "LABEL";
    public static final String EVENT_PARAM_ORDER_ID = "ORDER_ID";
    public static final String EVENT_PARAM_SKU = "SKU";
    public static final String EVENT_PARAM_ITEM_NAME = "ITEM_NAME";
    public static final String EVENT_PARAM_QUANTITY = "QUANTITY";
    public static final String EVENT_PARAM_PRICE = "PRICE";
    public static final String EVENT_PARAM_CURRENCY = "CURRENCY";


    private static final String ENDPOINT = "/MeasurementEvent";
    /**
     * Filled in full by sendEvent before sending, so all nine event keys are always present.
     */
    private Map<String, String> map;

    private EventApiRequest(Context context) {
        super(context);
    }

    /**
     * ConcurrentHashMap rejects null values, so a missing optional field is sent as an empty
     * string instead of failing.
     */
    private static void putOption(Map<String, String> map, String key, String target) {

        if (target == null) {
            map.put(key, "");
        } else {
            map.put(key, target);
        }
    }

    /**
     * 任意イベント計測イベントリクエスターの生成
     * 
     * @param context
     * @param eventId EVENT_ID
     * @param action ACTION グループを指定
     * @param label ラベル名
     * @param orderId 注文ID
     * @param sku SKU名称
     * @param item アイテム名
     * @param price 価格
     * @param quantity 数量
     * @param currency 通貨
     */
    public static void sendEvent(Context context, int eventId, String action,
            String label, String orderId, String sku, String item, double price,
            int quantity, String currency) {

        EventApiRequest request = new EventApiRequest(context);

        // A null currency becomes "JPY"; any other value, even "", is sent as given.
        if (currency == null) {
            currency = "JPY";
        }

        request.map = new ConcurrentHashMap<String, String>();
        // Numbers become text through String.valueOf: eventId 5 gives "5", price 100 gives "100.0"
        // and quantity 3 gives "3".
        putOption(request.map, EVENT_PARAM_EVENT_ID, String.valueOf(eventId));
        putOption(request.map, EVENT_PARAM_ACTION, action);
        putOption(request.map, EVENT_PARAM_LABEL, label);
        putOption(request.map, EVENT_PARAM_ORDER_ID, orderId);
        putOption(request.map, EVENT_PARAM_SKU, sku);
        putOption(request.map, EVENT_PARAM_ITEM_NAME, item);
        putOption(request.map, EVENT_PARAM_PRICE, String.valueOf(price));
        putOption(request.map, EVENT_PARAM_QUANTITY, String.valueOf(quantity));
        putOption(request.map, EVENT_PARAM_CURRENCY, currency);

        // Uses ApiTaskWaitConversion rather than the plain ApiTask that doSend starts.
        request.doSendWaitConversion();
    }

    @Override
    public void buildRequest() {

        try {
            this.request = new HttpPost(
                    CommonQueryStringBuilder.buildFullURI(context, SERVER_URL, ENDPOINT));

            // The ID pair comes first, then the event fields in the map's unspecified iteration
            // order.
            List<NameValuePair> params = this.buildBasicParams();

            // ペースト
            for (String key : map.keySet()) {
                String value = map.get(key);
                params.add(new BasicNameValuePair(key, value));
            }

            ((HttpEntityEnclosingRequestBase) this.request).setEntity(new UrlEncodedFormEntity(params, "UTF-8"));


        } catch (Exception e) {
            // Any failure while building is only logged.
            OmoteLog.e("omote_sdk", e.getMessage());
        }
    }
}
