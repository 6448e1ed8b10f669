package jp.zenvanex.omotenashi.common;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.zenvanex.omotenashi.api.AbstractApiRequest;
import jp.zenvanex.omotenashi.conf.Config;
import jp.zenvanex.omotenashi.conf.ConfigManager;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Sends one API request on an AsyncTask worker thread and reports the outcome to a
 * ResponseCallback on the UI thread. doInBackground asks the request object to build itself, adds
 * the common headers and executes it with the configured connect and socket timeouts. A String
 * body means success, and any thrown exception becomes the result. A timed-out send is stored in
 * RetryQueue when retries are enabled. Each successful send then drains up to five queued requests
 * on a separate thread.
 */
public class ApiTask extends AsyncTask<AbstractApiRequest, Void, Object> {
    protected Context context;
    private ResponseCallback mCallback;
    private AbstractHttpClient mClient;
    private Config config;
    /**
     * Defaults to true; only the boolean constructor can turn off queueing of timed-out requests.
     */
    private boolean retryFlg = true;

    public ApiTask(Context context) {
        this(context, new DefaultHttpClient());
    }

    public ApiTask(Context context, boolean retryFlg) {
        this(context, new DefaultHttpClient());
        this.retryFlg = retryFlg;
    }

    public ApiTask(Context context, AbstractHttpClient client) {
        this.context = context;
        this.mClient = client;
        // Timeout values are read from this config and parsed on every send.
        config = ConfigManager.getDefaultConfig(context);
    }


    private void handleTimeoutException(HttpRequestBase request) {
        OmoteLog.w("omote_sdk", "API問い合わせがタイムアウトしました。");
        if (retryFlg) {
            processTimedOutRequest(request);
        } else {
            OmoteLog.w("omote_sdk", "リトライフラグがOFFなのでリトライしません。");
        }
    }

    // タイムアウトしたリクエストを処理する。
    private void processTimedOutRequest(HttpRequestBase request) {
        if (request == null) {
            return;
        }

        // Apache header names match regardless of case, so this finds the "Retry-count" header
        // that CommonHeaderBuilder sets. Exactly one is required, and the setHeader call there
        // never adds a second.
        Header[] headers = request.getHeaders("Retry-Count");

        if (headers.length != 1) {
            return;
        }

        // A non-numeric value throws NumberFormatException out of this method.
        int counter = Integer.parseInt(headers[0].getValue());
        if (counter < RetryQueue.MAX_RETRY_COUNT) {
            RetryQueue rQ = RetryQueue.getInstance(context);
            // The cast assumes a POST, which is what SessionApiRequest builds. Below
            // MAX_RETRY_COUNT the request is saved to the shared queue; otherwise it is logged and
            // dropped.
            rQ.enqueue(RetryData.encodeRequest((HttpPost) request));
        } else {
            OmoteLog.w("omote_sdk", "リトライ上限に達したのでこのリクエストは破棄します。");
            OmoteLog.w("omote_sdk", request.toString());
        }
    }

    private String sendPriorRequest(HttpRequestBase request)
            throws ConnectTimeoutException, IOException {
        return sendRequestWithClient(mClient, request);
    }

    private String sendRequestWithClient(AbstractHttpClient client, HttpRequestBase request)
            throws ConnectTimeoutException, IOException {
        HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params,
                Integer.valueOf(config.get("HTTP_CONNECTION_TIMEOUT")));
        HttpConnectionParams.setSoTimeout(params,
                Integer.valueOf(config.get("HTTP_SO_TIMEOUT")));

        HttpResponse response = client.execute(request);

        // レスポンスを処理する。
        ResponseHandler<String> handler = new BasicResponseHandler();
        // BasicResponseHandler returns the body as a String. For status codes of 300 or more it
        // throws HttpResponseException, which is an IOException.
        return handler.handleResponse(response);
    }

    private void sendRetryRequest() {
        // シングルスレッドで非同期にリトライ
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            public void run() {
                final int RETRY_MAX = 5;

                RetryQueue retryQueue = RetryQueue.getInstance(context);
                // At most five queued items go per drain. For example, with eight queued, three
                // remain for the next successful send.
                for (int i = 0; i < RETRY_MAX; i++) {
                    // リトライキューが空なら終了
                    if (retryQueue.count() == 0) {
                        break;
                    }

                    // リトライキューからデータを取得
                    RetryData rData = retryQueue.dequeue();
                    HttpRequestBase request = rData.restoreHttpRequest(context);

                    // send
                    try {
                        // Each retry uses a new client, with the same config timeouts applied.
                        sendRequestWithClient(new DefaultHttpClient(), request);
                    } catch (SocketTimeoutException e) {
                        OmoteLog.w("omote_sdk", "API問い合わせ(リトライ分)がタイムアウトしました。");
                        processTimedOutRequest(request);
                        e.printStackTrace();
                        break;
                    } catch (ConnectTimeoutException e) {
                        OmoteLog.w("omote_sdk", "API問い合わせ(リトライ分)がタイムアウトしました。");
                        processTimedOutRequest(request);
                        e.printStackTrace();
                        break;
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }

                    OmoteLog.d("omote_sdk", "リトライデータを" + (i + 1) + "個送信しました。");
                }
            }
        });
        // The thread ends once the retries are sent.
        executor.shutdown();
    }

    @Override
    protected Object doInBackground(AbstractApiRequest... params) {
        Object obj = null;
        HttpRequestBase request = null;
        try {
            // Only params[0] is used; any further requests passed in are ignored.
            params[0].buildRequest();
            request = params[0].GetRequest();
            if (request == null) {
                OmoteLog.e("omote_sdk", "request が null です！");
                return null;
            }

            OmoteLog.i("omote_sdk", "おもてなし通信：" + request.getURI().toString());

            request = CommonHeaderBuilder.setCommonHeaders(context, request);
            // The retry queue is drained only after this send succeeds. If it throws, control
            // jumps to a catch and no drain starts.
            obj = sendPriorRequest(request);

            // リトライ
            sendRetryRequest();

        } catch (SocketTimeoutException e) {
            // request is still null only if the failure came before GetRequest, and
            // processTimedOutRequest then does nothing.
            handleTimeoutException(request);
            obj = e;
        } catch (ConnectTimeoutException e) {
            handleTimeoutException(request);
            obj = e;
        } catch (Exception e) {
            // Other failures, including HTTP error statuses and config parse errors, are returned
            // without being queued.
            OmoteLog.w("omote_sdk", e.toString());
            obj = e;
        }
        return obj;
    }

    @Override
    protected void onPostExecute(Object obj) {
        if (mCallback != null) {
            if (obj instanceof String)
                mCallback.onRequestSuccess((String) obj);
            else if (obj instanceof Exception) {
                mCallback.onRequestError((Exception) obj);
            } else {
                // A null result, which comes from a missing request, is reported as this generic
                // IOException.
                mCallback.onRequestError(new IOException("Unknown Error Contacting Host"));
            }
        }
    }

    /**
     * Sets the object that should receive the response from the server.
     */
    public void setResponseCallback(ResponseCallback callback) {
        mCallback = callback;
    }

    public interface ResponseCallback {
        void onRequestSuccess(String result);

        void onRequestError(Exception e);
    }

}
