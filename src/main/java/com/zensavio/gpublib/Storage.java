/*
 * Returns the free bytes on the data partition as available blocks times block size. Both are
 * widened to long first, so the product does not overflow int.
 */
package com.zensavio.gpublib;

import android.os.Environment;
import android.os.StatFs;

/**
 * 現在の各種情報を取得します。
 */
public class Storage {
    public static long getFreeStorageSize() {
        final String path = Environment.getDataDirectory().getAbsolutePath();
        final StatFs stat = new StatFs(path);

        return (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
    }
}
