/*
 * Fetches and checks the metadata of the latest game release from a JSON file on the launcher
 * channel. latest opens the connection, caps the body at 8 KB and passes the parsed JSON to the
 * private constructor. The constructor reads the fields and throws if any value is out of range,
 * so every instance has passed those checks. The optional download URL is kept only when
 * parseCdnUrl accepts it, and is null otherwise.
 */
package kz.welrafen.online;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class GameRelease {
    static final String PACKAGE = "online.welrafen.game";
    /**
     * 512 * 1024 * 1024 = 536,870,912 bytes, the largest release size the constructor accepts.
     */
    static final long MAX_BYTES = 512L * 1024 * 1024;
    private static final String CHANNEL = "https://game-portal.example/launcher/";

    final long versionCode;
    final int minSdk;
    final long bytes;
    final String sha256;
    final URL cdnUrl;

    private GameRelease(JSONObject json) throws Exception {
        versionCode = json.getLong("versionCode");
        minSdk = json.optInt("minSdk", 26);
        bytes = json.getLong("sizeBytes");
        sha256 = json.getString("sha256");
        cdnUrl = parseCdnUrl(json.optString("downloadUrl"));
        // The package name must equal PACKAGE, and minSdk must lie from 26 to 99, defaulting to 26
        // when absent. The size must lie from 1024 bytes to MAX_BYTES, and the hash must be
        // exactly 64 lowercase hex digits.
        if (!PACKAGE.equals(json.optString("packageName")) || versionCode < 1
                || minSdk < 26 || minSdk > 99 || bytes < 1024 || bytes > MAX_BYTES
                || !sha256.matches("[a-f0-9]{64}")) throw new IOException("Invalid game release metadata");
    }

    // Accepts only plain HTTPS URLs with a host and without user info or fragment.
    private static URL parseCdnUrl(String raw) {
        try {
            URI uri = new URI(raw);
            if ("https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                    && uri.getUserInfo() == null && uri.getFragment() == null) return uri.toURL();
        } catch (Exception ignored) {
            // A malformed optional CDN URL is never fatal.
        }
        return null;
    }

    static GameRelease latest() throws Exception {
        // The current time in the query makes each request URL different from the last.
        HttpsURLConnection con = UpdateDownload.connection(CHANNEL + "game-version.json?t=" + System.currentTimeMillis());
        con.setConnectTimeout(8000);
        con.setReadTimeout(12000);
        try {
            if (con.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException("Game version unavailable");
            try (InputStream in = con.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // The size is checked before each write, so the body never grows past 8192
                    // bytes. A 9000-byte response read in full 1024-byte chunks reaches 8192 after
                    // eight reads and fails on the ninth, since 8192 + 808 > 8192.
                    if (out.size() + n > 8192) throw new IOException("Oversized game metadata");
                    out.write(buffer, 0, n);
                }
                return new GameRelease(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)));
            }
        } finally {
            con.disconnect();
        }
    }

    String legacyDownloadUrl() { return CHANNEL + "game-download.php?release=" + sha256; }
}
