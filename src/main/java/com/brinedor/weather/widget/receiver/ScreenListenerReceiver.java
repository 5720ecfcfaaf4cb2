/*
 * Refreshes weather when the screen turns on, at most once per ten minutes, using a timestamp kept
 * in preferences; screen-off is received but does nothing.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.AppInstallHelper;
import com.brinedor.weather.widget.util.PrefsUtil;

/**
 * 屏幕开关 更新广播接收器
 */

public class ScreenListenerReceiver extends BroadcastReceiver {


    private static final String TAG = "ScreenListenerReceiver";
    /**
     * 10 * 60 * 1000 = 600,000 ms.
     */
    private static final long SCREEN_ON_THROTTLE_MS = 10 * 60 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null) {
            return;
        }
        if (intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case Intent.ACTION_SCREEN_OFF:
                break;
            case Intent.ACTION_SCREEN_ON:
                refreshOnScreenOn(context);
                break;
            default:
                break;
        }
    }

    /**
     * 用户打开屏幕，刷新数据
     *
     * @param context 上下文
     */
    private void refreshOnScreenOn(Context context) {
        // Throttle the number of times we update when the screen turns on
        long lastUpdated = PrefsUtil.getLong(context, "screen_on", 0L);
        long now = System.currentTimeMillis();

        // Only update if it's been ten minutes (or more) since the last update.
        if (now - lastUpdated >= SCREEN_ON_THROTTLE_MS) {
            // The time is saved before refreshing, so the ten minutes restart even when the
            // refresh itself does nothing.
            PrefsUtil.putLong(context, "screen_on", now);
            if (AppInstallHelper.isMainAppInstalled(context)) {
                PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
            } else {
                WidgetProvider.sendBroadcast(context, "com.brinedor.weather.widget.mountain.CLICK_REFRESH");
            }
        }
    }

}
