/*
 * Keeps feed data current for the widgets in two roles: as JobIntentService work queued by
 * startWork, and as a started service that runs the download (a foreground service on O and
 * later). onHandleWork decides what happens. When no FeedDownloadTask is running and the device is
 * connected, a due download makes it start this class as a service; otherwise the widgets are
 * redrawn from the cache. The alarm is then re-armed. onCreate and onStartCommand post the
 * low-importance "downloading" notification. onStartCommand then starts a FeedDownloadTask, stored
 * in TickerWidgetProvider.allFeedsTask and holding this service through a weak reference.
 */
package com.jt.ticker.newsfeeder.widget;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.viewer.FeedDownloadTask;
import com.jt.ticker.newsfeeder.viewer.RssMain;

import java.lang.ref.WeakReference;

public class WidgetIntentService extends JobIntentService {
    /**
     * Every piece of work for this class goes under the same fixed job id, as JobIntentService
     * requires for one service class.
     */
    public static void startWork(Context context, Intent work) {
        enqueueWork(context, WidgetIntentService.class, 1288, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Nothing is started while a download is already running or while the device is offline;
        // in those cases the work only re-arms the alarm below.
        if (!FeedDownloadTask.isDownloading) {
            if (Settings.isConnected(getApplicationContext())) {
                Log.d("WidgetIntentService", "onHandleWork: connected");
                if (Settings.needsDownload(getApplicationContext())) {
                    Intent intentToStartService = new Intent(getApplicationContext(), WidgetIntentService.class);
                    // From O on, a service started from the background must go through
                    // startForegroundService and then call startForeground soon after. onCreate
                    // and onStartCommand make that call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ContextCompat.startForegroundService(getApplicationContext(), intentToStartService);
                    } else {
                        startService(intentToStartService);
                    }
                } else {
                    Log.d("WidgetIntentService", "all feeds cached: " + Settings.formatSetting(getApplicationContext(), Settings.getSetting(getApplicationContext(), "allFeedsCached")));
                    RssMain.updateWidgets(getApplicationContext());
                }
            }
        }
        // Reached on every path above, including a running download and being offline, so the next
        // check stays scheduled.
        AlarmReceiver.scheduleAlarm(getApplicationContext());

        // While a download is due the service started for it runs on; the first work after the
        // download stops it.
        if (!Settings.needsDownload(getApplicationContext())) stopSelf();
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onCreate() {
        super.onCreate();
        // The notification is posted only when a download is due. Before O, the service instead
        // starts itself as an ordinary started service, so it stays started after the queued work
        // ends.
        if (Settings.needsDownload(getApplicationContext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // The channel must exist before startForeground names it by id. Creating a channel
                // with an id that already exists does not add a second one.
                NotificationChannel channel = new NotificationChannel("14159265358979",
                        "com.jt.ticker.newsfeeder.NOTIFICATION",
                        NotificationManager.IMPORTANCE_LOW);

                assert notificationManager != null;
                notificationManager.createNotificationChannel(channel);
                startForeground(12309234,
                        new NotificationCompat.Builder(this, "14159265358979")
                                .setPriority(NotificationCompat.PRIORITY_LOW)
                                .setSmallIcon(R.drawable.rss)
                                .setChannelId("14159265358979")
                                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                                .setContentTitle(getApplicationContext().getString(R.string.downloading))
                                .setContentText(getApplicationContext().getString(R.string.refreshing_please_wait))
                                .setAutoCancel(false)
                                .build());
            } else {
                startService(new Intent(getApplicationContext(), WidgetIntentService.class));
            }
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On O and later the foreground notification is posted on every start, this time with a
        // content intent that opens RssMain above its parent stack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(RssMain.class);
            assert intent != null;
            stackBuilder.addNextIntent(new Intent(this, RssMain.class));
            stackBuilder.getIntentCount();
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("14159265358979",
                    "com.jt.ticker.newsfeeder.NOTIFICATION",
                    NotificationManager.IMPORTANCE_LOW);
            try {
                assert notificationManager != null;
                notificationManager.createNotificationChannel(channel);
            } catch (Exception e) {
                e.printStackTrace();
            }
            startForeground(12309234,
                    new NotificationCompat.Builder(this, "14159265358979")
                            .setPriority(NotificationCompat.PRIORITY_LOW)
                            .setSmallIcon(R.drawable.rss)
                            .setChannelId("14159265358979")
                            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                            .setContentTitle(getApplicationContext().getString(R.string.downloading))
                            .setContentText(getApplicationContext().getString(R.string.refreshing_please_wait))
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(false)
                            .build());
        }

        // With "use_wifi_only" set and no Wi-Fi, nothing is downloaded or loaded from the cache.
        if (Settings.isNetworkAllowed(getApplicationContext())) {
            if (Settings.needsDownload(getApplicationContext())) {
                Log.d("WidgetIntentService", "Running downloader");
                // The task is kept in a static field of TickerWidgetProvider. It gets the service
                // only through a WeakReference, so the task's reference does not keep the service
                // object reachable.
                TickerWidgetProvider.allFeedsTask = new FeedDownloadTask(getApplicationContext(), true, true, null);
                TickerWidgetProvider.allFeedsTask.setIntentService(new WeakReference<>(WidgetIntentService.this));
                TickerWidgetProvider.allFeedsTask.execute();
            } else {
                Log.d("WidgetIntentService", "onStartCommand(): all feeds cached: " + Settings.formatSetting(getApplicationContext(), Settings.getSetting(getApplicationContext(), "allFeedsCached")));
                RssMain.updateWidgets(getApplicationContext());
            }
        }

        // Before O this also queues the intent as work, so onHandleWork runs and re-arms the alarm.
        super.onStartCommand(intent, flags, startId);
        // START_REDELIVER_INTENT asks the system to restart the service after its process is
        // killed and to deliver the last intent again.
        return START_REDELIVER_INTENT;
    }
}
