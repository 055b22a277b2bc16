/*
 * Exposes the single update APK from the app cache directory as a read-only content provider.
 * Every entry point first runs file(), which accepts only the path "/" + AppUpdates.APK_FILE and
 * throws for any other URI. openFile() serves read-only descriptors, query() reports name and
 * size, and getType() gives the APK type. insert, delete and update are all refused.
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

public final class UpdateFileProvider extends ContentProvider {
    private File file(Uri uri) {
        // Comparison is on the exact decoded path, so any other name, a subdirectory or a trailing
        // slash is rejected.
        if (!("/" + AppUpdates.APK_FILE).equals(uri.getPath())) throw new IllegalArgumentException("Пакет недоступен");
        return new File(getContext().getCacheDir(), AppUpdates.APK_FILE);
    }
    @Override public boolean onCreate() { return true; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than plain "r", for example "rw" or "w", is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("Допустимо только чтение");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String sort) {
        File source = file(uri);
        // With no columns requested, the standard display name and size are returned.
        String[] names = columns == null ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : columns;
        MatrixCursor cursor = new MatrixCursor(names);
        // A missing APK yields an empty cursor rather than an error.
        if (source.isFile()) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            // A requested column other than name or size gets null in the row.
            for (String name : names) row.add(OpenableColumns.DISPLAY_NAME.equals(name) ? source.getName() : OpenableColumns.SIZE.equals(name) ? source.length() : null);
        }
        return cursor;
    }
    /**
     * Calling file() here means a foreign URI throws instead of getting the APK type.
     */
    @Override public String getType(Uri uri) { file(uri); return "application/vnd.android.package-archive"; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
