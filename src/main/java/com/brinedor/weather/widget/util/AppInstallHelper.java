/*
 * Answers package and widget questions: whether the main app's package is installed, whether any
 * widget instance is placed, and opens a store link in a new task.
 */
package com.brinedor.weather.widget.util;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.brinedor.weather.widget.receiver.WidgetProvider;

public class AppInstallHelper {
    public static final String MAIN_APP_PACKAGE = "com.brinedor.temperature.weather";

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // A lookup with flags 0 is enough; only NameNotFoundException is caught, and it means
            // the package is not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isMainAppInstalled(Context context) {
        return isPackageInstalled(context, MAIN_APP_PACKAGE);
    }

    /**
     * @return whether at least one instance of the widget is placed
     */
    public static boolean isRefreshEnabled(Context context) {
        int[] ids = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
        // A null or empty id array means no widget is placed.
        return ids != null && ids.length > 0;
    }

    public static void openMarket(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // NEW_TASK lets the start work from a non-activity context such as a receiver or a
        // service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
