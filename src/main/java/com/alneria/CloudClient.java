/*
 * Keeps one WebSocket open to the cloud address from Config and routes every incoming JSON message
 * to local database writes, file syncs or phone commands. start() must run first: it builds the
 * HTTP client and the single-thread full-sync executor, opens the first connection and starts a
 * 5-second loop that, while connected, flushes the local outbox and sends a ping. The connected
 * and connecting flags, the current ws socket and the main-thread handler are shared by the OkHttp
 * listener threads, the report loop and the reconnect timer. A close or failure schedules one
 * reconnect 3 seconds later, and stop() clears running first so that no new attempt follows.
 * Commands are answered with ack messages over the same socket, and app_cmd commands are forwarded
 * to phones through ClientWsServer or a short-lived socket.
 */
package com.alneria;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 长连接 WebSocket 客户端。
 *
 * <p>一条连接承办：注册、心跳、账号命令下发、本地改动上报、
 * 脚本 / 模型 / APK 版本同步。</p>
 */
public class CloudClient {

    private static final String TAG = "AlneRia.WS";

    private final Config config;
    private final DbHelper db;
    private final ScriptSync scriptSync;
    private final ModelSync modelSync;
    private final AppUpdater appUpdater;
    /**
     * May be null; dispatchAppCmd checks it before every use and otherwise falls back to the
     * direct ip path.
     */
    private final ClientWsServer clientWs;

    /**
     * True only from onOpen until onClosed, onFailure or stop(); it gates the report loop,
     * flushOutbox and the reconnect runnable.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Set by compareAndSet in connectOnce, so at most one newWebSocket attempt is in flight; every
     * exit path of an attempt resets it to false.
     */
    private final AtomicBoolean connecting = new AtomicBoolean(false);
    /**
     * The reconnect timer is posted here; stop() removes all of its callbacks, so a pending
     * reconnect cannot fire after stopping.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Single thread, so full_sync batches are written in the order they arrive; that is what lets
     * a clear=1 first batch empty the table before later batches insert.
     */
    private ExecutorService syncExecutor;

    /**
     * Built in start(); stop() shuts down its dispatcher pool, which is why start() builds a fresh
     * one rather than reusing it.
     */
    private OkHttpClient client;
    /**
     * Replaced on every connectOnce; every send in this class goes to whatever socket is current
     * and is skipped while it is null.
     */
    private WebSocket ws;
    /**
     * Volatile because the report thread reads it on its own thread to decide when to leave its
     * loop.
     */
    private volatile boolean running = false;

    private Thread reportThread;

    /**
     * Only the AppUpdater keeps the Context; the other collaborators are passed in and shared.
     */
    public CloudClient(Context ctx, Config config, DbHelper db,
                       ScriptSync scriptSync, ModelSync modelSync,
                       ClientWsServer clientWs) {
        this.config = config;
        this.db = db;
        this.scriptSync = scriptSync;
        this.modelSync = modelSync;
        this.clientWs = clientWs;
        this.appUpdater = new AppUpdater(ctx, config);
    }

    public boolean isConnected() {
        return connected.get();
    }

    /**
     * Returns at once if already running, so a second call does not start a second report thread
     * or connection.
     */
    public void start() {
        if (running) return;
        running = true;
        // Daemon thread so that pending sync work does not keep the process alive.
        syncExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "ws-fullsync");
            t.setDaemon(true);
            return t;
        });
        // An interval of 0 turns off OkHttp's own ping frames; liveness is carried instead by the
        // JSON ping that the report loop sends.
        client = new OkHttpClient.Builder()
                .pingInterval(0, TimeUnit.MILLISECONDS)
                .build();
        // Only the first attempt is made here; all later attempts come from scheduleReconnect.
        connectOnce();

        // 上报 + 保活定时器（每 5 秒轮询本地 outbox；连接时才发）
        reportThread = new Thread(() -> {
            // The loop re-reads running each pass, so after stop() it ends within about one
            // 5-second sleep.
            while (running) {
                try {
                    if (connected.get()) {
                        // The outbox is flushed before the ping, so queued changes go out ahead of
                        // the heartbeat on each tick.
                        flushOutbox();
                        sendPing();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "flush", e);
                }
                // An interrupt only cuts the sleep short; the loop itself ends only when running
                // turns false.
                try { Thread.sleep(5000); } catch (InterruptedException ignored) { }
            }
        }, "ws-report");
        reportThread.setDaemon(true);
        reportThread.start();
    }

    public void stop() {
        // Clearing running first makes the onClosed or onFailure callback raised by the close
        // below return early in scheduleReconnect instead of queueing a new attempt.
        running = false;
        connected.set(false);
        connecting.set(false);
        ConnStatus.get().set(0, "服务已停止");
        mainHandler.removeCallbacksAndMessages(null);
        // shutdownNow drops any full_sync batches still queued and interrupts the one being
        // written.
        if (syncExecutor != null) syncExecutor.shutdownNow();
        try {
            // Code 1000 is the normal-closure code of the WebSocket protocol.
            if (ws != null) ws.close(1000, "app stop");
        } catch (Exception ignored) { }
        try {
            if (client != null) client.dispatcher().executorService().shutdownNow();
        } catch (Exception ignored) { }
    }

    /**
     * Returns silently unless the client is running, not yet connected and no other attempt is in
     * progress; these three checks make repeated calls harmless.
     */
    private void connectOnce() {
        if (!running) return;
        if (connected.get()) return;
        if (!connecting.compareAndSet(false, true)) return;

        final String url = config.getCloudWs();
        // With no address the flag is reset and no retry is scheduled, so nothing further is
        // attempted until the service is restarted.
        if (url == null || url.isEmpty()) {
            connecting.set(false);
            LogBus.get().log("未配置云地址，跳过连接");
            ConnStatus.get().set(0, "未配置云地址");
            return;
        }

        // Status levels used across this class: 0 for down or stopped, 1 for connecting or waiting
        // to reconnect, 2 for connected.
        ConnStatus.get().set(1, "正在连接 " + url);

        Request request = new Request.Builder().url(url).build();
        // Listener callbacks run on OkHttp's threads, not the main thread, so handleMessage and
        // the sends it makes run there too.
        ws = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // Marked connected before the register frame is built, so the report loop may
                // already flush and ping on this socket.
                connected.set(true);
                connecting.set(false);
                ConnStatus.get().set(2, url);
                try {
                    // May be an empty string when no usable interface is found; it is still sent
                    // and passed on as it is.
                    String localIp = getLocalIp();
                    JSONObject reg = new JSONObject();
                    reg.put("type", "register");
                    reg.put("prefix", config.getPrefix());
                    reg.put("device_id", config.getDeviceId());
                    reg.put("local_ip", localIp);
                    webSocket.send(reg.toString());
                    // The script sync's address is refreshed with the same IP just reported;
                    // sendPing repeats this on every tick so that a changed IP is picked up.
                    scriptSync.refreshUrlWithIp(localIp);
                } catch (Exception e) {
                    Log.e(TAG, "register", e);
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                handleMessage(text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                // Binary frames are decoded as UTF-8 and handled exactly like text frames.
                handleMessage(bytes.utf8());
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                connected.set(false);
                connecting.set(false);
                ConnStatus.get().set(0, "连接关闭: " + reason);
                // Both closing paths reset the two flags before scheduling, so connectOnce's
                // guards let the next attempt through.
                scheduleReconnect();
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                connected.set(false);
                connecting.set(false);
                ConnStatus.get().set(0,
                        "连接断开: " + (t != null ? t.getMessage() : "unknown"));
                scheduleReconnect();
            }
        });
    }

    /**
     * A single shared instance, so removeCallbacks in scheduleReconnect can find and drop an
     * earlier posting.
     */
    private final Runnable reconnectRunnable = new Runnable() {
        @Override public void run() {
            // State is checked again when the timer fires, because stop() or another connection
            // may have happened during the 3-second wait.
            if (running && !connected.get()) connectOnce();
        }
    };

    private void scheduleReconnect() {
        if (!running) return;
        ConnStatus.get().set(1, "3 秒后重连…");
        // Removing before posting means a close and a failure reported for the same socket leave
        // only one pending reconnect.
        mainHandler.removeCallbacks(reconnectRunnable);
        mainHandler.postDelayed(reconnectRunnable, 3000);
    }

    /**
     * Parses one JSON message and dispatches on its type; a parse error or any exception not
     * caught inside a case ends up in the catch at the bottom and is only logged, and unknown
     * types are ignored.
     */
    private void handleMessage(String text) {
        try {
            JSONObject msg = new JSONObject(text);
            // A missing type becomes the empty string and falls to the default case.
            String type = msg.optString("type", "");
            Log.d(TAG, "收到消息 type=" + type + " len=" + text.length());

            switch (type) {
                // Registration replies and heartbeat replies carry the same version fields, so
                // both are checked here; with a 5-second ping, these checks run on every heartbeat
                // reply.
                case "registered":
                case "pong":
                    // 顺便把脚本版本传下来，检测是否有变
                    String cloudVer = msg.optString("script_version", "");
                    // The script version is compared as a string with the local one; an empty
                    // cloud value means no check.
                    if (!cloudVer.isEmpty() && !cloudVer.equals(scriptSync.localVersion())) {
                        new Thread(() -> scriptSync.syncIfChanged(cloudVer), "script-sync").start();
                    }
                    // APK 版本检查：pong/registered 都可能带 apk_version_code
                    int cloudApkVer = msg.optInt("apk_version_code", 0);
                    // optInt yields 0 when the field is absent or not a number, so only a positive
                    // value starts the update check; the comparison itself happens inside
                    // AppUpdater.
                    if (cloudApkVer > 0) {
                        new Thread(() -> appUpdater.checkAndUpdate(cloudApkVer), "apk-update").start();
                    }
                    // 模型版本检查：OCR + YOLO 独立版本号独立比较
                    int ocrVer = msg.optInt("ocr_model_version", 0);
                    // Every model kind is compared separately inside modelSync, and each positive
                    // value gets its own new thread, so one message can start several syncs at
                    // once.
                    if (ocrVer > 0) {
                        new Thread(() -> modelSync.syncIfChanged("ocr", ocrVer), "model-ocr").start();
                    }
                    int yoloVer = msg.optInt("yolo_model_version", 0);
                    if (yoloVer > 0) {
                        new Thread(() -> modelSync.syncIfChanged("yolo", yoloVer), "model-yolo").start();
                    }
                    // 应用模型版本
                    int appVer = msg.optInt("client_app_version", 0);
                    if (appVer > 0) {
                        new Thread(() -> modelSync.syncIfChanged("app", appVer), "model-app").start();
                    }
                    // jiang 模型版本
                    int jiangVer = msg.optInt("jiang_model_version", 0);
                    if (jiangVer > 0) {
                        new Thread(() -> modelSync.syncIfChanged("jiang", jiangVer), "model-jiang").start();
                    }
                    // 字库模型版本
                    int fontVer = msg.optInt("font_model_version", 0);
                    if (fontVer > 0) {
                        new Thread(() -> modelSync.syncIfChanged("font", fontVer), "model-font").start();
                    }
                    break;

                case "cmd": {
                    // A missing action is treated as upsert.
                    String action = msg.optString("action", "upsert");

                    // app_cmd：不要求 id，另起线程分发
                    if ("app_cmd".equals(action)) {
                        final String appIp = msg.optString("ip", "");
                        final String appCmd = msg.optString("cmd", "");
                        final String appCmdId = msg.optString("cmd_id", "");
                        final String appGuid = msg.optString("guid", "");
                        // Handled on a separate thread because dispatchAppCmd can block for up to
                        // 8 seconds waiting on a phone, which would otherwise hold up this
                        // listener thread.
                        new Thread(() -> {
                            try {
                                dispatchAppCmd(appCmdId, appGuid, appIp, appCmd, msg);
                            } catch (Throwable t) {
                                Log.e(TAG, "app_cmd 分发线程异常", t);
                                LogBus.get().log("app_cmd 分发线程异常: " + t);
                            }
                        }, "app-cmd-dispatch").start();
                        break;
                    }

                    // by_zh：按 (区(zh), field, value) 批量合并命令
                    if ("by_zh".equals(action)) {
                        String cmdId = msg.optString("cmd_id", "");
                        // The guid field serves as a fallback area key; a zh value inside data
                        // takes precedence at the next step.
                        String zh = msg.optString("guid", "");
                        boolean ok = true;
                        String err = "";
                        try {
                            String data = msg.optString("data", "");
                            // Missing data, unparsable data or an empty zh or field all throw here
                            // and turn into a failure ack below.
                            if (data.isEmpty()) throw new RuntimeException("by_zh 命令缺 data");
                            JSONObject d = new JSONObject(data);
                            zh = d.optString("zh", zh);
                            String field = d.optString("field", "");
                            String value = d.optString("value", "");
                            if (zh.isEmpty() || field.isEmpty()) {
                                throw new RuntimeException("by_zh 命令缺 zh/field");
                            }
                            // The number of rows hit is only logged; no outbox entry is queued for
                            // this change.
                            int hit = db.updateByZh(zh, field, value);
                            LogBus.get().log("by_zh 批量合并: zh=" + zh + " " + field + "=" + value
                                    + " 命中 " + hit + " 行（不回报）");
                        } catch (Exception e) {
                            ok = false;
                            err = e.getMessage() == null ? e.toString() : e.getMessage();
                            LogBus.get().log("by_zh 执行失败: " + err);
                        }
                        // The ack always uses id 0 and carries the area key in the guid slot, for
                        // both success and failure.
                        sendAck(0L, zh, action, cmdId, ok, err, "");
                        break;
                    }

                    // by_quid：按 quid 清单批量合并命令
                    if ("by_quid".equals(action)) {
                        String cmdId = msg.optString("cmd_id", "");
                        // Default target value used when data gives none; it is also what goes in
                        // the ack if parsing fails first.
                        String setValue = "备战区";
                        boolean ok = true;
                        String err = "";
                        try {
                            String data = msg.optString("data", "");
                            if (data.isEmpty()) throw new RuntimeException("by_quid 命令缺 data");
                            JSONObject d = new JSONObject(data);
                            JSONArray quids = d.optJSONArray("quids");
                            // A missing or empty quid list is rejected instead of being run as a
                            // no-op.
                            if (quids == null || quids.length() == 0) {
                                throw new RuntimeException("by_quid 命令缺 quids 清单");
                            }
                            setValue = d.optString("value", setValue);
                            int hit = db.updateByQuid(quids, setValue);
                            LogBus.get().log("by_quid 批量合并: quids=" + quids.length()
                                    + " 个 value=" + setValue + " 命中 " + hit + " 行（不回报）");
                        } catch (Exception e) {
                            ok = false;
                            err = e.getMessage() == null ? e.toString() : e.getMessage();
                            LogBus.get().log("by_quid 执行失败: " + err);
                        }
                        // Here the guid slot of the ack carries the value that was set, not a
                        // device id.
                        sendAck(0L, setValue, action, cmdId, ok, err, "");
                        break;
                    }

                    // The remaining actions need a numeric id; a missing one reads as -1, and the
                    // command is dropped with no ack.
                    long id = msg.optLong("id", -1);
                    String guid = msg.optString("guid", "");
                    // 命令可能带 old_guid：执行失败时随 ack 回传
                    String oldGuid = msg.optString("old_guid", "");
                    if (id < 0) {
                        LogBus.get().log("收到无 id 的命令，忽略");
                        break;
                    }
                    boolean ok = true;
                    String err = "";
                    try {
                        // delete also queues a delete report for the cloud, while del_local
                        // changes only the local table.
                        if ("delete".equals(action)) {
                            // 删除：本地删 + 入上报队列
                            db.deleteAccount(id);
                            // Null data is queued for a delete; flushOutbox leaves the data field
                            // out of the report in that case.
                            db.enqueueReport("delete", id, guid, null);
                            LogBus.get().log("云命令删除: id=" + id + "（已入上报队列）");
                        } else if ("del_local".equals(action)) {
                            // 仅本地删除：不入上报队列
                            db.deleteAccount(id);
                            LogBus.get().log("云命令本地删除(不回报): id=" + id);
                        } else {
                            // 其余动作：add 直接写库，其他一律按 upsert 处理
                            String data = msg.optString("data", "");
                            if (data.isEmpty()) {
                                throw new RuntimeException(("add".equals(action) ? "add" : "upsert") + " 命令缺 data");
                            }
                            JSONObject d = new JSONObject(data);
                            // When the message carries no guid, the one inside data is used, and
                            // the ack below reports that value.
                            if (guid.isEmpty()) guid = d.optString("guid", "");
                            if ("add".equals(action)) {
                                // 新增：直接写库
                                db.upsertAccount(id, guid, data);
                                LogBus.get().log("云命令新增: id=" + id + " guid=" + guid + "（不回报）");
                            } else {
                                // 更新：与本地数据合并后写库，再入上报队列
                                String merged = db.mergeAccount(id, guid, data);
                                if (merged == null) {
                                    merged = data;  // 无合并结果时直接用云端数据
                                }
                                db.enqueueReport("upsert", id, guid, merged);
                                LogBus.get().log("云命令更新: id=" + id + " guid=" + guid + "（已合并并入上报队列）");
                            }
                        }
                    } catch (Exception e) {
                        ok = false;
                        err = e.getMessage() == null ? e.toString() : e.getMessage();
                        LogBus.get().log("命令执行失败: action=" + action + " id=" + id + " err=" + err);
                    }
                    // One ack per command, sent after the work whether it succeeded or not; the
                    // cmd_id is read again from the message.
                    sendAck(id, guid, action, msg.optString("cmd_id", ""), ok, err, oldGuid);
                    break;
                }

                // Each listed seq is one that flushOutbox sent; acking it lets the database drop
                // that outbox entry, and a non-numeric entry reads as -1 and is skipped.
                case "report_ack": {
                    JSONArray seqs = msg.optJSONArray("seqs");
                    if (seqs != null) {
                        for (int i = 0; i < seqs.length(); i++) {
                            long seq = seqs.optLong(i, -1);
                            if (seq >= 0) db.ackReport(seq);
                        }
                    }
                    break;
                }

                case "full_sync": {
                    // 云端全量同步，兼容两种格式：
                    // 1) 单包：{accounts:[...]}
                    // 2) 分批：{accounts:[...], batch:N, total:M, clear:1, prefix:"...", sync_guid:"..."}
                    JSONArray arr = msg.optJSONArray("accounts");
                    if (arr == null) {
                        Log.w(TAG, "full_sync 无 accounts，返回");
                        break;
                    }
                    // 入队前先把本批数据转成字符串，写库线程只使用这份拷贝
                    final String arrStr = arr.toString();
                    final int arrLen = arr.length();
                    // batch is zero-based and total defaults to 1, so a single packet with neither
                    // field counts as batch 1 of 1 and is also the last.
                    final int batch = msg.optInt("batch", 0);
                    final int total = msg.optInt("total", 1);
                    // Only the value 1 means clear; absent or any other value keeps existing rows.
                    final boolean clear = msg.optInt("clear", 0) == 1;
                    final String syncPrefix = msg.optString("prefix", "");
                    final String syncGuid = msg.optString("sync_guid", "");
                    final String cmdId = msg.optString("cmd_id", "");
                    Log.i(TAG, "full_sync 入队 batch=" + (batch + 1) + "/" + total
                            + " 条数=" + arrLen + (clear ? " (首批清空)" : ""));
                    // 在串行 IO 线程里执行写库，避免阻塞消息线程
                    syncExecutor.execute(() -> {
                        long t0 = System.currentTimeMillis();
                        try {
                            // 首批(clear=1)：先按单设备或前缀清空，再写入本批
                            if (clear) {
                                // A non-empty sync_guid narrows both the clear and the final count
                                // to one device; otherwise the prefix decides the scope.
                                if (!syncGuid.isEmpty()) {
                                    db.clearAccountsByGuid(syncGuid);
                                    Log.i(TAG, "full_sync 清空单设备 guid=" + syncGuid);
                                } else {
                                    db.clearAccountsByPrefix(syncPrefix);
                                    Log.i(TAG, "full_sync 首批清空前缀=" + syncPrefix);
                                }
                            }
                            db.upsertAccountsBatch(arrStr);
                            long cost = System.currentTimeMillis() - t0;
                            Log.i(TAG, "full_sync 写完 batch=" + (batch + 1) + "/" + total
                                    + " 耗时=" + cost + "ms");
                            LogBus.get().log("全量同步 批次 " + (batch + 1) + "/" + total
                                    + ": " + arrLen + " 条");
                            // 最后一批：统计本地条数并回报
                            if (batch + 1 >= total) {
                                int actual;
                                if (syncGuid.isEmpty()) {
                                    actual = db.countAccountsByPrefix(syncPrefix);
                                } else {
                                    actual = db.countAccountsByGuid(syncGuid);
                                }
                                LogBus.get().log("全量同步全部完成，本地条数=" + actual);
                                sendSyncAck(cmdId, true, "", actual);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "full_sync 写库失败 batch=" + (batch + 1), e);
                            LogBus.get().log("全量同步批次写库失败: " + e.getMessage());
                            // A failure in an earlier batch is only logged; only a failure in the
                            // last batch sends a failure ack, with count -1.
                            if (batch + 1 >= total) {
                                sendSyncAck(cmdId, false,
                                        e.getMessage() == null ? e.toString() : e.getMessage(), -1);
                            }
                        }
                    });
                    break;
                }

                // Unlike full_sync this write runs directly on the listener thread; if it throws,
                // the outer catch logs the error and no ack is sent.
                case "device_sync": {
                    // 设备表批量同步
                    JSONArray arr = msg.optJSONArray("devices");
                    if (arr == null) {
                        Log.w(TAG, "device_sync 无 devices，返回");
                        break;
                    }
                    long t0 = System.currentTimeMillis();
                    db.upsertDevicesBatch(arr.toString());
                    Log.i(TAG, "device_sync 写完 条数=" + arr.length()
                            + " 耗时=" + (System.currentTimeMillis() - t0) + "ms");
                    LogBus.get().log("设备同步: " + arr.length() + " 条");
                    // The ack uses id -1 and the guid __all__ and always reports success once the
                    // write returns.
                    sendAck(-1L, "__all__", "device_sync", msg.optString("cmd_id", ""), true, "", "");
                    break;
                }

                case "wujiang_sync": {
                    // 武将大全批量同步
                    JSONArray arr = msg.optJSONArray("wujiang");
                    if (arr == null) {
                        Log.w(TAG, "wujiang_sync 无 wujiang，返回");
                        break;
                    }
                    long t0 = System.currentTimeMillis();
                    // Same pattern as device_sync: written on the listener thread, acked as
                    // success only if the write does not throw.
                    db.upsertWujiangBatch(arr.toString());
                    Log.i(TAG, "wujiang_sync 写完 条数=" + arr.length()
                            + " 耗时=" + (System.currentTimeMillis() - t0) + "ms");
                    LogBus.get().log("武将大全同步: " + arr.length() + " 条");
                    sendAck(-1L, "__all__", "wujiang_sync", msg.optString("cmd_id", ""), true, "", "");
                    break;
                }

                case "device_delete": {
                    // 设备删除命令：本地删除
                    long did = msg.optLong("id", -1);
                    String jhm = msg.optString("jihuoma", "");
                    if (did >= 0) {
                        db.deleteDevice(did, jhm);
                    }
                    LogBus.get().log("云命令删除设备: id=" + did + " jihuoma=" + jhm);
                    // The ack is sent with success even when the id was missing and nothing was
                    // deleted.
                    sendAck(did, jhm, "device_delete", msg.optString("cmd_id", ""), true, "", "");
                    break;
                }

                default:
                    break;
            }
        } catch (Exception e) {
            // Catches parse errors and any failure not handled inside a case; nothing is sent back
            // for these.
            LogBus.get().log("消息处理错误: " + e.getMessage());
        }
    }

    /** 回传全量同步结果 ack（含本地条数） */
    private void sendSyncAck(String cmdId, boolean ok, String err, int actualCount) {
        // count is the local row count on success and -1 on failure; err is added only for
        // failures.
        try {
            JSONObject ack = new JSONObject();
            ack.put("type", "ack");
            ack.put("cmd_id", cmdId);
            ack.put("action", "full_sync");
            ack.put("ok", ok);
            ack.put("count", actualCount);
            if (!ok) ack.put("err", err);
            // Sent on the current socket; if it is null or the send fails, the ack is not stored
            // or retried.
            if (ws != null) ws.send(ack.toString());
        } catch (Exception ignored) { }
    }

    /**
     * Builds the common ack frame; callers use id -1 with guid __all__ for table and app commands,
     * id 0 for batch merges, and the real account id otherwise.
     */
    private void sendAck(long id, String guid, String action, String cmdId,
                         boolean ok, String err, String oldGuid) {
        try {
            JSONObject ack = new JSONObject();
            ack.put("type", "ack");
            ack.put("id", id);
            ack.put("guid", guid);
            ack.put("action", action);
            ack.put("cmd_id", cmdId);
            ack.put("device_id", config.getDeviceId());
            ack.put("ok", ok);
            // err, and old_guid when present, are added only to failure acks.
            if (!ok) {
                ack.put("err", err);
                // 失败时附带旧 guid
                if (oldGuid != null && !oldGuid.isEmpty()) {
                    ack.put("old_guid", oldGuid);
                }
            }
            if (ws != null) ws.send(ack.toString());
        } catch (Exception ignored) { }
    }

    /**
     * 优先长连接，失败再用临时 WS 兜底。
     *
     * <p>长连接复用 {@link ClientWsServer} 上已注册的客户端连接。</p>
     */
    private void dispatchAppCmd(String cmdId, String guid, String ip, String cmd, JSONObject msg) {
        // 广播：guid=__broadcast__ 或空 → 用长连接发给所有已上线手机
        boolean isBroadcast = (guid == null || guid.isEmpty() || "__broadcast__".equals(guid));
        // With no target guid and a client server present, the command goes to every connected
        // phone; the ack reports success even when the send count is zero, and with no server a
        // broadcast falls through to the ip path below.
        if (isBroadcast && clientWs != null) {
            try {
                JSONObject payload = new JSONObject();
                payload.put("cmd", cmd);
                // isNull is true both for an absent key and for a JSON null, so name and code are
                // copied only when given.
                if (!msg.isNull("name")) payload.put("name", msg.optString("name", ""));
                if (!msg.isNull("code")) payload.put("code", msg.optString("code", ""));
                payload.put("cmd_id", cmdId);
                int sent = clientWs.broadcastToAll(payload.toString());
                LogBus.get().log("app_cmd 广播: cmd=" + cmd + " sent=" + sent);
                sendAck(-1, "__all__", "app_cmd", cmdId, true, "", "");
            } catch (Exception e) {
                Log.e(TAG, "app_cmd 广播组装失败: " + e.getMessage());
                sendAck(-1, "__all__", "app_cmd", cmdId, false, e.getMessage(), "");
            }
            return;
        }
        // Set only when the long-link send succeeds; otherwise control reaches the
        // temporary-socket path below.
        boolean viaLongLink = false;
        try {
            // 组装长连接 payload
            JSONObject payload = new JSONObject();
            payload.put("cmd", cmd);
            if (!msg.isNull("name")) payload.put("name", msg.optString("name", ""));
            if (!msg.isNull("code")) payload.put("code", msg.optString("code", ""));
            payload.put("cmd_id", cmdId);

            // The existing phone connection is used only when that guid is online; a false result
            // from sendToGuid falls back to a temporary connection.
            if (clientWs != null && guid != null && !guid.isEmpty() && clientWs.isOnline(guid)) {
                viaLongLink = clientWs.sendToGuid(guid, payload.toString());
                if (viaLongLink) {
                    LogBus.get().log("app_cmd 长连接直发: " + guid + " cmd=" + cmd);
                    sendAck(-1, "__all__", "app_cmd", cmdId, true, "", "");
                    return;
                }
                LogBus.get().log("app_cmd 长连接发送失败，回退临时连: " + guid);
            }
        } catch (Exception e) {
            Log.e(TAG, "组装 app_cmd 长连接消息失败: " + e.getMessage());
        }

        boolean ok = false;
        String err = "";
        try {
            // The fallback needs an address; without one the command fails and a failure ack is
            // sent.
            if (ip == null || ip.isEmpty()) throw new RuntimeException("命令缺 ip");
            String host = ip.contains(":") ? ip : ip + ":9527";
            String url = "ws://" + host;

            // A separate client with 8-second connect and read timeouts is built for each command
            // and shut down after the wait.
            OkHttpClient cli = new OkHttpClient.Builder()
                    .connectTimeout(8, TimeUnit.SECONDS)
                    .readTimeout(8, TimeUnit.SECONDS)
                    .build();

            // This payload carries no cmd_id, unlike the long-link payload above.
            final JSONObject payload = new JSONObject();
            payload.put("cmd", cmd);
            if (!msg.isNull("name")) payload.put("name", msg.optString("name", ""));
            if (!msg.isNull("code")) payload.put("code", msg.optString("code", ""));

            // One-element arrays let the listener callbacks set results from OkHttp's thread, with
            // lock guarding them and waking the waiting thread.
            final boolean[] done = {false};
            final String[] failure = {null};
            final Object lock = new Object();
            Request r = new Request.Builder().url(url).build();
            WebSocket tmp = cli.newWebSocket(r, new WebSocketListener() {
                @Override public void onOpen(WebSocket w, Response resp) {
                    w.send(payload.toString());
                    // stop/restart/reboot 不等回复，发出即视为完成
                    if ("stop".equals(cmd) || "restart".equals(cmd) || "reboot".equals(cmd)) {
                        synchronized (lock) { done[0] = true; lock.notifyAll(); }
                        w.close(1000, "ok");
                    }
                }
                // Any reply, text or binary, counts as success; its content is not inspected.
                @Override public void onMessage(WebSocket w, String text) {
                    // 收到消息也视为完成
                    synchronized (lock) { done[0] = true; lock.notifyAll(); }
                    w.close(1000, "ok");
                }
                @Override public void onMessage(WebSocket w, ByteString bytes) {
                    synchronized (lock) { done[0] = true; lock.notifyAll(); }
                    w.close(1000, "ok");
                }
                @Override public void onFailure(WebSocket w, Throwable t, Response resp) {
                    // A failure also ends the wait, and its text becomes the failure reason.
                    synchronized (lock) { done[0] = true; failure[0] = t.toString(); lock.notifyAll(); }
                }
            });
            String fail;
            // 等待完成，最多 8 秒
            synchronized (lock) {
                long deadline = System.currentTimeMillis() + 8000;
                while (!done[0] && System.currentTimeMillis() < deadline) {
                    try { lock.wait(500); } catch (InterruptedException ignored) {}
                }
                fail = done[0] ? failure[0] : "8 秒内无回复";
            }
            // The per-call client's threads end once its socket is closed.
            cli.dispatcher().executorService().shutdown();
            if (fail != null) {
                // On a failure or timeout the temporary socket is cancelled before the error
                // becomes a failure ack.
                tmp.cancel();
                throw new RuntimeException(fail);
            }
            ok = true;
        } catch (Exception e) {
            ok = false;
            err = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        LogBus.get().log("app_cmd 分发: " + ip + " cmd=" + cmd + (ok ? " 成功" : " 失败 " + err));
        // 回报结果
        sendAck(-1, "__all__", "app_cmd", cmdId, ok, err, "");
    }

    /**
     * Heartbeat frame that repeats the registration fields, including a freshly read local IP;
     * replies of type pong are handled in handleMessage together with registered.
     */
    private void sendPing() {
        try {
            JSONObject ping = new JSONObject();
            ping.put("type", "ping");
            ping.put("prefix", config.getPrefix());
            ping.put("device_id", config.getDeviceId());
            String localIp = getLocalIp();
            ping.put("local_ip", localIp);
            scriptSync.refreshUrlWithIp(localIp);
            // Sent without checking the result; a failed ping only shows up when OkHttp reports
            // the socket closed or failed.
            if (ws != null) ws.send(ping.toString());
        } catch (Exception ignored) { }
    }

    /**
     * 返回本机第一个可用的局域网 IPv4。
     *
     * <p>跳过关闭、回环、虚拟、dummy/tun/ppp 接口，以及 169.254.* 链路本地地址；
     * 找不到时返回空串。</p>
     */
    private static String getLocalIp() {
        // Any exception during the scan is logged and the method returns the empty string.
        try {
            Enumeration<NetworkInterface> ifs =
                    NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when there are no interfaces, which ends the
            // loop at once.
            while (ifs != null && ifs.hasMoreElements()) {
                NetworkInterface nif = ifs.nextElement();
                // 跳过关闭 / 回环 / 虚拟 / 隧道 接口，只取真实物理网卡的 IP
                if (!nif.isUp() || nif.isLoopback() || nif.isVirtual()) continue;
                String name = nif.getName() == null ? "" : nif.getName().toLowerCase();
                if (name.startsWith("dummy") || name.startsWith("tun") || name.startsWith("ppp")) continue;
                Enumeration<InetAddress> addrs = nif.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    // IPv6 and loopback addresses are skipped on each interface, so only IPv4 can
                    // be returned.
                    if (addr.isLoopbackAddress() || addr instanceof Inet6Address) continue;
                    String ip = addr.getHostAddress();
                    if (ip == null) continue;
                    int pct = ip.indexOf('%');
                    // Removes a zone suffix after '%' if one is present.
                    if (pct >= 0) ip = ip.substring(0, pct);
                    if (ip.startsWith("169.254.")) continue; // 跳过链路本地地址
                    // The first address that passes every check wins, in the order the platform
                    // lists interfaces and addresses.
                    return ip;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getLocalIp", e);
        }
        return "";
    }

    /** 把本地 outbox 里积压的改动通过 WS 批量发出 */
    private void flushOutbox() {
        // Checked again here because the report loop's check and this call are not atomic with a
        // disconnect.
        if (!connected.get()) return;
        // At most 200 entries per flush, so a large backlog drains over several 5-second ticks.
        List<Object[]> pending = db.dequeueReports(200);
        if (pending.isEmpty()) return;

        JSONArray reports = new JSONArray();
        for (Object[] p : pending) {
            try {
                JSONObject r = new JSONObject();
                // Each row is laid out as seq, action, id, guid, data; seq is what report_ack
                // later sends back.
                r.put("seq", p[0]);
                r.put("action", p[1]);
                r.put("id", p[2]);
                r.put("guid", p[3]);
                if (p[4] != null) r.put("data", p[4]);
                reports.put(r);
            } catch (Exception e) {
                Log.e(TAG, "build report", e);
            }
        }
        // Nothing is sent when every row failed to build.
        if (reports.length() == 0) return;

        try {
            JSONObject msg = new JSONObject();
            msg.put("type", "report");
            msg.put("prefix", config.getPrefix());
            msg.put("device_id", config.getDeviceId());
            msg.put("reports", reports);
            // The send result is not checked; entries are removed only through report_ack, not
            // here.
            if (ws != null) ws.send(msg.toString());
        } catch (Exception e) {
            Log.e(TAG, "flush send", e);
        }
    }
}
