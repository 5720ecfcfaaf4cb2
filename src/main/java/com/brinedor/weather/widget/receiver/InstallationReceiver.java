/*
 * Listens for package installs and removals and acts only on the main weather app's package,
 * skipping app updates. On install it logs an event, sends INSTALLED_MAINAPP so WidgetProvider
 * rebinds its taps to the main app, opens the main app and starts the periodic refresh. On removal
 * it logs an event and sends REMOVE_MAINAPP so the widget goes back to its store-linked taps.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.AnalyticsLogger;
import com.brinedor.weather.widget.util.AppInstallHelper;

public class InstallationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // 安装卸载监听
        // An update of the app sends a removal and an install that carry EXTRA_REPLACING; it is
        // neither.
        if (intent == null || intent.getData() == null || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            return;
        }
        String action = intent.getAction();
        // For package broadcasts the data URI has the form package:<name>, so the scheme-specific
        // part is the bare package name the cases compare against.
        String schemeSpecificPart = intent.getData().getSchemeSpecificPart();
        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                if ("com.brinedor.temperature.weather".equals(schemeSpecificPart)) {
                    AnalyticsLogger.logEvent("激活天气主app");
                    WidgetProvider.sendBroadcast(context, "com.brinedor.weather.widget.mountain.INSTALLED_MAINAPP");
                    // The launch and the alarm happen only when the helper also reports the main
                    // app as present; the broadcast above is sent either way.
                    if (AppInstallHelper.isMainAppInstalled(context)) {
                        PackageManager manager = context.getPackageManager();
                        try {
                            // If the package has no launch activity this returns null and addFlags
                            // throws; the empty catch swallows that, so the scheduling below still
                            // runs.
                            Intent mainIntent = manager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
                            mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(mainIntent);
                        } catch (Exception ignore) {
                        }
                        // 启动定时任务
                        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
                    }
                }
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                if ("com.brinedor.temperature.weather".equals(schemeSpecificPart)) {
                    AnalyticsLogger.logEvent("移除主天气app");
                    WidgetProvider.sendBroadcast(context, "com.brinedor.weather.widget.mountain.REMOVE_MAINAPP");
                }
                break;
            default:
                break;
        }
    }
}
