/*
 * Looks up installed packages through PackageManager, returning null or false when the package is
 * not installed, and copies an installed package's details into a GameInfo.
 */
package com.cc.ccplayer.game.installer.apk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cc.ccplayer.game.installer.model.GameInfo;

import java.io.File;

public class PackageUtil {
	/**
	 * 根据包名获取对应程序信息
	 */
	public static PackageInfo getPackageInfo(Context context, String packageName) {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			// A missing package throws NameNotFoundException, caught here, so the method returns
			// null instead.
			packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packageInfo;
	}

	/**
	 * //判断程序是否安装
	 */
	public static boolean isInstalled(Context context, String packageName) {
		PackageInfo packageInfo = getPackageInfo(context, packageName);
		return packageInfo != null;
	}

	public static GameInfo getAppInfo(Context context, String packageName) {
		PackageInfo packageInfo = getPackageInfo(context, packageName);
		if (packageInfo == null) {
			return null;
		}
		GameInfo appInfo = new GameInfo();
		// Icon and label are loaded eagerly. size is the byte length of the package's public APK
		// file.
		appInfo.icon = packageInfo.applicationInfo.loadIcon(context.getPackageManager());
		appInfo.label = packageInfo.applicationInfo.loadLabel(context.getPackageManager());
		appInfo.size = new File(packageInfo.applicationInfo.publicSourceDir).length();
		appInfo.versionName = packageInfo.versionName;
		appInfo.packageName = packageInfo.packageName;
		appInfo.apkPath = packageInfo.applicationInfo.sourceDir;
		appInfo.versionCode = packageInfo.versionCode;
		return appInfo;
	}
}
