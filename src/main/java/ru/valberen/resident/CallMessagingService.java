/*
 * Turns push messages of type "intercom_call" into a high-priority call notification that
 * disappears when the call expires. onMessageReceived parses the session id and expiry time and
 * checks the remaining window before show builds the notification. Tapping it, or its full-screen
 * intent, opens IncomingCallActivity. Dismissing it sends a broadcast to IgnoreCallReceiver, which
 * cancels it by the same tag and id.
 */
package ru.valberen.resident;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class CallMessagingService extends FirebaseMessagingService {
    static final String CALL_ID = "session_id", EXPIRY = "expires_at_ms";
    private static final String CHANNEL = "intercom_calls";

    @Override public void onMessageReceived(RemoteMessage message) {
        if (!"intercom_call".equals(message.getData().get("type"))) return;
        try {
            // A missing field gives parseLong a null, which throws NumberFormatException, so the
            // message is silently dropped.
            long id = Long.parseLong(message.getData().get(CALL_ID)), expiry = Long.parseLong(message.getData().get(EXPIRY));
            long remaining = expiry - System.currentTimeMillis();
            // Example: an expiry 90 s ahead gives remaining 90000, shown with a 90000 ms timeout.
            // Calls already expired or more than two minutes ahead are dropped.
            if (id > 0 && remaining > 0 && remaining <= 120_000) show(id, expiry, remaining);
        } catch (NumberFormatException ignored) {}
    }

    private void show(long id, long expiry, long timeout) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating an existing channel again changes nothing, so calling this on every message is
        // harmless.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Вызовы домофона", NotificationManager.IMPORTANCE_HIGH));
        if (!manager.areNotificationsEnabled()) return;
        // The per-call data URI makes each call's intents distinct, so request code 0 with
        // FLAG_UPDATE_CURRENT doesn't overwrite another call's pending intents.
        Uri callData = Uri.parse("kuzya-call:" + id);
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, IncomingCallActivity.class).setData(callData)
                .putExtra(CALL_ID, id).putExtra(EXPIRY, expiry), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent ignore = PendingIntent.getBroadcast(this, 0, new Intent(this, IgnoreCallReceiver.class)
                .setData(callData).putExtra(CALL_ID, id), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle("Вызов домофона").setContentText("Открыть глазок").setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PRIVATE).setTimeoutAfter(timeout).setContentIntent(open).setDeleteIntent(ignore);
        // On API 31+ CallStyle uses ignore as the decline button and open as the answer button.
        if (Build.VERSION.SDK_INT >= 31) builder.setStyle(Notification.CallStyle.forIncomingCall(
                new Person.Builder().setName("Домофон").build(), ignore, open));
        else builder.addAction(new Notification.Action.Builder(null, "Игнорировать", ignore).build());
        // From API 34 full-screen use can be denied; the notification then stays a plain heads-up
        // alert.
        if (Build.VERSION.SDK_INT < 34 || manager.canUseFullScreenIntent()) builder.setFullScreenIntent(open, true);
        // The tag is the id as a string and the id is 1; IgnoreCallReceiver cancels with exactly
        // this pair.
        manager.notify(Long.toString(id), 1, builder.build());
    }
}
