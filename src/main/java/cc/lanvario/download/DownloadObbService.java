/*
 * Downloads a game's OBB files one item at a time on a background thread, resuming partial files
 * and broadcasting progress as intents. Each onStart reads the GAME_OBB_INFO extra and an ACTION
 * string. A start or a retry works out the byte totals through ObbFileHelper, picks the first
 * incomplete item, and hands off through resumeDownload to downloadFile. downloadFile starts a
 * worker thread that appends to the item's zip file and decodes the file's first 64 KB once it is
 * on disk. The worker then renames the finished file and chains into the next incomplete item. The
 * fields downloading, worker, currentItem and the byte counters are shared between threads, and
 * isCurrentDownload makes a superseded or paused thread stop.
 */
package cc.lanvario.download;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import cc.lanvario.crack.PlayTimeReporter;
import cc.lanvario.model.GameObbInfo;
import cc.lanvario.model.GameObbItem;

import com.cc.util.DataDecoder;
import com.cc.util.LogUtil;
import com.cc.util.NetworkUtil;
import com.cc.util.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadObbService extends Service {
	/**
	 * Replaced by every intent that reaches onStart, including pause; its obbList and obbPath
	 * drive every file lookup and size sum.
	 */
	private GameObbInfo obbInfo;
	/**
	 * Created with the service, so it posts to the thread that constructed it; it carries only the
	 * process-check loop and is emptied in onDestroy.
	 */
	public Handler handler = new Handler();
	/**
	 * Set by onStart and downloadFile, and cleared by pause, retry, a storage shortage, a failure
	 * or onDestroy; a worker writes only while it is true and it still owns worker.
	 */
	public volatile boolean downloading = false;
	// 已下载文件大小
	public volatile long downloadedLength = 0L;
	// 待下载文件总大小
	public volatile long totalLength = 0L;
	/**
	 * The item being fetched; the worker thread advances it after each file finishes.
	 */
	private GameObbItem currentItem;
	// 最近启动的下载线程
	private volatile Thread worker;

    @Override
    public IBinder onBind(Intent arg) {
        return null;
    }

    /**
     * Set to 0 for an ignored action, 1 while downloading, 2 on pause and 3 on retry.
     */
    private int downloadState = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        PlayTimeReporter.getInstance().isNetworkAvailable(getApplication());
        // Starts a loop that re-posts itself every second until the process is no longer listed.
        scheduleProcessCheck();
    }

    // 每秒检查一次本应用进程是否仍在运行，不在时上报
    private void scheduleProcessCheck() {

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                boolean processRunning = false;

                ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

                for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {

                    if (appProcess.processName.equalsIgnoreCase(getPackageName())) {
                        processRunning = true;
                        break;
                    }
                }
                // Re-posting only from inside the check keeps a single pending check at a time;
                // the loop ends when the process is missing or when onDestroy clears the handler.
                if (processRunning) {
                    scheduleProcessCheck();
                } else {
                    PlayTimeReporter.flushReports();
                }
            }
        }, 1000);
    }

    @Override
    public void onDestroy() {
        downloading = false;
        // With downloading false, a running worker fails isCurrentDownload at its next read, so it
        // stops writing and does not chain or retry.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // The system can pass a null intent when it restarts the service.
        if (intent == null) {
            return;
        }
        final boolean complete;
        final File tempFile;
        obbInfo = intent.getParcelableExtra("GAME_OBB_INFO");

        String actionName = intent.getStringExtra("ACTION");
        LogUtil.debug("zeus", "DownloadObbService actionName:" + actionName);
        // A start is honoured only when nothing is running; a second ACTION_DOWN during a download
        // falls through to the final else branch and is ignored.
        if (!downloading && "ACTION_DOWN".equals(actionName)
                && !TextUtils.isEmpty(intent.getStringExtra("ACTION_DOWN"))) {
            // 清理异常大小文件
            ObbFileHelper.deleteOversizedFiles(obbInfo.obbList, obbInfo.obbPath);
            totalLength = ObbFileHelper.totalSize(obbInfo.obbList);
            // Example: items of 100 and 200 bytes, the first complete and the second with 50 bytes
            // on disk, give totalLength 300 and, after the partial bytes are added below,
            // downloadedLength 150.
            downloadedLength = ObbFileHelper.sumCompletedSize(obbInfo.obbList, obbInfo.obbPath);
            currentItem = ObbFileHelper.findFirstIncomplete(obbInfo.obbList, obbInfo.obbPath);
            if (currentItem == null) {
                return;
            }

            // A null result means the name resolves outside the OBB folder, so nothing is
            // downloaded.
            tempFile = obbItemFile(obbInfo.obbPath, currentItem.zipFileName);
            if (tempFile == null) {
                return;
            }
            tempFile.getParentFile().mkdirs();
            // When the zip file already holds the declared size, resumeDownload renames it instead
            // of fetching it.
            complete = tempFile.length() == currentItem.totalLength;
            if (!complete) {
                downloadedLength += tempFile.length();
            }

            // The check runs after the totals are set, so the broadcast carries current numbers.
            if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                sendAction("ACTION_NET_UNAVAILABLE");
                return;
            }
        } else if ("ACTION_PAUSE".equals(actionName)) {
            // Pause only clears the flag; the partial file is kept, so a later start resumes from
            // its length through the Range header.
            downloading = false;
            downloadState = 2;
            sendAction("action_down_load_pause");
            return;
        } else if ("ACTION_RETRY".equals(actionName)) {
            // 先暂停下载
            downloading = false;
            downloadState = 3;
            // After the service is recreated, currentItem is null and is rebuilt from this
            // intent's obbInfo.
            if (currentItem == null) {
                // 服务重新创建后还没有当前文件
                totalLength = ObbFileHelper.totalSize(obbInfo.obbList);
                currentItem = ObbFileHelper.findFirstIncomplete(obbInfo.obbList, obbInfo.obbPath);
                if (currentItem == null) {
                    return;
                }
            }
            tempFile = obbItemFile(obbInfo.obbPath, currentItem.zipFileName);
            if (tempFile == null) {
                return;
            }
            // Deleting the partial zip makes the retry fetch the current item from byte 0, so
            // downloadedLength counts completed items only.
            if (tempFile.exists()) {
                tempFile.delete();
            }
            downloadedLength = ObbFileHelper.sumCompletedSize(obbInfo.obbList, obbInfo.obbPath);

            sendAction("action_down_load_retry");
            if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                sendAction("ACTION_NET_UNAVAILABLE");
                return;
            }
            // The temporary file was just deleted, so it cannot be complete.
            complete = false;
        } else {
            downloadState = 0;
            return;
        }
        // Start and retry both end here; pause and unknown actions have already returned.
        downloading = true;
        downloadState = 1;
        sendAction("action_down_load_ing");
        resumeDownload(complete, tempFile);
    }

    private void resumeDownload(boolean complete, File tempFile) {
        String downloadUrl = this.currentItem.downloadUrl;
        // A zip that is already full is renamed, then the next incomplete item is chosen; with
        // none left, success and done are broadcast.
        if (complete) {
            renameDownloadedFile();
            // 已下载完整的文件改名后接着下载下一个未完成的文件
            currentItem = ObbFileHelper.findFirstIncomplete(obbInfo.obbList, obbInfo.obbPath);
            if (currentItem == null) {
                downloading = false;
                sendAction("action_down_load_success");
                sendAction("ACTION_DONE");
                return;
            }
            // This path counts partial bytes of every incomplete item, unlike the start path,
            // which adds only the current file's partial bytes.
            downloadedLength = ObbFileHelper.sumDownloadedSize(obbInfo.obbList, obbInfo.obbPath);
            tempFile = obbItemFile(obbInfo.obbPath, currentItem.zipFileName);
            downloadUrl = currentItem.downloadUrl;
        }
        downloadFile(tempFile, downloadUrl, 0, null, null);
    }

    private void renameDownloadedFile() {
        ObbFileHelper.finalizeItemFile(this.currentItem, obbInfo.obbPath);
    }

    /**
     * retry counts failed attempts: a call with 0 fails, the catch calls again with 1, that fails,
     * and the call with 2 returns at once with action_down_load_fail_more, so each file gets two
     * attempts.
     */
    private void downloadFile(final File file, final String url, final int retry, final File currFile, final String sign) {
        // 外置存储空间不足
        if (StorageUtil.getAvailableSize() < (totalLength - downloadedLength)) {
            sendAction("ACTION_STORAGE_NOT_ENOUGH");
            return;
        }
        // 重试次数达到最大次数
        if (retry == RECONNECT_TIMES) {
            sendAction("action_down_load_fail_more");
            return;
        }

        // Every call, whether a first attempt, a retry or the next item, runs on a fresh thread;
        // retries and chaining call back into this method from that thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream inputStream = null;
                RandomAccessFile threadfile = null;
                boolean needNotice = false;
                int DATA_BUFFER = 64 * 1024;
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);//线程优先级设为后台优先级
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // This setting is static and applies to every HttpURLConnection in the
                    // process.
                    HttpURLConnection.setFollowRedirects(true);
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(12000);
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty(
                            "Accept", // 允许的下载类型
                            "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*"
                    );
                    conn.setRequestProperty("Accept-Language", "zh-CN");
                    conn.setRequestProperty("Referer", url);
                    conn.setRequestProperty("Charset", "UTF-8");
                    conn.setRequestProperty("Range", "bytes=" + file.length() + "-");//从已下载的数据之后开始下载
                    conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");//浏览器属性
                    conn.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
                    inputStream = conn.getInputStream();
                    byte[] byteBuf = new byte[DATA_BUFFER];
                    threadfile = new RandomAccessFile(file, "rw");
                    byte[] fileHeadBuf = new byte[DATA_BUFFER];
                    boolean headPending = false;
                    long fileLength = 0;
                    // 文件头部尚未写满一个缓冲区时，写满后需要对头部数据解码
                    if (file.length() >= 0 && file.length() < DATA_BUFFER) {
                        fileLength = file.length();
                        headPending = true;
                    }
                    threadfile.seek(file.length());//从文件的最后续写数据
                    int len = 0;
                    long start = System.currentTimeMillis();
                    // Checked before each read so a superseded or paused thread stops without
                    // consuming more of the stream.
                    while (isCurrentDownload() && (len = inputStream.read(byteBuf, 0, byteBuf.length)) != -1) {
                        if (isCurrentDownload()) {
                            // The current chunk is still written, the loop then ends, and the
                            // storage notice is sent after the streams are closed.
                            if (StorageUtil.getAvailableSize() < totalLength - downloadedLength) {
                                downloading = false;
                                needNotice = true;
                            }
                            threadfile.write(byteBuf, 0, len);
                            if (headPending) {
                                fileLength = fileLength + len;
                                if (fileLength >= DATA_BUFFER) {
                                    headPending = false;
                                    // 文件头已写满一个缓冲区，解码后写回
                                    threadfile.seek(0);
                                    threadfile.read(fileHeadBuf, 0, DATA_BUFFER);
                                    byte[] decodeData = DataDecoder.xor(fileHeadBuf);
                                    LogUtil.debug("zeus","downloading encrypt decodeData length:" + decodeData.length);
                                    threadfile.seek(0);
                                    threadfile.write(decodeData, 0, decodeData.length);
                                    // Moves back to the end of the written data so the next chunk
                                    // is appended.
                                    threadfile.seek(fileLength);
                                }
                            }
                            // Counts across all items; the storage check and the progress
                            // broadcasts both use this running total.
                            downloadedLength += len;

                            long end = System.currentTimeMillis();
                            // Limits progress broadcasts to about one per second.
                            if (end - start > 1000) {
                                start = end;
                                LogUtil.debug("zeus","downloading currentLength:" + downloadedLength);
                                LogUtil.debug("zeus","downloading totalLength:" + totalLength);
                                sendAction("action_down_load_ing");
                            }
                        }
                    }
                    if (threadfile != null) {
                        threadfile.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }

                    if (needNotice) {
                        sendAction("ACTION_STORAGE_NOT_ENOUGH");
                    }

                    // Only the thread that still owns the download finalizes the file and moves
                    // on; a paused or replaced thread ends here.
                    if (isCurrentDownload()) {// 文件大小大于总文件大小则删除
                        // An oversized file is deleted, so the item stays incomplete and is
                        // fetched again from byte 0; a file of exactly the declared size is
                        // renamed to its target name.
                        if (file.length() > currentItem.totalLength) {
                            file.delete();
                        } else if (file.length() == currentItem.totalLength) {
                            renameDownloadedFile();
                        }

                        GameObbItem nextItem = null;
                        // An item still incomplete, because the stream ended early or the file was
                        // deleted, is downloaded again with the retry count reset to 0.
                        if (!ObbFileHelper.isItemComplete(currentItem, obbInfo.obbPath)) {
                            nextItem = currentItem;
                        } else {
                            nextItem = ObbFileHelper.findNextItem(obbInfo.obbList, currentItem, obbInfo.obbPath);
                        }

                        if (nextItem == null) {//全部下载完毕
                            sendAction("action_down_load_success");
                            sendAction("ACTION_DONE");
                        } else {//还需下载
                            currentItem = nextItem;
                            // Recomputed as completed items plus, below, the partial bytes of the
                            // next file.
                            downloadedLength = ObbFileHelper.sumCompletedSize(obbInfo.obbList, obbInfo.obbPath);
                            File nextFile = obbItemFile(obbInfo.obbPath, currentItem.zipFileName);
                            if (nextFile == null) {
                                downloading = false;
                                sendAction("action_down_load_fail");
                                return;
                            }
                            nextFile.getParentFile().mkdirs();
                            boolean nextComplete = nextFile.length() == currentItem.totalLength;
                            if (!nextComplete) {
                                downloadedLength += nextFile.length();
                            }
                            sendAction("action_down_load_ing");
                            downloadFile(nextFile, currentItem.downloadUrl, 0, null, "");
                        }
                    }

                } catch (Exception e) {
                    try {
                        if (threadfile != null) {
                            threadfile.close();
                        }
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException closeError) {
                    }
                    LogUtil.debug("zeus","downloading Exception:" + e.toString());
                    // A failure in a thread that no longer owns the download is dropped without
                    // any broadcast or retry.
                    if (!isCurrentDownload()) {
                        return;
                    }
                    // The flag is cleared before the failure broadcast, and the nested
                    // downloadFile call sets it back to true.
                    downloading = false;
                    sendAction("action_down_load_fail");
                    downloadFile(file, url, retry + 1, currFile, sign);
                }
            }
        });
        // Assigned before start so the new thread passes isCurrentDownload, and any older thread
        // stops passing it.
        worker = thread;
        // 失败重试时catch已置为false，重新置为下载中，否则重试线程读不到任何数据
        downloading = true;
        thread.start();
    }

    // 暂停、重试或重新开始后，旧的下载线程不再写文件，也不再重试
    private boolean isCurrentDownload() {
        // Both conditions are needed: the flag handles pause and destroy, and the thread identity
        // handles a newer thread that has replaced this one.
        return downloading && worker == Thread.currentThread();
    }

    public void sendAction(String action) {
		broadcastProgress(action, totalLength, downloadedLength);
    }

	/**
	 * The event name becomes the intent action, and the total and downloaded byte counts travel as
	 * long extras.
	 */
	public void broadcastProgress(String type, long totalSize, long downloadedSize) {
		System.out.println("postDownloadProgress >>>> " + type);
		Intent intent = new Intent();
		intent.setAction(type);
		intent.putExtra("action_down_load_total", totalSize);
		intent.putExtra("action_down_load_progress", downloadedSize);
        sendBroadcast(intent);
    }

    /**
     * Resolves the name under the external storage root and keeps it only when the folder is the
     * root or lies inside it and the file lies inside the folder, by canonical paths. Example: the
     * name "../x" canonicalizes outside the folder and yields null, and so does an IOException.
     */
    private static File obbItemFile(final String obbFolderPath, final String fileName) {
        final File root = Environment.getExternalStorageDirectory();
        final File file = new File(root, obbFolderPath + File.separator + fileName);
        try {
            final String rootPath = root.getCanonicalPath();
            final String folderPath = new File(root, String.valueOf(obbFolderPath)).getCanonicalPath();
            final String filePath = file.getCanonicalPath();
            if ((folderPath.equals(rootPath) || folderPath.startsWith(rootPath + File.separator))
                    && filePath.startsWith(folderPath + File.separator)) {
                return file;
            }
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Two attempts per file; see downloadFile.
     */
    private static final int RECONNECT_TIMES = 2;
}
