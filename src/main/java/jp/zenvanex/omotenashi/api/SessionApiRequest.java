package jp.zenvanex.omotenashi.api;

import android.content.Context;

import java.net.URI;
import java.util.List;

import jp.zenvanex.omotenashi.common.CommonQueryStringBuilder;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;

/**
 * Builds the POST request for the session endpoint. sendSession creates a one-off instance and
 * hands it to the inherited doSendWaitConversion.
 */
public class SessionApiRequest extends AbstractApiRequest {
    private static final String ENDPOINT = "/Session";

    // インスタンス版セッションAPI
    public SessionApiRequest(Context context) {
        super(context);
    }

    // 即時実行版セッションAPI
    public static void sendSession(Context context){
        SessionApiRequest sessionApi = new SessionApiRequest(context);
        sessionApi.doSendWaitConversion();
    }

    @Override
    public void buildRequest() {
        try {
            // The URI joins SERVER_URL, "/Session" and the common query string; the body carries
            // the basic params form-encoded as UTF-8.
            URI uri = CommonQueryStringBuilder.buildFullURI(context, SERVER_URL, ENDPOINT);
            request = new HttpPost(uri);

            List params = buildBasicParams();
            ((HttpEntityEnclosingRequestBase) request).setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (Exception e) {
            OmoteLog.e("omote_sdk", e.getMessage());
        }
    }


}
