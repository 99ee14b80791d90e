/*
 * Robolectric tests of the Play path for a separately installed game. The bridge checks the
 * session and fetches launcher/game.json, then asks in a dialog, in the page's language, whether
 * to download the APK. Progress and outcome reach the page through window.nativeStatus scripts.
 * layOut serves a session, 250,000 seeded random bytes as the game APK and a release with minSdk
 * 26. It also registers archive info with the right package and version but another signer, so
 * even a complete download ends in downloadError. statuses turns the scripts into event,value
 * strings that the assertions compare.
 */
package kz.welrafen.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.ArchiveParser;
import stub.Host;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * 64 hex characters, the same value StubServer serves at "session"; play succeeds only while
     * the two agree.
     */
    private static final String SESSION = "5e".repeat(32);
    private static final String GAME = "online.welrafen.game";
    private final Context context = RuntimeEnvironment.getApplication();
    private File apk;

    @Before
    public void layOut() throws Exception {
        StubServer.start();
        StubServer.clear();
        StubServer.put("session", SESSION.getBytes());
        byte[] bytes = new byte[250_000];
        new Random(7).nextBytes(bytes);
        // put returns the stored file, which ArchiveParser keys on and the checksum test rewrites.
        apk = StubServer.put("launcher/game.apk", bytes);
        release(26, "https://cdn.example/launcher/game.apk");
        // What the package parser reads from that APK: the right package and version, signed by
        // someone other than the pinned publisher.
        ArchiveParser.register(apk, game(5, "0c0d"));
    }

    /**
     * minSdk and downloadUrl vary per test. minSdk 36 produces gameNeedsNewAndroid, and an empty
     * URL is used with it.
     */
    private static void release(int minSdk, String downloadUrl) throws Exception {
        StubServer.put("launcher/game.json", ("{\"packageName\":\"" + GAME + "\",\"versionCode\":5,"
                + "\"minSdk\":" + minSdk + ",\"downloadUrl\":\"" + downloadUrl + "\"}").getBytes());
    }

    private static PackageInfo game(int version, String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = GAME;
        info.versionCode = version;
        // Setting both the int and the long version code gives the same version whichever field is
        // read.
        info.setLongVersionCode(version);
        info.signatures = new Signature[] {new Signature(signature)};
        return info;
    }

    /** The nativeStatus calls that the page got, as "event,value". */
    private static List<String> statuses(Host host) {
        List<String> statuses = new ArrayList<>();
        for (String script : host.scripts()) {
            int start = script.indexOf("window.nativeStatus(");
            if (start >= 0) {
                // Offset 20 is the length of "window.nativeStatus(", and dropping the last
                // character removes the closing parenthesis. Stripping quotes turns
                // ("game","ready") into game,ready.
                statuses.add(script.substring(start + 20, script.length() - 1).replace("\"", ""));
            }
        }
        return statuses;
    }

    private static void awaitStatus(Host host, String status) {
        Host.await(() -> statuses(host).contains(status));
    }

    private static AlertDialog dialog() {
        // The dialog appears only after the background check, so the test polls for it.
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void playDownloadsFromTheCdnAndThePublisherPinRefuses() throws Exception {
        Host host = Host.launch();
        // -1 means the game is not installed.
        assertEquals(-1, host.bridge().gameVersion());
        host.bridge().play(SESSION, "kk");
        AlertDialog offer = dialog();
        // These two statuses arrive before the dialog, so download statuses start at index 2.
        assertEquals(List.of("game,checkingGame", "gameVersion,5"), statuses(host));
        assertEquals("Ойынды жүктеу керек пе?", shadowOf(offer).getTitle().toString());
        // 250,000 bytes are shown as 0.3 MB, followed by the host of the download URL.
        assertTrue(shadowOf(offer).getMessage().toString()
                .startsWith("online.welrafen.game · 5 · 0.3 MB\ncdn.example\n\nОйын APK-сы жүктеледі."));

        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitStatus(host, "game,downloadError");
        assertEquals("game,downloadGame:0", statuses(host).get(2));
        assertTrue(statuses(host).contains("game,downloadGame:100"));
        // The refused APK is not kept in the cache.
        assertTrue(!BundledGame.cachedFile(context).exists());
    }

    @Test
    public void failedCdnFallsBackToTheLauncherWithTheSession() throws Exception {
        release(26, "https://cdn.example/missing/game.apk");
        Host host = Host.launch();
        host.bridge().play(SESSION, "ru");
        AlertDialog offer = dialog();
        assertEquals("Скачать игру?", shadowOf(offer).getTitle().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitStatus(host, "game,downloadError");
        // Two downloadGame:0 starts: the missing CDN path fails, then the launcher download
        // begins.
        assertEquals(List.of("game,downloadGame:0", "game,downloadGame:0"), statuses(host).subList(2, 4));
        assertTrue(statuses(host).contains("game,downloadGame:100"));

        // Another session is refused by the launcher, so nothing arrives.
        StubServer.put("session", "77".repeat(32).getBytes());
        ShadowAlertDialog.reset();
        host.bridge().play(SESSION, "ru");
        int before = statuses(host).size();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.await(() -> statuses(host).lastIndexOf("game,downloadError") > before);
        assertTrue(!statuses(host).subList(before, statuses(host).size()).contains("game,downloadGame:100"));
    }

    @Test
    public void changedApkFailsItsChecksAndCancelGivesReady() throws Exception {
        Host host = Host.launch();
        host.bridge().play(SESSION, "uz");
        AlertDialog offer = dialog();
        // Declining the offer reports ready instead of an error.
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        awaitStatus(host, "game,ready");

        ShadowAlertDialog.reset();
        host.bridge().play(SESSION, "uz");
        AlertDialog again = dialog();
        byte[] other = Files.readAllBytes(apk.toPath());
        // One byte changes after the dialog shows, so only the download's checks can catch it.
        other[0]++;
        StubServer.put("launcher/game.apk", other);
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitStatus(host, "game,downloadError");
    }

    @Test
    public void playAnswersSignInWrongGameCheckErrorAndMinSdk() throws Exception {
        Host host = Host.launch();
        // A value that is not a 64-hex session gives signIn at once, without a server check.
        host.bridge().play("not-a-session", "ru");
        assertEquals(List.of("game,signIn"), statuses(host));

        release(36, "");
        host.bridge().play(SESSION, "ru");
        awaitStatus(host, "game,gameNeedsNewAndroid");

        // With nothing served, play reports gameCheckError and checkGameVersion reports 0.
        StubServer.clear();
        host.bridge().play(SESSION, "ru");
        awaitStatus(host, "game,gameCheckError");
        host.bridge().checkGameVersion();
        awaitStatus(host, "gameVersion,0");

        // Version 4 under the unpinned signature is installed. gameVersion reads 4, and play
        // refuses it as wrongGame.
        shadowOf(context.getPackageManager()).installPackage(game(4, "0c0d"));
        assertEquals(4, host.bridge().gameVersion());
        host.bridge().play(SESSION, "ru");
        awaitStatus(host, "game,wrongGame");
    }

    @Test
    public void checkGameVersionReportsTheRelease() throws Exception {
        Host host = Host.launch();
        host.bridge().checkGameVersion();
        awaitStatus(host, "gameVersion,5");
    }
}
