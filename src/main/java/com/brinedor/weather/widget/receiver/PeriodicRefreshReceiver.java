/*
 * Keeps weather data fresh through a repeating alarm. schedulePeriodicRefresh fetches once right
 * away through WeatherClientService, then replaces any earlier alarm with one that sends
 * PERIODIC_ALARM_ACTION to that service about every half hour. cancelPeriodicRefresh removes that
 * alarm. onReceive turns the same action into a weather request, but only while the network is up
 * and refresh is enabled.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.util.AppInstallHelper;
import com.brinedor.weather.widget.NetworkHelper;
import com.brinedor.weather.widget.service.WeatherClientService;

/**
 * 定时启动任务
 */

@SuppressWarnings("unused")
public class PeriodicRefreshReceiver extends BroadcastReceiver {
    public static final int SECOND_MS = 1000;
    /**
     * 60 * 1000 = 60,000 ms; HOUR_MS is 60 * 60,000 = 3,600,000 ms, which fits in an int.
     */
    public static final int MINUTE_MS = 60 * SECOND_MS;
    public static final int HOUR_MS = 60 * MINUTE_MS;
    public static final long BIG_INTERVAL_MS = 1000000;

    // Periodic refresh action
    public static final String PERIODIC_ALARM_ACTION = "com.brinedor.weather.widget.mountain.receiver.action.widget.PERIODIC_ALARM";

    public PeriodicRefreshReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // These checks run before any look at the intent, so with no network or with refresh
        // turned off every broadcast is dropped.
        if (!NetworkHelper.isNetworkAvailable() || !AppInstallHelper.isRefreshEnabled(context)) {
            return;
        }
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case PERIODIC_ALARM_ACTION:
                // *******************************定时任务启动获取天气数据*********************************
                WeatherClientService.startWithAction(context, "com.brinedor.weather.widget.mountainservice.REQUEST_WEATHER_DAT");
                break;
            default:
                break;
        }
    }

    /**
     * 启动定时任务
     *
     * @param context 上下文
     */
    public static void schedulePeriodicRefresh(Context context) {
        // Without network nothing happens: there is no immediate fetch, and an alarm that is
        // already set is neither cancelled nor replaced.
        if (!NetworkHelper.isNetworkAvailable()) {
            return;
        }
        // Get the alarm manager service
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        WeatherClientService.startWithAction(context, "com.brinedor.weather.widget.mountainservice.REQUEST_WEATHER_DAT");
        Intent intent = new Intent(context, WeatherClientService.class)
                .setAction(PERIODIC_ALARM_ACTION);
        // Request code 0 with the same component and action yields the same PendingIntent identity
        // each time, so the cancel below matches the alarm set by an earlier call.
        PendingIntent alarmIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Cancel any existing alarms and schedule the new alarm
        am.cancel(alarmIntent);
        // The first run comes half an hour from now on the boot-relative clock, then roughly every
        // half hour after that. WAKEUP lets the alarm fire while the device sleeps, and inexact
        // timing lets the system batch it.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                        + AlarmManager.INTERVAL_HALF_HOUR,
                AlarmManager.INTERVAL_HALF_HOUR, alarmIntent);
    }

    /**
     * Cancels the repeating alarm that starts the background service for
     * updating the widget.
     */
    public static void cancelPeriodicRefresh(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, WeatherClientService.class)
                .setAction(PERIODIC_ALARM_ACTION);
        // FLAG_CANCEL_CURRENT drops any live PendingIntent with this identity. AlarmManager.cancel
        // matches alarms by their intent, so the alarm from schedulePeriodicRefresh is still
        // removed.
        PendingIntent alarmIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(alarmIntent);
    }

}
