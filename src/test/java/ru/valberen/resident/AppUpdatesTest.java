/*
 * Robolectric tests of the in-app update flow against a Site rule that answers the app's HTTP
 * requests. Before each test, a bundled package is served together with a catalog JSON that
 * advertises it with its SHA-256. Tests then drive the activity through its dialogs: each click
 * presses a button on the latest dialog and lets pending work settle. The tests cover the offer,
 * download and hash check, the unknown-sources permission round trip, the installer intent,
 * rate-limited automatic checks, rejected catalogs and downloads, and the read-only update
 * provider. servesReadOnly is also used by the guest-pass test.
 */
package ru.valberen.resident;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import mockwebserver3.MockResponse;
import okio.Buffer;
import okio.ByteString;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest {
    private static final String CATALOG = "/install/android/latest.json";
    private static final String APK = "/install/android/kuzya-resident-2.0.apk";
    private static final String FAILED_CHECK =
            "Не удалось проверить обновления. Проверьте подключение и повторите.";
    private static final String FAILED_DOWNLOAD =
            "Не удалось скачать или проверить пакет обновления. Повторите позже.";

    @Rule public final Site site = new Site();
    private byte[] apk;
    private String digest;

    /**
     * Runs before every test, so each test starts with a catalog that offers versionCode 2 and has
     * the correct lowercase hex digest. Tests that need another release overwrite the catalog
     * route.
     */
    @Before public void publishUpdate() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/update.apk")) { apk = in.readAllBytes(); }
        digest = ByteString.of(apk).sha256().hex();
        site.routes.put(APK, new MockResponse.Builder().body(new Buffer().write(apk)).build());
        catalog(2, "2.0", "https://cur-resident.example" + APK, digest);
    }

    /**
     * Values are formatted into the JSON unescaped, so test strings must not contain quotes or
     * backslashes.
     */
    private void catalog(long code, String name, String url, String sha256) {
        site.answer(CATALOG, String.format("{\"versionCode\": %d, \"versionName\": \"%s\","
                + " \"url\": \"%s\", \"sha256\": \"%s\"}", code, name, url, sha256));
    }

    /** The menu's settings dialog, then its "Проверить обновления". */
    private static void checkByHand(ResidentActivity activity) throws Exception {
        // The activity adds exactly one menu item, so item 0 is the settings entry. Its dialog's
        // positive button starts a manual check.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.getItem(0));
        click(AlertDialog.BUTTON_POSITIVE);
    }

    private static void click(int button) throws Exception {
        // Every click is followed by Site.settle(), as every network step in these tests is, so
        // the assertions see the state after the click's work.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Site.settle();
    }

    private static String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /**
     * Starting the activity runs the automatic check, which opens the offer at once. Accepting it
     * downloads the package into the cache, and the test compares it byte for byte.
     */
    @Test public void offersDownloadsVerifiesAndInstalls() throws Exception {
        ResidentActivity activity = Site.start().get();
        assertEquals("Доступна версия 2.0", dialogTitle());
        click(AlertDialog.BUTTON_POSITIVE);
        File cached = new File(activity.getCacheDir(), "cur-update.apk");
        assertArrayEquals(apk, Files.readAllBytes(cached.toPath()));

        assertEquals("Разрешение Android", dialogTitle());
        click(AlertDialog.BUTTON_POSITIVE);
        // The settings screen is opened for a result with request code 504. Delivering RESULT_OK
        // after allowing installs goes through ResidentActivity.onActivityResult into
        // resumeInstall.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(504, request.requestCode);
        Intent settings = request.intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals("Обновление скачано", dialogTitle());
        click(AlertDialog.BUTTON_POSITIVE);

        // The installer gets the cached file through the update provider's content URI with a read
        // grant, never as a file path.
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://ru.valberen.resident.update/cur-update.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /**
     * Resuming right away does not fetch the catalog again (count stays 1). After 61 seconds a
     * resume does fetch (count 2), but the latest dialog is still the first offer object, so a
     * version already offered is not offered again.
     */
    @Test public void automaticCheckOffersEachVersionOnceAndWaitsAMinute() throws Exception {
        ActivityController<ResidentActivity> controller = Site.start();
        assertEquals("Доступна версия 2.0", dialogTitle());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        controller.pause().resume();
        Site.settle();
        assertEquals(1, site.count(CATALOG));
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        controller.pause().resume();
        Site.settle();
        assertEquals(2, site.count(CATALOG));
        assertEquals(offer, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * With versionCode 1 the installed app is current. Starting shows no dialog, and a manual
     * check toasts the up-to-date message naming 1.0.
     */
    @Test public void checkReportsUpToDateAndRefusesBadReleases() throws Exception {
        catalog(1, "1.0", "https://cur-resident.example" + APK, digest);
        ResidentActivity activity = Site.start().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        checkByHand(activity);
        assertEquals("Установлена актуальная версия 1.0.", ShadowToast.getTextOfLatestToast());

        // Each release differs from a valid one in one field: a package name for 2.1 under
        // versionName 2.0, another host, a digest that is not a 64-character hash, and a
        // versionName with a suffix.
        String[][] releases = {
                {"2.0", "https://cur-resident.example/install/android/kuzya-resident-2.1.apk", digest},
                {"2.0", "https://elsewhere.example" + APK, digest},
                {"2.0", "https://cur-resident.example" + APK, "abc"},
                {"2.0-beta", "https://cur-resident.example/install/android/kuzya-resident-2.0-beta.apk", digest}};
        for (String[] release : releases) {
            catalog(2, release[0], release[1], release[2]);
            checkByHand(activity);
            // The URL is the assertion message, so a failure names the case. The toast is reset so
            // the next case cannot pass on a stale toast.
            assertEquals(release[1], FAILED_CHECK, ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        // A server error and a 302 that points back to the catalog both count as a failed check,
        // so redirects are not followed.
        for (int code : new int[] {500, 302}) {
            site.routes.put(CATALOG, new MockResponse.Builder().code(code)
                    .setHeader("Location", CATALOG).build());
            checkByHand(activity);
            assertEquals(FAILED_CHECK, ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    @Test public void downloadRefusesWrongDigestOrVersion() throws Exception {
        String[][] releases = {{"2", ByteString.of(new byte[] {1}).sha256().hex()},
                {"3", digest}};
        // Each case starts a new activity, whose automatic check opens the offer that the click
        // accepts. The first case has a digest of a different byte array. The second has a catalog
        // versionCode of 3 for a package whose bytes do match.
        for (String[] release : releases) {
            catalog(Long.parseLong(release[0]), "2.0", "https://cur-resident.example" + APK, release[1]);
            ResidentActivity activity = Site.start().get();
            click(AlertDialog.BUTTON_POSITIVE);
            assertEquals(FAILED_DOWNLOAD, ShadowToast.getTextOfLatestToast());
            // A package that fails verification is not left in the cache.
            assertFalse(new File(activity.getCacheDir(), "cur-update.apk").exists());
        }
    }

    @Test public void updateProviderServesOnlyThePackageReadOnly() throws Exception {
        ResidentActivity activity = Site.start().get();
        // The package is written into the cache by hand, so the provider is tested apart from any
        // download.
        Files.write(new File(activity.getCacheDir(), "cur-update.apk").toPath(), apk);
        ContentResolver resolver = activity.getContentResolver();
        servesReadOnly(resolver, "content://ru.valberen.resident.update/cur-update.apk", "cur-update.apk", apk);
        Uri other = Uri.parse("content://ru.valberen.resident.update/other.apk");
        // An unknown file name fails with IllegalArgumentException on both open and query.
        assertThrows(IllegalArgumentException.class, () -> resolver.openInputStream(other));
        assertThrows(IllegalArgumentException.class, () -> resolver.query(other, null, null, null, null));
    }

    /** A provider's file through the ContentResolver: name and size, the bytes, no writing. */
    static void servesReadOnly(ContentResolver resolver, String uri, String name, byte[] data)
            throws Exception {
        // Assumes the provider's first column holds the display name and its second the size in
        // bytes.
        try (Cursor row = resolver.query(Uri.parse(uri), null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(name, row.getString(0));
            assertEquals(data.length, row.getLong(1));
        }
        try (InputStream in = resolver.openInputStream(Uri.parse(uri))) {
            assertArrayEquals(data, in.readAllBytes());
        }
        // Opening for writing must fail with FileNotFoundException, which is how the provider
        // stays read-only.
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(Uri.parse(uri)));
    }
}
