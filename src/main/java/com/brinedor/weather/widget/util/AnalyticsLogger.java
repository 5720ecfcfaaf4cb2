/*
 * Writes each analytics event, with an optional key and value joined as key=value, to the Android
 * log under one tag.
 */
package com.brinedor.weather.widget.util;

import android.util.Log;

/**
 * Stands in for an analytics service: events go to the Android log.
 */
public class AnalyticsLogger {
    private static final String TAG = "AnalyticsLogger";

    public static void logEvent(String event) {
        Log.i(TAG, event);
    }

    public static void logEvent(String event, String key, String value) {
        Log.i(TAG, event + " " + key + "=" + value);
    }
}
