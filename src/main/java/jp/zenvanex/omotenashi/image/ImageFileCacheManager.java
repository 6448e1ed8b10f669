/*
 * Caches downloaded images as files in omotenashi_cache under the app's files directory. Each file
 * is named by the MD5 hash of its URL, so the same URL always maps to the same path. One shared
 * instance, created by getInstance, serializes save, readAsBitmap, exsists, gc and flush on its
 * own lock. gc sweeps out files older than the expiry time. flush deletes the whole directory,
 * which save recreates on its next call.
 */
package jp.zenvanex.omotenashi.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import jp.zenvanex.omotenashi.util.Hash;
import jp.zenvanex.omotenashi.util.OmoteLog;

public class ImageFileCacheManager implements ImageCacheManager {

    private final Context context;
    /**
     * 3 * 60 * 1000 = 180000 ms, so a file last modified more than three minutes before a sweep
     * starts is deleted.
     */
    private final int EXPIRATION_TIME_MILLIS = 3 * 60 * 1000;
    private static final String CACHE_DIR = "omotenashi_cache";
    /**
     * Compared with a random int from 0 to 99. At 100, no draw reaches it, so every gc call
     * sweeps.
     */
    private final float GC_PROBABILITY = 100f;
    /**
     * Holds the Context from the first getInstance call for the whole process.
     */
    private static ImageFileCacheManager instance;

    //private constructor
    private ImageFileCacheManager(Context context) {
        this.context = context;
    }

    private void doGC() {
        // One timestamp, taken before the loop, is used for every file, so all files are judged
        // against the same moment.
        long startTime = System.currentTimeMillis();
        File cacheDir = new File(getCacheDirPath());
        File[] files = cacheDir.listFiles();

        // listFiles returns null when the directory does not exist, such as before the first save
        // or after flush.
        if (files == null) {
            return;
        }
        for (File f : files) {

            if (isExpired(startTime, f)) {
                OmoteLog.i("omote_sdk","期限切れキャッシュ:" + f.getName() + "を削除します。");
                f.delete();
            }
        }

        long endTime = System.currentTimeMillis();
        OmoteLog.i("omote_sdk","キャッシュGC ブロック時間：" + (endTime - startTime) + "ms");
    }

    private String getCacheDirPath() {
        return this.context.getFilesDir().getAbsolutePath() + "/" + CACHE_DIR;
    }

    /**
     * Builds the same path that save writes to, so callers can open a cached file directly. It
     * goes through getInstance and so uses the Context stored by the first call.
     */
    public static String getFileFullPath(Context context, String url) {
        ImageFileCacheManager cacheManager = ImageFileCacheManager.getInstance(context);
        String fileName = Hash.string2MD5(url);
        String filePath = cacheManager.getCacheDirPath() + "/" + fileName;
        return filePath;
    }

    public static ImageFileCacheManager getInstance(Context context) {
        synchronized (ImageFileCacheManager.class) {
            if (instance == null) {
                instance = new ImageFileCacheManager(context);
            }
            return instance;
        }
    }

    private boolean isExpired(long startTime, File f) {
        // Example: a file modified at t=1000 ms counts as expired once a sweep starts after
        // t=181000 ms. A file exactly 180000 ms old is kept.
        if (startTime - f.lastModified() > EXPIRATION_TIME_MILLIS) {
            return true;
        } else {
            return false;
        }
    }

    private void prepareCacheDir() {
        String dir_path = getCacheDirPath();
        File dir = new File(dir_path);
        if (!dir.exists()) {
            OmoteLog.i("omote_sdk","キャッシュディレクトリが存在しないので作成します");
            // mkdir creates only the last directory level and relies on the files directory
            // already existing. If it fails, opening the file in save throws FileNotFoundException
            // and save returns false.
            dir.mkdir();
        }
    }

    @Override
    public boolean exsists(String url) {
        synchronized (this) {
            String fileName = Hash.string2MD5(url);
            String filePath = this.getCacheDirPath() + "/" + fileName;
            File f = new File(filePath);
            return f.exists();
        }
    }

    @Override
    public void flush() {
        synchronized (this) {
            Runtime runtime = Runtime.getRuntime();
            String cacheDirPath = this.getCacheDirPath();
            // Runs rm as a separate process and waits for it to exit. Exceptions are only printed,
            // and the exit status is not checked.
            String command = "rm -R " + cacheDirPath;
            try {
                OmoteLog.w("omote_sdk","広告用画像キャッシュを全削除します。");
                runtime.exec(command).waitFor();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void gc() {
        synchronized (this) {
            Random random = new Random();
            int r = random.nextInt(100);

            // GC_PROBABILITY %の確率でキャッシュを掃除
            if (r >= GC_PROBABILITY) {
                return;
            }
            OmoteLog.d("omote_sdk","画像キャッシュをGCします");
            this.doGC();
        }
    }

    @Override
    public InputStream read(String url) {
        // 未対応のため常にnullを返す
        return null;
    }

    @Override
    public synchronized Bitmap readAsBitmap(String url) {

        String fileName = Hash.string2MD5(url);
        // ファイル読み込み
        InputStream is = null;
        Bitmap bitmap = null;

        try {
            String filePath = this.getCacheDirPath() + "/" + fileName;
            is = new FileInputStream(new File(filePath));
            // decodeStream returns null for data it cannot decode, and that null is passed back to
            // the caller.
            bitmap = BitmapFactory.decodeStream(is);
            return bitmap;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean save(String url, InputStream is) {
        synchronized (this) {
            String fileName = Hash.string2MD5(url);

            try {
                // キャッシュ用ディレクトリが存在しなければ作成
                this.prepareCacheDir();

                // データの読み込みと書き込み
                int readBytes = 0;
                // Copies the input in 1024-byte chunks until read returns -1.
                byte[] b = new byte[1024];

                String filePath = this.getCacheDirPath() + "/" + fileName;
                OmoteLog.d("omote_sdk","保管場所 = " + filePath);
                // Opening the path truncates any earlier file for the same URL. This also resets
                // its modification time, which restarts its expiry.
                FileOutputStream fos = new FileOutputStream(filePath);
                while ((readBytes = is.read(b)) != -1) {
                    fos.write(b, 0, readBytes);
                }
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }
}
