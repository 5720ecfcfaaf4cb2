/*
 * Supplies the light sans-serif typeface that the temperature text is drawn with.
 */
package com.brinedor.weather.widget.util;

import android.graphics.Typeface;

public class ThemeUtil {
    /**
     * @return the temperature's typeface
     */
    public static Typeface getTypeface() {
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }
}
