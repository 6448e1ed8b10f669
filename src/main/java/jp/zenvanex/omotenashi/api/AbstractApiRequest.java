/*
 * Base for the SDK's HTTP API calls. A subclass fills in its own data, implements buildRequest to
 * set the request field, and calls doSend or doSendWaitConversion. Those hand this object to an
 * ApiTask or ApiTaskWaitConversion as both the task parameter and the response callback. The
 * constructor sets the shared static SERVER_URL from the default Config, and buildBasicParams
 * supplies the ID pair each subclass puts first in its form body. Replies come back through the
 * two ResponseCallback methods, which here only log and which subclasses override to act on the
 * response.
 */
package jp.zenvanex.omotenashi.api;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import jp.zenvanex.omotenashi.common.ApiTask;
import jp.zenvanex.omotenashi.common.ApiTaskWaitConversion;
import jp.zenvanex.omotenashi.conf.Config;
import jp.zenvanex.omotenashi.conf.ConfigManager;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;

/**
 * APIリクエスト抽象クラス.
 */

public abstract class AbstractApiRequest implements ApiTask.ResponseCallback {
    protected Context context;
    protected static final String AUTH_VALUE = "YOUR_AUTH_VALUE";
    protected static final String AUTH_KEY = "ID";
    protected HttpRequestBase request;
    /**
     * Static, so all requests share one value. Each construction overwrites it in debug mode;
     * otherwise it is set only while it is still null.
     */
    protected static String SERVER_URL;
    protected Config config;
    protected boolean retryFlg = true;

    /**
     * コンストラクター.
     * @param context アプリケーションContext
     */
    public AbstractApiRequest(Context context) {
        this.context = context;

        this.config = ConfigManager.getDefaultConfig(context);
        if (config.isDebugMode()) {
            // If this leaves SERVER_URL null, the check below falls back to the normal server URL
            // key.
            SERVER_URL = config.get("OMOTENASHI_SDK_DEBUG_SERVER_URL");
        }
        if (SERVER_URL == null) {
            SERVER_URL = config.get("OMOTENASHI_SDK_SERVER_URL");
        }
    }

    /**
     * HttpRequestBaseインスタンスを取得.
     */
    public HttpRequestBase GetRequest() {
        // Null until a subclass's buildRequest has assigned it.
        return request;
    }

    /**
     * QueryString生成.
     */
    public abstract void buildRequest();

    /**
     * 基底クラスのクエリストリングを設定.
     */
    public List<NameValuePair> buildBasicParams() {
        // A new list on each call, so subclasses can append their own pairs without touching any
        // other request's list.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(AUTH_KEY, AUTH_VALUE));
        return params;
    }

    /**
     * API実行タスクの起動.
     */
    public void doSend() {
        try {
            // retryFlg is passed through as is; ConversionApiRequest clears it in its constructor.
            ApiTask task = new ApiTask(context, retryFlg);
            task.setResponseCallback(this);

            // From Honeycomb on, plain execute runs AsyncTasks one at a time, so the thread pool
            // executor is asked for to let API calls overlap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
            } else {
                task.execute(this);
            }
        } catch (Exception e) {
            // A failure while starting the task is only logged; the caller gets no signal.
            e.printStackTrace();
            OmoteLog.w("omote_sdk", e.getMessage());
        }
    }

    /**
     * コンバージョン待機付きのAPI実行タスクの起動.
     */
    public void doSendWaitConversion() {

        try {
            ApiTaskWaitConversion task = new ApiTaskWaitConversion(context, retryFlg);
            task.setResponseCallback(this);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
            } else {
                task.execute(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
            OmoteLog.w("omote_sdk", e.getMessage());
        }

    }

    @Override
    public void onRequestError(Exception e) {

        String message = e.getMessage();
        // Some exceptions carry no message, so toString is logged instead, which keeps at least
        // the class name in the log.
        if (message == null) {
            message = e.toString();
        }
        OmoteLog.e("omote_sdk", message);
    }

    @Override
    public void onRequestSuccess(String response) {
        OmoteLog.i("omote_sdk", response);
    }

}
