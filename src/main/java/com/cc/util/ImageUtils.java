/*
 * Converts density-independent sizes to pixels and loads the two splash logos from resources next
 * to this class.
 */
package com.cc.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * 尺寸换算与启动页图片
 */
public class ImageUtils {

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 173 dp at density 1.5 is 259.5,
        // and adding 0.5 gives 260.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    // 横屏Logo
    public static Bitmap loadLandscapeLogo() {
        return loadBitmap("logo_landscape.png");
    }

    // 竖屏Logo
    public static Bitmap loadPortraitLogo() {
        return loadBitmap("logo_portrait.png");
    }

    private static Bitmap loadBitmap(String name) {
        // A relative name is looked up in this class's own package.
        try (InputStream in = ImageUtils.class.getResourceAsStream(name)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
