/*
 * Answers every request through one handler that records each request under its kind before
 * replying, and a synchronized flag allows only one sync to be open at a time, so a refused start
 * is still recorded.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * Stand-in, on 127.0.0.1 only, for every outside server the app calls (none of them can be had here):
 * the content API (central or local server), the local sync server, the sign-in token service,
 * the learning record store (xAPI LRS), the stats receiver and the group-activity receiver.
 * Run alone: java stubs/CronoStubServer.java DATA_DIR PORT   (tests: new CronoStubServer(dir, 0).start()).
 * App settings: crono_central_url / crono_local_servers = http://127.0.0.1:PORT,
 *               crono_stats_url = http://127.0.0.1:PORT/stats
 *
 * GET  /ping                                   -> 200 (local server discovery)
 * GET  any other path                          -> file DATA_DIR/<path> (Content-Length), 404 when missing:
 *      /api/{content|structure}/teacher/{schoolId}/{levelId}/{userId}.json   role 18
 *      /api/{content|structure}/student/{schoolId}/{levelId}/{userId}.json   role 16
 *      /api/{content|structure}/grade/{schoolId}/{levelId}/{gradeId}.json    role 26
 *      /api/{content|structure}/users/{schoolId}/{levelId}.json
 *      resources and icons: their externalLocation, e.g. /files/book.pdf -> DATA_DIR/files/book.pdf
 * POST /start            -> 423 while a sync is open (started and not finished), else 200 and opens one
 * POST /finish           -> closes the open sync, keeps the body (status, issueTypes, issueMessages)
 * POST /token            -> 200 {"token":"<fresh random>"} when the body names a loginUser, else 401
 * PUT  /lrs/activities/state?activityId=..&agent=..  -> 204, keeps "<query>\n<body>"
 * POST /lrs/statements   -> 200, keeps the body (JSON array)
 * POST /stats            -> 204, keeps the body
 * POST /groupactivities  -> 201, keeps the body
 * Kept bodies by kind (getBodies): start, finish, token, state, statements, stats, groupactivities; "get": GET paths.
 */
public class CronoStubServer {

    private final File dataDir;
    private final int port;
    private HttpServer server;
    private ExecutorService pool;
    private boolean syncOpen;
    private final Map<String, List<String>> kept = new ConcurrentHashMap<>();

    public CronoStubServer(File dataDir, int port) {
        this.dataDir = dataDir;
        this.port = port;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /* What was sent to one kind of endpoint, in arrival order */
    public List<String> getBodies(String kind) {
        return new ArrayList<>(kept.getOrDefault(kind, List.of()));
    }

    private void keep(String kind, String body) {
        kept.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>()).add(body);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (method.equals("GET")) {
                keep("get", path);
                if (path.equals("/ping")) send(ex, 200, "pong " + getPort());
                else sendFile(ex, path);
                return;
            }
            switch (method + " " + path) {
                case "POST /start":
                    keep("start", body);
                    synchronized (this) {
                        if (syncOpen) { send(ex, 423, "busy"); return; }
                        syncOpen = true;
                    }
                    send(ex, 200, "{\"started\":" + getBodies("start").size() + "}");
                    break;
                case "POST /finish":
                    keep("finish", body);
                    synchronized (this) { syncOpen = false; }
                    send(ex, 200, "{\"finished\":" + getBodies("finish").size() + "}");
                    break;
                case "POST /token":
                    keep("token", body);
                    if (body.matches("(?s).*\"loginUser\"\\s*:\\s*\"[^\"]+\".*")) send(ex, 200, "{\"token\":\"" + UUID.randomUUID() + "\"}");
                    else send(ex, 401, "no loginUser");
                    break;
                case "PUT /lrs/activities/state":
                    keep("state", ex.getRequestURI().getRawQuery() + "\n" + body);
                    send(ex, 204, null);
                    break;
                case "POST /lrs/statements":
                    keep("statements", body);
                    send(ex, 200, "stored " + body.length() + " bytes");
                    break;
                case "POST /stats":
                    keep("stats", body);
                    send(ex, 204, null);
                    break;
                case "POST /groupactivities":
                    keep("groupactivities", body);
                    send(ex, 201, body);
                    break;
                default:
                    send(ex, 404, "no such endpoint: " + method + " " + path);
            }
        } finally {
            ex.close();
        }
    }

    private void sendFile(HttpExchange ex, String path) throws IOException {
        File root = dataDir.getCanonicalFile();
        File file = new File(root, path).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            send(ex, 404, "not found: " + path);
            return;
        }
        ex.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        CronoStubServer stub = new CronoStubServer(new File(args[0]), Integer.parseInt(args[1]));
        stub.start();
        System.out.println("CronoStubServer on http://127.0.0.1:" + stub.getPort() + " serving " + args[0]);
    }
}
