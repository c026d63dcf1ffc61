/*
 * Reads a text asset into a single string.
 */
package com.cc.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 读取assets资源文件
 */
public class AssetReader {

    /**
     * 读取assets中的文本文件
     *
     * @param name 文件名称，其路径相对于assets文件夹
     */
    public static String readAsset(Context context, String name) {
        StringBuilder assetContent = new StringBuilder();
        try (InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open(name));
             BufferedReader bufReader = new BufferedReader(inputReader)) {
            String line;
            // readLine drops line terminators and nothing is added in their place, so a file with
            // lines a and b yields ab.
            while ((line = bufReader.readLine()) != null) {
                assetContent.append(line);
            }
        } catch (IOException e) {
            // On failure the text read so far, possibly empty, is returned instead of an error.
            e.printStackTrace();
        }
        return assetContent.toString();
    }
}
