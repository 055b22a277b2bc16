/*
 * Shows the residents' site in a full-screen WebView and connects it to the app's native helpers,
 * which are built once in onCreate and then driven by the activity's lifecycle. The start page is
 * either the site root or, when the launching intent carries a positive call id, that call's page.
 * Each resume runs an automatic update check and starts alert polling, and each pause stops the
 * polling. WebView downloads and activity results go to ArchiveDownload first. A result that
 * helper does not take goes to AppUpdates, which also receives the single menu item.
 */
package ru.valberen.resident;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The main screen: the residents' site in a WebView, with the app's native parts around it. */
public class ResidentActivity extends Activity {
    /**
     * ORIGIN is derived from HOST, so the URLs loaded here and the sameOrigin check always name
     * the same host.
     */
    private static final String HOST = "cur-resident.example", ORIGIN = "https://" + HOST;
    private static final String ARCHIVE_ROUTE = "/api/archive.php", ARCHIVE_MODE = "action";
    private static final String ALERTS = ORIGIN + "/api/rschs.php";

    private AppUpdates updates;
    private ArchiveDownload archive;
    private RschsAlert alerts;
    /**
     * True only between onResume and onPause. canShowUpdate reads it so that update dialogs never
     * open over a screen that is no longer in front.
     */
    private boolean resumed;

    /** Only https://cur-resident.example itself: no other scheme, host or port. */
    static boolean sameOrigin(Uri uri) {
        // getPort() is -1 only when the URI gives no port at all, so even an explicit ":443" is
        // refused. A lookalike host such as the real name plus ".evil" fails the exact host
        // comparison.
        return "https".equals(uri.getScheme()) && HOST.equals(uri.getHost())
                && uri.getPort() == -1;
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        updates = new AppUpdates(this);
        // The saved bundle lets the helper restore a download that was waiting on the save picker
        // when the activity was recreated. The matching save happens in onSaveInstanceState.
        archive = new ArchiveDownload(this, ARCHIVE_ROUTE, ARCHIVE_MODE, saved);
        alerts = new RschsAlert(this, ALERTS);
        WebView site = new WebView(this);
        site.getSettings().setJavaScriptEnabled(true);
        site.setWebViewClient(new WebViewClient());
        // Every download the page starts is handed over as a bare URL. Deciding which links to
        // accept is left to archive.start.
        site.setDownloadListener((url, agent, disposition, type, length) -> archive.start(url));
        // A positive session_id opens that intercom call instead of the start page.
        long call = getIntent().getLongExtra(CallMessagingService.CALL_ID, 0L);
        // A missing extra reads as 0, so it loads the root. For example, an id of 42 loads the
        // call page with session_id=42.
        site.loadUrl(call > 0 ? ORIGIN + "/intercom/call.php?session_id=" + call : ORIGIN + "/");
        setContentView(site);
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so on older devices nothing
        // is requested.
        if (Build.VERSION.SDK_INT >= 33) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    /** AppUpdates shows its results only while the screen is in front and not finishing. */
    boolean canShowUpdate() { return resumed && !isFinishing(); }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        updates.check(false);
        alerts.start();
    }

    @Override protected void onPause() {
        // The flag is cleared before super.onPause so that an update check finishing during the
        // pause already sees the screen as gone.
        resumed = false;
        alerts.stop();
        super.onPause();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        archive.saveState(state);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        // archive.result reports whether it consumed the result. Only when it did not, request
        // code 504 (the code the update flow uses for the unknown-sources settings screen) resumes
        // the pending install.
        if (!archive.result(request, result, data) && request == 504) updates.resumeInstall();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Настройки приложения");
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // The menu has one item, so any selection opens the settings.
        updates.openSettings();
        return true;
    }
}
