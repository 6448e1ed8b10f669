/*
 * Estimates the memory in use, in bytes, as the Java heap in use (total minus free) plus the
 * native heap's allocated size.
 */
package com.zensavio.gpublib;

import android.os.Debug;

/**
 * 現在の各種情報を取得します。
 */
public class Memory {
    /**
     * 使用済みメモリサイズ
     * @return 使用済みメモリサイズ
     */
    public static long getUsedMemory() {

        final Runtime runtime = Runtime.getRuntime();
        final long used = runtime.totalMemory() - runtime.freeMemory() + Debug.getNativeHeapAllocatedSize();

        return used;
    }
}
