/*
 * Checks the box's sync against a CloudPeer. The service connects to the peer's WebSocket and
 * sends register with its local_ip. Cloud messages then trigger downloads from the peer's HTTP
 * side: registered carries script_version, and pong carries model and apk versions. After that,
 * the box serves what it fetched on its own HTTP port. Two tests call ModelSync, ScriptSync and
 * AppUpdater directly without the service, so request counts on the peer show exactly what was
 * fetched.
 */
package com.alneria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.ByteString;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private Application app;
    private Config config;
    private Harness.CloudPeer cloud;
    private ServiceController<ServerService> service;
    private String box;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        config = new Config(app);
        config.setPort(Harness.freePort());
        box = "http://127.0.0.1:" + config.getPort();
        cloud = new Harness.CloudPeer();
        config.setCloudWs(cloud.wsUrl());
    }

    @After public void tearDown() throws Exception {
        if (service != null) Harness.stopService(service);
        cloud.close();
    }

    /**
     * Starts the service and waits for its register message. The returned local_ip is the address
     * script.json is expected to carry.
     */
    private String register() throws Exception {
        service = Harness.startService();
        return cloud.next("register").getString("local_ip");
    }

    private String body(String path) throws Exception {
        // null for any non-200 answer, so a missing file shows up as null.
        try (Response r = Harness.call("GET", box + path, null)) { return r.code() == 200 ? r.body().string() : null; }
    }

    /**
     * Registered with s1 makes the box fetch /bundle.lua from the peer. script.json then holds the
     * version and a URL built from the registered ip and the box's port.
     */
    @Test public void newScriptVersionIsDownloadedAndServedWithTheLanUrl() throws Exception {
        cloud.files.put("/bundle.lua", "print(1)".getBytes());
        String ip = register();
        cloud.send("{\"type\":\"registered\",\"script_version\":\"s1\"}");
        Harness.await("script.json", () -> new ScriptSync(app, config).getJsonFile().exists());
        assertEquals("print(1)", body("/bundle.lua"));
        JSONObject json = new JSONObject(body("/script.json"));
        assertEquals("s1", json.getString("version"));
        assertEquals("http://" + ip + ":" + config.getPort() + "/bundle.lua", json.getString("url"));
    }

    /**
     * Each model type has its own pong key, and all are set to 3. For every type the test waits
     * for local version 3, then checks the MD5 of the served bytes in model_version and the bytes
     * themselves. The ocr file also carries version and MD5 headers.
     */
    @Test public void newModelVersionsAreDownloadedAndServedWithVersionAndMd5() throws Exception {
        String[][] models = {{"ocr", "/model/ocr.zip", "ocr_model_version"}, {"yolo", "/model/yolo.zip", "yolo_model_version"},
                {"font", "/model/font.zip", "font_model_version"}, {"app", "/model/client_app.apk", "client_app_version"},
                {"jiang", "/model/jiang.db", "jiang_model_version"}};
        JSONObject pong = new JSONObject().put("type", "pong");
        for (String[] m : models) {
            cloud.files.put(m[1], m[0].getBytes());
            pong.put(m[2], 3);
        }
        register();
        cloud.send(pong.toString());
        for (String[] m : models) {
            Harness.await(m[0], () -> new ModelSync(app, config).localVersion(m[0]) == 3);
            JSONObject v = Harness.json("GET", box + "/api/model_version?type=" + m[0], null).getJSONObject("data").getJSONObject(m[0]);
            assertEquals(ByteString.encodeUtf8(m[0]).md5().hex(), v.getString("md5"));
            assertEquals(m[0], body(m[1]));
        }
        try (Response r = Harness.call("GET", box + "/model/ocr.zip", null)) {
            assertEquals("3", r.header("X-Model-Version"));
            assertEquals(ByteString.encodeUtf8("ocr").md5().hex(), r.header("X-Model-MD5"));
        }
    }

    @Test public void higherApkVersionIsDownloadedAndStartsTheInstallFlow() throws Exception {
        cloud.files.put("/update.apk", "apk".getBytes());
        register();
        // Both pongs are sent. The peer then counts the WebSocket upgrade plus a single download,
        // so code 1 fetched nothing.
        cloud.send("{\"type\":\"pong\",\"apk_version_code\":1}");
        cloud.send("{\"type\":\"pong\",\"apk_version_code\":2}");
        Harness.await("install intent", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.ACTION_INSTALL_UPDATE, i.getAction());
        File apk = AppUpdater.pendingApk(app);
        assertEquals(apk.getAbsolutePath(), i.getStringExtra(MainActivity.EXTRA_APK_PATH));
        assertEquals("apk", new String(Files.readAllBytes(apk.toPath())));
        assertEquals(1, cloud.server.getRequestCount() - 1);
    }

    /**
     * Repeating the same version fetches nothing, which leaves two requests in all, one per kind.
     * When files are cleared the next fetch gets 404, and the old version, MD5 and bytes all stay.
     * A type never downloaded has no zip file. refreshUrlWithIp rewrites only the URL in
     * script.json.
     */
    @Test public void sameVersionFetchesNothingAndFailedDownloadKeepsTheOldFile() throws Exception {
        ModelSync models = new ModelSync(app, config);
        ScriptSync script = new ScriptSync(app, config);
        cloud.files.put("/model/jiang.db", "v1".getBytes());
        cloud.files.put("/bundle.lua", "b1".getBytes());
        models.syncIfChanged("jiang", 1);
        script.syncIfChanged("s1");
        models.syncIfChanged("jiang", 1);
        script.syncIfChanged("s1");
        assertEquals(2, cloud.server.getRequestCount());

        cloud.files.clear();
        String md5 = models.localMd5("jiang");
        models.syncIfChanged("jiang", 2);
        script.syncIfChanged("s2");
        assertEquals(1, models.localVersion("jiang"));
        assertEquals(md5, models.localMd5("jiang"));
        assertEquals("v1", new String(Files.readAllBytes(models.getBinFile("jiang").toPath())));
        assertEquals("s1", script.localVersion());
        assertEquals("b1", new String(Files.readAllBytes(script.getBundleFile().toPath())));
        assertNull(models.getZipFile("ocr"));

        script.refreshUrlWithIp("10.1.2.3");
        assertEquals("http://10.1.2.3:" + config.getPort() + "/bundle.lua",
                new JSONObject(new String(Files.readAllBytes(script.getJsonFile().toPath()))).getString("url"));
    }

    @Test public void aSecondCheckDuringADownloadStartsNoOther() throws Exception {
        MockWebServer slow = new MockWebServer();
        slow.enqueue(new MockResponse().setBody("apk").setBodyDelay(1, TimeUnit.SECONDS));
        slow.start();
        // The updater downloads from the host and port of the cloud WebSocket address, so pointing
        // that address at slow sends the apk request there.
        config.setCloudWs("ws://127.0.0.1:" + slow.getPort() + "/ws");
        AppUpdater updater = new AppUpdater(app, config);
        Thread first = new Thread(() -> updater.checkAndUpdate(5));
        first.start();
        Harness.await("first download", () -> slow.getRequestCount() == 1);
        // Runs while the first download is still delayed and must return without a second request.
        // The call after join asks for the same version 5, which is already downloaded, so the
        // request count stays 1.
        updater.checkAndUpdate(5);
        first.join();
        updater.checkAndUpdate(5);
        assertEquals(1, slow.getRequestCount());
        assertNotNull(AppUpdater.pendingApk(app));
        slow.shutdown();
    }
}
