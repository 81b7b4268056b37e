package com.alneria;

import java.util.concurrent.CopyOnWriteArrayList;

/** 云端连接状态：0 未连接，1 连接中/重连中，2 已连接。set 可来自任意线程。 */
public class ConnStatus {
    public interface Listener { void onChange(int state, String detail); }

    private static final ConnStatus INSTANCE = new ConnStatus();
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private volatile int state = 0;
    private volatile String detail = "";

    public static ConnStatus get() { return INSTANCE; }

    public void set(int state, String detail) {
        this.state = state;
        this.detail = detail;
        for (Listener l : listeners) l.onChange(state, detail);
    }

    public int getState() { return state; }
    public String getDetail() { return detail; }

    public void addListener(Listener l) { listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }
}
