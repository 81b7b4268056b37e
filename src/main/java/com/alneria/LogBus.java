package com.alneria;

import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/** 进程内日志总线：各模块 log，界面等监听者收到每一行。 */
public class LogBus {
    public interface Listener { void onLine(String line); }

    private static final LogBus INSTANCE = new LogBus();
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    public static LogBus get() { return INSTANCE; }

    public void addListener(Listener l) { listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }

    public void log(String line) {
        Log.i("AlneRia", line);
        for (Listener l : listeners) l.onLine(line);
    }
}
