/*
 * Stand-in: the play statistics server can't be had here. The reporter computes the play session's
 * report (launch and play time) and hands it to the log instead of sending it.
 */
package cc.lanvario.crack;

import android.app.Application;
import android.os.SystemClock;

import com.cc.util.LogUtil;
import com.cc.util.NetworkUtil;

public class PlayTimeReporter {
    private static final PlayTimeReporter instance = new PlayTimeReporter();
    private long launchTime = 0L;

    public static PlayTimeReporter getInstance() {
        return instance;
    }

    void onLaunch(String packageName) {
        launchTime = SystemClock.elapsedRealtime();
        LogUtil.debug("PlayTimeReporter", "launch:" + packageName);
    }

    // 上报前检查网络
    public boolean isNetworkAvailable(Application application) {
        return NetworkUtil.isNetworkAvailable(application);
    }

    // 游戏进程已结束：上报本次游戏时长
    public static void flushReports() {
        if (instance.launchTime == 0L) {
            return;
        }
        long playTime = SystemClock.elapsedRealtime() - instance.launchTime;
        instance.launchTime = 0L;
        LogUtil.debug("PlayTimeReporter", "play time ms:" + playTime);
    }
}
