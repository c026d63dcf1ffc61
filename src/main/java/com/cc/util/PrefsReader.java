/*
 * Reads an integer meta-data value declared for the given Activity in the manifest. It falls back
 * to 1 when the Activity is finishing or destroyed, has no meta-data, or cannot be found.
 */
package com.cc.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.Nullable;

public class PrefsReader {

    /**
     * 读取AndroidManifest中meta-data值
     *
     * @param activity 页面对象
     * @param key      名称
     */
    public static int readMetaDataInt(@Nullable Activity activity, @Nullable String key) {
        if (activity.isFinishing()) return 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (activity.isDestroyed()) return 1;
        }
        try {
            ActivityInfo ai = activity.getApplicationContext().getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                // Bundle.getInt yields 0, not 1, when this key is absent but other meta-data
                // exists.
                return ai.metaData.getInt(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 1;
    }

}
