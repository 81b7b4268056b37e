/*
 * Drives MainActivity under Robolectric with a ServerService that is created but not started.
 * Robolectric only records startService calls, so run() forwards each recorded intent to the
 * service controller and then advances the main looper. The tests cover the status and gauge views
 * and the connection state. They also cover toggling the server from the status card, the settings
 * dialog, startup permission prompts, the install-update intent, and the crash log shown at the
 * next start. The default uncaught-exception handler is cleared before each test and restored
 * after it.
 */
package com.alneria;

import static com.alneria.Harness.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private ServiceController<ServerService> service;
    private Thread.UncaughtExceptionHandler savedHandler;
    /**
     * Start ids keep increasing across run() and tearDown, so every delivered command gets a new
     * id.
     */
    private int startId = 0;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        new Config(app).setPort(Harness.freePort());
        // Granting notifications means a plain launch asks for nothing; the prompt test denies it
        // again.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service = Robolectric.buildService(ServerService.class).create();
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Clearing it leaves the handler found later as the one the app itself installs.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @After public void tearDown() {
        // Stops the service only if a test left it running, using the next start id.
        if (ServerService.isRunning) service.withIntent(new Intent("com.alneria.STOP")).startCommand(0, ++startId);
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
    }

    /** Does Android's part: hands the service intents the app sent to ServerService, then runs the looper. */
    private void run(Duration d) {
        // Drains every service intent the activity sent before idling, so the looper sees the
        // service's new state.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            service.withIntent(i).startCommand(0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    private MainActivity launch(Intent intent) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        run(Duration.ofSeconds(1));
        return a;
    }

    private static int background(View v) {
        // The drawable resource the background was inflated from, compared against R.drawable ids.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    @Test public void mainScreenShowsTheRunningServerAndItsGauges() {
        MainActivity a = launch(null);
        assertTrue(ServerService.isRunning);
        assertEquals("运行中", text(a, R.id.tv_status));
        assertEquals(R.drawable.bg_status_ok, background(a.findViewById(R.id.v_status_dot)));
        assertEquals("账号 0", text(a, R.id.tv_accounts));
        assertTrue(text(a, R.id.tv_ip).startsWith("本机 IP: "));
        assertTrue(text(a, R.id.tv_cpu).matches("\\d+%"));
        assertTrue(text(a, R.id.tv_mem).matches("\\d+%"));
        assertTrue(text(a, R.id.tv_mem_detail).startsWith("已用 "));
        assertEquals("未连接", text(a, R.id.tv_conn_state));
        assertEquals("未配置云地址", text(a, R.id.tv_conn_detail));
        assertTrue(text(a, R.id.tv_log).contains("App 已启动"));
        assertTrue(text(a, R.id.tv_log).contains("未配置云地址，跳过连接"));

        // State 2 shows the connected label with the ok dot, and state 1 shows the reconnecting
        // label with the pending dot. The detail string is passed along with each state.
        ConnStatus.get().set(2, "ws://cloud");
        run(Duration.ZERO);
        assertEquals("已连接", text(a, R.id.tv_conn_state));
        assertEquals(R.drawable.bg_status_ok, background(a.findViewById(R.id.v_conn_dot)));
        ConnStatus.get().set(1, "3 秒后重连…");
        run(Duration.ZERO);
        assertEquals("重连中", text(a, R.id.tv_conn_state));
        assertEquals(R.drawable.bg_status_pending, background(a.findViewById(R.id.v_conn_dot)));

        // A destroyed activity no longer receives log lines, while the one still alive does.
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup().destroy();
        LogBus.get().log("after destroy");
        run(Duration.ZERO);
        assertTrue(text(a, R.id.tv_log).contains("after destroy"));
        assertFalse(text(closed.get(), R.id.tv_log).contains("after destroy"));
    }

    /**
     * The card shows a WaveDrawable while the server runs and plain bg_card once it stops. Each
     * tap sends an intent, which reaches the service only through run().
     */
    @Test public void tappingTheStatusCardStopsAndStartsTheServer() {
        MainActivity a = launch(null);
        View card = a.findViewById(R.id.status_card);
        assertTrue(card.getBackground() instanceof WaveDrawable);
        card.performClick();
        run(Duration.ofSeconds(1));
        assertFalse(ServerService.isRunning);
        assertEquals("已停止", text(a, R.id.tv_status));
        assertEquals(R.drawable.bg_status_stop, background(a.findViewById(R.id.v_status_dot)));
        assertEquals(R.drawable.bg_card, background(card));
        card.performClick();
        run(Duration.ofSeconds(1));
        assertTrue(ServerService.isRunning);
        assertEquals("运行中", text(a, R.id.tv_status));
        assertTrue(card.getBackground() instanceof WaveDrawable);
    }

    /**
     * An empty port is rejected with a toast. Nothing is saved, so the prefix is still empty, and
     * the dialog stays open. With a valid port, prefix, cloud address and port are saved together,
     * the dialog closes, and a log line echoes the three values.
     */
    @Test public void settingsDialogSavesValidValuesAndRejectsABadPort() {
        MainActivity a = launch(null);
        a.findViewById(R.id.btn_settings).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText port = d.findViewById(R.id.dlg_et_port);
        Config config = new Config(app);
        assertEquals(String.valueOf(config.getPort()), port.getText().toString());
        ((EditText) d.findViewById(R.id.dlg_et_prefix)).setText("qq");
        ((EditText) d.findViewById(R.id.dlg_et_cloud_ws)).setText("ws://h:1/ws");
        port.setText("");
        d.findViewById(R.id.dlg_btn_save).performClick();
        assertEquals("端口非法", ShadowToast.getTextOfLatestToast());
        assertEquals("", config.getPrefix());
        assertTrue(d.isShowing());
        port.setText("9000");
        d.findViewById(R.id.dlg_btn_save).performClick();
        run(Duration.ZERO);
        assertEquals("qq", config.getPrefix());
        assertEquals("ws://h:1/ws", config.getCloudWs());
        assertEquals(9000, config.getPort());
        assertFalse(d.isShowing());
        assertTrue(text(a, R.id.tv_log).contains("配置已保存: 前缀=[qq] 云=[ws://h:1/ws] 端口=9000"));

        // While battery optimisation applies, the button opens the system request. Once the app is
        // ignored, it only shows a toast.
        d.findViewById(R.id.dlg_btn_battery).performClick();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        d.findViewById(R.id.dlg_btn_battery).performClick();
        assertEquals("已忽略电池优化", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Notifications are requested with code 4101 and storage with code 4102. The positive button
     * of the install dialog opens the unknown-app-sources settings. Both storage results are
     * logged. Once installs are allowed, the log records that instead.
     */
    @Test public void startUpPromptsAskForWhatIsMissing() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = launch(null);
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(4101, req.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, req.requestedPermissions[0]);
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(Duration.ZERO);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());

        a.onRequestPermissionsResult(4102, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        a.onRequestPermissionsResult(4102, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(text(a, R.id.tv_log).contains("存储权限已授予，老设备可写公共 Download 目录"));
        assertTrue(text(a, R.id.tv_log).contains("存储权限未授予，Android 9 及以下设备更新包只能落在私有目录"));

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(text(launch(null), R.id.tv_log).contains("«安装未知应用» 已授权"));

        // SDK_INT is forced to 28 so the launch asks for storage. It is reset to 35 in finally so
        // later tests never see 28.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            req = shadowOf(launch(null)).getLastRequestedPermission();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertEquals(4102, req.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, req.requestedPermissions[0]);
    }

    @Test public void installUpdateIntentOpensTheInstallerOrToastsWithoutAFile() throws Exception {
        // The apk sits under the external files Download directory. The installer intent views it
        // through a content URI from the com.alneria.provider authority, with the package-archive
        // type and a read grant.
        File apk = new File(app.getExternalFilesDir("Download"), "com.alneria.update.apk");
        Files.write(apk.toPath(), "apk".getBytes());
        launch(new Intent(app, MainActivity.class).setAction(MainActivity.ACTION_INSTALL_UPDATE)
                .putExtra(MainActivity.EXTRA_APK_PATH, apk.getPath()));
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content", installer.getData().getScheme());
        assertEquals("com.alneria.provider", installer.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        apk.delete();
        // With no file, no activity is started and only a toast is shown.
        launch(new Intent(app, MainActivity.class).setAction(MainActivity.ACTION_INSTALL_UPDATE));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("未找到已下载的更新包，联网后会自动重新下载", ShadowToast.getTextOfLatestToast());
    }

    @Test public void anUncaughtCrashIsShownAtTheNextStart() {
        launch(null);
        // Invokes the handler the app installed on the first launch, with a made-up worker thread.
        // The second launch's log must show the crash heading and the exception's class and
        // message.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), new IllegalStateException("boom"));
        String log = text(launch(null), R.id.tv_log);
        assertTrue(log.contains("上次崩溃日志"));
        assertTrue(log.contains("IllegalStateException: boom"));
    }
}
