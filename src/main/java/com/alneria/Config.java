package com.alneria;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** 本地配置：前缀、云端 WebSocket 地址、HTTP 端口、设备 ID，存 SharedPreferences。 */
public class Config {
    private final SharedPreferences sp;

    public Config(Context ctx) {
        sp = ctx.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public String getPrefix() { return sp.getString("prefix", ""); }
    public void setPrefix(String v) { sp.edit().putString("prefix", v).apply(); }

    /** 空串表示未配置，CloudClient 据此跳过连接。 */
    public String getCloudWs() { return sp.getString("cloud_ws", ""); }
    public void setCloudWs(String v) { sp.edit().putString("cloud_ws", v).apply(); }

    public int getPort() { return sp.getInt("port", 8080); }
    public void setPort(int v) { sp.edit().putInt("port", v).apply(); }

    /** 首次调用时生成，之后一直沿用。 */
    public synchronized String getDeviceId() {
        String id = sp.getString("device_id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("device_id", id).apply();
        }
        return id;
    }
}
