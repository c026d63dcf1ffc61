/*
 * Writes to the Android log only while the static enabled flag is true, and that flag starts
 * false.
 */
package com.cc.util;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtil {
    public static boolean enabled = false;
    private static final String APP_NAME = "Logger";

    public static void debug(Object tag, Object msg) {
        if (!enabled) { return; }
        try {
            Log.d(String.valueOf(tag), String.valueOf(msg));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void info(Object... objects) {
        if (!enabled) { return; }
        StringBuffer buff = new StringBuffer();
        for (Object o : objects) {
            // Each object is followed by the separator, including the last one, so info("a", 1)
            // logs "a , 1 , ".
            buff.append(o);
            buff.append(" , ");
        }
        Log.i(APP_NAME, buff.toString());
    }

}
