/*
 * Keeps a record of crashes. init points the log at crash.log in the app's files directory and
 * installs the singleton as the default uncaught-exception handler, remembering the handler it
 * replaces. On a crash, the thread name and stack trace are appended to that file, and the
 * exception then goes on to the remembered handler, so the usual crash handling still follows.
 */
package cc.lanvario.crash;

import android.app.Application;

import com.cc.util.LogUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * 未捕获异常处理：把崩溃堆栈保存到应用目录的crash.log，再交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler instance = new CrashHandler();
    private Thread.UncaughtExceptionHandler previousHandler;
    private File crashFile;

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Application application) {
        crashFile = new File(application.getFilesDir(), "crash.log");
        // The check keeps a second init from recording this handler as its own predecessor, which
        // would make uncaughtException call itself without end.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try (PrintWriter writer = new PrintWriter(new FileWriter(crashFile, true))) {
            writer.println("thread:" + thread.getName());
            ex.printStackTrace(writer);
        } catch (IOException e) {
            LogUtil.debug("CrashHandler", "save crash failed:" + e);
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
