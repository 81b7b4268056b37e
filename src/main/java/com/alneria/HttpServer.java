/*
 * Runs a small LAN HTTP server on raw sockets. An accept thread starts one thread per connection,
 * and that thread parses the request line, headers and a Content-Length body. It then either
 * streams a local file (model zips, the APK, jiang.db, bundle.lua, script.json) or passes the
 * request to route for the JSON API. The API reads and writes through DbHelper. Every write first
 * changes the local row, then calls enqueueReport with the stored record so it can be reported
 * later. Each response carries Connection: close, so a socket serves at most one request, and
 * model, APK and jiang.db downloads share one static permit so only one streams at a time.
 */
package com.alneria;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 局域网 HTTP 服务：读写都落本地 SQLite。
 * 写操作在本地成功后，把改动后的完整记录入队上报。
 */
public class HttpServer {
    private static final String TAG = "AlneRia.HTTP";

    // 同一时刻只允许 1 个"大文件下载"占用 IO/带宽，其余排队，避免机器忙不过来。
    private static final Semaphore BIG_FILE_GATE = new Semaphore(1);

    /**
     * Written by start and stop on the caller's thread and read by the accept thread, hence
     * volatile. stop clears it before closing the socket so the IOException that accept then
     * throws is not logged.
     */
    private volatile boolean running = false;
    private ServerSocket serverSocket;
    private Thread thread;

    private final DbHelper db;
    private final Config config;
    private final ScriptSync scriptSync;

    private final ModelSync modelSync;

    public HttpServer(DbHelper db, Config config, ScriptSync scriptSync, ModelSync modelSync) {
        this.db = db;
        this.config = config;
        this.scriptSync = scriptSync;
        this.modelSync = modelSync;
    }

    /**
     * Sets SO_REUSEADDR before bind, so a restart can reuse a port still in TIME_WAIT; the flag
     * would have no effect if set after bind. A call while already running returns at once. On
     * failure the half-made socket is closed, running stays false and the error only goes to
     * LogBus, so callers must check isRunning.
     */
    public void start(int port) {
        if (running) return;
        try {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(port));
            // Set before the thread starts, otherwise acceptLoop could read false and exit
            // immediately.
            running = true;
            thread = new Thread(this::acceptLoop, "http-server");
            // Daemon, so this thread alone does not keep the process alive.
            thread.setDaemon(true);
            thread.start();
            LogBus.get().log("HTTP 服务器已启动，端口 " + port);
        } catch (IOException e) {
            try { if (serverSocket != null) serverSocket.close(); } catch (IOException ignored) {}
            LogBus.get().log("HTTP 启动失败: " + e.getMessage());
        }
    }

    /**
     * Does not wait for connections already being handled; their threads finish on their own. A
     * later start creates a fresh ServerSocket.
     */
    public void stop() {
        running = false;
        try { if (serverSocket != null) serverSocket.close(); } catch (Exception ignored) {}
    }

    public boolean isRunning() { return running; }

    /**
     * Each accepted client gets its own new thread. When stop closes the socket, accept throws;
     * because running is already false the error is not logged and the loop ends.
     */
    private void acceptLoop() {
        while (running) {
            try {
                Socket client = serverSocket.accept();
                // Bounds each blocking read on this socket, including readLine and the body loop,
                // so a client that stops sending frees its thread after 10 seconds without data.
                client.setSoTimeout(10_000);
                new Thread(() -> handle(client), "http-conn").start();
            } catch (IOException e) {
                if (running) Log.e(TAG, "accept", e);
            }
        }
    }

    /**
     * Parses one HTTP/1.x request by hand and writes one response. Any exception anywhere,
     * including a read timeout, only closes the socket, with no response written.
     */
    private void handle(Socket client) {
        try {
            // Disables Nagle's algorithm so the separately written header and body are sent
            // without delay.
            client.setTcpNoDelay(true);
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();

            // A connection closed before sending anything gives null, and a blank first line gives
            // an empty string; both are dropped without a response.
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) { client.close(); return; }
            // Splits on single spaces: "GET /api/status?x=1 HTTP/1.1" gives method GET and rawPath
            // "/api/status?x=1". The protocol version is ignored.
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) { client.close(); return; }
            String method = parts[0], rawPath = parts[1];

            // Header names are trimmed and lower-cased so the content-length lookup matches any
            // casing. A repeated header keeps its last value, and lines with no colon or a leading
            // colon are skipped.
            Map<String, String> headers = new HashMap<>();
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int idx = line.indexOf(':');
                if (idx > 0) headers.put(line.substring(0, idx).trim().toLowerCase(), line.substring(idx + 1).trim());
            }
            int contentLen = 0;
            // A missing or non-numeric Content-Length means an empty body; a negative one closes
            // the connection.
            try { contentLen = Integer.parseInt(headers.getOrDefault("content-length", "0")); }
            catch (NumberFormatException ignored) {}
            if (contentLen < 0) { client.close(); return; }
            // The initial capacity is capped at 8192 so a large declared length does not allocate
            // up front; the buffer grows as bytes arrive.
            ByteArrayOutputStream bodyBuf = new ByteArrayOutputStream(Math.min(contentLen, 8192));
            byte[] chunk = new byte[8192];
            int remaining = contentLen;
            // Reads exactly contentLen bytes in chunks of at most 8192, and an early EOF leaves a
            // shorter body. Example: Content-Length 20000 reads 8192, 8192, then 3616.
            while (remaining > 0) {
                int r = in.read(chunk, 0, Math.min(chunk.length, remaining));
                if (r < 0) break;
                bodyBuf.write(chunk, 0, r);
                remaining -= r;
            }
            byte[] body = bodyBuf.toByteArray();

            // Only the part before the first '?' is the path, and it is not URL-decoded, so routes
            // match literal strings. The query is everything after the first '?', so "a?b?c" gives
            // path "a" and query "b?c".
            String path = rawPath.split("\\?")[0];
            String query = rawPath.contains("?") ? rawPath.substring(rawPath.indexOf('?') + 1) : "";
            Map<String, String> qs = parseQuery(query);

            // ---------- 模型下载：流式回传本地 zip（不入队列） ----------
            // GET /model/ocr.zip、/model/yolo.zip 或 /model/font.zip
            if ("GET".equalsIgnoreCase(method) && (path.equals("/model/ocr.zip")
                    || path.equals("/model/yolo.zip") || path.equals("/model/font.zip"))) {
                // Maps the fixed path to the ModelSync type key, for example /model/yolo.zip to
                // "yolo"; the only other path reaching this point is /model/font.zip.
                String mtype = path.equals("/model/ocr.zip") ? "ocr"
                        : (path.equals("/model/yolo.zip") ? "yolo" : "font");
                File f = modelSync.getZipFile(mtype);
                if (f == null) {
                    String nf = "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
                    out.write(nf.getBytes(StandardCharsets.UTF_8));
                } else {
                    // Content-Length is f.length() taken before serveBigFile waits for the permit,
                    // so the header is fixed while the download may still be queued.
                    long fileLength = f.length();
                    // The MD5 goes into X-Model-MD5 and, when non-empty, a quoted ETag. An empty
                    // MD5 still sends an empty X-Model-MD5 header. Because md5.isEmpty() is
                    // called, a null from localMd5 would throw and drop the connection.
                    String md5 = modelSync.localMd5(mtype);
                    String head = "HTTP/1.1 200 OK\r\n"
                            + "Content-Type: application/zip\r\n"
                            + "Content-Disposition: attachment; filename=\"" + mtype + ".zip\"\r\n"
                            + "X-Model-Version: " + modelSync.localVersion(mtype) + "\r\n"
                            + "X-Model-MD5: " + md5 + "\r\n"
                            + (md5.isEmpty() ? "" : "ETag: \"" + md5 + "\"\r\n")
                            + "Content-Length: " + fileLength + "\r\n"
                            + "Connection: close\r\n\r\n";
                    // Blocks until the shared permit is free before writing even the header, so a
                    // queued client receives no bytes while it waits.
                    serveBigFile(f, head, out);
                }
                // Every download branch closes and returns here, so these paths never reach route.
                out.flush(); client.close(); return;
            }

            // ---------- APK 下载 ----------
            if ("GET".equalsIgnoreCase(method) && path.equals("/model/client_app.apk")) {
                // Served like the zips, through the same permit, with version and MD5 looked up
                // under the key "app".
                File f = modelSync.getBinFile("app");
                if (f == null || !f.exists()) {
                    String nf = "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
                    out.write(nf.getBytes(StandardCharsets.UTF_8));
                } else {
                    long fileLength = f.length();
                    String md5 = modelSync.localMd5("app");
                    String head = "HTTP/1.1 200 OK\r\n"
                            + "Content-Type: application/vnd.android.package-archive\r\n"
                            + "Content-Disposition: attachment; filename=\"client_app.apk\"\r\n"
                            + "X-Model-Version: " + modelSync.localVersion("app") + "\r\n"
                            + "X-Model-MD5: " + md5 + "\r\n"
                            + (md5.isEmpty() ? "" : "ETag: \"" + md5 + "\"\r\n")
                            + "Content-Length: " + fileLength + "\r\n"
                            + "Connection: close\r\n\r\n";
                    serveBigFile(f, head, out);
                }
                out.flush(); client.close(); return;
            }

            // ---------- jiang.db 下载 ----------
            if ("GET".equalsIgnoreCase(method) && path.equals("/model/jiang.db")) {
                // Same flow as the APK branch, keyed "jiang" for version and MD5.
                File f = modelSync.getBinFile("jiang");
                if (f == null || !f.exists()) {
                    String nf = "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
                    out.write(nf.getBytes(StandardCharsets.UTF_8));
                } else {
                    long fileLength = f.length();
                    String md5 = modelSync.localMd5("jiang");
                    String head = "HTTP/1.1 200 OK\r\n"
                            + "Content-Type: application/octet-stream\r\n"
                            + "Content-Disposition: attachment; filename=\"jiang.db\"\r\n"
                            + "X-Model-Version: " + modelSync.localVersion("jiang") + "\r\n"
                            + "X-Model-MD5: " + md5 + "\r\n"
                            + (md5.isEmpty() ? "" : "ETag: \"" + md5 + "\"\r\n")
                            + "Content-Length: " + fileLength + "\r\n"
                            + "Connection: close\r\n\r\n";
                    serveBigFile(f, head, out);
                }
                out.flush(); client.close(); return;
            }

            // ---------- 脚本下载：流式回传本地 bundle.lua / script.json ----------
            if ("GET".equalsIgnoreCase(method) && (path.equals("/bundle.lua") || path.equals("/script.json"))) {
                // Script files are written directly, not through BIG_FILE_GATE, so they are not
                // queued behind a model download and several can stream at once.
                File f = path.equals("/bundle.lua") ? scriptSync.getBundleFile() : scriptSync.getJsonFile();
                if (f == null || !f.exists()) {
                    String nf = "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
                    out.write(nf.getBytes(StandardCharsets.UTF_8));
                } else {
                    // Opened before the header is written; streamFile closes it in its finally
                    // block.
                    FileInputStream fin = new FileInputStream(f);
                    long fileLength = f.length();
                    String ct = path.equals("/bundle.lua") ? "text/plain; charset=utf-8" : "application/json; charset=utf-8";
                    String head = "HTTP/1.1 200 OK\r\n"
                            + "Content-Type: " + ct + "\r\n"
                            + "Content-Length: " + fileLength + "\r\n"
                            + "Connection: close\r\n\r\n";
                    out.write(head.getBytes(StandardCharsets.UTF_8));
                    streamFile(fin, out);
                }
                out.flush(); client.close(); return;
            }

            // Every other request goes to route, including unknown paths and errors, and is
            // answered with HTTP 200; the real outcome is the code field of the JSON body. The
            // body is decoded as UTF-8 whatever Content-Type says.
            String response = route(method, path, qs, new String(body, StandardCharsets.UTF_8));
            // Content-Length must be the UTF-8 byte count, not the string length: "武将" is 2 chars
            // but 6 bytes.
            byte[] resp = response.getBytes(StandardCharsets.UTF_8);
            String head = "HTTP/1.1 200 OK\r\n"
                    + "Content-Type: application/json; charset=utf-8\r\n"
                    + "Content-Length: " + resp.length + "\r\n"
                    + "Connection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.UTF_8));
            out.write(resp);
            out.flush();
            client.close();
        } catch (Exception e) {
            try { client.close(); } catch (Exception ignored) {}
        }
    }

    // ---------- 路由（全部走"本地优先 + 写后入队上报"） ----------
    private String route(String method, String path, Map<String, String> qs, String body) {
        // Dispatches on exact method and path, and the first matching branch wins. Reads go
        // straight to DbHelper. Each write changes the local table first, then calls enqueueReport
        // with a kind name, an id, a key and the stored JSON. Any exception, such as bad body JSON
        // or a non-numeric id, becomes code 500 with the exception text.
        try {
            // ---- 状态 ----
            if ("GET".equalsIgnoreCase(method) && path.equals("/api/status")) {
                JSONObject d = new JSONObject();
                d.put("prefix", config.getPrefix());
                d.put("accounts", db.accountCount());
                d.put("pending", db.outboxCount());
                d.put("wujiang", db.wujiangCount());
                d.put("port", config.getPort());
                return ok(d);
            }

            // ========== wujiang 表对外 API ==========
            // GET /api/wujiang              -> 列出所有记录
            // GET /api/wujiang?quancheng=X  -> 查询单行（zizhanfa 可选）
            // POST /api/wujiang             -> 写入一行（body 含 quancheng，可选 zizhanfa）
            // DELETE /api/wujiang?quancheng=X -> 删除一行（zizhanfa 可选）
            if ("GET".equalsIgnoreCase(method) && path.equals("/api/wujiang")) {
                // Without quancheng the whole table is returned. A missing zizhanfa is passed as
                // "", matching how POST stores a row sent without zizhanfa.
                String qc = qs.get("quancheng");
                String zf = qs.get("zizhanfa");
                if (qc == null || qc.isEmpty()) {
                    return okRaw(db.getAllWujiang());
                }
                String d = db.getWujiang(qc, zf == null ? "" : zf);
                if (d == null) return err(404, "wujiang not found");
                return okRaw(d);
            }
            if ("POST".equalsIgnoreCase(method) && path.equals("/api/wujiang")) {
                // The whole request body, key fields included, is stored and reported as the
                // record. The report id is 0 and quancheng serves as the key. A body that is not a
                // JSON object throws and becomes code 500.
                JSONObject obj = new JSONObject(body);
                String qc = obj.optString("quancheng", "");
                String zf = obj.optString("zizhanfa", "");
                if (qc.isEmpty()) return err(1, "missing quancheng");
                db.upsertWujiang(qc, zf, obj.toString());
                db.enqueueReport("wujiang_upsert", 0, qc, obj.toString());
                return ok(new JSONObject().put("synced", "queued"));
            }
            if ("DELETE".equalsIgnoreCase(method) && path.equals("/api/wujiang")) {
                String qc = qs.get("quancheng");
                String zf = qs.get("zizhanfa");
                if (qc == null || qc.isEmpty()) return err(1, "missing quancheng");
                // The deletion is reported with a payload holding only the two key fields, with a
                // missing zizhanfa sent as "". It is queued whether or not a row existed.
                db.deleteWujiang(qc, zf == null ? "" : zf);
                JSONObject payload = new JSONObject().put("quancheng", qc).put("zizhanfa", zf == null ? "" : zf);
                db.enqueueReport("wujiang_delete", 0, qc, payload.toString());
                return ok(new JSONObject().put("synced", "queued"));
            }

            // ========== 模型版本查询（客户端用来判断本地模型是否需要更新） ==========
            // GET /api/model_version            → 返回 ocr/yolo/app/jiang/font 的版本号+MD5
            // GET /api/model_version?type=ocr   → 只返回 ocr 的版本号+MD5
            if ("GET".equalsIgnoreCase(method) && path.equals("/api/model_version")) {
                // An unrecognised type such as "abc" passes none of the five checks and returns
                // code 0 with an empty data object.
                String mt = qs.get("type"); // ocr | yolo | app | jiang | font | null=全部
                JSONObject d = new JSONObject();
                if (mt == null || mt.isEmpty() || "ocr".equals(mt)) {
                    d.put("ocr", new JSONObject()
                            .put("version", modelSync.localVersion("ocr"))
                            .put("md5",     modelSync.localMd5("ocr")));
                }
                if (mt == null || mt.isEmpty() || "yolo".equals(mt)) {
                    d.put("yolo", new JSONObject()
                            .put("version", modelSync.localVersion("yolo"))
                            .put("md5",     modelSync.localMd5("yolo")));
                }
                if (mt == null || mt.isEmpty() || "app".equals(mt)) {
                    d.put("app", new JSONObject()
                            .put("version", modelSync.localVersion("app"))
                            .put("md5",     modelSync.localMd5("app")));
                }
                if (mt == null || mt.isEmpty() || "jiang".equals(mt)) {
                    d.put("jiang", new JSONObject()
                            .put("version", modelSync.localVersion("jiang"))
                            .put("md5",     modelSync.localMd5("jiang")));
                }
                if (mt == null || mt.isEmpty() || "font".equals(mt)) {
                    d.put("font", new JSONObject()
                            .put("version", modelSync.localVersion("font"))
                            .put("md5",     modelSync.localMd5("font")));
                }
                return ok(d);
            }

            // ---- 取列表（查询本地） ----
            if ("GET".equalsIgnoreCase(method) && path.equals("/api/accounts")) {
                return okRaw(db.getAllAccounts());
            }

            // ---- 查询本地：?id=YYY（按整数主键精确取）或 ?guid=xxx（取该 GUID 下的账号） ----
            if ("GET".equalsIgnoreCase(method) && path.equals("/api/account")) {
                String guid = qs.get("guid");
                String idStr = qs.get("id");
                if (idStr != null && !idStr.isEmpty()) {
                    // A non-numeric id throws NumberFormatException, which the outer catch turns
                    // into code 500. When both id and guid are given, id wins.
                    long id = Long.parseLong(idStr);
                    String d = db.getAccount(id);
                    if (d == null) return err(404, "not found");
                    return okRaw(d);
                } else if (guid != null && !guid.isEmpty()) {
                    return okRaw(db.getAccountsByGuid(guid));
                }
                return err(1, "missing guid or id");
            }

            // ---- 取该 guid 下一条可用账号："?guid=xxx" ----
            if ("GET".equalsIgnoreCase(method) && path.equals("/api/take_account")) {
                String guid = qs.get("guid");
                if (guid == null || guid.isEmpty()) return err(1, "missing guid");
                // Which account counts as next is decided inside takeNextAccount; a null result
                // maps to code 404.
                String d = db.takeNextAccount(guid);
                if (d == null) return err(404, "no available account");
                return okRaw(d);
            }

            // ========== 设备查询（jihuoma）==========
            // GET /api/device?jihuoma=xxxx&ip=x.x.x.x -> 查询 device 表：命中返回整条记录 JSON，
            //   查不到返回 404。命中后若 run != 1 则改成 1 并入队上报 device_run；
            //   若传了 ip 且与记录不同，则覆盖 device.ip 并入队上报 device_ip。
            if ("GET".equalsIgnoreCase(method) && path.equals("/api/device")) {
                String jhm = qs.get("jihuoma");
                if (jhm == null || jhm.isEmpty()) return err(1, "missing jihuoma");

                String d = db.getDeviceByJihuoma(jhm);
                if (d == null) return err(404, "device not found");
                try {
                    JSONObject o = new JSONObject(d);
                    // The row may carry its key as "ID" or "id"; -1 is used if it has neither.
                    long did = o.optLong("ID", o.optLong("id", -1));
                    boolean runChanged = false;
                    boolean ipChanged = false;
                    // Each lookup forces run to 1, so querying a device marks it running. If run
                    // is already 1 and the ip is unchanged, nothing is written or queued.
                    if (o.optInt("run", 0) != 1) {
                        o.put("run", 1);
                        runChanged = true;
                    }
                    String ip = qs.get("ip");
                    if (ip != null && !ip.isEmpty() && !ip.equals(o.optString("ip", ""))) {
                        o.put("ip", ip);
                        ipChanged = true;
                    }
                    // The row is written once even when both values changed, but one report is
                    // queued per change. A first lookup that also sends a new ip queues both
                    // device_run and device_ip with the same updated JSON.
                    if (runChanged || ipChanged) {
                        String updated = o.toString();
                        db.upsertDevice(did, jhm, updated);
                        if (runChanged) db.enqueueReport("device_run", did, jhm, updated);
                        if (ipChanged) db.enqueueReport("device_ip", did, jhm, updated);
                        d = updated;
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "device 更新失败", ex);
                }
                return okRaw(d);
            }

            // ========== 设备停止 ==========
            // GET /api/device_stop?jihuoma=xxxx -> 按 jihuoma 在本地 device 表查该行：命中
            //   后若 run != -1 则改成 -1、入队上报 device_run 并返回更新后的整条记录 JSON；
            //   若已经是 -1 则原样返回当前记录。不存在返回 404。
            if ("GET".equalsIgnoreCase(method) && path.equals("/api/device_stop")) {
                String jhm = qs.get("jihuoma");
                if (jhm == null || jhm.isEmpty()) return err(1, "missing jihuoma");
                String d = db.getDeviceByJihuoma(jhm);
                if (d == null) return err(404, "device not found");
                try {
                    JSONObject o = new JSONObject(d);
                    long did = o.optLong("ID", o.optLong("id", -1));
                    // -1 marks a stopped device; the check avoids rewriting and re-reporting one
                    // already stopped.
                    if (o.optInt("run", 0) != -1) {
                        o.put("run", -1);
                        String updated = o.toString();
                        db.upsertDevice(did, jhm, updated);
                        db.enqueueReport("device_run", did, jhm, updated);
                        d = updated;
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "device_stop 更新失败", ex);
                }
                return okRaw(d);
            }

            // ---- 新增/替换（按 ID upsert，写后入队上报） ----
            if ("POST".equalsIgnoreCase(method) && path.equals("/api/account")) {
                JSONObject obj = new JSONObject(body);
                // -1 is the sentinel for a missing id, so an id of 0 is accepted. The stored and
                // reported record is the request body re-serialised.
                long id = obj.optLong("id", -1);
                String guid = obj.optString("guid", "");
                if (id < 0) return err(1, "missing id in body");
                if (guid.isEmpty()) return err(1, "missing guid in body");
                db.upsertAccount(id, guid, obj.toString());
                db.enqueueReport("upsert", id, guid, obj.toString());
                return ok(new JSONObject().put("synced", "queued"));
            }

            // ---- 按 ID 批量字段更新（写后入队上报） ----
            if ("POST".equalsIgnoreCase(method) && path.equals("/api/set_fields")) {
                // A body whose trimmed text starts with '{' selects JSON mode, and the query
                // string is then ignored. Otherwise ID and fields come from the query string,
                // where fields is itself URL-encoded JSON, e.g.
                // ?ID=7&fields=%7B%22caiji%22%3A1%7D.
                boolean isJson = body != null && body.trim().startsWith("{");
                long bid; JSONObject bfields = null;
                if (isJson) {
                    JSONObject parsed = new JSONObject(body);
                    bid = parsed.optLong("ID", parsed.optLong("id", -1));
                    bfields = parsed.optJSONObject("fields");
                } else {
                    bid = longOrDefault(firstNonEmpty(qs.get("ID"), qs.get("id")), -1);
                    if (qs.get("fields") != null) bfields = new JSONObject(qs.get("fields"));
                }
                if (bid < 0) return err(1, "missing ID");
                // An empty fields object is rejected before the database is touched.
                if (bfields == null || bfields.length() == 0) return err(1, "missing fields");
                String updated = db.setFields(bid, bfields);
                if (updated == null) return err(404, "account not found");
                // The guid for the report is read back from the updated record, because the
                // request does not carry it.
                String guid = "";
                try { guid = new JSONObject(updated).optString("guid", ""); } catch (Exception ignored) {}
                db.enqueueReport("upsert", bid, guid, updated);
                // changed is the number of fields sent, not the number whose values actually
                // differed.
                return ok(new JSONObject().put("synced", "queued")
                        .put("ID", bid).put("changed", bfields.length()));
            }

            // ---- 按 ID 更新单个字段（写后入队上报） ----
            // 参照样例："POST /api/set_field?ID=7206&ziduan=caiji&zhi=0"
            if ("POST".equalsIgnoreCase(method) && path.equals("/api/set_field")) {
                // In query mode, ?ID=7206&ziduan=caiji&zhi=0 gives id 7206, field caiji and value
                // "0". There the aliases field and value are used when the pinyin names are absent
                // or empty; in JSON mode, only when absent. JSON numbers reach setField as strings
                // through optString.
                boolean isJson = body != null && body.trim().startsWith("{");
                long id; String field, value;
                if (isJson) {
                    JSONObject parsed = new JSONObject(body);
                    id    = parsed.optLong("ID", parsed.optLong("id", -1));
                    field = parsed.optString("ziduan", parsed.optString("field", ""));
                    value = parsed.optString("zhi",    parsed.optString("value", ""));
                } else {
                    id    = longOrDefault(firstNonEmpty(qs.get("ID"), qs.get("id")), -1);
                    field = firstNonEmpty(qs.get("ziduan"), qs.get("field"));
                    value = firstNonEmpty(qs.get("zhi"),    qs.get("value"));
                }
                if (id < 0) return err(1, "missing ID");
                if (field == null || field.isEmpty()) return err(1, "missing ziduan");

                String updated = db.setField(id, field, value);
                if (updated == null) return err(404, "account not found");

                String guid = "";
                try { guid = new JSONObject(updated).optString("guid", ""); } catch (Exception ignored) {}
                db.enqueueReport("upsert", id, guid, updated);
                // The response echoes the field under its own name, e.g. {"ID":7206,"caiji":"0"}
                // inside data.
                return ok(new JSONObject().put("synced", "queued")
                        .put("ID", id).put(field, value));
            }

            // ---- 按 guid + 条件字段定向更新（写后入队上报）
            //      {"jianzhi":"caiji","zhi":"1","tiaojian":"quancheng","tjzhi":"...","guid":"..."}
            //      query 串：?jianzhi=caiji&zhi=1&tiaojian=quancheng&tjzhi=...&guid=...
            if ("POST".equalsIgnoreCase(method) && path.equals("/api/set_field_where")) {
                // guid narrows the search and is passed as "" when absent, while whereField and
                // whereValue pick the row. updateFieldWhere returns one updated record or null,
                // and the success response reports matched 1.
                boolean isJson = body != null && body.trim().startsWith("{");
                String field, value, whereField, whereValue, guid;
                if (isJson) {
                    JSONObject parsed = new JSONObject(body);
                    // optString without a default returns "" for a missing key, so firstNonEmpty
                    // lets ziduan and where_field stand in for an absent or empty jianzhi or
                    // tiaojian.
                    field      = firstNonEmpty(parsed.optString("jianzhi"),  parsed.optString("ziduan"));
                    value      =               parsed.optString("zhi",       parsed.optString("value", ""));
                    whereField = firstNonEmpty(parsed.optString("tiaojian"), parsed.optString("where_field"));
                    whereValue =               parsed.optString("tjzhi",     parsed.optString("where_value", ""));
                    guid       =               parsed.optString("guid",      "");
                } else {
                    field      = firstNonEmpty(qs.get("jianzhi"), qs.get("ziduan"));
                    value      = firstNonEmpty(qs.get("zhi"),     qs.get("value"));
                    whereField = firstNonEmpty(qs.get("tiaojian"), qs.get("where_field"));
                    whereValue = firstNonEmpty(qs.get("tjzhi"),    qs.get("where_value"));
                    guid       = qs.get("guid") == null ? "" : qs.get("guid");
                }
                if (field == null || field.isEmpty()) return err(1, "missing jianzhi");
                if (whereField == null || whereField.isEmpty()) return err(1, "missing tiaojian");
                String updated = db.updateFieldWhere(guid, whereField, whereValue, field, value);
                if (updated == null) return err(404, "no account matched");
                // ID, guid and qujsid come from the stored record, not the request. If it fails to
                // parse, the report is queued with id -1 and an empty guid.
                long id = -1; String updatedGuid = ""; String qujsid = "";
                try {
                    JSONObject uo = new JSONObject(updated);
                    id   = uo.optLong("ID", uo.optLong("id", -1));
                    updatedGuid = uo.optString("guid", "");
                    qujsid = uo.optString("qujsid", "");
                } catch (Exception ignored) {}
                db.enqueueReport("upsert", id, updatedGuid, updated);
                return ok(new JSONObject().put("matched", 1)
                        .put("ID", id).put("jianzhi", field).put("qujsid", qujsid));
            }

            // ---- 删除（写后入队上报） ----
            if ("DELETE".equalsIgnoreCase(method) && path.equals("/api/account")) {
                // The row is read before deletion only to recover its guid for the report. If no
                // row exists, the delete still runs and a report with an empty guid is queued. The
                // payload is null because no record remains.
                String idStr = qs.get("id");
                if (idStr == null || idStr.isEmpty()) return err(1, "missing id");
                long id = Long.parseLong(idStr);
                String existing = db.getAccount(id);
                String guid = "";
                if (existing != null) {
                    try { guid = new JSONObject(existing).optString("guid", ""); } catch (Exception ignored) {}
                }
                db.deleteAccount(id);
                db.enqueueReport("delete", id, guid, null);
                return ok(new JSONObject().put("synced", "queued"));
            }

            // Code 404 is carried in the JSON body; the HTTP status line is still 200.
            return err(404, "unknown endpoint " + method + " " + path);
        } catch (Exception e) {
            // The exception text is passed through err, which turns its double quotes into single
            // quotes.
            return err(500, e.toString());
        }
    }

    /**
     * Returns the first argument that is neither null nor empty, or "" if there is none, so
     * callers never get null. Example: (null, "", "x") gives "x".
     */
    private static String firstNonEmpty(String... vals) {
        for (String v : vals) if (v != null && !v.isEmpty()) return v;
        return "";
    }

    /**
     * Trims before parsing, so " 42 " gives 42. Anything unparsable, such as "4.2", gives def.
     */
    private static long longOrDefault(String s, long def) {
        if (s == null || s.isEmpty()) return def;
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return def; }
    }

    /**
     * Success envelope built by concatenation. d is serialised by JSONObject so the result is
     * valid JSON, but unlike okRaw its nulls are kept.
     */
    private String ok(JSONObject d) {
        return "{\"code\":0,\"data\":" + d.toString() + "}";
    }

    /**
     * json is spliced in as text, so it must already be JSON. A null or empty json gives
     * "data":null.
     */
    private String okRaw(String json) {
        // 统一把所有值为 null 的字段替换成空字符串，避免输出字面量 null。
        return "{\"code\":0,\"data\":" + stripNulls(json) + "}";
    }

    /**
     * 递归遍历 JSON：值为 JSONObject.NULL（或 null）的字段一律替换成空字符串。
     * 仅处理对象/数组两种 JSON 结构，其他内容原样返回；空输入返回 "null"。
     */
    private static String stripNulls(String json) {
        try {
            if (json == null || json.isEmpty()) return "null";
            char first = json.charAt(0);
            if (first == '{') {
                JSONObject obj = new JSONObject(json);
                return stripNullsObject(obj).toString();
            }
            if (first == '[') {
                JSONArray arr = new JSONArray(json);
                // A top-level array is rebuilt element by element through stripNullsValue.
                JSONArray out = new JSONArray();
                for (int i = 0; i < arr.length(); i++) {
                    out.put(stripNullsValue(arr.get(i)));
                }
                return out.toString();
            }
            // Dispatch looks at the first character only, so text with leading whitespace falls
            // through here and is returned unchanged.
            return json;
        } catch (Exception e) {
            // Text that starts like JSON but fails to parse is returned unchanged as well.
            return json;
        }
    }

    /**
     * Builds a new object and leaves src unchanged. names() is null for an empty object, which
     * yields {}.
     */
    private static JSONObject stripNullsObject(JSONObject src) throws Exception {
        JSONObject out = new JSONObject();
        JSONArray names = src.names();
        if (names == null) return out;
        for (int i = 0; i < names.length(); i++) {
            String k = names.getString(i);
            // get returns JSONObject.NULL for a stored null, which stripNullsValue then replaces.
            Object v = src.get(k);
            out.put(k, stripNullsValue(v));
        }
        return out;
    }

    /**
     * Recurses through nested objects and arrays: {"a":null,"b":[null,1]} becomes
     * {"a":"","b":["",1]}. Numbers, booleans and strings pass through as they are.
     */
    private static Object stripNullsValue(Object v) throws Exception {
        // null 统一替换成空字符串，客户端据此判定为空值。
        if (v == null || v == JSONObject.NULL) return "";
        if (v instanceof JSONObject) return stripNullsObject((JSONObject) v);
        if (v instanceof JSONArray) {
            JSONArray arr = (JSONArray) v;
            JSONArray out = new JSONArray();
            for (int i = 0; i < arr.length(); i++) out.put(stripNullsValue(arr.get(i)));
            return out;
        }
        return v;
    }

    /**
     * Double quotes in msg become single quotes, then JSONObject.quote escapes what remains, so
     * msg ends up as a JSON string. msg must not be null. code appears only in the body.
     */
    private String err(int code, String msg) {
        return "{\"code\":" + code + ",\"msg\":" + JSONObject.quote(msg.replace("\"", "'")) + "}";
    }

    /** 以块为单位把输入流写入输出流，用于大文件流式回传；不读入内存。 */
    private static void streamFile(InputStream in, OutputStream out) throws IOException {
        // Loops while read returns a positive count. The finally block closes the input even if a
        // write fails, for example when the client disconnects mid-download. The output stays open
        // for the caller to flush and close.
        byte[] buf = new byte[8192];
        int n;
        try {
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } finally {
            in.close();
        }
    }

    /** 串行化大文件下载：拿到下载排队闸门后先发响应头再流式回传，避免多客户端挤占 IO。 */
    private static void serveBigFile(File f, String head, OutputStream out) throws IOException {
        try {
            // Waits without a timeout until the permit is free. An interrupt while waiting
            // restores the thread's interrupt flag and surfaces as IOException, so handle closes
            // the socket before any header is sent.
            BIG_FILE_GATE.acquire();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("下载排队被中断", e);
        }
        // The release in finally is reached only after acquire succeeded, so a failed acquire
        // never returns a permit it did not take, which would let two downloads run at once.
        try {
            out.write(head.getBytes(StandardCharsets.UTF_8));
            FileInputStream in = new FileInputStream(f);
            streamFile(in, out);
        } finally {
            BIG_FILE_GATE.release();
        }
    }

    // ---------- 迷你 HTTP 解析（手搓 Socket，零第三方依赖） ----------
    private static String readLine(InputStream in) throws IOException {
        // Reads one byte per read call and casts it to char, so request text is read as
        // ISO-8859-1, not UTF-8. CR is dropped anywhere in the line and LF ends it. Nothing past
        // the LF is consumed, so the body loop in handle starts at the right byte.
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') break;
            if (c != '\r') sb.append((char) c);
        }
        // Returns null only at EOF with nothing read. A last line without LF is still returned,
        // and a blank line gives "", which lets the header loop tell end of headers from end of
        // stream.
        return sb.length() == 0 && c == -1 ? null : sb.toString();
    }

    /**
     * Values are URL-decoded as UTF-8 and keys are not, so "name=a+b%21" gives "a b!". A key
     * without '=' maps to "". A repeated key keeps its last value, and a value that fails to
     * decode, such as "%zz", drops that pair.
     */
    private static Map<String, String> parseQuery(String q) {
        Map<String, String> map = new HashMap<>();
        if (q == null || q.isEmpty()) return map;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i);
            String v = i < 0 ? "" : kv.substring(i + 1);
            try { map.put(k, URLDecoder.decode(v, "UTF-8")); }
            catch (Exception ignored) {}
        }
        return map;
    }
}
