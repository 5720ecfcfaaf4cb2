/*
 * Turns forecast day stamps into weekday labels.
 */
package com.brinedor.weather.widget.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    /**
     * @param dt seconds since the epoch, as the daily forecast carries it
     * @return the short weekday name in the device's locale
     */
    public static String formatWeekDay(long dt) {
        // dt is multiplied by 1000 because Date takes milliseconds; the default locale is read on
        // every call.
        return new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date(dt * 1000));
    }
}
