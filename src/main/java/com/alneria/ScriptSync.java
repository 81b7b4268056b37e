package com.alneria;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONObject;

/**
 * 脚本同步：云端 script_version 变化时下载 /bundle.lua，
 * 并写 script.json（版本 + 本机局域网 bundle 地址）供 HttpServer 分发给手机。
 */
public class ScriptSync {
    private final Config config;
    private final SharedPreferences sp;
    private final File bundle;
    private final File json;
    private final Object syncLock = new Object();
    private volatile String ip = "";

    public ScriptSync(Context ctx, Config config) {
        this.config = config;
        this.sp = ctx.getApplicationContext().getSharedPreferences("script_sync", Context.MODE_PRIVATE);
        File dir = new File(ctx.getFilesDir(), "script");
        this.bundle = new File(dir, "bundle.lua");
        this.json = new File(dir, "script.json");
    }

    public String localVersion() { return sp.getString("version", ""); }

    public File getBundleFile() { return bundle; }

    public File getJsonFile() { return json; }

    public void syncIfChanged(String version) {
        synchronized (syncLock) {
            if (version.equals(localVersion())) return;
            if (ModelSync.download(config, "/bundle.lua", bundle) == null) return;
            sp.edit().putString("version", version).apply();
            writeJson();
            LogBus.get().log("脚本已更新到版本 " + version);
        }
    }

    /** 本机 IP 变了就重写 script.json 里的 bundle 地址。 */
    public void refreshUrlWithIp(String ip) {
        if (ip.equals(this.ip)) return;
        this.ip = ip;
        if (bundle.exists()) writeJson();
    }

    private synchronized void writeJson() {
        try (FileWriter w = new FileWriter(json)) {
            w.write(new JSONObject()
                    .put("version", localVersion())
                    .put("url", "http://" + ip + ":" + config.getPort() + "/bundle.lua")
                    .toString());
        } catch (Exception e) {
            LogBus.get().log("写 script.json 失败: " + e.getMessage());
        }
    }
}
