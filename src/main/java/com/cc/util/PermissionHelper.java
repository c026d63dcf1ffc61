/*
 * Wraps Android runtime permission requests around one stored callback and request code.
 * requestPermissions saves both, calls onGranted at once when every permission is already held,
 * and otherwise asks the system only for the missing ones. The Activity must forward its
 * onRequestPermissionsResult here, which then reports onGranted or onDenied. A new request
 * overwrites the stored code and callback, so only the latest request gets a result.
 */
package com.cc.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    private PermissionCallback callback;
    private int requestCode;

    public interface PermissionCallback {
        void onGranted(int requestCode);

        void onDenied(int requestCode);
    }

    private List<String> getDeniedPermissions(Activity activity, String[] permissions) {
        List<String> deniedPermissionList = new ArrayList<>();
        for (String permission : permissions) {
            // A permission is also listed when the system says a rationale should be shown, which
            // happens for permissions the user declined before.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                deniedPermissionList.add(permission);
            }
        }
        return deniedPermissionList;
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        int result;
        // Before API 23 permissions are granted at install time, so this check always passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String permission : permissions) {
            result = ContextCompat.checkSelfPermission(context, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    //权限允许；请求被打断时结果为空，按未允许处理
    private boolean allGranted(int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int code : grantResults) {
            if (code != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results for other request codes are ignored, so several helpers can share one Activity
        // callback.
        if (requestCode == this.requestCode) {
            if (allGranted(grantResults)) {
                if (callback != null) {
                    callback.onGranted(requestCode);
                }
            } else {
                if (callback != null) {
                    callback.onDenied(requestCode);
                }
            }
        }
    }

    //请求权限
    public void requestPermissions(Activity activity, String[] permissions, int requestCode, PermissionCallback callback) {
        this.requestCode = requestCode;
        this.callback = callback;
        // The callback may fire here, before this method returns, or later through
        // onRequestPermissionsResult.
        if (hasPermissions(activity, permissions)) {
            if (this.callback != null) { this.callback.onGranted(requestCode); }
        } else {
            List<String> deniedPermission = getDeniedPermissions(activity, permissions);
            ActivityCompat.requestPermissions(activity, deniedPermission.toArray(new String[deniedPermission.size()]), requestCode);
        }
    }

}
