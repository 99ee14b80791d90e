/*
 * Parses the update description JSON and rejects anything outside the expected forms. The
 * constructor throws JSONException on any failed check. So an instance always has a positive code,
 * a three-part dotted version, an apkUrl built from BASE and that version, a 64-character
 * lowercase SHA-256, and sizes within MAX_BYTES. raw keeps the text exactly as given.
 */
package kz.welrafen.online;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class UpdateManifest {
    static final String BASE = "https://updates.example/app/";
    static final long MAX_BYTES = 512L * 1024 * 1024;

    final int code;
    final String version;
    final String url;
    final String sha;
    final double size;
    final long bytes;
    final JSONArray ru;
    final JSONArray kz;
    final String raw;

    UpdateManifest(String text) throws JSONException {
        JSONObject object = new JSONObject(text);
        code = object.getInt("versionCode");
        version = object.getString("versionName");
        url = object.getString("apkUrl");
        sha = object.getString("sha256");
        size = object.getDouble("sizeMb");
        // sizeBytes is optional; optLong gives 0 when it is absent, which fetch treats as an
        // unknown length.
        bytes = object.optLong("sizeBytes");
        // When both sizes are given they must agree within 0.1 MB: 52,400,000 bytes fits sizeMb
        // 52.4 but not 52.6.
        if (code < 1
                || !version.matches("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}")
                || !url.equals(BASE + "client-" + version + ".apk")
                || !sha.matches("[a-f0-9]{64}")
                || !(size > 0) || !(size <= MAX_BYTES / 1_000_000.0)
                || bytes < 0 || bytes > MAX_BYTES
                || bytes > 0 && Math.abs(bytes / 1_000_000.0 - size) > 0.1) {
            throw new JSONException("Invalid manifest");
        }
        ru = notes(object.optJSONArray("changelog_ru"));
        kz = notes(object.optJSONArray("changelog_kz"));
        raw = text;
    }

    /**
     * Keeps at most the first 10 entries, dropping non-strings, empty strings and strings over 300
     * characters; a missing array gives an empty one.
     */
    private static JSONArray notes(JSONArray input) {
        JSONArray output = new JSONArray();
        if (input == null) return output;
        for (int index = 0; index < Math.min(10, input.length()); index++) {
            Object value = input.opt(index);
            if (value instanceof String && !((String) value).isEmpty()
                    && ((String) value).length() <= 300) output.put(value);
        }
        return output;
    }
}
