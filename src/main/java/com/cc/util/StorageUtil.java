/*
 * Returns the free bytes on primary external storage that the app may use, as read through StatFs.
 */
package com.cc.util;

import android.os.Environment;
import android.os.StatFs;

/**
 * 存储空间工具
 */
public class StorageUtil {

    // 外部存储剩余可用字节数
    public static long getAvailableSize() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return statFs.getAvailableBytes();
    }
}
