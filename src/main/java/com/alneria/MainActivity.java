/*
 * Runs a live dashboard for a background server service. It shows the device's IPv4 address,
 * whether ServerService reports running, the account count, CPU and memory bars, the connection
 * state from ConnStatus, and a log fed by LogBus and the last crash file. onCreate binds the views
 * and registers listeners that post onto a main-thread handler. It then starts the service, asks
 * for notification, install and storage permissions, and may launch an installer for a downloaded
 * update APK. A refresher runnable re-reads everything about once a second and reschedules itself
 * until onDestroy clears the handler and unregisters the listeners.
 */
package com.alneria;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class MainActivity extends AppCompatActivity {
    /**
     * When the launching intent carries this action, onCreate hands off to
     * handleInstallUpdateIntent; EXTRA_APK_PATH may name the APK, otherwise AppUpdater.pendingApk
     * supplies it.
     */
    public static final String ACTION_INSTALL_UPDATE = "com.alneria.action.INSTALL_UPDATE";
    public static final String EXTRA_APK_PATH = "apk_path";
    private TextView tvIp, tvStatus, tvAccounts, tvLog;
    private TextView tvCpu, tvCpuLabel, tvMem, tvMemDetail;
    private TextView tvConnState, tvConnDetail;
    private View vStatusDot, vCpuBar, vMemBar, vConnDot;
    private View statusCard;
    private WaveDrawable waveDrawable;
    /**
     * True exactly while statusCard's background is waveDrawable, so applyWaveEffect builds the
     * drawable once per running period instead of on every refresh tick.
     */
    private boolean waveActive = false;
    /**
     * ConnStatus and LogBus callbacks are posted through this handler, so view updates run on the
     * main thread whatever thread invoked the listener.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable refresher;
    private ConnStatus.Listener connListener;
    private LogBus.Listener logListener;
    // 系统 CPU 采样：/proc/stat 累计值（跨两次 poll 做差分）
    private long prevIdle = -1, prevTotal = -1;
    // 降级：/proc/stat 不可读时，改测本应用进程 CPU（读 /proc/self/stat）
    private long prevProcJiffies = -1, prevProcMs = 0;
    /**
     * If a device's real tick rate differs from this value, the process CPU percentage is scaled
     * by the same ratio.
     */
    private static final long PROC_CLK_TCK = 100L;       // Linux/Android 默认 USER_HZ
    /**
     * Once probed, the result is never reset, so the CPU label chosen stays fixed for the
     * activity's lifetime.
     */
    private Boolean sysCpuAvailable = null;             // 探测 /proc/stat 是否可读
    /**
     * Only REQ_STORAGE gets a result branch in onRequestPermissionsResult; the notification
     * request's outcome is not acted on.
     */
    private static final int REQ_NOTIF = 4101;
    private static final int REQ_STORAGE = 4102;
    private Config config;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);

        // 标题渐变：横向 紫 → 青绿。Shader 需要标题宽度，
        // 所以在 onPreDraw 里建，避免宽度为 0。
        TextView tvTitle = findViewById(R.id.tv_title);
        // The listener removes itself on the first pre-draw, so the gradient is built once, after
        // layout has given the title a real width; returning true lets that frame draw.
        tvTitle.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                tvTitle.getViewTreeObserver().removeOnPreDrawListener(this);
                // The gradient runs from x=0 to the title's width; CLAMP repeats the end colours
                // for any pixels past either end.
                LinearGradient lg = new LinearGradient(0, 0, tvTitle.getWidth(), 0,
                        new int[]{ 0xFF7C5CFF, 0xFF2EE6A8 }, null, Shader.TileMode.CLAMP);
                tvTitle.getPaint().setShader(lg);
                tvTitle.invalidate();
                return true;
            }
        });
        tvIp = findViewById(R.id.tv_ip);
        tvStatus = findViewById(R.id.tv_status);
        tvAccounts = findViewById(R.id.tv_accounts);
        tvLog = findViewById(R.id.tv_log);

        // 仪表
        tvCpu = findViewById(R.id.tv_cpu);
        tvCpuLabel = findViewById(R.id.tv_cpu_label);
        tvMem = findViewById(R.id.tv_mem);
        tvMemDetail = findViewById(R.id.tv_mem_detail);
        vStatusDot = findViewById(R.id.v_status_dot);
        vCpuBar = findViewById(R.id.v_cpu_bar);
        vMemBar = findViewById(R.id.v_mem_bar);

        // 连接状态
        tvConnState = findViewById(R.id.tv_conn_state);
        tvConnDetail = findViewById(R.id.tv_conn_detail);
        vConnDot = findViewById(R.id.v_conn_dot);

        ImageButton btnSettings = findViewById(R.id.btn_settings);
        statusCard = findViewById(R.id.status_card);

        config = new Config(this);
        CrashHandler.install(this);

        btnSettings.setOnClickListener(v -> showSettingsDialog());
        statusCard.setOnClickListener(v -> toggleServer());

        connListener = (state, detail) -> handler.post(() -> renderConnStatus(state, detail));
        ConnStatus.get().addListener(connListener);
        // Renders the current state right away, so the view does not wait for a listener callback
        // to show anything.
        renderConnStatus(ConnStatus.get().getState(), ConnStatus.get().getDetail());

        logListener = line -> handler.post(() -> appendLog(line));
        LogBus.get().addListener(logListener);
        appendLog("App 已启动，点击「启动」开始");
        // Called after logListener is registered and the start line is logged, so the crash lines
        // follow that start line in the log view.
        reportLastCrash();

        autoStartServer();
        requestNotificationPermissionIfNeeded();
        checkInstallPermission();
        requestLegacyStoragePermissionIfNeeded();
        // Only an intent with the install action triggers the installer; normal launches skip it.
        if (ACTION_INSTALL_UPDATE.equals(getIntent().getAction())) {
            handleInstallUpdateIntent(true);
        }

        // Each tick does file reads under /proc, a database count and an interface scan on the
        // main thread. The account text is only rewritten while running, so after a stop it keeps
        // the last count.
        refresher = () -> {
            boolean running = ServerService.isRunning;
            tvIp.setText("本机 IP: " + getLocalIp());
            tvStatus.setText(running ? "运行中" : "已停止");
            vStatusDot.setBackgroundResource(running ? R.drawable.bg_status_ok : R.drawable.bg_status_stop);
            if (running) tvAccounts.setText("账号 " + countAccounts());

            // 状态卡片：运行时显示波纹动画
            applyWaveEffect(running);

            // 仪表
            updateResourceBars();
            // The runnable reschedules itself, so the chain only ends when onDestroy removes all
            // handler callbacks.
            handler.postDelayed(refresher, 1000);
        };
        handler.post(refresher);
    }

    // 状态卡片波纹：启动后持续到关闭
    private void applyWaveEffect(boolean running) {
        if (running) {
            if (!waveActive) {
                // If the card has not been measured yet its width is 0, and 1080 is passed
                // instead.
                int w = statusCard.getWidth();
                // A 14dp corner radius is converted to pixels; at density 3 that is 42px.
                float radiusPx = 14f * getResources().getDisplayMetrics().density;
                waveDrawable = new WaveDrawable(w > 0 ? w : 1080, radiusPx, 4f);
                statusCard.setBackground(waveDrawable);
                waveActive = true;
            }
            // start is called on every tick while running, not only when the drawable is first
            // installed.
            waveDrawable.start();
        } else {
            // Stopping restores the plain bg_card background and drops the drawable, so the next
            // start builds a fresh one sized to the card's current width.
            if (waveActive) {
                waveDrawable.stop();
                statusCard.setBackgroundResource(R.drawable.bg_card);
                waveDrawable = null;
                waveActive = false;
            }
        }
    }

    // state：2 = 已连接，1 = 重连中，其他 = 未连接
    private void renderConnStatus(int state, String detail) {
        if (state == 2) {
            vConnDot.setBackgroundResource(R.drawable.bg_status_ok);
            tvConnState.setText("已连接");
            tvConnState.setTextColor(getResources().getColor(R.color.run_ok, null));
        } else if (state == 1) {
            vConnDot.setBackgroundResource(R.drawable.bg_status_pending);
            tvConnState.setText("重连中");
            // The reconnecting state reuses the high-memory bar colour as its warning colour.
            tvConnState.setTextColor(getResources().getColor(R.color.bar_mem_high, null));
        } else {
            vConnDot.setBackgroundResource(R.drawable.bg_status_stop);
            tvConnState.setText("未连接");
            tvConnState.setTextColor(getResources().getColor(R.color.text_secondary, null));
        }
        // A null detail clears the text instead of showing the string "null".
        tvConnDetail.setText(detail == null ? "" : detail);
    }

    private void updateResourceBars() {
        // CPU：优先用 /proc/stat 算
        int cpuPct = readCpuUsage();
        // The value is clamped to 0..100 before it drives both the text and the bar width.
        cpuPct = Math.max(0, Math.min(100, cpuPct));
        tvCpu.setText(cpuPct + "%");
        // 只有在系统级 CPU 拿不到时才加本进程后缀，让用户明白这只是进程视角
        if (tvCpuLabel != null) tvCpuLabel.setText(systemCpuAvailable() ? "CPU" : "CPU（本进程）");
        setBarWidth(vCpuBar, cpuPct);
        // A value of 80% or more switches the bar to the high-usage drawable.
        vCpuBar.setBackgroundResource(cpuPct >= 80 ? R.drawable.bg_bar_cpu_high : R.drawable.bg_bar_cpu);

        // 内存：used = total - available
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        long total = mi.totalMem;
        long avail = mi.availMem;
        long used = total - avail;
        // Uses integer percent; e.g. total 8,000,000,000 and avail 2,000,000,000 bytes give used
        // 6,000,000,000 and 6e11/8e9 = 75. The product fits in a long, and a zero total yields 0.
        int memPct = total > 0 ? (int) (used * 100 / total) : 0;
        memPct = Math.max(0, Math.min(100, memPct));
        tvMem.setText(memPct + "%");
        // Converts bytes to MB by truncating division; 8,589,934,592 bytes shows as 8192 MB.
        tvMemDetail.setText("已用 " + (used / 1024 / 1024) + " MB / 共 " + (total / 1024 / 1024) + " MB");
        setBarWidth(vMemBar, memPct);
        vMemBar.setBackgroundResource(memPct >= 80 ? R.drawable.bg_bar_mem_high : R.drawable.bg_bar_mem);
    }

    /** 探测设备是否能读系统级 /proc/stat（结果缓存）。
     *  返回 true 表示 /proc/stat 能读到 "cpu " 汇总行 → 系统级采样可用。 */
    private boolean systemCpuAvailable() {
        if (sysCpuAvailable != null) return sysCpuAvailable;
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/stat"))) {
            String line = br.readLine();
            // The trailing space matches only the aggregate line, not per-core lines such as
            // "cpu0".
            sysCpuAvailable = (line != null && line.startsWith("cpu "));
        } catch (Exception e) {
            sysCpuAvailable = false;
        }
        return sysCpuAvailable;
    }

    /** 按百分比设置条段宽度（相对于父容器宽度）。父容器尚未测量（宽度为 0）时不处理。 */
    private void setBarWidth(View bar, int pct) {
        View parent = (View) bar.getParent();
        // The bar width is a fraction of its parent's width. If the parent has not been laid out,
        // nothing changes and the next tick retries.
        int trackW = parent.getWidth();
        if (trackW <= 0) return;
        // e.g. a 600px track at 37% gives 600*37/100 = 222px, truncated.
        int w = Math.max(0, (trackW * pct / 100));
        ViewGroup.LayoutParams lp = bar.getLayoutParams();
        lp.width = w;
        bar.setLayoutParams(lp);
    }

    /** 读 /proc/stat 汇总 cpu 行。
     *  快照模式：首次调用返 0（无增量），第二次起返真实 CPU。
     *  若 /proc/stat 不可读或解析失败，降级为测本进程 CPU，避免永远显示 0。 */
    private int readCpuUsage() {
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/stat"))) {
            String line = br.readLine();
            // Only IOException or NumberFormatException reach the per-process fallback; a missing
            // or unexpected first line just returns 0.
            if (line == null || !line.startsWith("cpu ")) return 0;
            // 示例：cpu  2255 34 2290 22625 563 0 0 0 0 0
            //       [user] [nice][sys][idle] [iowait][irq][softirq][steal][guest][guest_nice]
            String[] parts = line.trim().split("\\s+");
            long idle = 0, total = 0;
            // Every numeric field after the label is summed into total; fields 4 (idle) and 5
            // (iowait) also go into idle.
            for (int i = 1; i < parts.length; i++) {
                long v = Long.parseLong(parts[i]);
                total += v;
                if (i == 4) idle += v;   // idle
                if (i == 5) idle += v;   // iowait 也算 idle
            }
            // The first successful sample only seeds the previous counters, because usage needs a
            // difference between two snapshots.
            if (prevTotal < 0) { prevIdle = idle; prevTotal = total; return 0; }
            long dTotal = total - prevTotal;
            long dIdle = idle - prevIdle;
            prevIdle = idle; prevTotal = total;
            // Guards the division when the counters have not advanced between ticks.
            if (dTotal <= 0) return 0;
            // e.g. previous total 10000 and idle 8000, now 10400 and 8300: dTotal 400, dIdle 300,
            // so 100*100/400 = 25%.
            return (int) (100 * (dTotal - dIdle) / dTotal);
        } catch (IOException | NumberFormatException e) {
            // /proc/stat 读失败 → 降级，测本进程 CPU，不能让用户看到永远 0
            return readProcessCpuUsage();
        }
    }

    /** 用 /proc/self/stat 的 utime + stime 算本进程 CPU，返回 0-100 百分比。
     *  注意：基于本进程 jiffies，跟 /proc/stat 汇总不直接可比。
     *  算法：jiffies 增量 / 采样间隔墙钟。首次调用返 0。 */
    private int readProcessCpuUsage() {
        long jiffies = readProcSelfJiffies();
        long nowMs = System.currentTimeMillis();
        // A failed read stores -1 as the previous value, so the next successful read re-seeds and
        // returns 0 again rather than diffing against a bad baseline.
        if (jiffies < 0 || prevProcJiffies < 0) {
            prevProcJiffies = jiffies; prevProcMs = nowMs; return 0;
        }
        long dJiffies = jiffies - prevProcJiffies;
        long dMs = nowMs - prevProcMs;
        prevProcJiffies = jiffies; prevProcMs = nowMs;
        // System.currentTimeMillis is wall-clock time, so a clock change can make dMs zero or
        // negative; such samples report 0.
        if (dJiffies < 0 || dMs <= 0) return 0;
        // (dJiffies / PROC_CLK_TCK) 秒 / (dMs / 1000) 秒 * 100% = dJiffies*100*1000 / (dMs*PROC_CLK_TCK)
        long pct = 100L * 1000L * dJiffies / (dMs * PROC_CLK_TCK);
        return (int) Math.max(0L, Math.min(100L, pct));
    }

    /** 读 /proc/self/stat 取 utime + stime（第 14/15 列，跳过进程名后 index 11 / 12）。失败返 -1。 */
    private long readProcSelfJiffies() {
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/self/stat"))) {
            String line = br.readLine();
            if (line == null) return -1;
            // Taking the last ')' keeps a ')' inside the process name from cutting the line early.
            int idx = line.lastIndexOf(')');   // 跳过 "123 (MainThread)" 这段可能含空格的进程名
            if (idx < 0) return -1;
            // idx+2 skips the ") " separator, so arr[0] is the third stat field and the 14th and
            // 15th fields land at 11 and 12.
            String[] arr = line.substring(idx + 2).trim().split("\\s+");
            // 此时 arr[0]=state, arr[1]=ppid, ..., arr[11]=utime, arr[12]=stime
            if (arr.length <= 12) return -1;
            return Long.parseLong(arr[11]) + Long.parseLong(arr[12]);
        } catch (Exception e) {
            return -1;
        }
    }

    private void showSettingsDialog() {
        View v = getLayoutInflater().inflate(R.layout.dialog_settings, null);
        EditText dlgPrefix = v.findViewById(R.id.dlg_et_prefix);
        EditText dlgCloudWs = v.findViewById(R.id.dlg_et_cloud_ws);
        EditText dlgPort = v.findViewById(R.id.dlg_et_port);
        Button dlgBattery = v.findViewById(R.id.dlg_btn_battery);
        Button dlgSave = v.findViewById(R.id.dlg_btn_save);

        dlgPrefix.setText(config.getPrefix());
        dlgCloudWs.setText(config.getCloudWs());
        dlgPort.setText(String.valueOf(config.getPort()));

        // The save handler needs this dialog reference to dismiss it, so the dialog is created
        // before the listeners are attached.
        AlertDialog dialog = new AlertDialog.Builder(this).setView(v).create();
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_card);

        dlgSave.setOnClickListener(x -> {
            String prefix = dlgPrefix.getText().toString();
            String cloudWs = dlgCloudWs.getText().toString();
            int port;
            // Only the port is validated. A non-numeric port aborts the whole save, while prefix
            // and cloud address are stored as typed, including empty text.
            try { port = Integer.parseInt(dlgPort.getText().toString()); }
            catch (NumberFormatException e) { Toast.makeText(this, "端口非法", Toast.LENGTH_SHORT).show(); return; }
            config.setPrefix(prefix);
            config.setCloudWs(cloudWs);
            config.setPort(port);
            // The running service is not restarted here; the toast tells the user the change
            // applies after a restart.
            Toast.makeText(this, "已保存（重启服务生效）", Toast.LENGTH_SHORT).show();
            // The log echoes the values read back from config rather than the raw dialog text.
            LogBus.get().log("配置已保存: 前缀=[" + config.getPrefix() + "] 云=[" + config.getCloudWs() + "] 端口=" + config.getPort());
            dialog.dismiss();
        });

        // 电池优化：直接发系统请求，Toast 给明确反馈
        dlgBattery.setOnClickListener(x -> requestBatteryIgnore());

        dialog.show();
    }

    private void autoStartServer() {
        // Unlike startServer, this skips sending START when the service already reports running.
        if (ServerService.isRunning) return;
        Intent s = new Intent(this, ServerService.class);
        s.setAction("com.alneria.START");
        // From Android O, starting a service while the app may be in the background must use
        // startForegroundService, and the service must then enter the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(s); else startService(s);
    }

    private void toggleServer() {
        if (ServerService.isRunning) stopServer(); else startServer();
    }

    private void startServer() {
        Intent s = new Intent(this, ServerService.class);
        s.setAction("com.alneria.START");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(s); else startService(s);
    }

    private void stopServer() {
        Intent s = new Intent(this, ServerService.class);
        s.setAction("com.alneria.STOP");
        // Stopping is sent as a command carrying the STOP action instead of a stopService call;
        // toggleServer chooses this path from ServerService.isRunning.
        startService(s);
    }

    private void requestBatteryIgnore() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // If the app is already exempt, only a confirming toast is shown.
        if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {
            try {
                Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                i.setData(Uri.parse("package:" + getPackageName()));
                startActivity(i);
            } catch (Exception e) {
                // The catch covers devices where no activity handles the request intent.
                Toast.makeText(this, "请手动到设置里允许", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "已忽略电池优化", Toast.LENGTH_SHORT).show();
        }
    }

    private void requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS became a runtime permission in API 33 (TIRAMISU), so earlier versions
        // return at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, REQ_NOTIF);
        }
    }

    private void checkInstallPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;   // Android 8.0 以下无需单独授权
        PackageManager pm = getPackageManager();
        // When install permission is already granted, it is only logged and no dialog appears.
        if (pm.canRequestPackageInstalls()) {
            appendLog("«安装未知应用» 已授权，未 root 自动更新可免确认直装");
            return;
        }
        // 没授权，弹窗引导用户去设置开启
        new AlertDialog.Builder(this)
                .setTitle("需要安装应用权限")
                .setMessage("自动更新需要「安装未知应用」权限。\n\n" +
                            "点「去开启」→ 找到并打开「允许安装未知应用」开关即可，之后所有版本会自动安装。")
                .setPositiveButton("去开启", (d, w) -> {
                    try {
                        Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + getPackageName()));
                        startActivity(i);
                    } catch (Exception e) {
                        Toast.makeText(this, "请在系统设置里搜索「安装未知应用」手动开启", Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton("暂不", null)
                .show();
    }

    private void requestLegacyStoragePermissionIfNeeded() {
        // Only API 28 (P) and below ask for legacy external storage access.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) return;
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, REQ_STORAGE);
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_STORAGE) {
            // Only the first result, WRITE_EXTERNAL_STORAGE, decides which message is logged.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                appendLog("存储权限已授予，老设备可写公共 Download 目录");
            } else {
                appendLog("存储权限未授予，Android 9 及以下设备更新包只能落在私有目录");
            }
        }
    }

    private void handleInstallUpdateIntent(boolean showToast) {
        String path = getIntent().getStringExtra(EXTRA_APK_PATH);
        // A missing or empty path falls back to AppUpdater's pending APK; either source may yield
        // nothing, which the next check catches.
        File apk = (path == null || path.isEmpty()) ? AppUpdater.pendingApk(this) : new File(path);
        if (apk == null || !apk.exists()) {
            if (showToast) Toast.makeText(this, "未找到已下载的更新包，联网后会自动重新下载", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The authority packageName + ".provider" must match the FileProvider declared for the
            // app, or getUriForFile throws and the settings fallback runs.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", apk);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            // The read grant lets the installer open the content URI, which it could not read
            // otherwise.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (Exception e) {
            // On any failure to launch the installer, the unknown-sources settings screen is
            // opened; if that also fails, a toast gives manual install guidance.
            try {
                Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName()));
                startActivity(i);
            } catch (Exception e2) {
                Toast.makeText(this, "请到 Download 目录手动安装 com.alneria.update.apk", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The helper is closed by try-with-resources; -1 is displayed when counting throws.
     */
    private int countAccounts() { try (DbHelper db = new DbHelper(this)) { return db.accountCount(); } catch (Exception e) { return -1; } }

    private void reportLastCrash() {
        File f = CrashHandler.lastCrashFile(this);
        // A missing or empty crash file adds nothing to the log, not even the banner lines.
        if (f == null || !f.exists() || f.length() == 0) return;
        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
            appendLog("======== 上次崩溃日志 ========");
            String line; int n = 0;
            while ((line = br.readLine()) != null && n++ < 80) appendLog(line);
            appendLog("======== 崩溃日志结束 ========");
        } catch (Exception ignored) {}
    }

    private void appendLog(String line) {
        tvLog.append(line + "\n");
        String all = tvLog.getText().toString();
        // Past 20000 characters only the last 15000 are kept; e.g. 20050 characters keeps from
        // index 5050. The gap between the two limits means trimming happens occasionally, not on
        // every append.
        if (all.length() > 20000) tvLog.setText(all.substring(all.length() - 15000));
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Removes the pending refresher and any posted listener lambdas, so none of them touches
        // views after destruction.
        handler.removeCallbacksAndMessages(null);
        if (connListener != null) ConnStatus.get().removeListener(connListener);
        if (logListener != null) LogBus.get().removeListener(logListener);
    }

    private String getLocalIp() {
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                // Interfaces that are down or loopback are skipped; the first IPv4 address found,
                // in enumeration order, is returned.
                if (!ni.isUp() || ni.isLoopback()) continue;
                Enumeration<InetAddress> addrs = ni.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) return a.getHostAddress();
                }
            }
        } catch (SocketException ignored) {}
        // Shown when no address qualifies or enumeration throws SocketException.
        return "未知";
    }
}
