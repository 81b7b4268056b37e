/*
 * Holds static helpers shared by the Robolectric tests: a polling wait capped at 15 seconds, a
 * free loopback port, blocking HTTP calls through one OkHttp client, view text, and starting or
 * stopping ServerService by intent action. CloudPeer plays the cloud side on a MockWebServer. It
 * accepts the box's WebSocket upgrade and keeps the opened socket for send. It queues each JSON
 * text message for next, and it serves byte arrays from files keyed by request path.
 */
package com.alneria;

import android.content.Intent;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Shared test helpers: waiting on a condition, HTTP calls, the service, a cloud peer on loopback. */
final class Harness {
    static final OkHttpClient HTTP = new OkHttpClient();

    static void await(String what, BooleanSupplier condition) {
        // Polls every 20 ms until the condition holds, and fails with the given label once 15 s
        // have passed. An interrupt during the sleep also becomes an assertion failure.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static int freePort() throws IOException {
        // Port 0 lets the OS choose a free port. The socket is closed on return so the service can
        // bind the same number.
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    static Response call(String method, String url, String body) throws IOException {
        // A null body sends none, which is what GET and DELETE need. The null media type means no
        // Content-Type header is set.
        RequestBody rb = body == null ? null : RequestBody.create(body, null);
        return HTTP.newCall(new Request.Builder().url(url).method(method, rb).build()).execute();
    }

    static JSONObject json(String method, String url, String body) throws Exception {
        // The response is closed after reading. This expects a JSON object body, which every API
        // route in these tests returns, error codes included.
        try (Response r = call(method, url, body)) { return new JSONObject(r.body().string()); }
    }

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static ServiceController<ServerService> startService() {
        // Builds the service with the START action, then creates it and delivers the intent as
        // start id 1.
        return Robolectric.buildService(ServerService.class, new Intent("com.alneria.START")).create().startCommand(0, 1);
    }

    static void stopService(ServiceController<ServerService> service) {
        // Sends STOP to the same controller as start id 2, after the START delivered by
        // startService.
        service.withIntent(new Intent("com.alneria.STOP")).startCommand(0, 2);
    }

    /** The cloud's side on loopback: takes the box's WebSocket, serves files, records messages. */
    static class CloudPeer extends Dispatcher {
        final MockWebServer server = new MockWebServer();
        final Map<String, byte[]> files = new ConcurrentHashMap<>();
        final BlockingQueue<JSONObject> got = new LinkedBlockingQueue<>();
        volatile WebSocket ws;

        CloudPeer() throws IOException {
            server.setDispatcher(this);
            server.start();
        }

        String wsUrl() { return "ws://127.0.0.1:" + server.getPort() + "/ws"; }

        @Override public MockResponse dispatch(RecordedRequest r) {
            // WebSocket upgrades are answered first. Any other request is looked up in files by
            // exact path, and a missing path gets a 404.
            if ("websocket".equalsIgnoreCase(r.getHeader("Upgrade"))) {
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    // send waits on this field, so it only writes once the box has actually
                    // connected.
                    @Override public void onOpen(WebSocket w, Response resp) { ws = w; }
                    @Override public void onMessage(WebSocket w, String text) {
                        // Text that is not a JSON object is dropped rather than queued.
                        try { got.add(new JSONObject(text)); } catch (Exception ignored) { }
                    }
                    // Answers the box's close with 1000 so both sides finish the closing
                    // handshake.
                    @Override public void onClosing(WebSocket w, int code, String reason) { w.close(1000, null); }
                });
            }
            byte[] b = files.get(r.getPath());
            return b == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(new Buffer().write(b));
        }

        /** The next message of this type, skipping the others. */
        JSONObject next(String type) throws InterruptedException {
            // One deadline covers all skipped messages. Each poll waits only for the time that
            // remains, and it returns null once that time runs out.
            long end = System.currentTimeMillis() + 15000;
            for (JSONObject m; (m = got.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                if (type.equals(m.optString("type"))) return m;
            }
            throw new AssertionError("no " + type + " message");
        }

        void send(String text) {
            // Blocks until onOpen has stored the socket, so cloud messages can be sent right after
            // the box starts connecting.
            await("the box's link", () -> ws != null);
            ws.send(text);
        }

        void close() throws IOException { server.shutdown(); }
    }
}
