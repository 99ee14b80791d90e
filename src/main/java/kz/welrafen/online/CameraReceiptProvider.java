/*
 * Serves two kinds of files through content URIs under the app's own authority, which is the
 * package name plus ".receipts": JPEG captures kept in a cache subfolder, and one game APK at the
 * fixed path /bundled-game.apk. A caller first makes an empty capture file with createCapture,
 * turns it into a URI with captureUri and hands that URI out. openFile and query then map the URI
 * back to a file through fileFromUri, which checks the authority and the name. cleanOldCaptures
 * removes captures older than a day, and insert, update and delete all throw.
 */
package kz.welrafen.online;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class CameraReceiptProvider extends ContentProvider {
    private static final String FOLDER = "receipt-captures";
    /**
     * Names a capture may have. The character class has no slash or dot, so a URI segment that
     * matches always names a file directly inside the capture folder, and it also fits the names
     * createTempFile builds from the receipt_ prefix and .jpg suffix.
     */
    private static final String CAPTURE_NAME = "receipt_[a-zA-Z0-9_-]+\\.jpg";

    static String authority(Context context) { return context.getPackageName() + ".receipts"; }

    /**
     * Creates the folder on first use, then an empty, uniquely named file in it. The file exists
     * before its URI is handed out, because fileFromUri rejects names with no file behind them.
     */
    static File createCapture(Context context) throws IOException {
        File folder = folder(context);
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Could not create image folder");
        return File.createTempFile("receipt_", ".jpg", folder);
    }

    static Uri captureUri(Context context, File file) {
        return new Uri.Builder().scheme("content").authority(authority(context))
                .appendPath(file.getName()).build();
    }

    static void cleanOldCaptures(Context context) {
        File[] files = folder(context).listFiles();
        if (files == null) return;
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, so only matching captures last modified more than a
        // day ago are deleted; other files are left alone.
        long cutoff = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
        for (File file : files)
            if (file.getName().matches(CAPTURE_NAME) && file.lastModified() < cutoff) file.delete();
    }

    private static File folder(Context context) {
        return new File(context.getCacheDir(), FOLDER);
    }

    private boolean gameUri(Uri uri) {
        return authority(getContext()).equals(uri.getAuthority()) && "/bundled-game.apk".equals(uri.getPath());
    }

    private File fileFromUri(Uri uri) throws FileNotFoundException {
        if (gameUri(uri)) {
            File file = BundledGame.cachedFile(getContext());
            if (!file.isFile()) throw new FileNotFoundException("Game file missing");
            return file;
        }
        // Any URI other than the game path must have exactly one path segment, as captureUri
        // produces.
        if (!authority(getContext()).equals(uri.getAuthority()) || uri.getPathSegments().size() != 1)
            throw new FileNotFoundException("Invalid receipt");
        String segment = uri.getLastPathSegment();
        if (segment == null || !segment.matches(CAPTURE_NAME)) throw new FileNotFoundException("Invalid filename");
        File file = new File(folder(getContext()), segment);
        if (!file.isFile()) throw new FileNotFoundException("Receipt expired");
        return file;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) {
        return gameUri(uri) ? UpdateFileProvider.MIME : "image/jpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The game file may only be opened for reading. Capture files open in whatever mode the
        // caller passes, and parseMode rejects mode strings it does not know.
        if (gameUri(uri) && !"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(fileFromUri(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // With no projection the two OpenableColumns are returned; requested columns it does not
        // know stay null in the row.
        if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        try {
            // An unresolvable URI gives an empty cursor rather than an error, because the
            // exception is swallowed below.
            File file = fileFromUri(uri);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = file.getName();
                else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
            }
            cursor.addRow(row);
        } catch (FileNotFoundException ignored) {
        }
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
