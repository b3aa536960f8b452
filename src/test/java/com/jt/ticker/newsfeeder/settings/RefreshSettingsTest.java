/*
 * Uses the settings screen to set a 15-minute update interval, notifications, an alert and a
 * picked ringtone. It then starts WidgetIntentService twice, with the cached-feed time aged just
 * under and just over that interval, and checks that only the older age starts a refresh. That
 * refresh must post notification 15 and start a shadow media player on the picked sound. A second
 * test turns the alert off and expects the notification with no player.
 */
package com.jt.ticker.newsfeeder.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import com.jt.ticker.newsfeeder.FeedServer;
import com.jt.ticker.newsfeeder.Jobs;
import com.jt.ticker.newsfeeder.viewer.FeedDownloadTask;
import com.jt.ticker.newsfeeder.viewer.RssMain;
import com.jt.ticker.newsfeeder.widget.TickerWidgetProvider;
import com.jt.ticker.newsfeeder.widget.WidgetIntentService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** J29: the update interval that the background refresh keeps, and the notification it posts. */
@RunWith(RobolectricTestRunner.class)
public class RefreshSettingsTest {
    /**
     * One minute in milliseconds, so 14 * MINUTE and 16 * MINUTE fall just under and just over the
     * chosen 15-minute interval.
     */
    private static final long MINUTE = 60 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final FeedServer server = new FeedServer();
    /**
     * The create listener fills this with every shadow media player made during a test, so the
     * test can see whether a sound played and which one.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /**
     * Declares throws Exception because Java requires it when a field initializer, such as new
     * FeedServer(), may throw a checked exception.
     */
    public RefreshSettingsTest() throws Exception {
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void backgroundRefreshWaitsTheChosenIntervalThenNotifiesWithTheChosenSound() throws Exception {
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        // Gives the shadow player media info for the sound's data source, a 500 ms duration and no
        // preparation delay, so a player set to that source can prepare and start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Jobs.subscribe(app, "Test Feed", server.serveResource("/feed.xml", "/feeds/rss.xml"));
        RssMain main = Robolectric.buildActivity(RssMain.class).setup().get();
        main.feedGrid.performItemClick(null, 1, 1);
        Settings settings = Screen.follow(Settings.class, shadowOf(main).getNextStartedActivity()).get();

        Screen.tap(settings, "updateInterval");
        Screen.choose("15 minutes");
        Screen.tap(settings, "enable_notifications");
        Screen.tap(settings, "enable_alert");
        Screen.tap(settings, "ringtone");
        Intent picker = shadowOf(settings).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // Returns the picked URI to Settings as the ringtone picker would, which is how the
        // ringtone preference gets its value.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));

        Settings.saveLong(app, "allFeedsCached", Settings.now() - 14 * MINUTE);
        // Cleared first so that the null check below reflects only this service start.
        TickerWidgetProvider.allFeedsTask = null;
        Robolectric.buildService(WidgetIntentService.class).create().startCommand(0, 1);
        // The cache is 14 minutes old, under the 15-minute interval, so no refresh task may be
        // started.
        assertNull(TickerWidgetProvider.allFeedsTask);

        // At 16 minutes the interval has passed, so the next service start must set allFeedsTask.
        Settings.saveLong(app, "allFeedsCached", Settings.now() - 16 * MINUTE);
        Robolectric.buildService(WidgetIntentService.class).create().startCommand(0, 2);
        assertNotNull(TickerWidgetProvider.allFeedsTask);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // idleUntil keeps running queued work until the condition holds, and a false result fails
        // the assertion, here until notification 15 is posted.
        assertTrue(Jobs.idleUntil(() -> shadowOf(notifications).getNotification(15) != null));
        assertTrue(Jobs.idleUntil(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED));
        assertEquals(DataSource.toDataSource(app, sound), players.get(0).getDataSource());
    }

    @Test
    public void withTheSoundOffTheNotificationPlaysNothing() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        SettingsScreenTest.cachedFeed(app, "Tech", "http://127.0.0.1:9/tech.xml", "Alpha");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // The test calls showNotifications directly instead of running a download.
        FeedDownloadTask refresh = new FeedDownloadTask(app, true, true, null);

        Settings.saveBoolean(app, "enable_notifications", true);
        Settings.saveBoolean(app, "enable_alert", false);
        refresh.showNotifications(app);
        assertNotNull(shadowOf(notifications).getNotification(15));
        assertTrue(players.isEmpty());
    }
}
