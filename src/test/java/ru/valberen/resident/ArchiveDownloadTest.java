package ru.valberen.resident;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;

import mockwebserver3.MockResponse;
import mockwebserver3.SocketEffect;
import okio.Buffer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ArchiveDownloadTest {
    private static final String ROUTE = "/api/archive.php";
    /**
     * The id is 32 characters of letters, digits, underscore and hyphen. The refused links in
     * refusesOtherLinksAndKeepsOnePending each change exactly one part of this link.
     */
    private static final String LINK = "https://cur-resident.example" + ROUTE
            + "?action=download&id=0123456789abcdefABCDEF_-01234567";
    private static final Uri DOCUMENT = Uri.parse("content://documents/clip.mp4");

    /** The document the save picker hands back; DocumentsContract deletes it through call(). */
    public static final class Documents extends ContentProvider {
        /**
         * Only the last path segment is used, so DOCUMENT maps to filesDir/clip.mp4, the same file
         * the tests read as document.
         */
        private File file(Uri uri) { return new File(getContext().getFilesDir(), uri.getLastPathSegment()); }
        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }
        /**
         * Ignores the method name and deletes whatever file the "uri" extra names. That is enough
         * for a delete request, and it lets the tests observe a deletion as a missing file.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            file(extras.getParcelable("uri", Uri.class)).delete();
            return null;
        }
        /**
         * The other operations are inert stubs.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Rule public final Site site = new Site();
    private ActivityController<ResidentActivity> controller;
    private final byte[] clip = new byte[64];
    private File document;

    /**
     * The provider is registered before the activity starts, so it already answers when a picker
     * result arrives.
     */
    @Before public void start() throws Exception {
        Arrays.fill(clip, (byte) 7);
        Robolectric.setupContentProvider(Documents.class, "documents");
        controller = Site.start();
        // The notification-permission request is consumed here, so the next started-for-result
        // activity a test reads is the save picker.
        shadowOf(controller.get()).getNextStartedActivityForResult(); // the notification permission
        document = new File(controller.get().getFilesDir(), "clip.mp4");
    }

    private MockResponse.Builder reply(String type, byte[] body) {
        return new MockResponse.Builder().setHeader("Content-Type", type).body(new Buffer().write(body));
    }

    /** The page's download link as the WebView hands it on; the picker it opens, if any. */
    private IntentForResult download(String url) {
        shadowOf(ResidentActivityTest.site(controller.get())).getDownloadListener()
                .onDownloadStart(url, "", "", "video/mp4", 0);
        return shadowOf(controller.get()).getNextStartedActivityForResult();
    }

    private void pick(Activity activity, IntentForResult picker) throws Exception {
        // Answers the picker with DOCUMENT as the chosen file, then lets the copy finish.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(DOCUMENT));
        Site.settle();
    }

    @Test public void savesTheClipIntoThePickedDocument() throws Exception {
        site.routes.put(ROUTE, reply("video/mp4", clip).build());
        // The site's cookie is expected on the archive request sent by the app, as the last
        // assertion checks.
        CookieManager.getInstance().setCookie("https://cur-resident.example/", "sid=7");
        IntentForResult picker = download(LINK);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("video/mp4", picker.intent.getType());
        // The suggested title is the prefix, 8 digits, a hyphen, 6 digits and ".mp4".
        assertTrue(picker.intent.getStringExtra(Intent.EXTRA_TITLE).matches("ЦУР-\\d{8}-\\d{6}\\.mp4"));
        pick(controller.get(), picker);
        assertEquals("Видеофайл сохранён", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(clip, Files.readAllBytes(document.toPath()));
        assertEquals("sid=7", site.requests.get(site.requests.size() - 1).getHeaders().get("Cookie"));
    }

    @Test public void refusesOtherLinksAndKeepsOnePending() throws Exception {
        // The variants are plain http, another route, another action, and an id containing a
        // slash. None may open the picker.
        for (String other : new String[] {LINK.replace("https:", "http:"), LINK.replace("archive", "other"),
                LINK.replace("=download", "=view"), LINK.replace("_-", "/-")}) {
            assertNull(other, download(other));
        }
        IntentForResult picker = download(LINK);
        // While a picker is pending, a second download is ignored. Cancelling the picker clears
        // the pending state, so the next download opens one again.
        assertNull(download(LINK));
        shadowOf(controller.get()).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        picker = download(LINK);
        assertNotNull(picker);

        site.routes.put(ROUTE, reply("video/mp4", clip).build());
        // After recreation, the old request code delivered to the new instance still completes the
        // save. This only works because the pending state travels through the saved bundle.
        controller.recreate();
        shadowOf(controller.get()).callOnActivityResult(picker.requestCode, Activity.RESULT_OK,
                new Intent().setData(DOCUMENT));
        Site.settle();
        assertArrayEquals(clip, Files.readAllBytes(document.toPath()));
    }

    @Test public void removesTheDocumentWhenTheReplyIsWrong() throws Exception {
        // The wrong replies are: an HTML content type, a 31-byte body where the 64-byte clip is
        // accepted, and a reply announcing 128 bytes whose socket closes after the body is sent.
        MockResponse[] replies = {reply("text/html", clip).build(),
                reply("video/mp4", Arrays.copyOf(clip, 31)).build(),
                reply("video/mp4", clip).setHeader("Content-Length", 128)
                        .onResponseEnd(new SocketEffect.CloseSocket()).build()};
        for (MockResponse wrong : replies) {
            site.routes.put(ROUTE, wrong);
            Files.write(document.toPath(), new byte[0]); // the picker creates the document
            pick(controller.get(), download(LINK));
            assertEquals("Не удалось сохранить видео", ShadowToast.getTextOfLatestToast());
            // After a failure the document the picker created is deleted through Documents.call,
            // not left empty or partial.
            assertFalse(document.exists());
        }
    }
}
