/*
 * Plain data holder for an app's package name, APK path, label, icon, size and version; the
 * installer reads its icon.
 */
package com.cc.ccplayer.game.installer.model;

import android.graphics.drawable.Drawable;

public class GameInfo extends AppInfoBase {

    public String packageName;
    public String apkPath;
    public CharSequence label;

    public Drawable icon;

    public long  size;
    public int versionCode;
    public String versionName;

}
