/*
 * Downloads one ad image on the calling thread. It opens the URL held in the given AdInfo, streams
 * the bytes into the file cache through ImageFileCacheManager, and then decodes the cached file
 * into the public bitmap field. On a bad URL, or a network or write failure, bitmap keeps its
 * earlier value, which is null on a fresh instance.
 */
package jp.zenvanex.omotenashi.image;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import jp.zenvanex.omotenashi.api.AdInfo;
import jp.zenvanex.omotenashi.util.OmoteLog;

/**
 * URLから画像をダウンロードするクラスです。
 */
public class ImageDownloader {

    private final AdInfo info;
    private final Context context;
    /**
     * Set only after a successful save, and null if the saved file cannot be decoded; callers read
     * it after startDownload returns.
     */
    public Bitmap bitmap;

    public ImageDownloader(Context context, AdInfo info) {
        this.info = info;
        this.context = context;
    }

    //URLから画像を取得するメソッド
    public void startDownload() {

        InputStream is = null;
        try {
            URL imageUrl = new URL(info.URL);
            is = new BufferedInputStream(imageUrl.openStream());
            // キャッシュに保存
            ImageCacheManager icm = ImageFileCacheManager.getInstance(context);
            // Bitmapを取得、保存に失敗した時はnullのまま
            if (icm.save(info.URL, is)) {
                // The image is decoded from the saved file, not from the network stream, because
                // save has already consumed that stream.
                this.bitmap = icm.readAsBitmap(info.URL);
            }

        } catch (MalformedURLException e) {
            OmoteLog.w("omote_sdk", "URLの形式が不正です");
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed here whether save succeeded or threw.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Callback shape for handing over a finished bitmap together with the ad it belongs to.
     */
    public interface ImageDownloadListener {
        public void onDownloadFinished(Bitmap bitmap, AdInfo info);
    }
}
