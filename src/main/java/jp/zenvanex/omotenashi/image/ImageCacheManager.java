package jp.zenvanex.omotenashi.image;

import android.graphics.Bitmap;

import java.io.InputStream;

/**
 * A cache of ad images, keyed by their URL.
 */
public interface ImageCacheManager {
    boolean exsists(String url);

    void flush();

    void gc();

    InputStream read(String url);

    Bitmap readAsBitmap(String url);

    boolean save(String url, InputStream is);
}
