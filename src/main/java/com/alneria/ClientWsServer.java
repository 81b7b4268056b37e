package com.alneria;

import android.net.Uri;

import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * 客户端手机的长连接：手机连 ws://盒子IP:9527/?guid=XXX，按 guid 登记，
 * CloudClient 的 app_cmd 经此直发或广播。
 */
public class ClientWsServer extends WebSocketServer {
    private final ConcurrentHashMap<String, WebSocket> byGuid = new ConcurrentHashMap<>();

    public ClientWsServer(int port) {
        super(new InetSocketAddress(port));
        setReuseAddr(true);
    }

    @Override public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String guid = Uri.parse(handshake.getResourceDescriptor()).getQueryParameter("guid");
        if (guid == null || guid.isEmpty()) {
            conn.close(1008, "missing guid");
            return;
        }
        conn.setAttachment(guid);
        byGuid.put(guid, conn);
        LogBus.get().log("手机上线: " + guid);
    }

    @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String guid = conn.getAttachment();
        if (guid != null && byGuid.remove(guid, conn)) LogBus.get().log("手机下线: " + guid);
    }

    @Override public void onMessage(WebSocket conn, String message) { }

    @Override public void onError(WebSocket conn, Exception ex) {
        LogBus.get().log("手机长连接错误: " + ex.getMessage());
    }

    @Override public void onStart() {
        LogBus.get().log("手机长连接服务已启动，端口 " + getPort());
    }

    public boolean isOnline(String guid) {
        WebSocket c = byGuid.get(guid);
        return c != null && c.isOpen();
    }

    public boolean sendToGuid(String guid, String text) {
        WebSocket c = byGuid.get(guid);
        if (c == null) return false;
        try {
            c.send(text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** 发给所有在线手机，返回发到的个数。 */
    public int broadcastToAll(String text) {
        int n = 0;
        for (String guid : byGuid.keySet()) if (sendToGuid(guid, text)) n++;
        return n;
    }
}
