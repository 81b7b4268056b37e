/*
 * Cloud stand-in (stubs/): not the real cloud server, which commands other machines and is not
 * rebuilt here. One loopback port: the box's WebSocket (any path, with an Upgrade header) and,
 * over plain HTTP, the files of a folder (GET /bundle.lua -> <folder>/bundle.lua, ...).
 * It prints every message it gets; answers register / ping with registered / pong carrying the
 * versions in <folder>/versions.json (read anew each time, so editing it makes the box sync);
 * answers each report with a report_ack of its seqs; sends each JSON line typed into it to every
 * linked box.
 *
 * mvn -q test-compile exec:java -Dexec.mainClass=CloudStub -Dexec.classpathScope=test -Dexec.arguments=8800,/tmp/cloud
 */

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudStub {
    private static final List<WebSocket> links = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File dir = new File(args.length > 1 ? args[1] : ".");
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest req) {
                if ("websocket".equalsIgnoreCase(req.getHeader("Upgrade"))) {
                    return new MockResponse().withWebSocketUpgrade(new Link(dir));
                }
                File f = new File(dir, req.getRequestUrl().encodedPath());
                System.out.println("HTTP " + req.getMethod() + " " + req.getPath() + (f.isFile() ? " 200" : " 404"));
                if (!f.isFile()) return new MockResponse().setResponseCode(404);
                try {
                    return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(f.toPath())));
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start(InetAddress.getLoopbackAddress(), port);
        System.out.println("cloud stand-in: ws://127.0.0.1:" + server.getPort() + "/ws, files from " + dir.getAbsolutePath());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().isEmpty()) continue;
            for (WebSocket ws : links) ws.send(line.trim());
            System.out.println(">> " + line.trim() + "  (to " + links.size() + " link(s))");
        }
        server.shutdown();
    }

    private static class Link extends WebSocketListener {
        private final File dir;

        Link(File dir) { this.dir = dir; }

        @Override public void onOpen(WebSocket ws, Response response) {
            links.add(ws);
            System.out.println("link open (" + links.size() + ")");
        }

        @Override public void onMessage(WebSocket ws, String text) {
            System.out.println("<< " + text);
            try {
                JSONObject msg = new JSONObject(text);
                String type = msg.optString("type");
                JSONObject reply = null;
                if (type.equals("register") || type.equals("ping")) {
                    File v = new File(dir, "versions.json");
                    reply = v.isFile() ? new JSONObject(new String(Files.readAllBytes(v.toPath()), "UTF-8")) : new JSONObject();
                    reply.put("type", type.equals("register") ? "registered" : "pong");
                } else if (type.equals("report")) {
                    JSONArray reports = msg.getJSONArray("reports");
                    JSONArray seqs = new JSONArray();
                    for (int i = 0; i < reports.length(); i++) seqs.put(reports.getJSONObject(i).getLong("seq"));
                    reply = new JSONObject().put("type", "report_ack").put("seqs", seqs);
                }
                if (reply != null) {
                    ws.send(reply.toString());
                    System.out.println(">> " + reply);
                }
            } catch (Exception e) {
                System.out.println("!! " + e);
            }
        }

        @Override public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
        }

        @Override public void onClosed(WebSocket ws, int code, String reason) {
            links.remove(ws);
            System.out.println("link closed (" + links.size() + ")");
        }

        @Override public void onFailure(WebSocket ws, Throwable t, Response response) {
            links.remove(ws);
            System.out.println("link failed: " + t);
        }
    }
}
