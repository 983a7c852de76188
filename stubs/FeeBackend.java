/*
 * Stand-in for the fee backend, a server that can't be had here. JDK only; run it with
 *   java stubs/FeeBackend.java <port> [dataDir]      (dataDir defaults to stubs/data)
 * and point the app's backend address (settings, or RunApp's -Dfee.backend) at http://127.0.0.1:<port>.
 * - POST /api/login starts a session with a new random id: Set-Cookie: zcst_sid=<id>.
 * - GET /api/<name> answers <dataDir>/<name>.json for a live session, else {"needLogin":true}.
 * - GET /update/latest.json answers <dataDir>/update.json with url, size and sha256 of the
 *   package file that its "file" field names; GET /update/<file> serves that file.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeeBackend {
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9._-]+");
    private static final Pattern SID = Pattern.compile("(?:^|;)\\s*zcst_sid=([^;\\s]+)");
    private static final Pattern FILE = Pattern.compile("\"file\"\\s*:\\s*\"([^\"]+)\"");

    private final Path data;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    FeeBackend(Path data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        FeeBackend backend = new FeeBackend(Paths.get(args.length > 1 ? args[1] : "stubs/data"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", ex -> backend.handle(ex, backend::api));
        server.createContext("/update/", ex -> backend.handle(ex, backend::update));
        server.start();
        System.out.println("fee backend stand-in on http://127.0.0.1:" + port + "/ serving " + backend.data);
    }

    interface Handler {
        void serve(HttpExchange ex) throws Exception;
    }

    private void handle(HttpExchange ex, Handler h) throws IOException {
        try {
            h.serve(ex);
        } catch (Exception e) {
            send(ex, 500, "application/json", ("{\"error\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex) throws Exception {
        String name = ex.getRequestURI().getPath().substring("/api/".length());
        if (name.equals("login") && ex.getRequestMethod().equals("POST")) {
            ex.getRequestBody().readAllBytes();
            String id = UUID.randomUUID().toString().replace("-", "");
            sessions.add(id);
            ex.getResponseHeaders().add("Set-Cookie", "zcst_sid=" + id + "; Path=/; HttpOnly");
            sendJson(ex, 200, "{\"ok\":true}");
            return;
        }
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        Matcher sid = SID.matcher(cookie == null ? "" : cookie);
        if (!sid.find() || !sessions.contains(sid.group(1))) {
            sendJson(ex, 200, "{\"needLogin\":true}");
            return;
        }
        Path file = NAME.matcher(name).matches() ? data.resolve(name + ".json") : null;
        if (file == null || !Files.isRegularFile(file)) {
            sendJson(ex, 404, "{\"error\":\"not found\"}");
            return;
        }
        send(ex, 200, "application/json; charset=utf-8", Files.readAllBytes(file));
    }

    private void update(HttpExchange ex) throws Exception {
        String name = ex.getRequestURI().getPath().substring("/update/".length());
        if (name.equals("latest.json")) {
            String manifest = Files.readString(data.resolve("update.json")).trim();
            Matcher m = FILE.matcher(manifest);
            if (!m.find()) throw new IOException("update.json names no file");
            byte[] pkg = Files.readAllBytes(data.resolve(m.group(1)));
            String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(pkg));
            String extra = ",\"url\":\"/update/" + m.group(1) + "\",\"size\":" + pkg.length + ",\"sha256\":\"" + sha + "\"}";
            sendJson(ex, 200, manifest.substring(0, manifest.lastIndexOf('}')) + extra);
            return;
        }
        Path file = NAME.matcher(name).matches() ? data.resolve(name) : null;
        if (file == null || !Files.isRegularFile(file)) {
            sendJson(ex, 404, "{\"error\":\"not found\"}");
            return;
        }
        send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(file));
    }

    private static void sendJson(HttpExchange ex, int code, String json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
