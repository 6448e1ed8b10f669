/*
 * Fetches ads of one type for a slot and makes sure each ad image is in the local file cache
 * before reporting. showAd fills a per-request map and sends it, and buildRequest turns that map
 * into a form POST to the /Ad endpoint. onRequestSuccess parses the reply into AdInfo objects on a
 * background thread and starts one worker thread per ad to check the cache or download the image.
 * It waits for all the workers, then passes the array to the AdApiListener.
 */
package jp.zenvanex.omotenashi.api;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.zenvanex.omotenashi.common.CommonQueryStringBuilder;
import jp.zenvanex.omotenashi.image.ImageCacheManager;
import jp.zenvanex.omotenashi.image.ImageDownloader;
import jp.zenvanex.omotenashi.image.ImageFileCacheManager;
import jp.zenvanex.omotenashi.util.OmoteLog;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * AD/Link API リクエスター<br>
 * showAd() 静的メソッドからの実行は、非同期呼び出しになる。
 */

public class AdLinkApiRequest extends AbstractApiRequest {

    public static final String AD_PARAM_POSITION_TOP_RIGHT = "TOP_RIGHT";
    public static final String AD_PARAM_POSITION_TOP_CENTER = "TOP_CENTER";
    public static final String AD_PARAM_POSITION_TOP_LEFT = "TOP_LEFT";
    public static final String AD_PARAM_POSITION_BOTTOM_CENTER = "BOTTOM_CENTER";
    public static final String AD_PARAM_POSITION_BOTTOM_RIGHT = "BOTTOM_RIGHT";
    public static final String AD_PARAM_POSITION_BOTTOM_LEFT = "BOTTOM_LEFT";
    public static final String AD_PARAM_TYPE_BANNER = "BANNER";
    public static final String AD_PARAM_TYPE_ICON = "ICON";
    public static final String AD_PARAM_TYPE_POPUP = "POPUP";

    private static final String AD_TYPE_KEY = "AD_TYPE";
    private static final String POSITION_KEY = "POSITION";
    private static final String SHOW_ID_KEY = "SHOW_ID";
    private static final String SIZETYPE_KEY = "SIZE_TYPE";
    private static final String DISPLAY_TYPE_KEY = "DISP_TYPE";
    private static final String ENDPOINT = "/Ad";
    /**
     * Parameters for this request only; created in showAd and replaced with an empty map by
     * buildRequest once copied.
     */
    private Map<String, String> map;
    private AdApiListener listner;
    /**
     * The ad type given to showAd, stamped on each parsed AdInfo.
     */
    private String type;

    private AdLinkApiRequest(Context context) {
        super(context);
    }

    /**
     * 広告取得APIリクエスター <br>
     * @param context
     * @param type AD/LINKの広告種別
     * @param position 表示グラビティ
     * @param showId 広告枠ID
     * @param listener 取得成功時のリスナー
     */
    public static void showAd(Context context, String type, String position, int showId,
            AdApiListener listener) {
        // The constructor is private, so showAd is the only way to get an instance, and the map is
        // always filled before doSend.
        AdLinkApiRequest request = new AdLinkApiRequest(context);
        request.map = new ConcurrentHashMap<String, String>();
        request.map.put(AD_TYPE_KEY, type);
        request.map.put(POSITION_KEY, position);
        request.map.put(SHOW_ID_KEY, String.valueOf(showId));

        // Fixed values sent with every ad request.
        request.map.put(SIZETYPE_KEY, "1");
        request.map.put(DISPLAY_TYPE_KEY, "RETINA");

        request.type = type;
        request.listner = listener;
        request.doSend();
    }

    @Override
    public void buildRequest() {

        try {

            // The full URI is SERVER_URL plus "/Ad", assembled by CommonQueryStringBuilder.
            this.request = new HttpPost(
                    CommonQueryStringBuilder.buildFullURI(context, SERVER_URL, ENDPOINT));

            // The body starts with the ID pair, followed by the map entries in ConcurrentHashMap
            // iteration order, which is unspecified.
            List<NameValuePair> params = this.buildBasicParams();

            // ペースト
            for (String key : map.keySet()) {

                String value = map.get(key);
                params.add(new BasicNameValuePair(key, value));
            }

            ((HttpEntityEnclosingRequestBase) this.request).setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            // Once the body is built, the map is emptied, so building a second time would send
            // only the ID pair.
            this.map = new ConcurrentHashMap<String, String>();

        } catch (Exception e) {
            // A failure is only logged, and request keeps whatever value it had reached.
            OmoteLog.e("omote_sdk", e.getMessage());
        }
    }

    /**
     * Number of image workers still running for the current response. It is guarded by the sync
     * monitor.
     */
    private int cnt = 0;

    @Override
    public void onRequestSuccess(final String response) {

        OmoteLog.i("omote_sdk", response);

        if (response == null) {
            return;
        }

        // Parsing and the downloads run off the calling thread because this code blocks until
        // every download is done, so the listener is called on this new thread, not the caller's.
        Thread th = new Thread(new Runnable() {
            /**
             * レスポンスJSON解析
             */
            @Override
            public void run() {

                AdInfo[] adInfos = AdInfo.buidFromJsonString(response, type);
                if (adInfos == null) {
                    return;
                }

                // A plain Thread object used only as the monitor for cnt; it is never started.
                final Thread sync = new Thread();
                // Reset for each response because the counter is a field of the request object.
                cnt = 0;

                // 非同期ダウンロードの開始、ループ毎に ImageDownloader をインスタンス生成
                for (final AdInfo info : adInfos) {

                    synchronized (sync) {
                        // Counted before the worker starts, so the wait below cannot end while a
                        // worker for this array has yet to run.
                        cnt++;
                    }
                    OmoteLog.i("omote_sdk", info.toString());

                    new Thread(new Runnable() {
                        /**
                         * 画像をダウンロードする。
                         * 既にキャッシュがあるかゴミ掃除も行う
                         */
                        @Override
                        public void run() {

                            ImageCacheManager manager = ImageFileCacheManager.getInstance(context);

                            // キャッシュのゴミ掃除
                            manager.gc();

                            // ダウンロードの実行
                            synchronized (manager) {

                                // The exists check and the download run under one lock on the
                                // manager, so a worker that misses the cache finishes its download
                                // before another worker using that manager can check.
                                if (manager.exsists(info.URL)) {
                                    OmoteLog.d("omote_sdk", "画像キャッシュにヒット：" + info.URL);

                                } else {
                                    ImageDownloader downloader = new ImageDownloader(context, info);
                                    downloader.startDownload();
                                }

                                // Reached in both the cached and the downloaded case, and the
                                // notify wakes the waiting parser thread to re-check the count.
                                synchronized (sync) {
                                    cnt--;
                                    sync.notify();
                                }
                            }
                        }
                    }).start();
                }

                synchronized (sync) {
                    // Looping on cnt covers notifies sent before this thread began waiting and
                    // spurious wakeups, and an empty array leaves cnt at 0 so the wait is skipped.
                    // For example, three ads give cnt 3, and the listener runs after the third
                    // decrement.
                    while (cnt > 0) {
                        try {
                            // An interrupt is printed and the loop keeps waiting.
                            sync.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                OmoteLog.d("omote_sdk", "ダウンロード完了");

                // 全てのダウンロードが終わったら、リスナーへ通知
                if (listner != null) {
                    // Receives the parsed array in response order.
                    listner.onRequestSuccess(adInfos);
                }
            }
        });
        th.start();

    }

    /**
     * 広告取得APIの結果を受け取るリスナー
     */
    public interface AdApiListener {
        /**
         * 成功コールバック
         * @param info
         */
        void onRequestSuccess(AdInfo[] info);
    }
}
