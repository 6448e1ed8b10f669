/*
 * Keeps decoded Bitmaps in memory by URL, within an LRU budget of one eighth of the heap limit,
 * and treats recycled entries as missing.
 */
package app.image;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache {
  private static final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
  private static final int cacheSizeKb = maxMemoryKb / 8;

  //  LruCache memorizza una quantità limitata di risorse in memoria e fornisce un riferimento rapido
  //  quando richiesto
  private static LruCache<String, Bitmap> cache =
      new LruCache<String, Bitmap>(cacheSizeKb) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
          // Sizes are in KB, the same unit as the capacity; for example, a 256 MB heap limit gives
          // a 32768 KB cache.
          return bitmap.getByteCount() / 1024;
        }
      };

  public static Bitmap getBitmap(String url) {
    Bitmap bitmap = cache.get(url);
    if (bitmap != null && bitmap.isRecycled()) {
      cache.remove(url);
      bitmap = null;
    }
    return bitmap;
  }

  public static void putBitmap(String url, Bitmap bitmap) {
    Bitmap cached = BitmapCache.getBitmap(url);
    // If a usable bitmap is already cached, it is kept and the new one is dropped.
    if (cached == null || cached.isRecycled()) {
      BitmapCache.cache.put(url, bitmap);
    }
  }
}
