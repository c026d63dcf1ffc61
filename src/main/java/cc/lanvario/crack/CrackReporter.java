/*
 * Stand-in: the statistics server can't be had here; the reports go to the log (see
 * PlayTimeReporter).
 */
package cc.lanvario.crack;

import android.app.Application;

public class CrackReporter {

    // 记录本次启动，开始统计游戏时长
    public static void initReporters(Application application) {
        PlayTimeReporter.getInstance().onLaunch(application.getPackageName());
    }
}
