/*
 * Downloads an update APK over HTTPS into a destination file, resuming from any partial file
 * already there, and checks a finished file against a SHA-256 hex digest. fetch opens its request
 * through connection and sends a Range header when a partial file exists. It checks a 206, 200 or
 * 416 reply against the manifest's size, then streams bytes while polling Cancel and reporting to
 * Progress. Partial files survive interruptions so a later fetch can continue them, but are
 * deleted whenever the server's answer contradicts them.
 */
package kz.welrafen.online;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

final class UpdateDownload {
    private UpdateDownload() {}

    interface Cancel {
        boolean stopped();
    }
    interface Progress {
        void onBytes(long received, long total);
    }

    /**
     * Parses a 206 Content-Range such as "bytes 1000-4999/5000": group 1 is the first byte, group
     * 2 the last, group 3 the full length.
     */
    private static final Pattern RANGE = Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)");
    private static final Pattern UNSATISFIABLE = Pattern.compile("bytes \\*/([0-9]+)");

    static HttpsURLConnection connection(String url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 3xx reply reaches fetch as an unexpected status and
        // fails.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache, no-store");
        // Identity encoding keeps Content-Length and the Range offsets in raw file bytes.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(20_000);
        return connection;
    }

    static void fetch(UpdateManifest manifest, File destination, Progress progress, Cancel cancel)
            throws IOException {
        // The length of an existing partial file is the offset to resume from; a 1000-byte
        // leftover requests "bytes=1000-".
        long resume = destination.isFile() ? destination.length() : 0;
        // A leftover larger than the cap or than the manifest's exact size cannot be a prefix of
        // the file, so it is discarded and the download starts over.
        if (resume > UpdateManifest.MAX_BYTES
                || (manifest.bytes > 0 && resume > manifest.bytes)) {
            if (!destination.delete()) throw new IOException("Cannot discard oversized partial file");
            resume = 0;
        }
        HttpsURLConnection connection = connection(manifest.url);
        if (resume > 0) connection.setRequestProperty("Range", "bytes=" + resume + "-");
        try {
            int status = connection.getResponseCode();
            String contentRange = connection.getHeaderField("Content-Range");
            long total;

            // 416 on a resume request: the partial file may already be complete.
            if (status == 416 && resume > 0) {
                Matcher unsatisfied = UNSATISFIABLE.matcher(contentRange == null ? "" : contentRange);
                if (!unsatisfied.matches() || Long.parseLong(unsatisfied.group(1)) != resume
                        || manifest.bytes != 0 && resume != manifest.bytes) {
                    destination.delete();
                    throw new IOException("Server rejected the previous range");
                }
                progress.onBytes(resume, resume);
                return;
            }

            if (status == HttpURLConnection.HTTP_PARTIAL && resume > 0) {
                Matcher range = RANGE.matcher(contentRange == null ? "" : contentRange);
                // The reply must start exactly at the requested offset, or appending it would
                // misplace bytes.
                if (!range.matches() || Long.parseLong(range.group(1)) != resume) {
                    destination.delete();
                    throw new IOException("Wrong resume offset");
                }
                total = Long.parseLong(range.group(3));
                long end = Long.parseLong(range.group(2));
                // The range must reach the last byte, as 1000-4999 of 5000 does; a shorter slice
                // would leave the file incomplete.
                if (end != total - 1 || total <= resume) {
                    destination.delete();
                    throw new IOException("Incomplete range");
                }
            } else if (status == HttpURLConnection.HTTP_OK) {
                // A plain 200 carries the whole file, so the offset is dropped and the output
                // below is truncated instead of appended.
                resume = 0;
                total = connection.getContentLengthLong();
            } else throw new IOException("Unexpected HTTP status");
            if (total > UpdateManifest.MAX_BYTES
                    || manifest.bytes > 0 && total > 0 && total != manifest.bytes) {
                destination.delete();
                throw new IOException("Unexpected file length");
            }
            // With no usable length from the server, sizeBytes is used; if that is also 0, total
            // stays 0 and the length checks below are skipped.
            if (total <= 0) total = manifest.bytes;
            progress.onBytes(resume, total);
            long downloaded = resume;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(destination, resume > 0)) {
                byte[] buffer = new byte[48 * 1024];
                int count;
                long lastReport = 0;
                while ((count = input.read(buffer)) != -1) {
                    // Cancelling throws before the chunk is written and does not delete the
                    // partial file, so a later fetch can resume it.
                    if (cancel.stopped()) throw new IOException("Interrupted");
                    downloaded += count;
                    // The running count is checked before writing, so a body longer than the cap
                    // or the total never gets past the last valid chunk.
                    if (downloaded > UpdateManifest.MAX_BYTES
                            || total > 0 && downloaded > total) {
                        destination.delete();
                        throw new IOException("File exceeded size");
                    }
                    output.write(buffer, 0, count);
                    long now = System.nanoTime();
                    // Progress is reported at most once per 180 ms of System.nanoTime time.
                    if (now - lastReport > 180_000_000L) {
                        progress.onBytes(downloaded, total);
                        lastReport = now;
                    }
                }
            }
            // An empty body or a count short of a known total means the stream ended early; the
            // partial file is kept for resuming.
            if (downloaded == 0 || total > 0 && downloaded != total) {
                throw new IOException("Interrupted download");
            }
            // When total is unknown, the final report uses the downloaded count so the two values
            // match.
            progress.onBytes(downloaded, total > 0 ? total : downloaded);
        } catch (NumberFormatException badRange) {
            destination.delete();
            throw new IOException("Invalid range", badRange);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Hashes the whole file with SHA-256 and compares the lowercase hex with expected; a missing
     * file simply does not match.
     */
    static boolean matches(File file, String expected) throws IOException {
        if (!file.isFile()) return false;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[48 * 1024];
                int count;
                while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
            }
            StringBuilder hex = new StringBuilder(64);
            for (byte value : digest.digest()) {
                // Each byte becomes two lowercase hex digits, high nibble first, the same form
                // UpdateManifest requires of sha256.
                hex.append(Character.forDigit((value & 0xff) >>> 4, 16))
                        .append(Character.forDigit(value & 0xf, 16));
            }
            return expected.contentEquals(hex);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IOException("SHA-256 unavailable", impossible);
        }
    }
}
