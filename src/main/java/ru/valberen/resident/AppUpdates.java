/*
 * Checks a small JSON release descriptor at a fixed HTTPS address, offers a newer build, downloads
 * it into the app cache and hands it to the Android package installer. Each network step goes
 * through run(), which sets busy, does the work on a new thread and posts the returned Runnable to
 * the UI thread, where busy is cleared and the Runnable runs only if activity.canShowUpdate()
 * allows it. check() validates the descriptor and captures its URL, digest and version code in a
 * dialog whose button calls download(). download() verifies size, SHA-256, package name and
 * version before renaming the file to APK_FILE and returning install.
 */
package ru.valberen.resident;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/** Self-update of the app with digest and origin checks. */
final class AppUpdates {
    /**
     * download() renames a package to this name only after all its checks pass; install() and
     * resumeInstall() look for the file by this name.
     */
    static final String APK_FILE = "cur-update.apk";
    private static final String RELEASE_PATH = "/install/android/latest.json";
    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes; the long literals keep the product in long arithmetic.
     */
    private static final long MAX_APK_BYTES = 50L * 1024L * 1024L;

    private final ResidentActivity activity;
    /**
     * True from run() until its result reaches the UI thread; check() refuses to start another
     * operation meanwhile.
     */
    private boolean busy;
    /**
     * Elapsed-realtime moment before which automatic checks are skipped, pushed one minute ahead
     * by every call to check(), manual ones included.
     */
    private long nextCheckAt;
    /**
     * Version code last offered in a dialog, so automatic checks don't repeat the same offer;
     * manual checks show it again.
     */
    private long offeredVersion;

    AppUpdates(ResidentActivity activity) {
        this.activity = activity;
    }

    void openSettings() {
        new AlertDialog.Builder(activity)
                .setTitle("Настройки приложения")
                .setMessage("Установлена версия " + installedVersion(activity))
                .setNegativeButton("Закрыть", null)
                .setPositiveButton("Проверить обновления", (dialog, id) -> check(true))
                .show();
    }

    /**
     * Falls back to "unknown" when the package lookup fails, so dialogs still have text to show.
     */
    static String installedVersion(ResidentActivity activity) {
        try {
            return activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException unavailable) {
            return "unknown";
        }
    }

    /**
     * Unlike installedVersion, a failed lookup becomes an unchecked exception; inside check()
     * run() catches it and reports it like any other failure.
     */
    private PackageInfo installed() {
        try {
            return activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException unavailable) {
            throw new IllegalStateException(unavailable);
        }
    }

    private static long versionCode(PackageInfo info) {
        // getLongVersionCode exists from API 28; older releases expose only the int versionCode
        // field.
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    private static HttpURLConnection connect(String value) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(value).openConnection();
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        // Connect and read timeouts of 8 and 15 seconds bound how long the background thread can
        // wait.
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(15000);
        // Redirects are not followed, so a 3xx answer shows up as a non-200 code and the request
        // fails instead of moving to another address.
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    void check(boolean manual) {
        long now = SystemClock.elapsedRealtime();
        // Automatic calls within a minute of the previous call return at once; manual calls skip
        // the throttle but still move it forward.
        if (!manual && now < nextCheckAt) return;
        nextCheckAt = now + 60_000L;
        if (busy) {
            if (manual) notifyUser("Обновление уже проверяется или скачивается.");
            return;
        }
        // Automatic checks pass a null failure message, so a failed background check stays silent.
        run(manual ? "Не удалось проверить обновления. Проверьте подключение и повторите."
                        : null, () -> {
                    HttpURLConnection connection =
                            connect("https://cur-resident.example" + RELEASE_PATH);
                    try {
                        if (connection.getResponseCode() != 200) {
                            throw new IOException("Каталог версий недоступен");
                        }
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        try (InputStream input = connection.getInputStream()) {
                            byte[] block = new byte[1024];
                            int read;
                            while ((read = input.read(block)) != -1) {
                                // The cap is checked before writing, so a 1024-byte block that
                                // would take the body from 7,500 to 8,524 bytes aborts the read.
                                if (body.size() + read > 8 * 1024) {
                                    throw new IOException("Каталог слишком большой");
                                }
                                body.write(block, 0, read);
                            }
                        }
                        JSONObject release =
                                new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
                        long remote = release.getLong("versionCode");
                        // An equal or lower remote version code counts as up to date; only manual
                        // checks say so.
                        if (remote <= versionCode(installed())) {
                            return () -> { if (manual) notifyUser("Установлена актуальная версия "
                                    + installedVersion(activity) + "."); };
                        }
                        String version = release.getString("versionName");
                        Uri apk = Uri.parse(release.getString("url"));
                        String digest = release.getString("sha256").toLowerCase(Locale.ROOT);
                        // Rejects the release unless the version is dotted digits such as 2.14,
                        // the URL passes ResidentActivity.sameOrigin, its encoded path equals the
                        // install path built from that version, and the lowered digest is 64 hex
                        // characters. Limiting the version to digits and dots keeps slashes out of
                        // the expected path.
                        if (!version.matches("[0-9]+(\\.[0-9]+)+")
                                || !ResidentActivity.sameOrigin(apk)
                                || !("/install/android/kuzya-resident-" + version + ".apk")
                                .equals(apk.getEncodedPath())
                                || !digest.matches("[0-9a-f]{64}")) {
                            throw new IOException("Некорректное описание выпуска");
                        }
                        return () -> {
                            // Runs on the UI thread; storing remote before the dialog means a
                            // later automatic check for the same version won't reopen it, even
                            // after the user picks Later.
                            if (!manual && offeredVersion == remote) return;
                            offeredVersion = remote;
                            new AlertDialog.Builder(activity)
                                    .setTitle("Доступна версия " + version)
                                    .setMessage("Установлена версия " + installedVersion(activity)
                                            + ". Android запросит подтверждение установки.")
                                    .setNegativeButton("Позже", null)
                                    .setPositiveButton("Скачать и установить",
                                            (dialog, id) -> download(apk, digest, remote))
                                    .show();
                        };
                    } finally {
                        connection.disconnect();
                    }
                });
        if (manual) notifyUser("Проверяем обновления…");
    }

    private void download(Uri source, String expectedDigest, long expectedVersion) {
        run("Не удалось скачать или проверить пакет обновления. Повторите позже.", () -> {
            // A uniquely named temporary file keeps a partial or rejected package from ever taking
            // the APK_FILE name.
            File staged = File.createTempFile("cur-update-", ".apk", activity.getCacheDir());
            File target = new File(activity.getCacheDir(), APK_FILE);
            HttpURLConnection connection = connect(source.toString());
            try {
                if (connection.getResponseCode() != 200) {
                    throw new IOException("Пакет недоступен");
                }
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long written = 0;
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(staged)) {
                    byte[] block = new byte[32 * 1024];
                    int read;
                    while ((read = input.read(block)) != -1) {
                        // The running total is checked before writing, so the file never grows
                        // past MAX_APK_BYTES and reading stops as soon as the limit is crossed.
                        written += read;
                        if (written > MAX_APK_BYTES) {
                            throw new IOException("Пакет слишком большой");
                        }
                        output.write(block, 0, read);
                        digest.update(block, 0, read);
                    }
                }
                StringBuilder actual = new StringBuilder(64);
                // Builds lowercase hex; masking with 0xff turns a byte of -1 into 255, printed as
                // ff.
                for (byte item : digest.digest()) {
                    actual.append(String.format(Locale.ROOT, "%02x", item & 0xff));
                }
                // Both sides are lowercase hex: the expected digest was lowered in check() and the
                // actual one is formatted with %02x.
                if (!expectedDigest.contentEquals(actual)) {
                    throw new IOException("Контрольная сумма не совпала");
                }
                // The staged archive must parse, name this same package and carry exactly the
                // promised version code. The rename comes last in the condition, so it runs only
                // after those checks pass, and a failed rename rejects the package too.
                PackageInfo stagedInfo = activity.getPackageManager()
                        .getPackageArchiveInfo(staged.getPath(), 0);
                if (stagedInfo == null
                        || !activity.getPackageName().equals(stagedInfo.packageName)
                        || versionCode(stagedInfo) != expectedVersion
                        || !staged.renameTo(target)) {
                    throw new IOException("Пакет выпуска не прошёл проверку");
                }
                // install runs later on the UI thread through run().
                return this::install;
            } finally {
                connection.disconnect();
                // Removes the temporary file after any failure; after a successful rename nothing
                // remains under that name, so the call has no effect.
                staged.delete();
            }
        });
        // Shown at once while the download continues in the background.
        notifyUser("Скачиваем обновление…");
    }

    private void install() {
        // Without permission to request installs, the user is sent to the system settings screen;
        // the message asks them to press Install on return, which resumeInstall() offers once the
        // permission and the file are both present.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Разрешение Android")
                    .setMessage("Разрешите ЦУР устанавливать обновления. Вернувшись, нажмите «Установить».")
                    .setNegativeButton("Позже", null)
                    .setPositiveButton("Открыть разрешение", (dialog, id) -> {
                        try {
                            // Catches devices that have no settings screen for this action.
                            activity.startActivityForResult(new Intent(
                                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                            Uri.parse("package:" + activity.getPackageName())),
                                    504);
                        } catch (ActivityNotFoundException unsupported) {
                            notifyUser("Настройки разрешения недоступны на этом устройстве.");
                        }
                    })
                    .show();
            return;
        }
        // The installer reads the package through a content URI whose authority is the package
        // name plus ".update", with read access granted on the intent.
        Uri apk = Uri.parse("content://" + activity.getPackageName() + ".update/" + APK_FILE);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(apk, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (ActivityNotFoundException missing) {
            notifyUser("Системный установщик Android недоступен.");
        }
    }

    void resumeInstall() {
        // Offers the install only when the permission is now granted and a file named APK_FILE is
        // still in the cache.
        if (activity.getPackageManager().canRequestPackageInstalls()
                && new File(activity.getCacheDir(), APK_FILE).isFile()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Обновление скачано")
                    .setNegativeButton("Позже", null)
                    .setPositiveButton("Установить", (dialog, id) -> install())
                    .show();
        }
    }

    /**
     * Background work that returns the continuation to run on the UI thread afterwards.
     */
    private interface Operation { Runnable execute() throws Exception; }

    private void run(String failure, Operation operation) {
        busy = true;
        // Any exception from the operation becomes a continuation that shows the failure message,
        // if one was given.
        new Thread(() -> {
            Runnable result;
            try { result = operation.execute(); }
            catch (Exception error) { result = () -> { if (failure != null) notifyUser(failure); }; }
            // result is assigned in both branches, so it is not effectively final and is copied to
            // a final local for the lambda.
            Runnable outcome = result;
            activity.runOnUiThread(() -> {
                busy = false;
                // busy is cleared before the canShowUpdate check, so an outcome that is skipped
                // still frees the next operation.
                if (activity.canShowUpdate()) outcome.run();
            });
        }, "Обновление ЦУР").start();
    }

    private void notifyUser(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
