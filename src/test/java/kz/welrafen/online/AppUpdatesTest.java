/*
 * Robolectric tests of the in-app update flow. A release published on StubServer is checked at
 * launch and offered to the page through welrafenUpdate scripts. The offer is then downloaded,
 * compared with its SHA-256 and handed to the package installer through a content provider. Each
 * test starts from layOut, which empties the server, publishes release 2 named 1.0.1, and gives
 * the installed package and both staged archive paths the same signature. release and manifest
 * build the server JSON and the manifest text, and awaitPhase polls the latest welrafenUpdate
 * script; later tests call UpdateManifest, UpdateDownload and the provider directly.
 */
package kz.welrafen.online;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import stub.Host;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest {
    private static final String APP = "kz.welrafen.online";
    /**
     * The installer intent must carry this exact URI, and the provider test reads and queries it.
     */
    private static final Uri APK_URI = Uri.parse("content://kz.welrafen.online.updates/update.apk");
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packages = shadowOf(context.getPackageManager());
    /**
     * Bytes of the release most recently published by release(); downloads and provider reads are
     * compared against it.
     */
    private byte[] apk;

    @Before
    public void layOut() throws Exception {
        StubServer.start();
        // Clearing after start leaves no files from an earlier test, so every test sees only what
        // it publishes.
        StubServer.clear();
        release(2, "1.0.1");
        // The installed package gets the same signature as the archive info below, so a staged APK
        // and the running app agree on their signer.
        packages.getInternalMutablePackageInfo(APP).signatures = new Signature[] {new Signature("0a0b")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = APP;
        archive.versionCode = 2;
        archive.signatures = new Signature[] {new Signature("0a0b")};
        File folder = new File(context.getCacheDir(), "welrafen-update");
        // The shadow package manager answers archive lookups by absolute path, so both the partial
        // and the final name in the cache folder are registered.
        packages.setPackageArchiveInfo(new File(folder, "update-partial.apk").getAbsolutePath(), archive);
        packages.setPackageArchiveInfo(new File(folder, "update.apk").getAbsolutePath(), archive);
    }

    private void release(int code, String name) throws Exception {
        apk = new byte[70_000];
        // Seeding with the version code makes the 70,000 bytes repeatable: release(2, ...) always
        // yields the same APK, and release(1, ...) yields different bytes.
        new Random(code).nextBytes(apk);
        // This JSON holds only versionCode, versionName and a Russian changelog. The APK is stored
        // under app/client-<name>.apk, for example app/client-1.0.1.apk.
        StubServer.put("app/release.json", ("{\"versionCode\":" + code + ",\"versionName\":\"" + name
                + "\",\"changelog_ru\":[\"Исправления\"]}").getBytes());
        StubServer.put("app/client-" + name + ".apk", apk);
    }

    private static void awaitPhase(Host host, String phase) {
        Host.await(() -> host.last("welrafenUpdate").contains("\"phase\":\"" + phase + "\""));
    }

    /**
     * sizeMb is derived from bytes in decimal megabytes: 52,400,000 gives 52.4, 70,000 gives 0.07,
     * 1000 gives 0.001 and 0 gives 0.0. versionCode is fixed at 2.
     */
    private static String manifest(String version, long bytes, String sha) {
        return "{\"versionCode\":2,\"versionName\":\"" + version + "\",\"apkUrl\":\""
                + UpdateManifest.BASE + "client-" + version + ".apk\",\"sha256\":\"" + sha
                + "\",\"sizeMb\":" + bytes / 1_000_000.0 + ",\"sizeBytes\":" + bytes + "}";
    }

    @Test
    public void launchCheckOffersDownloadsVerifiesAndInstalls() throws Exception {
        Host host = Host.launch();
        String offer = host.last("welrafenUpdate");
        // Launch alone produces the offer, and its total of 70000 equals the length of the
        // published APK.
        assertTrue(offer, offer.contains("\"phase\":\"offer\"") && offer.contains("\"version\":\"1.0.1\"")
                && offer.contains("\"notesRu\":[\"Исправления\"]") && offer.contains("\"total\":70000"));

        // A newer build blocks play: the update state is published instead of the game starting.
        int sent = host.scripts().size();
        // The session is 64 characters; the assertions expect exactly one new script and no
        // nativeStatus call.
        host.bridge().play("a".repeat(64), "ru");
        assertEquals(sent + 1, host.scripts().size());
        assertTrue(host.last("nativeStatus").isEmpty());

        host.bridge().updateDownload();
        awaitPhase(host, "ready");
        // done equal to the full 70,000 bytes shows that the whole file was received before the
        // phase reached ready.
        assertTrue(host.last("welrafenUpdate").contains("\"done\":70000"));

        // Installing unknown apps is not yet allowed: the setting opens first.
        host.bridge().updateInstall();
        Host.await(() -> shadowOf(host.activity()).peekNextStartedActivityForResult() != null);
        Intent settings = host.started();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertTrue(host.last("welrafenUpdate").contains("\"error\":\"permission\""));
        // The permission is granted before the settings result is delivered. Install then
        // continues from that result without a second updateInstall call.
        packages.setCanRequestPackageInstalls(true);
        shadowOf(host.activity()).receiveResult(settings, Activity.RESULT_OK, null);

        awaitPhase(host, "installing");
        Intent installer = host.started();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(APK_URI, installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // A VIEW intent with the APK MIME type and a read grant lets the installer open the
        // provider URI.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading back through the resolver shows that the provider serves exactly the downloaded
        // bytes.
        try (InputStream input = context.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(apk, input.readAllBytes());
        }

        shadowOf(host.activity()).receiveResult(installer, Activity.RESULT_CANCELED, null);
        // Cancelling the installer returns the phase to ready rather than to error.
        assertTrue(host.last("welrafenUpdate").contains("\"phase\":\"ready\""));
    }

    @Test
    public void offeredUpdateIsCachedAndBackAsksToInstall() throws Exception {
        Host.launch();
        StubServer.stop();
        // The server is down for the second launch, yet the offer returns with notice offline, so
        // the first launch's offer outlives the network.
        Host again = Host.launch();
        assertTrue(again.last("welrafenUpdate").contains("\"phase\":\"offer\""));
        assertTrue(again.last("welrafenUpdate").contains("\"notice\":\"offline\""));

        // With an update pending, back shows a dialog and leaves the activity running.
        again.activity().onBackPressed();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(again.activity().isFinishing());
    }

    @Test
    public void checksReportLatestOfflineUnavailableAndTimeout() throws Exception {
        // Publishing versionCode 1 makes a manual check report latest.
        release(1, "1.0.0");
        Host host = Host.launch();
        host.bridge().updateCheck();
        host.awaitUpdateCheck();
        assertTrue(host.last("welrafenUpdate").contains("\"notice\":\"latest\""));

        // A two-part versionName makes the check report unavailable. manifestRefusesOtherForms
        // shows UpdateManifest rejecting the same form.
        release(2, "1.0");
        host.bridge().updateCheck();
        host.awaitUpdateCheck();
        assertTrue(host.last("welrafenUpdate").contains("\"notice\":\"unavailable\""));

        StubServer.stop();
        host.bridge().updateCheck();
        host.awaitUpdateCheck();
        assertTrue(host.last("welrafenUpdate").contains("\"notice\":\"offline\""));

        // A server that accepts and never answers: the check ends after eight seconds.
        try (ServerSocket silent = new ServerSocket(443, 50, InetAddress.getByName("127.0.0.1"))) {
            host.bridge().updateCheck();
            Thread.sleep(300);
            // The short real sleep gives the request time to start. idleFor then advances the main
            // looper's clock by eight seconds, so work delayed that long runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
            assertTrue(host.last("welrafenUpdate").contains("\"notice\":\"timeout\""));
        }
    }

    @Test
    public void foregroundChecksAgainOnlyAfterFifteenMinutes() throws Exception {
        Host host = Host.launch();
        // The lower release is published right after launch. The phase still reads offer after
        // resume, so no new check ran so soon.
        release(1, "1.0.0");
        host.controller.pause().resume();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.last("welrafenUpdate").contains("\"phase\":\"offer\""));

        // Backdating "checked" by exactly 15 minutes makes the next resume check again; it finds
        // 1.0.0 and hides the update.
        context.getSharedPreferences("welrafen_updates", Context.MODE_PRIVATE).edit()
                .putLong("checked", System.currentTimeMillis() - 15 * 60_000L).commit();
        host.controller.pause().resume();
        awaitPhase(host, "hidden");
    }

    @Test
    public void changedDownloadFailsItsChecksum() throws Exception {
        Host host = Host.launch();
        byte[] other = apk.clone();
        // Changing one byte of the served APK after the offer makes the downloaded file fail the
        // checksum. No ready file may be left behind.
        other[100]++;
        StubServer.put("app/client-1.0.1.apk", other);
        host.bridge().updateDownload();
        awaitPhase(host, "error");
        assertTrue(host.last("welrafenUpdate").contains("\"error\":\"checksum\""));
        assertFalse(AppUpdates.readyFile(context).exists());
    }

    @Test
    public void manifestRefusesOtherForms() throws Exception {
        // 64 lowercase hex characters, the only digest form accepted here.
        String sha = "ab".repeat(32);
        UpdateManifest manifest = new UpdateManifest(manifest("1.0.1", 52_400_000, sha));
        assertEquals(2, manifest.code);
        assertEquals(52_400_000, manifest.bytes);
        // Each variant changes one field: a two-part version, uppercase hex, an apkUrl for another
        // version, sizeMb 0.2 against sizeBytes 1000 (0.001), and versionCode 0. Every one must
        // throw JSONException.
        for (String bad : new String[] {manifest("1.0", 1000, sha), manifest("1.0.1", 1000, "AB".repeat(32)),
                manifest("1.0.1", 1000, sha).replace("client-1.0.1", "client-1.0.2"),
                manifest("1.0.1", 1000, sha).replace("\"sizeMb\":0.001", "\"sizeMb\":0.2"),
                manifest("1.0.1", 1000, sha).replace("\"versionCode\":2", "\"versionCode\":0")}) {
            assertThrows(bad, JSONException.class, () -> new UpdateManifest(bad));
        }
    }

    @Test
    public void downloadResumesAndChecksTheServersRange() throws Exception {
        UpdateManifest manifest = new UpdateManifest(manifest("1.0.1", apk.length, StubServer.sha256(
                new File(StubServer.ROOT, "app/client-1.0.1.apk"))));
        File partial = new File(context.getCacheDir(), "partial.apk");
        // Holds the latest received and total values that the progress callback reported.
        long[] last = new long[2];
        UpdateDownload.Progress progress = (received, total) -> {
            last[0] = received;
            last[1] = total;
        };

        // A 30,000-byte prefix is already on disk, so fetch resumes from it and must end with the
        // whole APK.
        Files.write(partial.toPath(), Arrays.copyOf(apk, 30_000));
        UpdateDownload.fetch(manifest, partial, progress, () -> false);
        assertArrayEquals(apk, Files.readAllBytes(partial.toPath()));
        assertTrue(UpdateDownload.matches(partial, manifest.sha));

        // 416 on a complete file: nothing more to fetch.
        UpdateDownload.fetch(manifest, partial, progress, () -> false);
        // Even with nothing left to fetch, progress still reports 70,000 of 70,000.
        assertArrayEquals(new long[] {apk.length, apk.length}, last);

        // 416 whose length is not the partial file's: the partial file goes.
        UpdateManifest unsized = new UpdateManifest(manifest("1.0.1", 0, manifest.sha)
                .replace("\"sizeMb\":0.0,", "\"sizeMb\":0.07,"));
        // The file is ten bytes longer than the APK, so the length in the server's 416 answer
        // disagrees with it.
        Files.write(partial.toPath(), new byte[apk.length + 10]);
        assertThrows(IOException.class, () -> UpdateDownload.fetch(unsized, partial, progress, () -> false));
        assertFalse(partial.exists());
        assertFalse(UpdateDownload.matches(partial, manifest.sha));
    }

    @Test
    public void providerServesOnlyTheStagedApkForReading() throws Exception {
        ContentResolver resolver = context.getContentResolver();
        // Before anything is staged, reading the URI fails.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(APK_URI));
        File ready = AppUpdates.readyFile(context);
        ready.getParentFile().mkdirs();
        Files.write(ready.toPath(), apk);
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(APK_URI));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(
                Uri.parse("content://kz.welrafen.online.updates/other.apk")));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(APK_URI, null, null));
        try (Cursor row = resolver.query(APK_URI, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // Column 1 of the single row holds the staged file's length, here 70,000.
            assertEquals(apk.length, row.getLong(1));
        }
    }
}
