/*
 * Robolectric tests of ResidentActivity's start page, its settings menu, the page it opens for a
 * call extra, and the sameOrigin rule. site() reaches the WebView that the activity set as its
 * content, so other tests can read its loaded URL or download listener.
 */
package ru.valberen.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ResidentActivityTest {
    /**
     * setContentView(site) makes the WebView the only child of the content frame.
     */
    static WebView site(ResidentActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test public void showsSiteOrCallAndSettings() {
        ResidentActivity activity = Robolectric.buildActivity(ResidentActivity.class).setup().get();
        assertEquals("https://cur-resident.example/", shadowOf(site(activity)).getLastLoadedUrl());
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.getItem(0);
        assertEquals("Настройки приложения", item.getTitle());
        activity.onOptionsItemSelected(item);
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        // The settings dialog reports the installed version, which is 1.0 in the test build.
        assertEquals("Установлена версия 1.0",
                ((TextView) settings.findViewById(android.R.id.message)).getText().toString());

        // Uses the literal "session_id", so it passes only while CallMessagingService.CALL_ID has
        // that value.
        ResidentActivity call = Robolectric.buildActivity(ResidentActivity.class,
                new Intent().putExtra("session_id", 42L)).setup().get();
        assertEquals("https://cur-resident.example/intercom/call.php?session_id=42",
                shadowOf(site(call)).getLastLoadedUrl());
    }

    @Test public void sameOriginOnlyForTheSite() {
        // Accepted: the exact origin with any path and query. Refused: plain http, a host that
        // merely starts with the site's name, and an explicit port.
        assertTrue(ResidentActivity.sameOrigin(Uri.parse("https://cur-resident.example/a?b=c")));
        assertFalse(ResidentActivity.sameOrigin(Uri.parse("http://cur-resident.example/")));
        assertFalse(ResidentActivity.sameOrigin(Uri.parse("https://cur-resident.example.evil/")));
        assertFalse(ResidentActivity.sameOrigin(Uri.parse("https://cur-resident.example:8443/")));
    }
}
