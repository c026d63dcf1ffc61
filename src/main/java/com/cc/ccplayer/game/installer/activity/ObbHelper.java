/*
 * Static helpers for the OBB assets. initObb lists the asset files under Android/obb/<package name
 * from a string resource> into the shared obbPaths list that ObbCopier copies. getTotalSize parses
 * the expected copy size from another string resource. checkStorage compares that size with free
 * space and checks storage permissions, reporting both to a callback. formatSize turns byte counts
 * into short display strings.
 */
package com.cc.ccplayer.game.installer.activity;

import android.Manifest;
import android.content.Context;
import android.content.res.AssetManager;
import android.support.annotation.NonNull;

import com.cc.util.LogUtil;
import com.cc.util.PermissionHelper;
import com.cc.util.StorageUtil;
import com.cc.ccplayer.game.installer.ResourceIds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ObbHelper {
    /**
     * Public mutable list shared with ObbCopier, holding asset-relative paths; it is emptied and
     * refilled on each initObb.
     */
    public static List<String> obbPaths = new ArrayList<>();

    /**
     * Uses 1024-based units. Examples: 512 gives "512B" and 1536 gives "1.5K". For 3670016,
     * 3670016/1024 = 3584, then 3584/1024 = 3.5, giving "3.5M". Integer division before the float
     * cast drops remainders below 1 KB in the M and G branches. Negative sizes fall through to the
     * G branch, and the default locale may print a comma as the decimal mark.
     */
    public static String formatSize(long size) {
        if (size >= 0 && size < 1024) {
            return String.format(Locale.getDefault(), "%sB", size);
        } else if (size >= 1024 && size < 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.1fK", (float) size / 1024);
        } else if (size >= 1024 * 1024 && size < 1024 * 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.1fM", (float) (size / 1024) / 1024);
        } else {
            return String.format(Locale.getDefault(), "%.1fG", (float) (size / 1024 / 1024) / 1024);
        }
    }

    public static void initObb(Context context) {
        loadObbAssets(context);
    }

    public interface ObbCheckCallback {
        void onPermissionChecked(boolean success);

        void onSpaceChecked(boolean success, long obbSize, long availableSize);

        void onCheckDone(boolean permission, boolean space);
    }

    /**
     * Callbacks run synchronously in order: onPermissionChecked, onSpaceChecked, onCheckDone. The
     * space check runs even when permission is missing, and a size equal to the available space
     * counts as enough.
     */
    public static void checkStorage(Context context, @NonNull ObbCheckCallback callback) {
        boolean hasPermission = false;
        boolean hasSpace = false;
        if (PermissionHelper.hasPermissions(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            hasPermission = true;
            callback.onPermissionChecked(true);
        } else {
            callback.onPermissionChecked(false);
        }
        long obbSize = getTotalSize( context);
        long availableSize = StorageUtil.getAvailableSize();
        if (obbSize <= availableSize) {
            callback.onSpaceChecked(true,obbSize,availableSize);
            hasSpace = true;
        } else {
            callback.onSpaceChecked(false,obbSize,availableSize);
        }
        callback.onCheckDone(hasPermission, hasSpace);
    }


    public static long getTotalSize(Context context) {
        // Throws NumberFormatException if the resource text is not a plain decimal integer.
        long obbSize = Long.valueOf(context.getString(ResourceIds.StringRes.text_total_size));
        LogUtil.debug("pzl","getTotalSize obbSize:"+obbSize);
        return obbSize;
    }

    /**
     * Clearing first keeps repeated calls from duplicating entries. An IOException or an empty
     * asset directory leaves the list empty, and only direct children of the directory are listed.
     */
    private static void loadObbAssets(Context context) {
        if (!obbPaths.isEmpty()) {
            obbPaths.clear();
        }
        try {
            String obbDirPath = "Android/obb/" + context.getString(ResourceIds.StringRes.text_pkg);
            AssetManager assetManager = context.getAssets();
            String fileNames[] = assetManager.list(obbDirPath);
            if (fileNames != null && fileNames.length > 0) {
                for (int i = 0; i < fileNames.length; i++) {
                    String obbPath = obbDirPath + "/" + fileNames[i];
                    LogUtil.debug("pzl", "initObbAssetPath fileName:" + obbPath);
                    obbPaths.add(obbPath);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
