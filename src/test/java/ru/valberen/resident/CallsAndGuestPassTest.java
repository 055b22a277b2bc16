/*
 * Robolectric tests of incoming intercom calls and the guest-pass provider. push hands
 * CallMessagingService a RECEIVE intent shaped like a Firebase data message. A valid call posts a
 * notification tagged with the session id under id 1, and its full-screen intent opens
 * IncomingCallActivity. The activity is tested on a locked device, where it shows a peephole with
 * open and ignore buttons, and on an unlocked one, where it shows the site's call page until
 * expiry. FullScreenAllowed grants full-screen intents, and ShadowKeyguardManager switches the
 * lock state. The last test checks which cache files the guest provider will serve.
 */
package ru.valberen.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallsAndGuestPassTest.FullScreenAllowed.class)
public class CallsAndGuestPassTest {
    /** The device lets the app use full-screen intents, as Android grants to calling apps. */
    @Implements(NotificationManager.class)
    public static class FullScreenAllowed extends ShadowNotificationManager {
        /**
         * Always true, so the tests run as on a device that has granted full-screen intents.
         */
        @Implementation protected boolean canUseFullScreenIntent() { return true; }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private final ShadowKeyguardManager keyguard = shadowOf(app.getSystemService(KeyguardManager.class));
    private CallMessagingService service;

    @Before public void startService() {
        service = Robolectric.buildService(CallMessagingService.class).create().get();
    }

    /** A push as Google Play services hands it to the Firebase messaging service. */
    private void push(String type, String id, String expiry) {
        // Data-message values arrive as strings, so the service has to parse session_id and
        // expires_at_ms itself.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", type);
        // A null id leaves the extra out entirely. A null expiry is still put, as a null string.
        if (id != null) message.putExtra("session_id", id);
        service.handleIntent(message.putExtra("expires_at_ms", expiry));
    }

    private Notification call(long id) {
        // Expiry is one minute ahead, in milliseconds. The notification is looked up by tag (the
        // id as text) and id 1.
        push("intercom_call", Long.toString(id), Long.toString(System.currentTimeMillis() + 60_000));
        return shadowOf(manager).getNotification(Long.toString(id), 1);
    }

    private IncomingCallActivity callScreen(long id, boolean locked) {
        keyguard.setIsDeviceLocked(locked);
        keyguard.setKeyguardLocked(locked);
        // The saved intent of the full-screen PendingIntent is what the system would launch, so
        // the activity is built from it directly.
        Intent open = shadowOf(call(id).fullScreenIntent).getSavedIntent();
        return Robolectric.buildActivity(IncomingCallActivity.class, open).setup().get();
    }

    private static ViewGroup content(IncomingCallActivity activity) {
        // Child 0 of the content frame is the root view the activity set.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test public void callPushPostsCallNotificationThatIgnoreCancels() throws Exception {
        Notification call = call(42);
        assertEquals(Notification.CATEGORY_CALL, call.category);
        assertEquals("intercom_calls", call.getChannelId());
        for (Intent open : new Intent[] {shadowOf(call.contentIntent).getSavedIntent(),
                shadowOf(call.fullScreenIntent).getSavedIntent()}) {
            assertEquals(IncomingCallActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(42L, open.getLongExtra("session_id", 0));
            assertTrue(open.getLongExtra("expires_at_ms", 0) > System.currentTimeMillis());
        }
        // The ignore receiver, broadcast without a session id, must leave the call notification in
        // place.
        app.sendBroadcast(new Intent(app, IgnoreCallReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(manager).getNotification("42", 1));
        // Dismissing the notification fires its delete intent, which removes it.
        call.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(manager).getNotification("42", 1));
    }

    @Test public void otherPushesPostNothing() {
        long now = System.currentTimeMillis();
        // Cases in order: another message type, a non-numeric id, a missing id, a missing expiry,
        // an expiry 1 ms in the past, and one 125 s ahead. The 60 s used elsewhere is accepted;
        // 125 s is not.
        push("chat", "42", Long.toString(now + 60_000));
        push("intercom_call", "x42", Long.toString(now + 60_000));
        push("intercom_call", null, Long.toString(now + 60_000));
        push("intercom_call", "42", null);
        push("intercom_call", "42", Long.toString(now - 1));
        push("intercom_call", "42", Long.toString(now + 125_000));
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test public void lockScreenShowsPeepholeThenOpensOrIgnoresTheCall() {
        IncomingCallActivity activity = callScreen(42, true);
        ViewGroup screen = content(activity);
        WebView peephole = (WebView) screen.getChildAt(1);
        // The peephole is child 1 and loads a page for this call, with file and content access
        // turned off.
        assertEquals("https://intercom.example/api/native-peephole.php?call=42",
                shadowOf(peephole).getLastLoadedUrl());
        assertFalse(peephole.getSettings().getAllowFileAccess());
        assertFalse(peephole.getSettings().getAllowContentAccess());
        Button open = (Button) screen.getChildAt(2);
        assertEquals("Открыть вызов", open.getText().toString());
        open.performClick();
        // Opening does not finish the screen while the keyguard is up. Only after the keyguard
        // reports unlocked is the main activity started with the same session id and the screen
        // finished.
        assertFalse(activity.isFinishing());
        keyguard.setKeyguardLocked(false);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResidentActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(42L, main.getLongExtra("session_id", 0));
        assertTrue(activity.isFinishing());

        activity = callScreen(43, true);
        Button ignore = (Button) content(activity).getChildAt(3);
        assertEquals("Игнорировать", ignore.getText().toString());
        ignore.performClick();
        // Ignoring cancels this call's notification, the one tagged "43", and closes the screen.
        assertNull(shadowOf(manager).getNotification("43", 1));
        assertTrue(activity.isFinishing());
    }

    @Test public void unlockedCallScreenShowsTheCallUntilExpiry() {
        IncomingCallActivity activity = callScreen(44, false);
        // When unlocked, the root view itself is a WebView on the site's call page for this
        // session.
        assertEquals("https://cur-resident.example/intercom/call.php?session_id=44",
                shadowOf((WebView) content(activity)).getLastLoadedUrl());
        // Expiry is 60 s ahead: the screen is still open at 30 s and finished after 61 s. An
        // activity started with no extras finishes at once.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
        assertTrue(Robolectric.buildActivity(IncomingCallActivity.class).setup().get().isFinishing());
    }

    @Test public void guestPassProviderServesOnlyGuestPngsReadOnly() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        // Both files sit in the cache, so only the name rules decide what is served.
        Files.write(new File(app.getCacheDir(), "guest-0a-1f.png").toPath(), png);
        Files.write(new File(app.getCacheDir(), "other.png").toPath(), png);
        ContentResolver resolver = app.getContentResolver();
        // A matching file is served under a fixed display name, not its cache name.
        AppUpdatesTest.servesReadOnly(resolver, "content://ru.valberen.resident.guest/guest-0a-1f.png",
                "gostevoi-propusk.png", png);
        // Refused names are another file, upper-case letters, and a name inside a subpath. Each
        // returns a null cursor and fails to open with FileNotFoundException.
        for (String other : new String[] {"other.png", "guest-0A.png", "x/guest-0a-1f.png"}) {
            Uri uri = Uri.parse("content://ru.valberen.resident.guest/" + other);
            assertNull(resolver.query(uri, null, null, null, null));
            assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(uri));
        }
    }
}
