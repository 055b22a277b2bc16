/*
 * Serves guest pass PNGs from the app cache directory through a read-only content provider.
 * resolve maps a single-segment URI to a cache file only when the name fits the guest-*.png
 * pattern, and both query and openFile go through it. Clients always see a fixed display name.
 * Insert, update and delete throw.
 */
package ru.valberen.resident;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class GuestFileProvider extends ContentProvider {
    static final String DISPLAY_NAME = "gostevoi-propusk.png";

    private File resolve(Uri uri) {
        String name = uri.getLastPathSegment();
        // The pattern admits no slash or dot-dot, so only direct children of the cache directory
        // resolve. For example "guest-3f2a-9c.png" passes, while "x/guest-1.png" fails the segment
        // count.
        if (uri.getPathSegments().size() != 1 || name == null || !name.matches("guest-[a-f0-9-]+\\.png")) return null;
        return new File(getContext().getCacheDir(), name);
    }
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "image/png"; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File file = resolve(uri); if (file == null || !file.isFile()) return null;
        // A null projection falls back to both openable columns.
        if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            // Columns other than name and size stay null in the row.
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = DISPLAY_NAME;
            else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
        }
        cursor.addRow(row);
        return cursor;
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode "r" is allowed. A missing file makes ParcelFileDescriptor.open throw
        // FileNotFoundException.
        File file = resolve(uri); if (file == null || !"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
