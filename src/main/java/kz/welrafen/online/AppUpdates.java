/*
 * Runs the app's self-update flow for the host activity. Manifest checks, downloads and
 * verification run on one worker thread, and their results come back to the UI thread through
 * post. The manifest is fetched on launch, on return to the foreground once the check interval has
 * passed, or on request; it is cached in preferences and offered when its code exceeds the
 * installed versionCode. The APK is staged in the cache folder and verified by size, hash,
 * package, version and signatures before the system installer is opened. Every state change is
 * sent to the page through publish as a JSON snapshot.
 */
package kz.welrafen.online;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/** Serializes background manifest checks, downloading, verification, and installer handoff. */
final class AppUpdates {
    /**
     * Fifteen minutes; a foreground event starts a new check only when this much time has passed
     * since the stored "checked" time.
     */
    private static final long CHECK_TTL = 15 * 60_000L;
    /**
     * Eight seconds, used both as the connect and read timeout and as the overall deadline after
     * which a running check is cancelled.
     */
    private static final int CHECK_TIMEOUT = 8000;
    /**
     * Request codes that onResult matches to tell the install-permission screen apart from the
     * installer.
     */
    private static final int ALLOW_INSTALL = 41;
    private static final int OPEN_INSTALLER = 42;
    private static final String TAG = "ShellUpdates";
    private final MainActivity host;
    private final SharedPreferences prefs;
    /**
     * A single thread, so checks, downloads and verifications never overlap and run in the order
     * they were submitted.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Stays 0 when package info cannot be read, and a code of 0 disables every check.
     */
    private final int installedCode;
    final String installedName;
    /**
     * The cached or fetched manifest newer than the installed build; while it is non-null the app
     * is blocked.
     */
    private UpdateManifest available;
    private boolean foreground;
    /**
     * True from the start of a download or install until the worker posts success or fail.
     */
    private boolean busy;
    private boolean installPrompted;
    private boolean manualCheck;
    private Future<?> checkTask;
    private Runnable checkDeadline;
    /**
     * Incremented for each check; finishCheck ignores results with an older number, so a worker
     * result that arrives after the timeout is dropped.
     */
    private int checkSequence;
    /**
     * Incremented with every new notice, so the page can tell two identical notices in a row
     * apart.
     */
    private int noticeId;
    private String notice = "";
    private long done;
    private long total;
    /**
     * One of hidden, offer, download, verify, ready, installing or error.
     */
    private String phase = "hidden";
    private String error = "";
    private AlertDialog backDialog;
    /**
     * Volatile because the download's cancellation predicate reads it on the worker thread.
     */
    private volatile boolean closed;

    AppUpdates(MainActivity host) {
        this.host = host;
        prefs = host.getSharedPreferences("welrafen_updates", Context.MODE_PRIVATE);
        int code = 0;
        String name = "—";
        try {
            PackageInfo info = host.getPackageManager().getPackageInfo(host.getPackageName(), 0);
            code = info.versionCode;
            if (info.versionName != null) name = info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {}
        installedCode = code;
        installedName = name;
        // When the installed code differs from the stored one, for example after moving from code
        // 5 to 6, all update preferences and staged files from the previous build are cleared.
        if (installedCode > 0 && prefs.getInt("installed_code", 0) != installedCode) {
            deleteStaged();
            prefs.edit().clear().putInt("installed_code", installedCode).apply();
        }
        try {
            // An empty JSON object is the default; when parsing fails, nothing is restored and the
            // phase stays hidden.
            UpdateManifest cached = new UpdateManifest(prefs.getString("manifest", "{}"));
            if (cached.code > installedCode) {
                available = cached;
                phase = hasReady(cached) ? "ready" : "offer";
            } else {
                deleteStaged();
                prefs.edit().remove("manifest").remove("apk_sha").apply();
            }
        } catch (JSONException ignored) {}
        // A staged APK whose code is not newer than the installed build is useless and is removed
        // along with its recorded hash.
        if (prefs.getInt("staged_code", 0) > 0 && prefs.getInt("staged_code", 0) <= installedCode) {
            deleteStaged();
            prefs.edit().remove("staged_code").remove("apk_sha").apply();
        }
    }

    private static File folder(Context context) {
        return new File(context.getCacheDir(), "welrafen-update");
    }

    static File readyFile(Context context) {
        return new File(folder(context), "update.apk");
    }

    private File partial() {
        return new File(folder(host), "update-partial.apk");
    }

    private void deleteStaged() {
        partial().delete();
        readyFile(host).delete();
    }

    /**
     * A cheap readiness test that does not hash the file: the recorded hash must equal the
     * manifest's, the file must exist, and its length must match unless the manifest declares 0
     * bytes. Full verification happens in check.
     */
    private boolean hasReady(UpdateManifest manifest) {
        File file = readyFile(host);
        return prefs.getString("apk_sha", "").equals(manifest.sha) && file.isFile()
            && (manifest.bytes == 0 || file.length() == manifest.bytes);
    }

    void foreground(boolean launch) {
        foreground = true;
        long now = System.currentTimeMillis(), last = prefs.getLong("checked", 0);
        // A stored time ahead of now means the clock moved back, so a check runs; for example,
        // last 1,000,000 and now 1,900,000 differ by exactly the 900,000 ms interval, so a check
        // runs.
        if (launch || last > now || now - last >= CHECK_TTL) check(launch ? "cold" : "foreground");
    }

    void background() { foreground = false; }

    void checkNow() {
        if (busy || "installing".equals(phase) || installedCode == 0 || closed) return;
        // The flag is set even when check declines because a check is already running, so that
        // running check's finishCheck still shows the result.
        manualCheck = true;
        notice = "";
        check("manual");
        publish();
    }

    private void check(String source) {
        if (busy || "installing".equals(phase) || checkTask != null || installedCode == 0 || closed) return;
        final long now = System.currentTimeMillis();
        // The time is stored before the request, so failed checks also count toward the interval.
        prefs.edit().putLong("checked", now).apply();
        final int sequence = ++checkSequence;
        // Network errors are reported as offline; parse errors, non-OK responses and oversized
        // bodies are reported as unavailable.
        checkTask = work.submit(() -> {
            try {
                final UpdateManifest manifest = fetchManifest(now);
                post(() -> finishCheck(sequence, source, manifest, ""));
            } catch (IOException ignored) {
                post(() -> finishCheck(sequence, source, null, "offline"));
            } catch (JSONException ignored) {
                post(() -> finishCheck(sequence, source, null, "unavailable"));
            }
        });
        // If the result has not arrived within eight seconds, the worker is interrupted and the
        // check ends as timeout; the worker's later post then stops at the checkTask null test in
        // finishCheck.
        checkDeadline = () -> {
            if (sequence == checkSequence && checkTask != null) {
                checkTask.cancel(true);
                finishCheck(sequence, source, null, "timeout");
            }
        };
        main.postDelayed(checkDeadline, CHECK_TIMEOUT);
    }

    private UpdateManifest fetchManifest(long now) throws IOException, JSONException {
        // The time query parameter makes each request URL unique.
        HttpsURLConnection connection = UpdateDownload.connection("https://service-host.example/app/version.json?t=" + now);
        connection.setConnectTimeout(CHECK_TIMEOUT);
        connection.setReadTimeout(CHECK_TIMEOUT);
        try {
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new JSONException("Unexpected manifest response");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[4096];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // The body is capped at 65536 bytes; with 64,000 bytes buffered, a further
                    // read of 4,096 is rejected.
                    if (output.size() + read > 65536) throw new JSONException("Manifest too large");
                    output.write(chunk, 0, read);
                    // Interruption from cancel(true) is noticed between chunks.
                    if (Thread.currentThread().isInterrupted()) throw new IOException("Check cancelled");
                }
                return new UpdateManifest(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    private void finishCheck(int sequence, String source, UpdateManifest manifest, String detail) {
        if (sequence != checkSequence || checkTask == null) return;
        main.removeCallbacks(checkDeadline);
        checkTask = null;
        checkDeadline = null;
        boolean shown = manualCheck;
        manualCheck = false;
        // A failure passes its detail string through; a fetched manifest is judged by accept.
        String decision = manifest == null ? detail : accept(manifest);
        // Failures always raise a notice, while "latest" is shown only for a user-started check;
        // an available update shows up through phase instead.
        if (manifest == null || shown && decision.equals("latest")) {
            notice = decision;
            noticeId++;
        }
        Log.i(TAG, "check=" + source + " installedCode=" + installedCode
            + " serverCode=" + (manifest == null ? "unknown" : manifest.code)
            + " decision=" + decision);
        publish();
    }

    private String accept(UpdateManifest manifest) {
        // The manifest is ignored while a download or install is running, so their state is not
        // replaced.
        if (busy || "installing".equals(phase)) return "installation_in_progress";
        if (manifest.code <= installedCode) {
            available = null;
            phase = "hidden";
            prefs.edit().remove("manifest").remove("apk_sha").remove("staged_code").apply();
            deleteStaged();
            return "latest";
        }
        // A new manifest with a different hash resets progress; the staged file is kept only when
        // its recorded hash already equals the new one.
        boolean changed = available == null || !available.sha.equals(manifest.sha);
        if (changed) {
            if (!prefs.getString("apk_sha", "").equals(manifest.sha)) deleteStaged();
            done = 0;
            total = 0;
            error = "";
            installPrompted = false;
        }
        available = manifest;
        prefs.edit().putString("manifest", manifest.raw).apply();
        // An unchanged manifest does not leave the error phase, so the failure reason stays
        // visible until the user retries.
        if (changed || !"error".equals(phase)) phase = hasReady(manifest) ? "ready" : "offer";
        return phase;
    }

    void publish() {
        UpdateManifest update = available;
        try {
            JSONObject state = new JSONObject()
                .put("phase", update == null ? "hidden" : phase)
                .put("installed", installedName)
                .put("checking", manualCheck)
                .put("updateCheckRunning", checkTask != null)
                .put("notice", notice)
                .put("noticeId", noticeId);
            if (update != null) {
                // Without a reported total, the manifest's declared size is used; once staged, the
                // done count comes from the real file length.
                long currentTotal = total > 0 ? total : Math.max(0, update.bytes);
                long currentDone = phase.equals("ready") || phase.equals("installing")
                    ? readyFile(host).length() : done;
                // When no size is known, for example 0 declared bytes and a 12,000,000-byte file,
                // both done and total become 12,000,000 so the bar shows full.
                if (currentTotal == 0 && (phase.equals("ready") || phase.equals("installing"))) currentTotal = currentDone;
                state.put("version", update.version)
                    .put("size", update.size)
                    .put("notesRu", update.ru)
                    .put("notesKz", update.kz)
                    .put("done", currentDone)
                    .put("total", currentTotal)
                    .put("error", error);
            }
            host.sendUpdate(state);
        } catch (JSONException ignored) {}
    }

    void download() {
        UpdateManifest manifest = available;
        // Downloads start only from offer or error, never while a download, verification or
        // install is running.
        if (manifest == null || busy || !(phase.equals("offer") || phase.equals("error"))) return;
        installPrompted = false;
        busy = true;
        error = "";
        done = 0;
        total = manifest.bytes;
        phase = "download";
        publish();
        work.execute(() -> {
            File ready = readyFile(host), temporary = partial();
            try {
                if (!folder(host).isDirectory() && !folder(host).mkdirs()) throw new IOException("Update storage unavailable");
                if (!prefs.getString("apk_sha", "").equals(manifest.sha)) {
                    deleteStaged();
                    // commit writes the new hash and code before any bytes are fetched, so after a
                    // restart hasReady links the staged file to this manifest.
                    prefs.edit().putString("apk_sha", manifest.sha).putInt("staged_code", manifest.code).commit();
                }
                // An already staged file is not fetched again but is still fully verified.
                if (!ready.isFile()) {
                    // Progress is posted to the UI thread; the predicate stops the transfer once
                    // the object is closed or the worker is interrupted by shutdownNow.
                    UpdateDownload.fetch(manifest, temporary, (bytes, declared) -> post(() -> {
                        done = bytes;
                        total = declared;
                        publish();
                    }), () -> closed || Thread.currentThread().isInterrupted());
                    post(() -> {
                        phase = "verify";
                        publish();
                    });
                    if (!check(temporary, manifest)) {
                        temporary.delete();
                        post(() -> fail("checksum"));
                        return;
                    }
                    // update.apk is written only by renaming a file that passed verification.
                    if (!temporary.renameTo(ready)) throw new IOException("Could not stage APK");
                } else if (!check(ready, manifest)) {
                    ready.delete();
                    post(() -> fail("checksum"));
                    return;
                }
                post(() -> {
                    busy = false;
                    error = "";
                    phase = "ready";
                    publish();
                });
            } catch (IOException | PackageManager.NameNotFoundException | RuntimeException ignored) {
                post(() -> fail("network"));
            }
        });
    }

    /**
     * Returns false on any mismatch: size, hash, package name, a version code that differs from
     * the manifest or is not above the installed one, or signatures that are missing or differ
     * from the installed app's.
     */
    private boolean check(File file, UpdateManifest manifest)
    throws IOException, PackageManager.NameNotFoundException {
        if ((manifest.bytes > 0 && file.length() != manifest.bytes)
            || !UpdateDownload.matches(file, manifest.sha)) return false;
        PackageManager packages = host.getPackageManager();
        PackageInfo installed = packages.getPackageInfo(host.getPackageName(), PackageManager.GET_SIGNATURES);
        PackageInfo archive = packages.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        return archive != null && host.getPackageName().equals(archive.packageName)
            && archive.versionCode == manifest.code
            && archive.versionCode > installed.versionCode
            && installed.signatures != null
            && installed.signatures.length > 0
            && Arrays.equals(installed.signatures, archive.signatures);
    }

    /**
     * The staged file is verified again just before handoff, because it may have changed since
     * download.
     */
    void install() {
        UpdateManifest manifest = available;
        if (busy || manifest == null || !phase.equals("ready")) return;
        installPrompted = true;
        busy = true;
        error = "";
        phase = "verify";
        publish();
        work.execute(() -> {
            try {
                if (!check(readyFile(host), manifest)) {
                    readyFile(host).delete();
                    post(() -> fail("checksum"));
                    return;
                }
                post(() -> {
                    busy = false;
                    // If the app went to the background during verification, the update goes back
                    // to ready without opening the installer.
                    if (foreground) openInstaller();
                    else {
                        installPrompted = false;
                        phase = "ready";
                        publish();
                    }
                });
            } catch (IOException | PackageManager.NameNotFoundException | RuntimeException ignored) {
                post(() -> fail("network"));
            }
        });
    }

    private void openInstaller() {
        try {
            // On Android O and later without permission to install packages, the user is sent to
            // the system setting, and onResult retries install when they return.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !host.getPackageManager().canRequestPackageInstalls()) {
                phase = "ready";
                error = "permission";
                publish();
                host.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.fromParts("package", host.getPackageName(), null)), ALLOW_INSTALL);
                return;
            }
            // The APK is handed over as a content URI with a read grant; the clip data carries
            // that grant to the receiving app.
            Uri content = Uri.parse("content://" + host.getPackageName() + ".updates/update.apk");
            Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(content, UpdateFileProvider.MIME)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("Shell Update", content));
            // EXTRA_RETURN_RESULT makes the installer report back, which reaches onResult with
            // OPEN_INSTALLER.
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            phase = "installing";
            error = "";
            publish();
            host.startActivityForResult(intent, OPEN_INSTALLER);
        } catch (RuntimeException ignored) {
            fail("permission");
        }
    }

    /**
     * Returns true only for this class's two request codes, so the caller can pass other results
     * elsewhere.
     */
    boolean onResult(int request) {
        if (request == ALLOW_INSTALL) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && host.getPackageManager().canRequestPackageInstalls()) install();
            else {
                phase = "ready";
                error = "permission";
                publish();
            }
            return true;
        }
        if (request == OPEN_INSTALLER) {
            // The installer returned; the staged update stays ready to install again.
            phase = "ready";
            publish();
            return true;
        }
        return false;
    }

    private void fail(String reason) {
        busy = false;
        phase = "error";
        error = reason;
        publish();
    }

    /**
     * Any newer manifest blocks the app, whatever the current phase.
     */
    boolean blocksApp() { return available != null; }

    /**
     * Consumes back presses while an update is shown; a second press while the dialog is open does
     * not stack another dialog. The negative button only dismisses it, and the positive one
     * finishes the activity.
     */
    boolean back() {
        if (available == null || phase.equals("hidden")) return false;
        if (backDialog != null && backDialog.isShowing()) return true;
        backDialog = new AlertDialog.Builder(host)
            .setMessage("Для продолжения необходимо установить обновление.")
            .setNegativeButton("Продолжить", (dialog, which) -> {})
            .setPositiveButton("Закрыть приложение", (dialog, which) -> host.finish())
            .show();
        return true;
    }

    private void post(Runnable action) {
        host.runOnUiThread(() -> {
            // Results that arrive after close or while the activity is finishing or destroyed are
            // dropped.
            if (!closed && !host.isDestroyed() && !host.isFinishing()) action.run();
        });
    }

    void close() {
        // closed is set first so that posts still queued and the download's cancellation predicate
        // stop before the worker is interrupted.
        closed = true;
        if (backDialog != null) backDialog.dismiss();
        if (checkDeadline != null) main.removeCallbacks(checkDeadline);
        if (checkTask != null) checkTask.cancel(true);
        work.shutdownNow();
    }
}
