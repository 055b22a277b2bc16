/*
 * Lets the user save a video archive from the server to a document they pick. `start` checks the
 * URL, stores it as pending and opens the system "create document" picker for an MP4. The
 * constructor and `saveState` carry the pending URL across activity recreation. `result` clears
 * it, checks the URL again and starts a background thread. That thread streams the HTTP response
 * into the chosen document, deletes the document on any failure, and reports the outcome in a
 * toast on the UI thread. Only one download can be pending at a time.
 */
package ru.valberen.resident;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.webkit.CookieManager;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class ArchiveDownload {
    private static final int REQUEST = 4411;
    /**
     * Cap of 100 × 1024 × 1024 = 104,857,600 bytes, checked against the declared length and again
     * against the bytes actually read.
     */
    private static final long LIMIT = 100L * 1024L * 1024L;

    private final Activity activity;
    private final String route;
    private final String mode;
    /**
     * A non-null value blocks further `start` calls until `result` clears it; a value restored
     * from saved state is kept only if it still passes `accepts`.
     */
    private String pending;

    ArchiveDownload(Activity activity, String route, String mode, Bundle state) {
        this.activity = activity;
        this.route = route;
        this.mode = mode;
        if (state != null) {
            String value = state.getString("archive-download");
            if (accepts(value)) pending = value;
        }
    }

    /**
     * Null returns false; otherwise the URL needs the same origin per
     * `ResidentActivity.sameOrigin`, a path exactly equal to `route`, the query parameter named by
     * `mode` set to "download", and an `id` of exactly 32 letters, digits, underscores or hyphens,
     * so a 31-character id is rejected.
     */
    private boolean accepts(String value) {
        if (value == null) return false;
        Uri uri = Uri.parse(value);
        String id = uri.getQueryParameter("id");
        return ResidentActivity.sameOrigin(uri)
                && route.equals(uri.getPath())
                && "download".equals(uri.getQueryParameter(mode))
                && id != null && id.matches("[A-Za-z0-9_-]{32}");
    }

    boolean start(String value) {
        if (!accepts(value) || pending != null) return false;
        pending = value;
        try {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .setType("video/mp4")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_TITLE, "ЦУР-"
                            + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date())
                            + ".mp4");
            activity.startActivityForResult(intent, REQUEST);
            return true;
        } catch (ActivityNotFoundException e) {
            // Clearing here keeps a failed launch from blocking every later `start`.
            pending = null;
            return false;
        }
    }

    void saveState(Bundle state) { state.putString("archive-download", pending); }

    /**
     * Returns true for this request code even on cancel, so the caller treats it as handled;
     * pending is cleared in every case, and the URL is checked again because it may have come from
     * restored state.
     */
    boolean result(int request, int result, Intent data) {
        if (request != REQUEST) return false;
        String url = pending;
        pending = null;
        if (result == Activity.RESULT_OK && data != null && data.getData() != null && accepts(url)) {
            Uri target = data.getData();
            // The cookie is read on the calling thread before the worker starts and is sent as the
            // `Cookie` header.
            String cookie = CookieManager.getInstance().getCookie(url);
            new Thread(() -> write(url, cookie, target), "cur-archive-download").start();
        }
        return true;
    }

    private void write(String url, String cookie, Uri target) {
        boolean saved = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // With redirects off, a redirect response fails the status check below instead of
            // being followed.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            if (connection.getResponseCode() != 200
                    || !"video/mp4".equalsIgnoreCase(connection.getContentType())) {
                throw new IOException("Archive unavailable");
            }
            // -1 when the server sends no length; then only the streaming check enforces `LIMIT`.
            long declared = connection.getContentLengthLong();
            if (declared > LIMIT) throw new IOException("Archive too large");
            long total = 0L;
            try (InputStream in = connection.getInputStream();
                    OutputStream out = activity.getContentResolver().openOutputStream(target, "wt")) {
                if (out == null) throw new IOException("Destination unavailable");
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) >= 0) {
                    total += read;
                    if (total > LIMIT) throw new IOException("Archive too large");
                    out.write(buffer, 0, read);
                }
            }
            // Fewer than 32 bytes fails, as does a total that differs from a declared length.
            if (total < 32L || (declared > 0L && total != declared)) {
                throw new IOException("Archive incomplete");
            }
            saved = true;
        } catch (IOException | RuntimeException e) {
            try {
                // Removes the document the picker created, so no partial file remains; errors from
                // the delete are ignored.
                DocumentsContract.deleteDocument(activity.getContentResolver(), target);
            } catch (Exception ignored) {
            }
        } finally {
            if (connection != null) connection.disconnect();
        }
        boolean done = saved;
        activity.runOnUiThread(() -> Toast.makeText(activity,
                        done ? "Видеофайл сохранён" : "Не удалось сохранить видео",
                        Toast.LENGTH_SHORT)
                .show());
    }
}
