/*
 * Shows one receipt as an image or as a paged PDF on a screen built in code; the receipt is
 * fetched over HTTPS with a session token. onCreate builds the layout and queues load on a
 * single-thread worker. load checks the intent extras, downloads the body into a temporary cache
 * file, then either opens a PdfRenderer and renders page 0 or decodes a bitmap. Decoding and page
 * renders all run on that worker, and display or failed post the outcome to the UI thread. The
 * same worker later closes the renderer and deletes the file, so cleanup never overlaps a render.
 */
package kz.welrafen.online;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

public final class ReceiptActivity extends Activity {
    private static final int MAX_SIZE = 20 * 1024 * 1024;
    /**
     * One thread runs load, page renders and cleanup strictly in order, so only one PDF page is
     * ever open at a time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private ImageView image;
    private TextView status;
    private Button previous;
    private Button next;
    private PdfRenderer pdf;
    private File temporary;
    private int pageIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the receipt out of screenshots and off non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(16, 16, 16, 16);
        root.setBackgroundColor(Color.rgb(16, 33, 23));

        Button close = new Button(this);
        close.setText("Закрыть чек");
        close.setOnClickListener(v -> finish());
        root.addView(close);

        image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription("Изображение чека");
        root.addView(image, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        status = new TextView(this);
        status.setTextColor(Color.WHITE);
        status.setGravity(Gravity.CENTER);
        status.setText("Загружаем чек…");
        root.addView(status);

        LinearLayout pager = new LinearLayout(this);
        pager.setGravity(Gravity.CENTER);
        previous = new Button(this);
        previous.setText("Назад");
        previous.setEnabled(false);
        previous.setOnClickListener(v -> move(-1));
        next = new Button(this);
        next.setText("Вперёд");
        next.setEnabled(false);
        next.setOnClickListener(v -> move(1));
        pager.addView(previous);
        pager.addView(next);
        root.addView(pager);

        setContentView(root);
        String id = getIntent().getStringExtra("receipt");
        String token = getIntent().getStringExtra("session");
        worker.execute(() -> load(id, token));
    }

    private void load(String id, String token) {
        try {
            boolean wallet = getIntent().getBooleanExtra("wallet", false);
            // A wallet receipt id must be 32 lowercase hex digits. Any other id must be a decimal
            // number of at most 19 digits with no leading zero. The token must be 64 lowercase hex
            // digits.
            if (id == null || !id.matches(wallet ? "[a-f0-9]{32}" : "[1-9][0-9]{0,18}")
                    || token == null || !token.matches("[a-f0-9]{64}")) {
                throw new IOException("Invalid receipt request");
            }
            File folder = new File(getCacheDir(), "receipts");
            if (!folder.isDirectory() && !folder.mkdir()) throw new IOException("Receipt directory unavailable");
            File[] old = folder.listFiles();
            if (old != null) {
                // 30 * 60 * 1000 = 1,800,000 ms, so every file in the receipts folder older than
                // 30 minutes is removed before a new one is made.
                long cutoff = System.currentTimeMillis() - 30L * 60 * 1000;
                for (File stale : old) if (stale.lastModified() < cutoff) stale.delete();
            }
            temporary = File.createTempFile("receipt-", ".tmp", folder);
            URL url = new URL("https://game-portal.example/launcher/"
                    + (wallet ? "shop-api.php?action=wallet-receipt&id=" : "api.php?action=review-receipt&id=") + id);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + token);
            // With redirects off, a redirect answer is not 200 and fails the check below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            String type;
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Receipt unavailable");
                }
                type = connection.getContentType();
                // The content type is compared whole, so a value carrying parameters such as a
                // charset is rejected.
                if (!"image/jpeg".equals(type) && !"image/png".equals(type)
                        && !"image/webp".equals(type) && !"application/pdf".equals(type)) {
                    throw new IOException("Unsupported receipt");
                }
                try (InputStream in = connection.getInputStream();
                     FileOutputStream out = new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[16_384];
                    int total = 0;
                    for (int n; (n = in.read(buffer)) != -1;) {
                        total += n;
                        // Checked before each write, so the file never exceeds MAX_SIZE, which is
                        // 20,971,520 bytes.
                        if (total > MAX_SIZE) throw new IOException("Receipt is too large");
                        out.write(buffer, 0, n);
                    }
                }
            } finally {
                connection.disconnect();
            }

            if ("application/pdf".equals(type)) {
                ParcelFileDescriptor fd = ParcelFileDescriptor.open(temporary,
                        ParcelFileDescriptor.MODE_READ_ONLY);
                try {
                    pdf = new PdfRenderer(fd);
                } catch (Exception e) {
                    // The renderer did not take over the descriptor, so it is closed here. On
                    // success, pdf holds it until the cleanup queued in onDestroy.
                    fd.close();
                    throw e;
                }
                renderPage(0);
                return;
            }

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(temporary.getPath(), bounds);
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = 1;
            int maxSide = Math.max(bounds.outWidth, bounds.outHeight);
            while (maxSide / decode.inSampleSize > 2_400) decode.inSampleSize *= 2;
            Bitmap bitmap = BitmapFactory.decodeFile(temporary.getPath(), decode);
            if (bitmap == null) throw new IOException("Unreadable image");
            // A page count of 0 marks a plain image: the status is blank and both page buttons
            // stay disabled.
            display(bitmap, 0, 0);
        } catch (Exception e) {
            failed();
        }
    }

    private void move(int delta) {
        // The buttons stay off until display turns them back on, so taps cannot queue several
        // moves from a stale pageIndex. After a failed render they remain off.
        previous.setEnabled(false);
        next.setEnabled(false);
        int target = pageIndex + delta;
        worker.execute(() -> {
            try { renderPage(target); } catch (Exception e) { failed(); }
        });
    }

    private void renderPage(int index) {
        try (PdfRenderer.Page page = pdf.openPage(index)) {
            // Scales the longer side toward 2000 px but never above 2x. A 612 x 792 page gives
            // min(2, 2.53) = 2 and a 1224 x 1584 bitmap; a 3000 x 4000 page gives 0.5 and 1500 x
            // 2000.
            float scale = Math.min(2f, 2_000f / Math.max(page.getWidth(), page.getHeight()));
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (page.getWidth() * scale)),
                    Math.max(1, (int) (page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
            // The page is drawn onto the bitmap's existing pixels, so the bitmap is filled white
            // first.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            display(bitmap, index, pdf.getPageCount());
        }
    }

    private void display(Bitmap bitmap, int index, int pages) {
        runOnUiThread(() -> {
            // If the screen is already going away, the bitmap is freed instead of shown.
            if (isFinishing() || isDestroyed()) {
                bitmap.recycle();
                return;
            }
            // pageIndex is written only here, on the UI thread, after a page has really rendered,
            // so move always steps from the page on screen.
            pageIndex = index;
            image.setImageBitmap(bitmap);
            status.setText(pages > 0 ? (index + 1) + " / " + pages : "");
            previous.setEnabled(index > 0);
            next.setEnabled(index + 1 < pages);
        });
    }

    private void failed() {
        runOnUiThread(() -> {
            if (!isFinishing() && !isDestroyed()) status.setText("Не удалось открыть чек.");
        });
    }

    @Override
    protected void onDestroy() {
        // Queued before shutdown so it runs after any pending load or render; shutdown still lets
        // queued tasks finish.
        worker.execute(() -> {
            if (pdf != null) pdf.close();
            if (temporary != null) temporary.delete();
        });
        worker.shutdown();
        super.onDestroy();
    }
}
