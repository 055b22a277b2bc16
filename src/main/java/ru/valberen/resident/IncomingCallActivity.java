/*
 * Screen for an incoming intercom call, started with call id and expiry extras. A missing id or a
 * passed expiry finishes it at once. When the device is locked it shows a peephole WebView and two
 * buttons: one unlocks the device and opens the call in `ResidentActivity`, the other cancels the
 * call notification. In every case that gets past the first check, it closes itself when the
 * expiry time arrives.
 */
package ru.valberen.resident;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shows the intercom peephole while the device is locked. */
public final class IncomingCallActivity extends ResidentActivity {
    @Override public void onCreate(Bundle saved) {
        // Extras are read before `super.onCreate`; the default of 0 for either makes the check
        // below finish the activity, since an expiry of 0 is always in the past.
        long call = getIntent().getLongExtra(CallMessagingService.CALL_ID, 0L);
        long expiresAtMs = getIntent().getLongExtra(CallMessagingService.EXPIRY, 0L);
        super.onCreate(saved);
        if (call <= 0L || System.currentTimeMillis() >= expiresAtMs) { finish(); return; }
        if (getSystemService(KeyguardManager.class).isDeviceLocked()) {
            LinearLayout layout = new LinearLayout(this);
            layout.setGravity(Gravity.CENTER);
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(this);
            title.setText("Вызов домофона");
            title.setTextSize(25);
            layout.addView(title);
            WebView video = new WebView(this);
            // The peephole view gets no file or content access.
            video.getSettings().setAllowFileAccess(false);
            video.getSettings().setAllowContentAccess(false);
            // Height 0 with weight 1 lets the video fill the space between the title and the
            // buttons.
            layout.addView(video, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            video.loadUrl("https://intercom.example/api/native-peephole.php?call=" + call);
            Button open = new Button(this);
            open.setText("Открыть вызов");
            // Only a successful keyguard dismissal opens `ResidentActivity` with the call id and
            // finishes this screen; if the user backs out of unlocking, the screen stays.
            open.setOnClickListener(v -> getSystemService(KeyguardManager.class)
                    .requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                        @Override
                        public void onDismissSucceeded() {
                            startActivity(new Intent(IncomingCallActivity.this, ResidentActivity.class)
                                    .putExtra(CallMessagingService.CALL_ID, call));
                            finish();
                        }
                    }));
            layout.addView(open);
            Button ignore = new Button(this);
            ignore.setText("Игнорировать");
            ignore.setOnClickListener(v -> {
                // The notification is cancelled by tag plus id, with the call id as a string for
                // the tag, so call 42 cancels tag "42", id 1.
                getSystemService(NotificationManager.class).cancel(Long.toString(call), 1);
                finish();
            });
            layout.addView(ignore);
            setContentView(layout);
        }
        // Scheduled whether or not the device is locked, with the delay clamped so it is never
        // negative.
        getWindow().getDecorView().postDelayed(this::finish,
                Math.max(0, expiresAtMs - System.currentTimeMillis()));
    }
}
