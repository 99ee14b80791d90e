/*
 * Robolectric tests of page features that the activity provides. They cover the file chooser with
 * an optional camera capture through the receipts provider, removal of old captures, copying a
 * card number, opening t.me links and version answers. choose drives onShowFileChooser with a mode
 * and accept types, stores the callback's result in chosen and returns the intent the activity
 * started. answer delivers a result for that intent back through the activity.
 */
package kz.welrafen.online;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Host;
import stub.Request;

@RunWith(RobolectricTestRunner.class)
public class PageToolsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    /**
     * A one-element array so the callback lambda can write the result back.
     */
    private Uri[][] chosen;

    @Before
    public void launch() {
        host = Host.launch();
    }

    /** The page's file input asks for files; returns the intent that it opened. */
    private Intent choose(int mode, String... accept) {
        chosen = new Uri[1][];
        // A null result is stored as an empty array, so cancelled picks can be checked with length
        // 0.
        ValueCallback<Uri[]> callback = result -> chosen[0] = result == null ? new Uri[0] : result;
        host.shadow().getWebChromeClient().onShowFileChooser(host.web(), callback,
                new WebChromeClient.FileChooserParams() {
                    @Override public int getMode() { return mode; }
                    @Override public String[] getAcceptTypes() { return accept; }
                    @Override public boolean isCaptureEnabled() { return false; }
                    @Override public CharSequence getTitle() { return null; }
                    @Override public String getFilenameHint() { return null; }
                    @Override public Intent createIntent() { return null; }
                });
        return host.started();
    }

    private void answer(Intent chooser, int result, Intent data) {
        shadowOf(host.activity()).receiveResult(chooser, result, data);
    }

    @Test
    public void fileInputOffersDocumentsAndACameraAndReturnsThePhoto() throws Exception {
        Host.install("com.camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        // The accept list is given as extensions, mixed case and with a space; they map to MIME
        // types in order.
        Intent chooser = choose(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, ".JPG, .pdf");
        Intent documents = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, documents.getAction());
        assertEquals("*/*", documents.getType());
        assertArrayEquals(new String[] {"image/jpeg", "application/pdf"},
                documents.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(documents.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // The camera appears as an initial intent here, where an app handles IMAGE_CAPTURE; the
        // next test has none and gets no initial intents.
        Intent camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class)[0];
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("kz.welrafen.online.receipts", photo.getAuthority());
        assertTrue((camera.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        // The camera app writes the photo through the provider.
        try (OutputStream output = app.getContentResolver().openOutputStream(photo, "w")) {
            output.write(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2});
        }
        // A RESULT_OK without data returns the capture URI.
        answer(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {photo}, chosen[0]);
        assertEquals(4, app.getContentResolver().openInputStream(photo).readAllBytes().length);
        // The provider refuses names other than the created capture.
        assertThrows(FileNotFoundException.class, () -> app.getContentResolver().openInputStream(
                Uri.parse("content://kz.welrafen.online.receipts/other.jpg")));
    }

    @Test
    public void chosenDocumentsAreDeduplicatedAndCapped() {
        Intent chooser = choose(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/png");
        Intent documents = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("image/png", documents.getType());
        assertFalse(chooser.hasExtra(Intent.EXTRA_INITIAL_INTENTS));

        Uri first = Uri.parse("content://docs/1");
        ClipData clip = ClipData.newRawUri("", first);
        // The data URI docs/1 also appears in the clip, along with docs/0 to docs/29 and a file
        // URI. Deduplicated in order this gives docs/1, docs/0, docs/2 and so on, cut at 20
        // entries.
        for (int index = 0; index < 30; index++) {
            clip.addItem(new ClipData.Item(Uri.parse("content://docs/" + index)));
        }
        clip.addItem(new ClipData.Item(Uri.parse("file:///sdcard/x.png")));
        Intent picked = new Intent().setData(first);
        picked.setClipData(clip);
        answer(chooser, Activity.RESULT_OK, picked);
        assertEquals(20, chosen[0].length);
        assertEquals(first, chosen[0][0]);
        assertEquals(Uri.parse("content://docs/0"), chosen[0][1]);

        // Cancelling gives the callback an empty array.
        answer(choose(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*"), Activity.RESULT_CANCELED, null);
        assertEquals(0, chosen[0].length);

        host.client().onReceivedHttpError(host.web(), new Request(SiteConfig.HOME, true),
                new WebResourceResponse("text/html", "UTF-8", 502, "Bad gateway",
                        Map.of(), new ByteArrayInputStream(new byte[0])));
        // While the failure panel shows, the chooser opens nothing and the callback still receives
        // an empty array.
        assertNull(choose(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*"));
        assertEquals(0, chosen[0].length);
    }

    @Test
    public void oldCapturesAreCleanedAtStart() throws Exception {
        File old = CameraReceiptProvider.createCapture(app);
        File fresh = CameraReceiptProvider.createCapture(app);
        // One capture is backdated by 25 hours; starting a new Host removes it and keeps the fresh
        // one.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L));
        new Host();
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }

    @Test
    public void copyCardPutsASensitiveNumberOnTheClipboard() {
        // Only an unspaced 16-digit number is copied, and the clip is marked sensitive; a spaced
        // number and a 15-digit one are refused.
        assertTrue(host.bridge().copyCard("4400430012345678"));
        ClipData clip = app.getSystemService(ClipboardManager.class).getPrimaryClip();
        assertEquals("4400430012345678", clip.getItemAt(0).getText().toString());
        assertTrue(clip.getDescription().getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE));
        assertFalse(host.bridge().copyCard("4400 4300 1234 5678"));
        assertFalse(host.bridge().copyCard("440043001234567"));
    }

    @Test
    public void telegramFromThePageOpensOnlyTmeLinks() {
        shadowOf(app).checkActivities(true);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addDataScheme("https");
        links.addDataScheme("tg");
        Host.install("org.telegram.messenger", links);
        host.bridge().telegram("https://t.me/welrafen");
        Intent telegram = host.started();
        assertEquals("org.telegram.messenger", telegram.getPackage());
        assertEquals(Uri.parse("https://t.me/welrafen"), telegram.getData());
        // A tg link and a non-t.me https link both start nothing from the bridge.
        host.bridge().telegram("tg://resolve?domain=welrafen");
        host.bridge().telegram("https://example.com/welrafen");
        assertNull(host.started());
    }

    @Test
    public void versionsAnswerAsTheCodeSays() {
        // version reports Integer.MAX_VALUE. An update call answers with an "unavailable" status,
        // whatever URL it gets.
        assertEquals(Integer.MAX_VALUE, host.bridge().version());
        assertEquals("1.0.0", host.bridge().appVersion());
        host.bridge().update("https://updates.example/app/client-9.9.9.apk", "00");
        assertEquals("window.nativeStatus && window.nativeStatus(\"update\",\"Обновление сейчас недоступно.\")",
                host.last("nativeStatus"));
    }
}
