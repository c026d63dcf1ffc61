/*
 * Copies a bundled APK asset and the OBB assets listed in ObbHelper.obbPaths from the app's assets
 * to storage, on a background thread. startCopy reads the expected total from
 * ObbHelper.getTotalSize and starts a worker thread. The worker reports each chunk through a
 * main-looper Handler, so CopyCallback progress, success and error run on the UI thread. stopCopy
 * only clears a flag that the worker checks between reads. A stopped copy still ends with
 * onSuccess, but with an empty path. The worker field lets a restarted copy take over from an
 * older thread that is still running.
 */
package com.cc.ccplayer.game.installer.activity;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.cc.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ObbCopier {
	
	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built object.
	 */
	private static volatile ObbCopier instance;
	private CopyCallback callback;
	private Handler handler;
	/**
	 * Written by the worker thread and read on the main thread when a progress message is handled.
	 */
	private volatile long bytesCopied = 0;
	/**
	 * The declared total from a string resource, not the measured size of the assets, so progress
	 * can end below or above it.
	 */
	private long totalBytes = 0;
	/**
	 * Serves both as the guard against concurrent starts and as the cancel signal the worker
	 * polls.
	 */
	private volatile boolean copying = false;
	// 最近启动的复制线程
	private volatile Thread worker;

	public ObbCopier() {
		// Bound to the main looper so callbacks run on the UI thread whatever thread posts; what
		// 100 is progress, 101 success with the path in obj, 102 error.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 100:
						if (callback != null) {
							// Reads bytesCopied when the message is handled, not when it was
							// posted, so several queued messages may report the same latest count.
							callback.onProgress(bytesCopied, totalBytes);
						}
						break;
					case 101:
						if (callback != null) {
							String path = "";
							if (msg.obj instanceof String) {
								path = (String) msg.obj;
							}
							callback.onSuccess(path);
						}
						break;
					case 102:
						if (callback != null) {
							callback.onError();
						}
						break;
				}
			}
		};
	}

	/**
	 * The callback field lives on this shared instance, so each setCallback replaces the listener
	 * for every caller.
	 */
	public static ObbCopier getInstance() {
		if (instance == null) {
			synchronized (ObbCopier.class) {
				if (instance == null) {
					instance = new ObbCopier();
				}
			}
		}
		return instance;
	}

    /**
     * Uses the external cache dir when storage is mounted or not removable, and the internal cache
     * dir otherwise. It returns an empty string when the external cache dir is null or missing.
     */
    private static String getCachePath(Context context) {
		String cachePath = "";
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				|| !Environment.isExternalStorageRemovable()) {
			//外部存储可用
			File file = context.getExternalCacheDir();
			if (file != null && file.exists()) {
				cachePath = file.getPath();
			}
		} else {
			cachePath = context.getCacheDir().getPath();
		}
		return cachePath;
	}

	public ObbCopier setCallback(CopyCallback callback) {
		this.callback = callback;
		return this;
	}

	public void startCopy(final Context context) {
		// A second call during a copy returns silently without any callback.
		if (copying) {
			return;
		}
		copying = true;
		bytesCopied = 0L;
		// onTotalSize below runs synchronously on the caller's thread, unlike the other callbacks.
		totalBytes = ObbHelper.getTotalSize(context);
		// Captures the shared static list itself, so the worker iterates whatever
		// ObbHelper.initObb last filled; if it is empty, only the APK is copied.
		final List<String> obbPaths = ObbHelper.obbPaths;
		if (callback!=null) {
			callback.onTotalSize(totalBytes);
		}
		Thread thread = new Thread() {
			@Override
			public void run() {
				Process.setThreadPriority( Process.THREAD_PRIORITY_BACKGROUND);
				AssetManager assetManager = context.getAssets();
				InputStream inputStream = null;
				FileOutputStream fileOutputStream = null;
				try {
					int byteCount = 0;
					// 4 KB chunks, each posting one progress message; a 1 MB asset yields 256
					// messages.
					byte[] buffer = new byte[1024 * 4];
					LogUtil.debug("pzl","copy infoplay");
					File file;
					String cachePath = getCachePath(context);

					/*
					* 先复制APK到外部存储
					* */
					file = new File(cachePath+"/APK", "infoplay.apk");
					String apkPath;
					if(file.exists()){
						file.delete();
					}else {
						file.getParentFile().mkdir();
					}
					apkPath = file.getAbsolutePath();
					inputStream = assetManager.open("infoplay");
					fileOutputStream = new FileOutputStream(file);
					// Exits at end of stream (read returns -1) or once this thread is no longer
					// the current copy. The check repeats after read so a stopped thread does not
					// write the chunk it just read.
					while (isCurrentCopy()) {
						byteCount = inputStream.read(buffer);
						if (byteCount > -1 && isCurrentCopy()) {
							fileOutputStream.write(buffer, 0, byteCount);
							bytesCopied += byteCount;
							LogUtil.debug("pzl","read size:"+byteCount);
							handler.obtainMessage(100).sendToTarget();
						} else {
							break;
						}
					}
					fileOutputStream.flush();
					inputStream.close();
					fileOutputStream.close();
					// A copy stopped during the APK step skips all OBB files.
					if (isCurrentCopy()) {
						//复制obb到外部存储
						if (!obbPaths.isEmpty()) {
							for (String fileName : obbPaths) {
								if (isCurrentCopy()) {
									inputStream = assetManager.open(fileName);
									// fileName is an asset path such as Android/obb/<pkg>/<name>,
									// so the file lands at the same relative path under the
									// external storage root.
									file = new File(Environment.getExternalStorageDirectory(), "/" + fileName);
									if (file.exists()) {
										file.delete();
									} else {
										file.getParentFile().mkdir();
									}
									fileOutputStream = new FileOutputStream(file);
									while (isCurrentCopy()) {
										byteCount = inputStream.read(buffer);
										if (byteCount > -1 && isCurrentCopy()) {
											fileOutputStream.write(buffer, 0, byteCount);
											bytesCopied += byteCount;
											LogUtil.debug("pzl","read size:"+byteCount);
											LogUtil.debug("pzl","copy obb:"+fileName);
											handler.obtainMessage(100).sendToTarget();
										} else {
											break;
										}
									}
									fileOutputStream.flush();
									inputStream.close();
									fileOutputStream.close();
								} else {
									break;
								}
							}
						}
					}
					// An empty path tells the callback the copy was stopped or superseded;
					// otherwise it gets the APK's absolute path.
					String path = "";
					if (isCurrentCopy()) {
						path = apkPath;
					}
					// Only the current worker clears the flag, so an older thread finishing cannot
					// end a newer copy.
					if (worker == this) {
						copying = false;
					}
					handler.obtainMessage(101, path).sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
					LogUtil.debug("pzl","startCopy Exception:"+e.toString());
					try {
						if (inputStream != null) {
							inputStream.close();
						}
						if (fileOutputStream != null) {
							fileOutputStream.close();
						}
					} catch (IOException closeError) {
					}
					if (worker == this) {
						copying = false;
					}
					handler.obtainMessage(102).sendToTarget();
				}
			}
		};
		// Assigned before start so the new thread sees itself as current from its first
		// isCurrentCopy check.
		worker = thread;
		thread.start();
	}

	// 停止后又开始复制时，旧的复制线程不再写文件，也不再结束新的复制
	private boolean isCurrentCopy() {
		return copying && worker == Thread.currentThread();
	}

	/**
	 * The worker notices at its next chunk, not immediately. Because copying is now false,
	 * startCopy may start a new thread while the old one is still finishing.
	 */
	public void stopCopy() {
		copying = false;
	}

	/**
	 * onTotalSize runs on the thread that called startCopy; the other three run on the main
	 * thread.
	 */
	public interface CopyCallback {
		void onTotalSize(long totalSize);
		void onProgress( long bytesCopied, long totalBytes);

		void onSuccess(String path);

		void onError();
	}
}
