package com.alneria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CloudClientTest {
    private Application app;
    private Config config;
    private Harness.CloudPeer cloud;
    private ServiceController<ServerService> service;
    private DbHelper db;
    private final List<String> log = new CopyOnWriteArrayList<>();

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        config = new Config(app);
        config.setPort(Harness.freePort());
        config.setPrefix("pp");
        cloud = new Harness.CloudPeer();
        config.setCloudWs(cloud.wsUrl());
        db = new DbHelper(app);
        LogBus.get().addListener(log::add);
    }

    @After public void tearDown() throws Exception {
        if (service != null) Harness.stopService(service);
        cloud.close();
        db.close();
    }

    private JSONObject start() throws Exception {
        service = Harness.startService();
        return cloud.next("register");
    }

    private JSONObject command(String json) throws Exception {
        cloud.send(json);
        return cloud.next("ack");
    }

    @Test public void linkRegistersPingsAndReconnectsAfterADrop() throws Exception {
        JSONObject reg = start();
        assertEquals("pp", reg.getString("prefix"));
        assertEquals(config.getDeviceId(), reg.getString("device_id"));
        Harness.await("connected", () -> ConnStatus.get().getState() == 2);
        assertEquals(config.getDeviceId(), cloud.next("ping").getString("device_id"));

        cloud.close();
        Harness.await("waiting to reconnect", () -> ConnStatus.get().getState() == 1);
        cloud = new Harness.CloudPeer();
        config.setCloudWs(cloud.wsUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        cloud.next("register");
        Harness.await("connected again", () -> ConnStatus.get().getState() == 2);
    }

    @Test public void accountCommandsChangeSqliteAndAreAcked() throws Exception {
        db.upsertAccount(1, "g", "{\"id\":1,\"guid\":\"g\",\"zh\":\"z\",\"quid\":\"q1\",\"lv\":1}");
        db.upsertAccount(2, "g", "{\"id\":2,\"guid\":\"g\",\"zh\":\"z\",\"quid\":\"q2\"}");
        start();
        JSONObject ack = command("{\"type\":\"cmd\",\"action\":\"upsert\",\"id\":1,\"guid\":\"g\",\"cmd_id\":\"c1\",\"data\":\"{\\\"hp\\\":5}\"}");
        assertEquals("c1", ack.getString("cmd_id"));
        assertTrue(ack.getBoolean("ok"));
        assertEquals("z", new JSONObject(db.getAccount(1)).getString("zh"));
        assertEquals("g3", command("{\"type\":\"cmd\",\"action\":\"add\",\"id\":3,\"cmd_id\":\"c2\",\"data\":\"{\\\"guid\\\":\\\"g3\\\"}\"}").getString("guid"));
        assertEquals("z", command("{\"type\":\"cmd\",\"action\":\"by_zh\",\"cmd_id\":\"c3\",\"data\":\"{\\\"zh\\\":\\\"z\\\",\\\"field\\\":\\\"lv\\\",\\\"value\\\":\\\"7\\\"}\"}").getString("guid"));
        assertEquals(7, new JSONObject(db.getAccount(2)).getInt("lv"));
        assertEquals("V", command("{\"type\":\"cmd\",\"action\":\"by_quid\",\"cmd_id\":\"c4\",\"data\":\"{\\\"quids\\\":[\\\"q2\\\"],\\\"value\\\":\\\"V\\\"}\"}").getString("guid"));
        assertEquals("V", new JSONObject(db.getAccount(2)).getString("quid"));
        assertTrue(command("{\"type\":\"cmd\",\"action\":\"delete\",\"id\":2,\"guid\":\"g\",\"cmd_id\":\"c5\"}").getBoolean("ok"));
        assertTrue(command("{\"type\":\"cmd\",\"action\":\"del_local\",\"id\":3,\"cmd_id\":\"c6\"}").getBoolean("ok"));
        assertNull(db.getAccount(2));
        assertNull(db.getAccount(3));
        List<Object[]> queued = db.dequeueReports(10);
        assertEquals(2, queued.size());
        assertEquals(5, new JSONObject((String) queued.get(0)[4]).getInt("hp"));
        assertEquals("delete", queued.get(1)[1]);
    }

    @Test public void failedCommandsAckWithTheErrorAndOldGuidAndCommandsWithoutIdAreDropped() throws Exception {
        start();
        JSONObject ack = command("{\"type\":\"cmd\",\"action\":\"upsert\",\"id\":1,\"old_guid\":\"og\",\"cmd_id\":\"f1\"}");
        assertFalse(ack.getBoolean("ok"));
        assertEquals("og", ack.getString("old_guid"));
        assertTrue(ack.getString("err").contains("data"));
        assertFalse(command("{\"type\":\"cmd\",\"action\":\"upsert\",\"id\":1,\"old_guid\":\"og\",\"data\":\"{}\"}").has("old_guid"));
        assertFalse(command("{\"type\":\"cmd\",\"action\":\"by_zh\",\"cmd_id\":\"f2\"}").getBoolean("ok"));
        assertFalse(command("{\"type\":\"cmd\",\"action\":\"by_quid\",\"cmd_id\":\"f3\",\"data\":\"{\\\"quids\\\":[]}\"}").getBoolean("ok"));
        cloud.send("{\"type\":\"cmd\",\"action\":\"upsert\",\"cmd_id\":\"no-id\",\"data\":\"{}\"}");
        assertEquals("after", command("{\"type\":\"cmd\",\"action\":\"del_local\",\"id\":5,\"cmd_id\":\"after\"}").getString("cmd_id"));
    }

    @Test public void fullSyncClearsItsScopeAndAcksTheLastBatchWithTheCount() throws Exception {
        db.upsertAccount(1, "pp_old", "{}");
        db.upsertAccount(2, "other_1", "{}");
        start();
        cloud.send("{\"type\":\"full_sync\",\"batch\":0,\"total\":2,\"clear\":1,\"prefix\":\"pp\",\"cmd_id\":\"s1\",\"accounts\":[{\"id\":10,\"guid\":\"pp_a\"}]}");
        cloud.send("{\"type\":\"full_sync\",\"batch\":1,\"total\":2,\"prefix\":\"pp\",\"cmd_id\":\"s1\",\"accounts\":[{\"ID\":11,\"guid\":\"pp_b\"}]}");
        JSONObject ack = cloud.next("ack");
        assertEquals("full_sync", ack.getString("action"));
        assertEquals(2, ack.getInt("count"));
        assertNull(db.getAccount(1));
        assertNotNull(db.getAccount(2));

        cloud.send("{\"type\":\"full_sync\",\"clear\":1,\"sync_guid\":\"pp_a\",\"prefix\":\"pp\",\"cmd_id\":\"s2\",\"accounts\":[{\"id\":12,\"guid\":\"pp_a\"}]}");
        assertEquals(1, cloud.next("ack").getInt("count"));
        assertNull(db.getAccount(10));
        assertNotNull(db.getAccount(11));
    }

    @Test public void aClientStoppedAndStartedAgainStillWritesAFullSync() throws Exception {
        CloudClient client = new CloudClient(app, config, db, new ScriptSync(app, config), new ModelSync(app, config), null);
        client.start();
        cloud.next("register");
        client.stop();
        client.start();
        cloud.next("register");
        cloud.send("{\"type\":\"full_sync\",\"clear\":1,\"prefix\":\"pp\",\"cmd_id\":\"r1\",\"accounts\":[{\"id\":3,\"guid\":\"pp_c\"}]}");
        assertEquals(1, cloud.next("ack").getInt("count"));
        client.stop();
    }

    @Test public void deviceAndWujiangSyncsAndDeviceDeleteAreAcked() throws Exception {
        start();
        assertEquals("device_sync", command("{\"type\":\"device_sync\",\"cmd_id\":\"d1\",\"devices\":[{\"id\":1,\"jihuoma\":\"J1\"},{\"id\":2,\"jihuoma\":\"J2\"}]}").getString("action"));
        assertEquals(2, db.deviceCount());
        assertEquals("wujiang_sync", command("{\"type\":\"wujiang_sync\",\"cmd_id\":\"w1\",\"wujiang\":[{\"quancheng\":\"A\"}]}").getString("action"));
        assertEquals(1, db.wujiangCount());
        assertEquals(1, command("{\"type\":\"device_delete\",\"id\":1,\"cmd_id\":\"d2\"}").getInt("id"));
        assertNull(db.getDeviceByJihuoma("J1"));
        assertEquals(1, db.deviceCount());
    }

    @Test public void outboxGoesOutAsReportAndReportAckRemovesIt() throws Exception {
        start();
        Harness.json("POST", "http://127.0.0.1:" + config.getPort() + "/api/account", "{\"id\":4,\"guid\":\"pp_4\"}");
        JSONObject r = cloud.next("report").getJSONArray("reports").getJSONObject(0);
        assertEquals("upsert", r.getString("action"));
        assertEquals(4, r.getInt("id"));
        cloud.send("{\"type\":\"report_ack\",\"seqs\":[" + r.getLong("seq") + "]}");
        Harness.await("outbox emptied", () -> db.outboxCount() == 0);
    }

    @Test public void appCmdReachesLinkedPhonesOrGoesThroughATemporaryLink() throws Exception {
        start();
        BlockingQueue<String> p1 = new LinkedBlockingQueue<>(), p2 = new LinkedBlockingQueue<>();
        WebSocket phone1 = phone("g1", p1);
        phone("g2", p2);
        Harness.await("both phones online", () -> log.contains("手机上线: g1") && log.contains("手机上线: g2"));

        assertTrue(command("{\"type\":\"cmd\",\"action\":\"app_cmd\",\"guid\":\"__broadcast__\",\"cmd\":\"start\",\"name\":\"n\",\"cmd_id\":\"a1\"}").getBoolean("ok"));
        assertEquals("{\"cmd\":\"start\",\"name\":\"n\",\"cmd_id\":\"a1\"}", p1.poll(10, TimeUnit.SECONDS));
        assertEquals("{\"cmd\":\"start\",\"name\":\"n\",\"cmd_id\":\"a1\"}", p2.poll(10, TimeUnit.SECONDS));
        assertTrue(command("{\"type\":\"cmd\",\"action\":\"app_cmd\",\"guid\":\"g2\",\"cmd\":\"stop\",\"cmd_id\":\"a2\"}").getBoolean("ok"));
        assertEquals("stop", new JSONObject(p2.poll(10, TimeUnit.SECONDS)).getString("cmd"));
        assertTrue(p1.isEmpty());

        MockWebServer temp = new MockWebServer();
        BlockingQueue<String> viaTemp = new LinkedBlockingQueue<>();
        temp.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onMessage(WebSocket w, String text) { viaTemp.add(text); w.send("done"); }
            @Override public void onClosing(WebSocket w, int code, String reason) { w.close(1000, null); }
        }));
        temp.start();
        JSONObject ack = command("{\"type\":\"cmd\",\"action\":\"app_cmd\",\"guid\":\"gx\",\"ip\":\"127.0.0.1:" + temp.getPort() + "\",\"cmd\":\"status\",\"cmd_id\":\"a3\"}");
        assertTrue(ack.getBoolean("ok"));
        assertEquals("{\"cmd\":\"status\"}", viaTemp.poll(10, TimeUnit.SECONDS));
        temp.shutdown();
        assertFalse(command("{\"type\":\"cmd\",\"action\":\"app_cmd\",\"guid\":\"gx\",\"ip\":\"127.0.0.1:" + Harness.freePort() + "\",\"cmd\":\"status\",\"cmd_id\":\"a5\"}").getBoolean("ok"));

        phone1.close(1000, "bye");
        Harness.await("g1 offline", () -> log.contains("手机下线: g1"));
        JSONObject noIp = command("{\"type\":\"cmd\",\"action\":\"app_cmd\",\"guid\":\"g1\",\"cmd\":\"stop\",\"cmd_id\":\"a4\"}");
        assertFalse(noIp.getBoolean("ok"));
        assertTrue(p1.isEmpty());
    }

    private static WebSocket phone(String guid, BlockingQueue<String> got) {
        return Harness.HTTP.newWebSocket(new Request.Builder().url("ws://127.0.0.1:9527/?guid=" + guid).build(),
                new WebSocketListener() {
                    @Override public void onMessage(WebSocket w, String text) { got.add(text); }
                    @Override public void onClosing(WebSocket w, int code, String reason) { w.close(1000, null); }
                });
    }
}
