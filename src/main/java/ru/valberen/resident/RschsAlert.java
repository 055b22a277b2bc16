/*
 * Polls an alert endpoint, voices a missile alarm or all-clear, and posts one notification for it.
 * poll() runs read() on a background thread, then hands the parsed JSON back through a main-looper
 * Handler to display(). display() picks a notice, checks its age and calls speak() before
 * notifying. Playback state (speech, speakingLink, nextSpeech) and the running and inFlight flags
 * are only changed in code posted to that Handler or in the player callbacks. start() must precede
 * polling, and stop() halts both the polling loop and any speech.
 */
package ru.valberen.resident;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class RschsAlert {
    private static final String CHANNEL = "cur_rschs_missile_v1";
    /**
     * NOTICE_ID is both the notification id and the PendingIntent request code, so each new notice
     * replaces the previous one.
     */
    private static final int NOTICE_ID = 12783, MAX_ANSWER_BYTES = 65536;
    /**
     * MAX_AGE is in seconds, because it is compared with a seconds-based age; SPEECH_INTERVAL is
     * the millisecond gap between repeats.
     */
    private static final long MAX_AGE = 15 * 60, SPEECH_INTERVAL = 700;
    private static final int SPEECH_LIMIT = 5;
    private final Activity host;
    private final String endpoint;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * nextSpeech is cleared before calling speak(), because speak() ignores a link equal to
     * nextSpeech.
     */
    private final Runnable repeatSpeech = () -> {
        String next = this.nextSpeech;
        nextSpeech = null;
        speak(next);
    };
    private MediaPlayer speech;
    private final Runnable tick = this::poll;
    private boolean running, inFlight;
    private String speakingLink, nextSpeech;
    RschsAlert(Activity host, String endpoint) { this.host = host; this.endpoint = endpoint; }
    /**
     * Removing any queued tick first keeps start() from leaving two polling chains running.
     */
    void start() { running = true; handler.removeCallbacks(tick); poll(); }
    void stop() { running = false; handler.removeCallbacks(tick); stopSpeech(); }
    private void poll() {
        // inFlight allows one request at a time; a poll arriving mid-request is dropped, and the
        // pending callback schedules the next one.
        if (!running || inFlight) return; inFlight = true;
        new Thread(() -> { JSONObject data = read(); handler.post(() -> {
            // If stop() ran during the request, the result is discarded and no further poll is
            // scheduled.
            inFlight = false; if (!running) return;
            if (data != null) display(data); else { stopSpeech(); }
            // The 5000 ms delay starts after each answer, so the real period is request time plus
            // 5 s.
            handler.postDelayed(tick, 5000);
        }); }, "RSChS").start();
    }
    private JSONObject read() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            // Redirects are not followed, so a 3xx answer fails the HTTP_OK check and counts as a
            // failed read.
            connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(3500); connection.setReadTimeout(4500); connection.setUseCaches(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream in = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[2048]; int count;
                // Oversized answers are rejected rather than truncated
                while ((count = in.read(chunk)) != -1) { if (output.size() + count > MAX_ANSWER_BYTES) return null; output.write(chunk, 0, count); }
                // Malformed JSON throws and is caught below, so callers only ever see a parsed
                // object or null.
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) { return null; } finally { if (connection != null) connection.disconnect(); }
    }
    private void stopSpeech() {
        handler.removeCallbacks(repeatSpeech);
        nextSpeech = null;
        if (speech != null) speech.release();
        speech = null; speakingLink = null;
    }
    private void speak(String link) {
        // Repeated polls carrying the same link neither restart nor re-queue speech that is
        // already playing or waiting.
        if (!running || link == null || link.equals(speakingLink) || link.equals(nextSpeech)) return;
        stopSpeech();
        // Each event is voiced at most SPEECH_LIMIT times, counted across restarts
        SharedPreferences played = host.getSharedPreferences("cur-rschs-voice", Activity.MODE_PRIVATE);
        // Only one event is stored, so the count restarts at 0 whenever a different link arrives,
        // including when two links alternate.
        int count = link.equals(played.getString("event", null)) ? played.getInt("count", 0) : 0;
        if (count >= SPEECH_LIMIT) return;
        boolean clear = link.startsWith("clear:");
        MediaPlayer player = MediaPlayer.create(host, clear ? R.raw.rschs_missile_clear : R.raw.rschs_missile, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(), 0);
        if (player == null) return;
        speech = player; speakingLink = link;
        player.setOnCompletionListener(done -> {
            // A callback from a player that has since been replaced or released is ignored.
            if (speech != done) return; done.release(); speech = null; speakingLink = null;
            // The count is saved only after playback completes, so an interrupted play does not
            // count against the limit.
            played.edit().putString("event", link).putInt("count", count + 1).apply();
            if (running && count + 1 < SPEECH_LIMIT) { nextSpeech = link; handler.postDelayed(repeatSpeech, SPEECH_INTERVAL); }
        });
        player.setOnErrorListener((broken, what, extra) -> { stopSpeech(); return true; });
        try { player.start(); } catch (IllegalStateException ignored) { stopSpeech(); }
    }
    private void display(JSONObject info) {
        // When the answer is flagged neither fresh nor available, speech stops but any posted
        // notification stays.
        if (!info.optBoolean("fresh") && !info.optBoolean("available")) { stopSpeech(); return; }
        NotificationManager manager = host.getSystemService(NotificationManager.class); if (manager == null) return;
        JSONArray active = info.optJSONArray("alerts");
        // If "alerts" is absent, a lone "active" object is checked instead; missileNotice skips
        // entries that are not objects.
        JSONObject notice = missileNotice(active == null ? new JSONArray().put(info.optJSONObject("active")) : active, true);
        // Without an active alert, fall back to the latest all-clear
        boolean cleared = notice == null;
        if (cleared) notice = missileNotice(info.optJSONArray("clears"), false);
        if (notice == null) { stopSpeech(); manager.cancel(NOTICE_ID); return; }
        // Age in seconds. A notice 1000 s old gives 1000 > 900 and is rejected, and up to 60 s in
        // the future is tolerated.
        long age = System.currentTimeMillis() / 1000 - notice.optLong("published");
        // A stale all-clear also removes the notification; a stale alert leaves it in place.
        if (age < -60 || age > MAX_AGE) { stopSpeech(); if (cleared) manager.cancel(NOTICE_ID); return; }
        // The "clear:" prefix keeps an all-clear distinct from an alert with the same url, for
        // both speech and notice deduplication.
        String link = (cleared ? "clear:" : "") + notice.optString("url");
        // Speech starts before the permission check, so the voice plays even when notifications
        // are not allowed.
        speak(link);
        if (Build.VERSION.SDK_INT >= 33 && host.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        SharedPreferences shown = host.getSharedPreferences("cur-rschs-notice", Activity.MODE_PRIVATE); if (link.equals(shown.getString("last", null))) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL, "РСЧС · ракетная опасность", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Официальные предупреждения Тамбовской области");
        channel.enableVibration(true); channel.setVibrationPattern(new long[] {0, 450, 180, 450, 180, 650});
        channel.enableLights(true); channel.setLightColor(Color.RED);
        if (manager.isNotificationPolicyAccessGranted()) channel.setBypassDnd(true);
        manager.createNotificationChannel(channel);
        // Returning here leaves "last" unset, so the notice is posted on a later poll once
        // notifications are enabled.
        if (!manager.areNotificationsEnabled() || manager.getNotificationChannel(CHANNEL).getImportance() == NotificationManager.IMPORTANCE_NONE) return;
        Intent intent = new Intent(host, host.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent open = PendingIntent.getActivity(host, NOTICE_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(host, CHANNEL).setSmallIcon(android.R.drawable.stat_sys_warning).setContentTitle(cleared ? "Отбой ракетной опасности" : "Ракетная опасность").setContentText("Официальное оповещение РСЧС Тамбовской области").setCategory(cleared ? Notification.CATEGORY_STATUS : Notification.CATEGORY_ALARM).setVisibility(Notification.VISIBILITY_PUBLIC).setColor(cleared ? Color.rgb(0x17, 0x64, 0x43) : Color.RED).setContentIntent(open).setAutoCancel(true);
        manager.notify(NOTICE_ID, builder.build());
        // Recorded only after notify(), so each link is posted once, even across restarts.
        shown.edit().putString("last", link).apply();
    }
    // Only missile notices linking to the official channel are accepted
    private JSONObject missileNotice(JSONArray list, boolean active) {
        if (list == null) return null;
        for (int i = 0; i < list.length(); i++) {
            JSONObject object = list.optJSONObject(i); if (object == null || !object.has("alert") || object.optBoolean("alert") != active || !"missile".equals(object.optString("type"))) continue;
            String url = object.optString("url");
            // matches() requires the whole url to fit, so any extra suffix such as a query string
            // is rejected.
            if (url.matches("https://max\\.ru/id6829010770_gos/[A-Za-z0-9_-]+")) return object;
        }
        return null;
    }
}
