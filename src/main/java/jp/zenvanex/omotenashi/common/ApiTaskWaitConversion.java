package jp.zenvanex.omotenashi.common;

import android.content.Context;

import java.io.IOException;

import jp.zenvanex.omotenashi.api.AbstractApiRequest;
import jp.zenvanex.omotenashi.api.LocalInstallIdApi;
import jp.zenvanex.omotenashi.id.AppViewerIdManager;

import org.apache.http.impl.client.AbstractHttpClient;

/**
 * APIタスク待ちConversion版
 * InstallIDとappViewerIdが揃うまで、または60秒経過するまではAPI通信を試みない。
 */
public class ApiTaskWaitConversion extends ApiTask {

    /** タイムアウト時間[ms] */
    private long timeoutTime = 60000;

    /** 次の結果を見に行くまでの間隔[ms] */
    private long intervalTime = 50;

    private long waitTime = 0;

    public ApiTaskWaitConversion(Context context) {
        super(context);
    }

    public ApiTaskWaitConversion(Context context, boolean retryFlg) {
        super(context, retryFlg);
    }

    public ApiTaskWaitConversion(Context context, AbstractHttpClient client) {
        super(context, client);
    }

    /**
     * Polls every 50 ms and gives up once 60000 ms of sleep have added up, which is about 1200
     * polls. Time spent on the ID lookups is not counted, so the real wait can be longer. The
     * IOException returned then reaches the error callback. An interrupt, as from cancel(true), ends
     * the wait without sending.
     */
    @Override
    protected Object doInBackground(AbstractApiRequest... params) {
        // コンバージョン待ち機能実装
        waitTime = 0;
        while (true) {
            String installId = LocalInstallIdApi.getInstallId(context);
            String viewerId = AppViewerIdManager.getInstance(context).getAppViewerId();
            if (installId == null || installId.equals("") ||
                viewerId == null || viewerId.equals("")) {
                if (waitTime >= timeoutTime) {
                    return new IOException("InstallIDまたはappViewerIdが見つからないため、おもてなし通信をキャンセルします");
                }
                try {
                    Thread.sleep(intervalTime);
                } catch (InterruptedException e) {
                    return e;
                }
                waitTime += intervalTime;
            } else {
                break;
            }
        }
        return super.doInBackground(params);
    }

}
