/*
 * Starts ServerService on a free port with prefix "pp" and calls its HTTP API over loopback. Each
 * reply is checked as JSON, and the database is checked through a second DbHelper. Replies carry
 * code and data. The asserts use 0 for success, 1 for missing or invalid parameters, 404 for no
 * match or unknown route, and 500 for a body that is not JSON. Account, device and wujiang writes
 * made through the API also queue outbox rows, and the tests read those back with dequeueReports
 * and outboxCount.
 */
package com.alneria;

import static com.alneria.Harness.json;
import static org.junit.Assert.*;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class HttpServerTest {
    private Application app;
    private Config config;
    private ServiceController<ServerService> service;
    private DbHelper db;
    private String base;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        config = new Config(app);
        // Port and prefix are saved before the service starts, because the status route reports
        // them as it finds them then.
        config.setPort(Harness.freePort());
        config.setPrefix("pp");
        base = "http://127.0.0.1:" + config.getPort();
        service = Harness.startService();
        db = new DbHelper(app);
    }

    @After public void tearDown() {
        Harness.stopService(service);
        db.close();
    }

    private JSONObject get(String path) throws Exception { return json("GET", base + path, null); }
    private JSONObject post(String path, String body) throws Exception { return json("POST", base + path, body); }

    /**
     * The account goes through the API, so it is queued and pending is 1. The wujiang row is
     * written straight to the database and only adds to the wujiang count.
     */
    @Test public void statusCountsAccountsPendingAndWujiang() throws Exception {
        post("/api/account", "{\"id\":1,\"guid\":\"pp_1\"}");
        db.upsertWujiang("A", "", "{}");
        JSONObject d = get("/api/status").getJSONObject("data");
        assertEquals("pp", d.getString("prefix"));
        assertEquals(1, d.getInt("accounts"));
        assertEquals(1, d.getInt("pending"));
        assertEquals(1, d.getInt("wujiang"));
        assertEquals(config.getPort(), d.getInt("port"));
    }

    /**
     * Null values come back as empty strings, both at the top level and inside nested objects. The
     * id form returns one object, while the guid form returns an array. take_account on g picks
     * account 2, whose t of 3 is lower than 9. A missing parameter gives code 1, and a guid whose
     * only row has OnOff 0 gives 404.
     */
    @Test public void accountsAreReadByIdGuidAndTakeWithNullsStripped() throws Exception {
        db.upsertAccount(1, "g", "{\"id\":1,\"guid\":\"g\",\"OnOff\":1,\"t\":9,\"x\":null,\"sub\":{\"y\":null}}");
        db.upsertAccount(2, "g", "{\"id\":2,\"guid\":\"g\",\"OnOff\":1,\"t\":3}");
        db.upsertAccount(3, "h", "{\"id\":3,\"guid\":\"h\",\"OnOff\":0}");
        assertEquals(3, get("/api/accounts").getJSONArray("data").length());
        JSONObject one = get("/api/account?id=1").getJSONObject("data");
        assertEquals("", one.get("x"));
        assertEquals("", one.getJSONObject("sub").get("y"));
        assertEquals(2, get("/api/account?guid=g").getJSONArray("data").length());
        assertEquals(2, get("/api/take_account?guid=g").getJSONObject("data").getInt("id"));
        assertEquals(404, get("/api/account?id=99").getInt("code"));
        assertEquals(1, get("/api/account").getInt("code"));
        assertEquals(1, get("/api/take_account").getInt("code"));
        assertEquals(404, get("/api/take_account?guid=h").getInt("code"));
    }

    /**
     * Posting an account needs both id and guid. set_field takes ID, ziduan and zhi from the
     * query, or id, field and value from a JSON body. Missing names give 1 and an unknown id gives
     * 404. set_fields rejects an empty fields object and reports how many keys it changed.
     * set_field_where sets jianzhi to zhi on the row of that guid whose tiaojian equals tjzhi, and
     * returns that row.
     */
    @Test public void writesChangeTheRowAndAreQueued() throws Exception {
        assertEquals(1, post("/api/account", "{\"guid\":\"g\"}").getInt("code"));
        assertEquals(1, post("/api/account", "{\"id\":1}").getInt("code"));
        assertEquals(0, post("/api/account", "{\"id\":1,\"guid\":\"g\",\"zh\":\"z\"}").getInt("code"));
        assertEquals(0, post("/api/set_field?ID=1&ziduan=lv&zhi=3", "").getInt("code"));
        assertEquals(0, post("/api/set_field", "{\"id\":1,\"field\":\"name\",\"value\":\"n\"}").getInt("code"));
        assertEquals(1, post("/api/set_field?ID=1", "").getInt("code"));
        assertEquals(404, post("/api/set_field?ID=9&ziduan=lv&zhi=1", "").getInt("code"));
        assertEquals(1, post("/api/set_fields", "{\"ID\":1,\"fields\":{}}").getInt("code"));
        assertEquals(2, post("/api/set_fields", "{\"ID\":1,\"fields\":{\"a\":\"1\",\"b\":\"x\"}}").getJSONObject("data").getInt("changed"));
        JSONObject where = post("/api/set_field_where",
                "{\"jianzhi\":\"caiji\",\"zhi\":\"1\",\"tiaojian\":\"zh\",\"tjzhi\":\"z\",\"guid\":\"g\"}");
        assertEquals(1, where.getJSONObject("data").getInt("ID"));
        assertEquals(404, post("/api/set_field_where?jianzhi=caiji&zhi=1&tiaojian=zh&tjzhi=none", "").getInt("code"));
        assertEquals(1, post("/api/set_field_where?jianzhi=caiji", "").getInt("code"));

        JSONObject row = new JSONObject(db.getAccount(1));
        assertEquals(3, row.getInt("lv"));
        assertEquals("n", row.getString("name"));
        assertEquals(1, row.getInt("caiji"));
        // All these writes touch account 1, and they leave a single queued report carrying the
        // final row. Writes to one account collapse into one group holding the newest data.
        List<Object[]> queued = db.dequeueReports(10);
        assertEquals(1, queued.size());
        assertEquals(row.toString(), queued.get(0)[4]);

        assertEquals(0, json("DELETE", base + "/api/account?id=1", null).getInt("code"));
        assertEquals(1, json("DELETE", base + "/api/account", null).getInt("code"));
        assertNull(db.getAccount(1));
        // The delete is queued behind the account's upsert group, which is why it is at index 1.
        assertEquals("delete", db.dequeueReports(10).get(1)[1]);
    }

    /**
     * The first lookup sets run to 1 and takes the caller's ip. The outbox then holds 2 rows, and
     * still holds 2 after the same lookup is repeated, so an unchanged lookup queues nothing.
     * device_stop sets run to -1 in the stored row and queues one more. A missing jihuoma gives
     * code 1, and an unknown one gives 404 on both routes.
     */
    @Test public void deviceLookupSetsRunAndIpAndStopSetsMinusOne() throws Exception {
        db.upsertDevicesBatch("[{\"ID\":5,\"jihuoma\":\"J\",\"run\":0,\"ip\":\"1.1.1.1\"}]");
        JSONObject d = get("/api/device?jihuoma=J&ip=2.2.2.2").getJSONObject("data");
        assertEquals(1, d.getInt("run"));
        assertEquals("2.2.2.2", d.getString("ip"));
        assertEquals(2, db.outboxCount());
        get("/api/device?jihuoma=J&ip=2.2.2.2");
        assertEquals(2, db.outboxCount());
        assertEquals(-1, get("/api/device_stop?jihuoma=J").getJSONObject("data").getInt("run"));
        assertEquals(-1, new JSONObject(db.getDeviceByJihuoma("J")).getInt("run"));
        assertEquals(3, db.outboxCount());
        assertEquals(1, get("/api/device").getInt("code"));
        assertEquals(404, get("/api/device?jihuoma=nope").getInt("code"));
        assertEquals(404, get("/api/device_stop?jihuoma=nope").getInt("code"));
    }

    /**
     * Writing needs quancheng. Reading one row needs both quancheng and zizhanfa: quancheng alone
     * gives 404. Delete without parameters gives code 1. The queued reports use the wujiang_upsert
     * and wujiang_delete actions.
     */
    @Test public void wujiangIsWrittenReadDeletedAndQueued() throws Exception {
        assertEquals(1, post("/api/wujiang", "{\"zizhanfa\":\"x\"}").getInt("code"));
        post("/api/wujiang", "{\"quancheng\":\"A\",\"zizhanfa\":\"x\",\"n\":1}");
        assertEquals(1, get("/api/wujiang").getJSONArray("data").length());
        assertEquals(1, get("/api/wujiang?quancheng=A&zizhanfa=x").getJSONObject("data").getInt("n"));
        assertEquals(404, get("/api/wujiang?quancheng=A").getInt("code"));
        assertEquals(1, json("DELETE", base + "/api/wujiang", null).getInt("code"));
        json("DELETE", base + "/api/wujiang?quancheng=A&zizhanfa=x", null);
        assertEquals(0, db.wujiangCount());
        List<Object[]> queued = db.dequeueReports(10);
        assertEquals("wujiang_upsert", queued.get(0)[1]);
        assertEquals("wujiang_delete", queued.get(1)[1]);
    }

    @Test public void versionsAndFileRoutesServeWhatIsThere() throws Exception {
        // Before any download every model type reports version 0, and filtering by type returns
        // only that type's key.
        JSONObject all = get("/api/model_version").getJSONObject("data");
        for (String t : new String[]{"ocr", "yolo", "font", "app", "jiang"}) {
            assertEquals(0, all.getJSONObject(t).getInt("version"));
        }
        assertEquals(1, get("/api/model_version?type=yolo").getJSONObject("data").length());

        ModelSync models = new ModelSync(app, config);
        ScriptSync script = new ScriptSync(app, config);
        // Each route maps to the file path that ModelSync or ScriptSync reports. A route gives 404
        // until that file exists, then serves its bytes unchanged.
        String[] paths = {"/model/ocr.zip", "/model/yolo.zip", "/model/font.zip", "/model/client_app.apk",
                "/model/jiang.db", "/bundle.lua", "/script.json"};
        File[] files = {models.getBinFile("ocr"), models.getBinFile("yolo"), models.getBinFile("font"),
                models.getBinFile("app"), models.getBinFile("jiang"), script.getBundleFile(), script.getJsonFile()};
        for (int i = 0; i < paths.length; i++) {
            try (Response r = Harness.call("GET", base + paths[i], null)) { assertEquals(404, r.code()); }
            // The app's file directories may not exist yet in a fresh Robolectric environment.
            files[i].getParentFile().mkdirs();
            Files.write(files[i].toPath(), paths[i].getBytes());
            try (Response r = Harness.call("GET", base + paths[i], null)) {
                assertEquals(200, r.code());
                assertEquals(paths[i], r.body().string());
            }
        }
        assertEquals(404, get("/api/nothing").getInt("code"));
        assertEquals(500, post("/api/account", "not json").getInt("code"));
    }
}
