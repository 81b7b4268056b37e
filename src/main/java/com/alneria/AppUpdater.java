package com.alneria;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 本应用自更新：云端 apk_version_code 高于已装版本时下载 /update.apk 为 com.alneria.update.apk，
 * 有 root 就静默安装，否则交给 MainActivity 打开系统安装界面。
 */
public class AppUpdater {
    private static final String APK_NAME = "com.alneria.update.apk";
    private final Context ctx;
    private final Config config;
    private final AtomicBoolean busy = new AtomicBoolean(false);
    private volatile int handledVersion = 0;

    public AppUpdater(Context ctx, Config config) {
        this.ctx = ctx.getApplicationContext();
        this.config = config;
    }

    public void checkAndUpdate(int cloudVersionCode) {
        if (cloudVersionCode <= installedVersionCode() || cloudVersionCode <= handledVersion) return;
        // pong 每 5 秒一次：下载未完成时再来的检查直接跳过
        if (!busy.compareAndSet(false, true)) return;
        try {
            LogBus.get().log("发现新版本 " + cloudVersionCode + "，开始下载更新包");
            File apk = apkFile(ctx);
            if (ModelSync.download(config, "/update.apk", apk) == null) return;
            handledVersion = cloudVersionCode;
            if (installWithRoot(apk)) {
                LogBus.get().log("root 静默安装完成: 版本 " + cloudVersionCode);
                return;
            }
            Intent i = new Intent(ctx, MainActivity.class)
                    .setAction(MainActivity.ACTION_INSTALL_UPDATE)
                    .putExtra(MainActivity.EXTRA_APK_PATH, apk.getAbsolutePath())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            LogBus.get().log("更新包已下载，打开安装界面: " + apk);
        } finally {
            busy.set(false);
        }
    }

    /** 已下载的更新包，不存在返回 null。 */
    public static File pendingApk(Context ctx) {
        File f = apkFile(ctx);
        return f.exists() ? f : null;
    }

    /** Android 9 及以下且有存储权限：公共 Download 目录；否则应用私有目录。 */
    private static File apkFile(Context ctx) {
        File dir = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                : ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) dir = ctx.getFilesDir();
        return new File(dir, APK_NAME);
    }

    private int installedVersionCode() {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private static boolean installWithRoot(File apk) {
        if (!new File("/system/bin/su").exists() && !new File("/system/xbin/su").exists()) return false;
        try {
            Process p = Runtime.getRuntime().exec(new String[]{"su", "-c", "pm install -r \"" + apk.getAbsolutePath() + "\""});
            return p.waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }
}
