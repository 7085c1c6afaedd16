/*
 * Reports the free bytes on the device's data partition through StatFs. On API level 18 and above
 * it reads the byte count directly; on older releases it multiplies the block size by the number
 * of available blocks.
 */
package com.alibaba.wukong.im;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtils {

    public static boolean isApiLevelAtLeast(int api) {
        return Build.VERSION.SDK_INT >= api;
    }

    @TargetApi(18)
    public static long getAvailableStorage() {
        File dataDir = Environment.getDataDirectory();
        StatFs dataFs = new StatFs(dataDir.getPath());
        long available = 0l;
        if (isApiLevelAtLeast(18)) {
            available = dataFs.getAvailableBytes();
        } else {
            // The int results are widened to long before multiplying, so large partitions don't
            // overflow int range.
            long blockSize = dataFs.getBlockSize();
            long availableBlocks = dataFs.getAvailableBlocks();
            available = blockSize * availableBlocks;
        }
        return available;
    }

}
