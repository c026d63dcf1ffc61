/*
 * Wraps the system intents for installing an APK file, uninstalling a package and launching an
 * installed app. Failures are caught and printed, or return false, rather than thrown to the
 * caller.
 */
package com.cc.ccplayer.game.installer.apk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.List;

public class ApkInstaller {
	/**
	 * 安装APK
	 */
	public static void installApk(Activity activity, String apkPath) {
		// Exceptions are printed only, so the caller gets no sign that the installer failed to
		// start.
		try {
			chmodRecursive(activity, apkPath);
			File file = new File(apkPath);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri apkUri = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// The authority must match a FileProvider declared with the name
				// <package>.fileProvider. Each activity that can handle the install intent is
				// granted read and write access to the content Uri.
				apkUri = FileProvider.getUriForFile(activity,activity.getPackageName()+".fileProvider",file);
				intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
				PackageManager packageManager = activity.getPackageManager();
				List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				for (ResolveInfo resolveInfo : resInfoList) {
					String packageName = resolveInfo.activityInfo.packageName;
					activity.grantUriPermission(packageName, apkUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION); // 读写权限
				intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
			} else {
				// Before Android N, a plain file Uri is passed to the installer.
				apkUri = Uri.fromFile(file);
			}
			intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 卸载程序
	 *
	 * @param packageName 包名
	 */
	public static void uninstall(Context context, String packageName) {
		try {
			Uri uri = Uri.parse("package:" + packageName);
			Intent intent = new Intent(Intent.ACTION_DELETE, uri);
			context.startActivity(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * 启动一个App
	 */
	public static boolean launchApp(Context context, String packageName) {
		// Null when the package is not installed or has no launcher activity, which yields false.
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (launchIntent != null) {
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launchIntent);
			return true;
		}
		return false;
	}

	/**
	 * 递归更改父文件权限
	 */
	private static void chmodRecursive(Context context, String path) {
		// Acts only on paths inside the app's files directory. It chmods the path and each parent
		// up to and including the files directory, then stops. For example, files/a/b.apk chmods
		// b.apk, a and files. Paths outside that directory are left unchanged.
		if(!path.startsWith(context.getFilesDir().getAbsolutePath())){
			return ;
		}
		try {
			Runtime.getRuntime().exec("chmod 777 " + path);
			chmodRecursive(context, new File(path).getParent());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
