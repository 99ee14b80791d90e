/*
 * Launches a separately installed game package after checking its signing certificate against a
 * pinned SHA-256 fingerprint and comparing its version with the latest release. When the game is
 * missing or older, the user confirms a download. A worker thread then stages the APK in the cache
 * directory, checking its size, SHA-256, package name, version and signer, and a second dialog
 * hands the file to the system installer. The flags preparing, awaitingInstaller and
 * pendingInstall are read and written on the UI thread, and executor work returns through finish
 * or runOnUiThread. The activity must forward foreground, background, onResult and close so that
 * dialogs and pending installs resume or stop at the right time.
 */
package kz.welrafen.online;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.LongConsumer;

import javax.net.ssl.HttpsURLConnection;

final class BundledGame {
    /**
     * onResult tells the installer result from the permission-settings result by these request
     * codes, so the two values must differ.
     */
    private static final int INSTALL_GAME = 33;
    private static final int GRANT_INSTALL = 32;
    /**
     * installer builds its content URI from this same name, so the staged file and the URI stay in
     * step only while both use FILE.
     */
    private static final String FILE = "bundled-game.apk";
    /** Signing-certificate SHA-256 of the published game module. */
    private static final String GAME_SIGNER =
            "a40da80a59d170caa950cf15c18c454d47a39b26989d8b640ecd745ba71bf5dc";
    /**
     * worker is single-threaded, so launch checks, downloads and post-install checks run one at a
     * time in submission order.
     */
    private final MainActivity activity; private final ExecutorService worker;
    // A separate executor keeps version checks from delaying the launch/install path.
    private final ExecutorService versionWorker;
    /**
     * preparing refuses a second play while a check, dialog or download is active.
     * awaitingInstaller stops confirmInstall from reopening its dialog while the installer or the
     * settings screen is open.
     */
    private boolean foreground; private boolean preparing; private boolean awaitingInstaller;
    private boolean checkingVersion;
    /** Release that was downloaded and verified and waits for the user to install it. */
    private GameRelease pendingInstall; private AlertDialog confirmation;
    // Incremented so that version results arriving after a newer request are discarded.
    private int versionEpoch;
    // Index into the ru/kk/uz/ky translations.
    private int languageIndex;

    BundledGame(MainActivity activity) {
        this.activity = activity;
        worker = Executors.newSingleThreadExecutor();
        versionWorker = Executors.newSingleThreadExecutor();
    }

    /**
     * Static and needing only a Context, so stage, launchGame and installer all resolve the same
     * cache path.
     */
    static File cachedFile(Context context) {
        return new File(context.getCacheDir(), FILE);
    }

    /**
     * Returns silently while a check or download runs or a verified APK waits, so repeated taps do
     * nothing. Any language other than kk, uz or ky, including null, selects index 0, the ru
     * texts.
     */
    void play(String token, String language) {
        if (preparing || pendingInstall != null) return;
        // Bumping the epoch makes any checkVersion result still in flight stale, so it is never
        // reported.
        versionEpoch++;
        languageIndex = "kk".equals(language) ? 1 : "uz".equals(language) ? 2
                : "ky".equals(language) ? 3 : 0;
        // Set before the task is queued so a second tap on the UI thread is refused at once;
        // finish clears it.
        preparing = true;
        activity.report("game", "checkingGame");
        worker.execute(() -> {
            try {
                PackageInfo current = installedGame();
                // An installed package with another signer, or with zero or several signatures, is
                // never launched or replaced, and the user sees wrongGame.
                if (current != null && !signedByGamePublisher(current)) {
                    finish(() -> activity.report("game", "wrongGame"));
                    return;
                }
                GameRelease release;
                try {
                    release = GameRelease.latest();
                } catch (Exception cdnUnavailable) {
                    finish(() -> {
                        if (current == null) activity.report("game", "gameCheckError");
                        else {
                            Toast.makeText(activity, OFFLINE_LABELS[languageIndex], Toast.LENGTH_SHORT).show();
                            launchGame();
                        }
                    });
                    return;
                }
                activity.runOnUiThread(() -> reportVersion(release.versionCode));
                // Example: installed versionCode 12 with release 12 launches directly, while
                // installed 11 goes on to the SDK check and then the download dialog. An unmet
                // minSdk of 26 gets its own message, and any other unmet minimum gets the generic
                // one.
                if (current != null && version(current) >= release.versionCode) finish(this::launchGame);
                else if (Build.VERSION.SDK_INT < release.minSdk) finish(() -> activity.report("game",
                        release.minSdk == 26 ? "gameNeedsAndroid8" : "gameNeedsNewAndroid"));
                else finish(() -> confirmDownload(token, release));
            } catch (Exception e) {
                // Any unexpected failure, including one from signature hashing, ends in
                // launchError with preparing cleared by finish.
                finish(() -> activity.report("game", "launchError"));
            }
        });
    }

    /**
     * Returns -1 when the game is absent, so callers can tell absence from any real version code.
     */
    long installedVersion() {
        PackageInfo current = installedGame();
        return current == null ? -1L : version(current);
    }

    private void reportVersion(long versionCode) {
        activity.report("gameVersion", Long.toString(versionCode));
    }

    /**
     * Reports the latest release version code without touching the install flow.
     */
    void checkVersion() {
        // Skip while a launch or download is in progress or a check is already running.
        if (preparing || checkingVersion) return;
        checkingVersion = true;
        // play also increments the counter, so a check that completes after play started is
        // dropped, although checkingVersion is still cleared.
        final int epoch = ++versionEpoch;
        versionWorker.execute(() -> {
            long current = 0;
            // A failed lookup leaves current at 0, so 0 is reported in that case.
            try { current = GameRelease.latest().versionCode; } catch (Exception ignored) {}
            // Only the latest request reports its result.
            final long confirmed = current;
            activity.runOnUiThread(() -> {
                checkingVersion = false;
                if (epoch == versionEpoch) reportVersion(confirmed);
            });
        });
    }

    /**
     * Runs when the user accepts the download dialog. On success the verified release becomes
     * pendingInstall and the install dialog is offered. A size, hash or signer mismatch reports
     * downloadError and leaves pendingInstall unset.
     */
    private void download(String token, GameRelease release) {
        preparing = true; activity.report("game", "downloadGame:0");
        worker.execute(() -> {
            try { stage(token, release); finish(() -> { pendingInstall = release; confirmInstall(); });
            } catch (Exception e) { finish(() -> activity.report("game", "downloadError")); }
        });
    }

    private PackageInfo installedGame() {
        // GET_SIGNATURES fills the signatures field that publisherFingerprint hashes. A missing
        // package yields null instead of an exception.
        try { return activity.getPackageManager().getPackageInfo(GameRelease.PACKAGE, PackageManager.GET_SIGNATURES); }
        catch (PackageManager.NameNotFoundException missing) { return null; }
    }

    // Shown when the release check fails but an installed game can still be launched.
    private static final String[] OFFLINE_LABELS = {
            "Не удалось проверить обновление игры.", "Ойын жңартуын тексеру мүмкін болмады.",
            "O‘yin yangilanishini tekshirib bo‘lmadi.", "Оюндун жаңыртуусун текшерүү мүмкүн болгон жок." };

    private String translated(String ru, String kk, String uz, String ky) {
        // The arguments must come in ru, kk, uz, ky order. languageIndex is set only in play, so
        // the dialogs use the language of the last play call.
        return new String[] { ru, kk, uz, ky }[languageIndex];
    }

    /**
     * Shared by the negative and cancel actions of both dialogs. The cached APK stays on disk, and
     * stage can reuse it later if it still matches.
     */
    private void cancelled() {
        preparing = false; pendingInstall = null; activity.report("game", "ready");
    }

    private void confirmDownload(String token, GameRelease release) {
        // If the activity is hidden or going away, no dialog is shown and the state returns to
        // ready, so the user must tap play again.
        if (!foreground || activity.isFinishing() || activity.isDestroyed()) {
            activity.report("game", "ready"); return;
        }
        // finish cleared preparing before running this action, so it is raised again and stays up
        // while the dialog is open, until download or cancelled.
        preparing = true;
        String host = release.cdnUrl == null ? "launcher.example" : release.cdnUrl.getHost();
        // Size is shown in decimal megabytes with one decimal, for example 52,400,000 bytes gives
        // "52.4 MB". Locale.ROOT keeps a dot as the separator on every device.
        String details = "online.welrafen.game · " + release.versionCode + " · " +
                String.format(Locale.ROOT, "%.1f MB", release.bytes / 1_000_000.0) + "\n" + host;
        confirmation = new AlertDialog.Builder(activity)
                .setTitle(translated("Скачать игру?", "Ойынды жүктеу керек пе?", "O‘yin yuklansinmi?", "Оюн жүктөлсүнбү?"))
                .setMessage(details + "\n\n" + translated(
                "Будет загружен APK игры. После проверки размера и SHA-256 установка потребует вашего подтверждения в Android.",
                "Ойын APK-сы жүктеледі. Көлемі мен SHA-256 тексерілгеннен кейін орнатуды Android терезесінде өзіңіз растайсыз.",
                "O‘yin APK fayli yuklanadi. Hajmi va SHA-256 tekshirilgach, o‘rnatishni Android oynasida tasdiqlaysiz.",
                "Оюндун APK файлы жүктөлөт. Көлөмү жана SHA-256 текшерилгенден кийин орнотууну Android терезесинде ырастайсыз."))
                .setPositiveButton(translated("Скачать", "Жүктеу", "Yuklash", "Жүктөө"),
                        (dialog, button) -> download(token, release))
                .setNegativeButton(translated("Отмена", "Бас тарту", "Bekor qilish", "Жокко чыгаруу"),
                        (dialog, button) -> cancelled())
                .setOnCancelListener(dialog -> cancelled()).show();
    }

    private void confirmInstall() {
        // Runs after a download and again from foreground, so a release verified while the app was
        // hidden gets its dialog when the user returns. The guard prevents stacked dialogs and a
        // second prompt while the installer is open.
        if (!foreground || awaitingInstaller || pendingInstall == null || activity.isFinishing() || activity.isDestroyed()
                || confirmation != null && confirmation.isShowing()) return;
        confirmation = new AlertDialog.Builder(activity)
                .setTitle(translated("Игра готова к установке", "Ойын орнатуға дайын", "O‘yin o‘rnatishga tayyor", "Оюн орнотууга даяр"))
                .setMessage("online.welrafen.game · " + pendingInstall.versionCode + "\n\n" +
                        translated("Размер и SHA-256 файла проверены. Открыть системное окно установки Android?",
                                "Файл көлемі мен SHA-256 тексерілді. Android орнату терезесін ашу керек пе?",
                                "Fayl hajmi va SHA-256 tekshirildi. Android o‘rnatish oynasi ochilsinmi?",
                                "Файлдын көлөмү жана SHA-256 текшерилди. Android орнотуу терезеси ачылсынбы?"))
                .setPositiveButton(translated("Установить", "Орнату", "O‘rnatish", "Орнотуу"),
                        (dialog, button) -> installer())
                .setNegativeButton(translated("Отмена", "Бас тарту", "Bekor qilish", "Жокко чыгаруу"),
                        (dialog, button) -> cancelled())
                .setOnCancelListener(dialog -> cancelled()).show();
    }

    void foreground() { foreground = true; confirmInstall(); }
    void background() { foreground = false; }
    /**
     * From API 28 the long version code includes the major version bits, and older releases only
     * have the int field.
     */
    private static long version(PackageInfo info) {
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    private static boolean signedByGamePublisher(PackageInfo info) throws Exception {
        return GAME_SIGNER.equals(publisherFingerprint(info));
    }

    private static String publisherFingerprint(PackageInfo info) throws Exception {
        Signature[] signatures = info == null ? null : info.signatures;
        // Exactly one signing certificate is required. None or several gives an empty string, so
        // signedByGamePublisher reports false. hex output is lowercase, matching the form of
        // GAME_SIGNER.
        if (signatures == null || signatures.length != 1) return "";
        return hex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()));
    }

    private void finish(Runnable action) {
        // preparing is cleared even when the activity is finishing and the action is skipped.
        // Every worker path must end here, or play stays blocked.
        activity.runOnUiThread(() -> { preparing = false;
            if (!activity.isDestroyed() && !activity.isFinishing()) action.run(); });
    }

    private void launchGame() {
        try {
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(GameRelease.PACKAGE);
            // The installed package has no launchable activity.
            if (intent == null) { activity.report("game", "wrongGame"); return; }
            // The cached APK is no longer needed once the game is installed and launched.
            cachedFile(activity).delete();
            activity.startActivity(intent);
            activity.report("game", "ready");
        } catch (RuntimeException e) { activity.report("game", "launchError"); }
    }

    /**
     * A cached file is reused only when its length and hash match and verifyPackage passes. A
     * differing hash triggers a fresh download, and a verifyPackage failure on a matching hash
     * propagates and ends in downloadError.
     */
    private void stage(String token, GameRelease release) throws Exception {
        File target = cachedFile(activity);
        // Reuse a cached APK whose size, SHA-256 and signer match the release.
        if (target.isFile() && target.length() == release.bytes) {
            try (InputStream input = new FileInputStream(target)) {
                String existing = verifyCopy(input, null, release.bytes, null);
                if (release.sha256.equals(existing)) {
                    verifyPackage(target, release);
                    return;
                }
            }
        }
        // Download into a temp file and rename it into place once verified.
        File temporary = File.createTempFile("game-", ".apk", activity.getCacheDir());
        try { obtainGame(temporary, token, release);
            if (!temporary.renameTo(target)) throw new IOException("Game APK could not be staged");
        } finally { if (temporary.isFile()) temporary.delete(); }
    }

    private void verifyPackage(File file, GameRelease release) throws Exception {
        PackageInfo archive = activity.getPackageManager().getPackageArchiveInfo(
                file.getPath(), PackageManager.GET_SIGNATURES);
        // Rejects an archive that cannot be parsed, names another package, has a version other
        // than the release's, or has a different signer.
        if (archive == null || !GameRelease.PACKAGE.equals(archive.packageName)
                || version(archive) != release.versionCode || !signedByGamePublisher(archive))
            throw new IOException("Game APK publisher or package mismatch");
    }

    /**
     * Only the fallback request carries the bearer token, and the CDN request sends none.
     */
    private void obtainGame(File destination, String token, GameRelease release) throws Exception {
        // Try the CDN first, then fall back to the launcher server.
        if (release.cdnUrl != null) {
            try {
                HttpsURLConnection connection = (HttpsURLConnection) release.cdnUrl.openConnection();
                // With redirects disabled, bytes come only from the CDN host itself. identity
                // encoding keeps the body byte-for-byte equal to the announced size and hash.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(true);
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setConnectTimeout(10000);
                downloadVerified(connection, destination, release);
                Log.i("WelraFenGame", "Verified game from CDN, versionCode=" + release.versionCode); return;
            } catch (Exception cdnFailed) {
                // Log without exception details and reset the reported progress.
                Log.w("WelraFenGame", "CDN download unavailable; using the launcher server");
                // The fallback reopens the destination with a new FileOutputStream, which
                // truncates it and restarts from zero, so progress resets to match.
                activity.runOnUiThread(() -> activity.report("game", "downloadGame:0"));
            }
        }
        HttpsURLConnection connection = UpdateDownload.connection(release.legacyDownloadUrl());
        connection.setRequestProperty("Authorization", "Bearer " + token);
        downloadVerified(connection, destination, release);
    }

    private void downloadVerified(HttpsURLConnection connection, File destination,
            GameRelease release) throws Exception {
        try {
            connection.setReadTimeout(30000);
            // Any status other than 200, including redirects, fails the attempt.
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException("Game access failed");
            // A one-element array because the lambda cannot reassign a captured local.
            final int[] lastPercent = { 0 };
            String actual;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(destination)) {
                actual = verifyCopy(input, output, release.bytes, copied -> {
                    int percent = (int) (copied * 100L / release.bytes);
                    // Progress updates arrive in steps of at least two percent, plus the final
                    // 100. With 10,000,000 bytes, 200,000 copied reports 2, and 250,000 copied is
                    // skipped until 400,000 reports 4.
                    if (percent >= lastPercent[0] + 2 || percent == 100) {
                        lastPercent[0] = percent;
                        activity.runOnUiThread(() -> activity.report("game", "downloadGame:" + percent));
                    }
                });
            }
            // verifyCopy only rejects surplus data, so the length check here is what catches a
            // stream that ended early.
            if (destination.length() != release.bytes || !release.sha256.equals(actual))
                throw new IOException("Game APK checksum mismatch");
            // Check package name, version and signing certificate before the file is offered.
            verifyPackage(destination, release);
        } finally { connection.disconnect(); }
    }

    /**
     * Streams input in 64 KiB blocks, hashing every byte and writing it only when output is
     * non-null. stage passes null to hash the cached file alone. Returns the lowercase hex
     * SHA-256.
     */
    private static String verifyCopy(InputStream input, FileOutputStream output,
            long expectedBytes, LongConsumer progress) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[64 * 1024];
        long copied = 0;
        for (int read; (read = input.read(buffer)) != -1;) {
            // Stop at the next buffer once the worker has been shut down.
            if (Thread.currentThread().isInterrupted()) {
                throw new IOException("Download cancelled");
            }
            copied += read;
            if (copied > expectedBytes) {
                // Reject data beyond the size announced by the release.
                throw new IOException("APK data exceeds the expected size");
            }
            if (output != null) {
                output.write(buffer, 0, read);
            }
            digest.update(buffer, 0, read);
            if (progress != null) {
                progress.accept(copied);
            }
        }
        return hex(digest.digest());
    }

    /**
     * Each byte becomes two lowercase digits, high nibble first. 0x0A gives "0a", and -1 gives
     * "ff" because the 0xFF mask removes the sign.
     */
    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            hex.append(Character.forDigit((value & 0xFF) >>> 4, 16));
            hex.append(Character.forDigit(value & 0x0F, 16));
        }
        return hex.toString();
    }

    private void installer() {
        if (!foreground || pendingInstall == null) return;
        // If the cached file has vanished, the release is dropped and installError is reported, so
        // the user must start again from play.
        if (!cachedFile(activity).isFile()) { pendingInstall = null; activity.report("game", "installError"); return; }
        try {
            awaitingInstaller = true;
            // On API 26 and later without install permission, the user is sent to settings first,
            // and onResult with GRANT_INSTALL calls installer again.
            if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
                activity.report("game", "allowInstall");
                // The settings screen only grants the install permission. The user must
                // still accept the actual package install prompt afterwards.
                Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivityForResult(settings, GRANT_INSTALL); return;
            }
            // Hand the cached APK to the system installer through the app's content provider.
            Uri apk = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(CameraReceiptProvider.authority(activity)).appendPath(FILE).build();
            Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(apk, UpdateFileProvider.MIME);
            // ClipData together with the read-grant flag gives the installer access to the content
            // URI. EXTRA_RETURN_RESULT asks it to return, so onResult runs with INSTALL_GAME.
            install.setClipData(ClipData.newRawUri("WelraFen", apk));
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            activity.report("game", "installGame");
            activity.startActivityForResult(install, INSTALL_GAME);
        } catch (ActivityNotFoundException | SecurityException e) {
            awaitingInstaller = false;
            pendingInstall = null; activity.report("game", "installError");
        }
    }

    /**
     * Returns true when the request code belongs to this class, so the caller can stop handling
     * the result there.
     */
    boolean onResult(int requestCode) {
        if (requestCode == GRANT_INSTALL) {
            awaitingInstaller = false;
            // installer is retried only if permission is now granted. Otherwise the pending
            // release is dropped and allowInstall is reported again.
            if (pendingInstall != null && Build.VERSION.SDK_INT >= 26
                    && activity.getPackageManager().canRequestPackageInstalls()) installer();
            else { pendingInstall = null; activity.report("game", "allowInstall"); }
            return true;
        }
        if (requestCode != INSTALL_GAME) return false;
        awaitingInstaller = false;
        // The installer's result code is not examined. Instead the installed package is read again
        // and launched only if it is signed by the publisher and at least the staged version, and
        // otherwise installGame is reported so the user can retry.
        GameRelease release = pendingInstall;
        pendingInstall = null;
        if (release == null) return true;
        preparing = true; worker.execute(() -> {
            try {
                PackageInfo current = installedGame();
                if (current != null && signedByGamePublisher(current) && version(current) >= release.versionCode)
                    finish(this::launchGame);
                else finish(() -> activity.report("game", "installGame"));
            } catch (Exception e) { finish(() -> activity.report("game", "installError")); }
        });
        return true;
    }

    /**
     * Dismisses any open dialog and interrupts both executors. A running copy then stops at its
     * next buffer, and queued tasks are discarded.
     */
    void close() {
        if (confirmation != null) confirmation.dismiss();
        worker.shutdownNow();
        versionWorker.shutdownNow();
    }
}
