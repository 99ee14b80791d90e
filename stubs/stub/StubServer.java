/*
 * Stand-in for the servers that the app calls and that can't be had here: service-host.example
 * (the update manifest), updates.example (update APKs), game-portal.example (game release, game
 * download, receipts) and the CDN host that a game release names (cdn.example). It is one HTTPS
 * server on 127.0.0.1:443 that answers all those names from one folder that a test or run lays
 * out; stubs/hosts maps the names to 127.0.0.1 and the build makes its key (stub.store). The folder:
 *
 *   app/release.json        versionCode, versionName, changelog_ru, changelog_kz
 *   app/client-V.apk        the update APK for versionName V
 *   launcher/game.json      packageName, versionCode, minSdk, downloadUrl
 *   launcher/game.apk       the game APK
 *   session                 the Bearer session that game-download.php and the receipts accept
 *   receipts/ID.EXT         review receipts, wallet/TOKEN.EXT wallet receipts (jpg, png, webp, pdf,
 *                           and gif, which the app does not take)
 *
 * /app/version.json and /launcher/game-version.json are built from those files (sizes and SHA-256
 * computed from the APK). Any other path that ends in .apk is served from the folder, honouring
 * "Range: bytes=N-". Everything else is 404.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StubServer {
    private static final Map<String, String> RECEIPT_TYPES = Map.of(
            "jpg", "image/jpeg", "png", "image/png", "webp", "image/webp", "pdf", "application/pdf",
            "gif", "image/gif");
    /** The folder that every instance in this JVM answers from. */
    public static final File ROOT = new File(System.getProperty("stub.root", "target/stub-site"));
    private static HttpsServer server;

    private StubServer() {}

    /** Starts the server once; a copy of this class in another class loader may hold the port. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("stub.password").toCharArray();
        try (InputStream input = new FileInputStream(System.getProperty("stub.store"))) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(managers.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException taken) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StubServer::answer);
        server.start();
    }

    /** Empties the folder. */
    public static void clear() throws IOException {
        if (!ROOT.isDirectory()) return;
        try (Stream<Path> files = Files.walk(ROOT.toPath())) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile)
                    .filter(file -> !file.equals(ROOT)).forEach(File::delete);
        }
    }

    /** Lays out one file of the folder. */
    public static File put(String name, byte[] bytes) throws IOException {
        File file = new File(ROOT, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Stops the server, so that the hosts refuse connections until start is called again. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            if (path.equals("/app/version.json")) {
                JSONObject release = json("app/release.json");
                File apk = new File(ROOT, "app/client-" + release.getString("versionName") + ".apk");
                release.put("sizeBytes", apk.length()).put("sizeMb", apk.length() / 1_000_000.0)
                        .put("sha256", sha256(apk))
                        .put("apkUrl", "https://updates.example/app/" + apk.getName());
                send(exchange, 200, "application/json", release.toString());
            } else if (path.equals("/launcher/game-version.json")) {
                File apk = new File(ROOT, "launcher/game.apk");
                JSONObject release = json("launcher/game.json")
                        .put("sizeBytes", apk.length()).put("sha256", sha256(apk));
                send(exchange, 200, "application/json", release.toString());
            } else if (path.equals("/launcher/game-download.php")) {
                if (authorized(exchange)) file(exchange, new File(ROOT, "launcher/game.apk"));
            } else if (path.equals("/launcher/api.php") || path.equals("/launcher/shop-api.php")) {
                String action = path.endsWith("shop-api.php") ? "wallet-receipt" : "review-receipt";
                String folder = path.endsWith("shop-api.php") ? "wallet" : "receipts";
                if (query == null || !query.matches("action=" + action + "&id=[0-9a-f]+")) {
                    send(exchange, 404, "text/plain", "");
                } else if (authorized(exchange)) {
                    receipt(exchange, folder, query.substring(query.lastIndexOf('=') + 1));
                }
            } else if (path.endsWith(".apk") && !path.contains("..")) {
                file(exchange, new File(ROOT, path));
            } else {
                send(exchange, 404, "text/plain", "");
            }
        } catch (Exception missing) {
            send(exchange, 404, "text/plain", "");
        } finally {
            exchange.close();
        }
    }

    private static JSONObject json(String name) throws Exception {
        return new JSONObject(Files.readString(new File(ROOT, name).toPath()));
    }

    private static boolean authorized(HttpExchange exchange) throws IOException {
        String session = Files.readString(new File(ROOT, "session").toPath()).trim();
        boolean allowed = ("Bearer " + session).equals(
                exchange.getRequestHeaders().getFirst("Authorization"));
        if (!allowed) send(exchange, 403, "text/plain", "");
        return allowed;
    }

    private static void receipt(HttpExchange exchange, String folder, String id) throws IOException {
        for (Map.Entry<String, String> type : RECEIPT_TYPES.entrySet()) {
            File file = new File(ROOT, folder + "/" + id + "." + type.getKey());
            if (file.isFile()) {
                exchange.getResponseHeaders().set("Content-Type", type.getValue());
                exchange.sendResponseHeaders(200, file.length());
                exchange.getResponseBody().write(Files.readAllBytes(file.toPath()));
                return;
            }
        }
        send(exchange, 404, "text/plain", "");
    }

    /** Sends a file whole, or from the offset that "Range: bytes=N-" asks for. */
    private static void file(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        if (range == null || !range.matches("bytes=[0-9]+-")) {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            return;
        }
        int start = Integer.parseInt(range.substring(6, range.length() - 1));
        if (start >= bytes.length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range",
                "bytes " + start + "-" + (bytes.length - 1) + "/" + bytes.length);
        exchange.sendResponseHeaders(206, bytes.length - start);
        exchange.getResponseBody().write(bytes, start, bytes.length - start);
    }

    private static void send(HttpExchange exchange, int status, String type, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    /** Lowercase hex SHA-256 of a file. */
    public static String sha256(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format(Locale.ROOT, "%02x", value));
        }
        return hex.toString();
    }
}
