/*
 * Reports a tap on an ad by posting its AD_ID to /MeasurementAd, then opens the "redirect" URI
 * from the reply in a viewing activity.
 */
package jp.zenvanex.omotenashi.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.util.List;

import jp.zenvanex.omotenashi.common.CommonQueryStringBuilder;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 広告計測APIリクエスター
 */
public class MeasurementAdApiRequest extends AbstractApiRequest {

    private static final String ENDPOINT = "/MeasurementAd";
    /**
     * Set by sendMeasurementAd before doSend, so buildRequest sees the right ID.
     */
    private int adId;

    /**
     * 広告計測APIリクエストログ送信.
     * 
     * @param activity
     * @param adId 広告ID
     */
    public static void sendMeasurementAd(Activity activity, int adId) {

        // The Activity serves as the context that onRequestSuccess later uses to start the viewer.
        MeasurementAdApiRequest ad = new MeasurementAdApiRequest(activity);
        ad.adId = adId;
        ad.doSend();
    }

    public MeasurementAdApiRequest(Context context) {
        super(context);
    }

    @Override
    public void buildRequest() {

        this.request = new HttpPost(
                CommonQueryStringBuilder.buildFullURI(context, SERVER_URL, ENDPOINT));
        List<NameValuePair> params = this.buildBasicParams();
        // For example, adId 12 is sent as AD_ID=12 after the ID pair.
        params.add(new BasicNameValuePair("AD_ID", String.valueOf(adId)));

        try {
            ((HttpEntityEnclosingRequestBase) this.request).setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }

    }

    @Override
    public void onRequestSuccess(String response) {

        JSONObject jobj;
        try {
            // If the reply is not JSON or lacks "redirect", the JSONException is printed and no
            // activity starts.
            jobj = new JSONObject(response);
            String uri = jobj.getString("redirect");
            OmoteLog.i("omote_sdk", "リダイレクトURI：" + uri);
            
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri));
            // When built through sendMeasurementAd, the context is an Activity, so the view opens
            // in that task without a new-task flag.
            context.startActivity(intent);

        } catch (JSONException e) {

            e.printStackTrace();
        }

        
    }

}
