/*
 * Cancels the call notification whose tag is the session id extra. A missing extra defaults to 0
 * and does nothing.
 */
package ru.valberen.resident;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class IgnoreCallReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra(CallMessagingService.CALL_ID, 0);
        if (id > 0) context.getSystemService(NotificationManager.class).cancel(Long.toString(id), 1);
    }
}
