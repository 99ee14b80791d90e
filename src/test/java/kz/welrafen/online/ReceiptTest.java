/*
 * Drives ReceiptActivity end to end in Robolectric against StubServer. Each test lays out a
 * session and receipt files, has MainActivity's Native bridge start the activity, then builds the
 * activity from the intent it started and reads its views. Opening waits on the main looper until
 * the status leaves the loading text, and each press waits for an exact status, so assertions run
 * only after loading ends. The status text carries the outcome: empty for an image, "page / count"
 * for a PDF, and FAILED for a refused or unreadable receipt.
 */
package kz.welrafen.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.Host;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ReceiptTest {
    /**
     * A 64-character lowercase hex session; the server accepts it only because layOut writes it
     * into the session file.
     */
    private static final String SESSION = "c4".repeat(32);
    /**
     * 32 lowercase hex characters that name the wallet file; the same token in uppercase is
     * refused by the bridge in the last test.
     */
    private static final String TOKEN = "9f".repeat(16);
    private static final String FAILED = "Не удалось открыть чек.";

    @Before
    public void layOut() throws Exception {
        // start returns at once while the server already runs, so tests share it; clear then drops
        // the previous test's files.
        StubServer.start();
        StubServer.clear();
        StubServer.put("session", SESSION.getBytes());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // One 40 by 60 PNG serves as the review image, the wallet image and, under a .gif name, a
        // receipt the server labels image/gif, which must fail.
        ImageIO.write(new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), "png", png);
        StubServer.put("receipts/1024.png", png.toByteArray());
        StubServer.put("wallet/" + TOKEN + ".png", png.toByteArray());
        StubServer.put("receipts/77.gif", png.toByteArray());
        try (PDDocument pdf = new PDDocument(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            // Three blank pages, so paging runs from 1 / 3 to 3 / 3 and both buttons get
            // exercised.
            for (int page = 0; page < 3; page++) pdf.addPage(new PDPage());
            pdf.save(bytes);
            StubServer.put("receipts/2048.pdf", bytes.toByteArray());
        }
    }

    /** Shows the receipt that the page asked for, as Android starts the activity. */
    private static ReceiptScreen open(Intent intent) {
        ReceiptScreen screen = new ReceiptScreen(Robolectric.buildActivity(ReceiptActivity.class, intent).setup().get());
        // setup runs only create, start and resume; the receipt loads later, so the looper is
        // idled until the status changes or 20 seconds pass.
        Host.await(() -> !screen.status().equals("Загружаем чек…"));
        return screen;
    }

    private static final class ReceiptScreen {
        final ViewGroup root;

        ReceiptScreen(ReceiptActivity activity) {
            // The first child of the content view is the layout root; the accessors below find
            // views by position in it and break if that child order changes.
            root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        }

        ImageView image() { return (ImageView) root.getChildAt(1); }
        String status() { return ((TextView) root.getChildAt(2)).getText().toString(); }
        Button previous() { return (Button) ((ViewGroup) root.getChildAt(3)).getChildAt(0); }
        Button next() { return (Button) ((ViewGroup) root.getChildAt(3)).getChildAt(1); }

        void press(View button, String status) {
            button.performClick();
            // Waits for this exact status, so a click that leaves the page label unchanged fails
            // with a timeout after 20 seconds.
            Host.await(() -> status().equals(status));
        }
    }

    @Test
    public void receiptFromThePageShowsItsImage() {
        Host host = Host.launch();
        host.bridge().receipt("1024", SESSION);
        Intent intent = host.started();
        // The bridge must name the receipt screen explicitly as the intent's component.
        assertEquals(ReceiptActivity.class.getName(), intent.getComponent().getClassName());
        ReceiptScreen screen = open(intent);
        // An image receipt leaves the status empty and disables both buttons, having a single
        // page.
        assertEquals("", screen.status());
        assertNotNull(screen.image().getDrawable());
        assertFalse(screen.previous().isEnabled());
        assertFalse(screen.next().isEnabled());
    }

    @Test
    public void pdfReceiptPagesForwardAndBack() {
        Host host = Host.launch();
        host.bridge().receipt("2048", SESSION);
        ReceiptScreen screen = open(host.started());
        assertEquals("1 / 3", screen.status());
        assertFalse(screen.previous().isEnabled());
        assertTrue(screen.next().isEnabled());
        // Next turns disabled on page 3, and previous is enabled again after going back to page 2.
        screen.press(screen.next(), "2 / 3");
        screen.press(screen.next(), "3 / 3");
        assertFalse(screen.next().isEnabled());
        screen.press(screen.previous(), "2 / 3");
        assertTrue(screen.previous().isEnabled());
    }

    @Test
    public void walletReceiptUsesItsOwnEndpoint() {
        Host host = Host.launch();
        host.bridge().walletReceipt(TOKEN, SESSION);
        Intent intent = host.started();
        assertTrue(intent.getBooleanExtra("wallet", false));
        // Only wallet/TOKEN.png exists for this token, so an empty status shows the receipt came
        // from the wallet endpoint.
        assertEquals("", open(intent).status());
    }

    @Test
    public void failuresShowTheMessage() {
        Host host = Host.launch();
        // Another session, an unsupported type and a missing receipt.
        host.bridge().receipt("1024", "00".repeat(32));
        assertEquals(FAILED, open(host.started()).status());
        // 77 exists only as a .gif, which the server labels image/gif; 4096 has no file at all and
        // gets 404.
        for (String id : new String[] {"77", "4096"}) {
            host.bridge().receipt(id, SESSION);
            assertEquals(FAILED, open(host.started()).status());
        }
        // Built by hand past the bridge, which starts nothing for this id below; the activity
        // still ends in FAILED.
        Intent wrongForm = new Intent(host.activity(), ReceiptActivity.class)
                .putExtra("receipt", "0123").putExtra("session", SESSION);
        assertEquals(FAILED, open(wrongForm).status());

        // getNextStartedActivity consumed each earlier intent and wrongForm never went through the
        // host activity, so null means none of these three calls started anything.
        host.bridge().receipt("0123", SESSION);
        host.bridge().receipt("1024", "short");
        host.bridge().walletReceipt("9F".repeat(16), SESSION);
        assertNull(host.started());
    }
}
