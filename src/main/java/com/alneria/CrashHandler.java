package com.alneria;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/** 未捕获异常写入 last_crash.txt，再交给原来的处理器；下次启动由 MainActivity 显示。 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final File file;
    private final Thread.UncaughtExceptionHandler previous;

    private CrashHandler(File file, Thread.UncaughtExceptionHandler previous) {
        this.file = file;
        this.previous = previous;
    }

    public static void install(Context ctx) {
        Thread.UncaughtExceptionHandler cur = Thread.getDefaultUncaughtExceptionHandler();
        if (cur instanceof CrashHandler) return;
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(lastCrashFile(ctx), cur));
    }

    public static File lastCrashFile(Context ctx) {
        return new File(ctx.getFilesDir(), "last_crash.txt");
    }

    @Override public void uncaughtException(Thread t, Throwable e) {
        try (PrintWriter pw = new PrintWriter(new FileWriter(file))) {
            pw.println("线程: " + t.getName() + "  时间: " + new java.util.Date());
            e.printStackTrace(pw);
        } catch (Exception ignored) {}
        if (previous != null) previous.uncaughtException(t, e);
    }
}
