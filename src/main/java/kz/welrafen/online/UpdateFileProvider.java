/*
 * Serves the downloaded update APK to other apps through a read-only content provider with a
 * single path, /update.apk. openFile and query both resolve that path through file, which maps it
 * to the file AppUpdates.readyFile returns and fails when the file is absent. Any other path, or
 * an update not yet on disk, yields no file. Insert, delete and update always throw.
 */
package kz.welrafen.online;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateFileProvider extends ContentProvider {
    static final String MIME = "application/vnd.android.package-archive";

    public boolean onCreate() {
        return true;
    }

    public String getType(Uri uri) {
        return MIME;
    }

    private File file(Uri uri) throws FileNotFoundException {
        // Only the exact path is accepted, and the file is looked up anew on every call, so it
        // follows whatever is on disk at that moment.
        if (!"/update.apk".equals(uri.getPath())) throw new FileNotFoundException("Unknown APK");
        File file = AppUpdates.readyFile(getContext());
        if (!file.isFile()) throw new FileNotFoundException("Missing APK");
        return file;
    }

    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than "r", such as "w" or "rw", is refused, so callers cannot alter the
        // APK.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    public Cursor query(Uri uri, String[] columns, String selection,
                        String[] arguments, String order) {
        // A null projection means the two standard openable columns, name and size.
        if (columns == null) columns = new String[] {
                OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE
        };
        MatrixCursor cursor = new MatrixCursor(columns);
        // An unknown path or a missing file leaves the cursor with no rows instead of throwing;
        // requested columns other than name and size get null.
        try {
            File file = file(uri);
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : columns) {
                if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add(file.getName());
                else if (OpenableColumns.SIZE.equals(column)) row.add(file.length());
                else row.add(null);
            }
        } catch (FileNotFoundException ignored) {
        }
        return cursor;
    }

    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    public int delete(Uri uri, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }

    public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }
}
