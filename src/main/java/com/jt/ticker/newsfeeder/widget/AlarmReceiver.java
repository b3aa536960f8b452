/*
 * Schedules, cancels and receives a one-shot wake-up alarm due one minute ahead, and passes the
 * delivered intent on to WidgetIntentService.startWork. scheduleAlarm and cancelAlarm both build
 * their PendingIntent with createAlarmIntent, so the alarm that gets cancelled matches the one
 * that was set.
 */
package com.jt.ticker.newsfeeder.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.jt.ticker.newsfeeder.settings.Settings;

/**
 * Receives the widget update alarm and hands the work over to WidgetIntentService
 */
public class AlarmReceiver extends BroadcastReceiver {

    public static void scheduleAlarm(Context context) {

        cancelAlarm(context);

        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        final long ONE_MINUTE = 1000 * 60;
        // ONE_MINUTE is 60,000 ms, so a clock reading of 1,000,000 ms gives an alarm at 1,060,000
        // ms.
        long when = Settings.currentTimeMillis() + ONE_MINUTE;
        Log.d("AlarmReceiver", "Settings alarm " + Settings.formatTime(context, when));

        // Below API 19 this uses plain set, from 19 to 22 setExact, and from 23 up
        // setExactAndAllowWhileIdle, which can also fire while the device is idle.
        if (Build.VERSION.SDK_INT < 19)
            alarmManager.set(AlarmManager.RTC_WAKEUP, when, createAlarmIntent(context));
        else if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 23)
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, when, createAlarmIntent(context));
        else if (Build.VERSION.SDK_INT >= 23)
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, createAlarmIntent(context));
    }

    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntentAlarm = createAlarmIntent(context);
        alarmManager.cancel(pendingIntentAlarm);
    }

    /**
     * The component, the action and request code 0 are the same on every call, which lets
     * AlarmManager.cancel match an alarm set earlier. FLAG_CANCEL_CURRENT drops any existing
     * matching PendingIntent before a new one is returned.
     */
    public static PendingIntent createAlarmIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("News Feeder");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        WidgetIntentService.startWork(context, intent);
    }
}
