package com.alneria;

import static com.alneria.Harness.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app in its host here, Robolectric, doing only Android's part: launches MainActivity,
 * hands every service intent it sends to ServerService, launches a MainActivity for each intent
 * started for it and prints any other started activity (a system screen), runs the main looper in
 * step with real time, prints the log lines and the screen's state, until stopped (Ctrl-C).
 * -Dcloud=ws://... and -Dport=N are written through Config first.
 * mvn -q test -Dtest=AppLauncher -Dcloud=ws://127.0.0.1:8800/ws -Dport=8080
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Config config = new Config(app);
        if (System.getProperty("cloud") != null) config.setCloudWs(System.getProperty("cloud"));
        if (System.getProperty("port") != null) config.setPort(Integer.parseInt(System.getProperty("port")));
        LogBus.get().addListener(line -> System.out.println("[log] " + line));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServiceController<ServerService> service = Robolectric.buildService(ServerService.class).create();
        String shown = "";
        for (int id = 1; ; ) {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                service.withIntent(i).startCommand(0, id++);
            }
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName())) {
                    activity = Robolectric.buildActivity(MainActivity.class, i).setup().get();
                } else {
                    System.out.println("[activity] " + i.getAction() + " " + i.getData());
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String screen = text(activity, R.id.tv_status) + " | " + text(activity, R.id.tv_accounts)
                    + " | " + text(activity, R.id.tv_conn_state) + " " + text(activity, R.id.tv_conn_detail);
            if (!screen.equals(shown)) System.out.println("[screen] " + (shown = screen));
            Thread.sleep(100);
        }
    }
}
