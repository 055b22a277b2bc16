/*
 * Robolectric tests of alert polling while the main screen is in front. The Site rule answers the
 * alerts endpoint with a list of notices, and each poll is a 5 s advance of the main looper
 * followed by settling. Accepted notices post a notification with id 12783 and play a raw voice
 * resource. A ShadowMediaPlayer info provider records every data source handed to a player, so
 * voicing can be counted. The tests cover alert and all-clear, pausing, the missing permission,
 * one notification per event, five voicings, and the notices, replies and errors that must be
 * ignored.
 */
package ru.valberen.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import mockwebserver3.MockResponse;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RschsAlertTest {
    private static final String ENDPOINT = "/api/rschs.php";
    /**
     * The prefix that accepted notice URLs start with. The test shows a different path on the same
     * host is ignored.
     */
    private static final String OFFICIAL = "https://max.ru/id6829010770_gos/";

    @Rule public final Site site = new Site();
    private final List<DataSource> voices = new CopyOnWriteArrayList<>();
    private NotificationManager manager;

    @Before public void voices() {
        // Every source gets a 100 ms clip with no preparation delay, so each playback ends well
        // inside one poll interval.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            voices.add(source);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    private static DataSource voice(int id) {
        // The android.resource form in which a raw resource reaches the player, used to compare
        // recorded sources.
        return DataSource.toDataSource("android.resource://ru.valberen.resident/" + id);
    }

    /**
     * published is in whole seconds, matching now().
     */
    private static String notice(boolean alert, String type, String url, long published) {
        return String.format("{\"alert\": %b, \"type\": \"%s\", \"url\": \"%s\", \"published\": %d}",
                alert, type, url, published);
    }

    private void answer(String list, String notice) {
        // fresh is set to true. list names the array: "alerts" for a danger and "clears" for an
        // all-clear.
        site.answer(ENDPOINT, "{\"fresh\": true, \"" + list + "\": [" + notice + "]}");
    }

    private static long now() { return System.currentTimeMillis() / 1000; }

    /** The next poll, 5 s on. */
    private static void poll() throws Exception {
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Site.settle();
    }

    private String shown() {
        Notification notice = shadowOf(manager).getNotification(12783);
        return notice == null ? null : notice.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test public void alertAndAllClearWhileInFront() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        answer("alerts", notice(true, "missile", OFFICIAL + "1", now()));
        ActivityController<ResidentActivity> controller = Site.start();
        assertEquals("Ракетная опасность", shown());
        // The channel id carries the alert type, so each type can have its own channel settings.
        assertEquals("cur_rschs_missile_v1", shadowOf(manager).getNotification(12783).getChannelId());
        assertEquals(List.of(voice(R.raw.rschs_missile)), voices);

        answer("clears", notice(false, "missile", OFFICIAL + "1", now()));
        poll();
        assertEquals("Отбой ракетной опасности", shown());
        assertEquals(voice(R.raw.rschs_missile_clear), voices.get(voices.size() - 1));

        int voiced = voices.size();
        long polls = site.count(ENDPOINT);
        // Paused, the screen neither polls (same request count) nor voices anything more.
        controller.pause();
        poll();
        poll();
        assertEquals(voiced, voices.size());
        assertEquals(polls, site.count(ENDPOINT));
    }

    @Test public void notifiesEachFreshEventOnceAndVoicesItFiveTimes() throws Exception {
        answer("alerts", notice(true, "missile", OFFICIAL + "1", now()));
        ActivityController<ResidentActivity> controller = Site.start();
        // Without the notification permission nothing is posted, yet the alert is still voiced,
        // five times over the following polls.
        assertNull(shown());
        poll();
        poll();
        assertEquals(5, voices.size());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Once the permission is granted, the same event is posted on the next poll. After being
        // cancelled it is not posted again, and a new activity instance does not voice it again.
        poll();
        assertEquals("Ракетная опасность", shown());
        manager.cancelAll();
        poll();
        assertNull(shown());
        controller.pause().destroy();
        Site.start();
        assertEquals(5, voices.size());

        // Ignored in order: a notice 16 minutes old, one 2 minutes in the future, another URL, and
        // another type.
        String[] ignored = {notice(true, "missile", OFFICIAL + "2", now() - 16 * 60),
                notice(true, "missile", OFFICIAL + "3", now() + 120),
                notice(true, "missile", "https://max.ru/other/4", now()),
                notice(true, "drone", OFFICIAL + "5", now())};
        for (String notice : ignored) {
            answer("alerts", notice);
            poll();
            assertNull(notice, shown());
        }
        // A reply without fresh is ignored even when its notice is new.
        site.answer(ENDPOINT, "{\"alerts\": [" + notice(true, "missile", OFFICIAL + "6", now()) + "]}");
        poll();
        assertNull(shown());
        assertEquals(5, voices.size());

        answer("alerts", notice(true, "missile", OFFICIAL + "7", now()));
        poll();
        assertEquals("Ракетная опасность", shown());
        // A server error leaves the shown alert in place. So does a reply padded with 30,000 empty
        // objects (about 120,000 extra characters), whose all-clear never replaces the alert.
        site.routes.put(ENDPOINT, new MockResponse.Builder().code(500).build());
        poll();
        answer("clears", notice(false, "missile", OFFICIAL + "7", now()) + ", {}".repeat(30000));
        poll();
        assertEquals("Ракетная опасность", shown());
    }
}
