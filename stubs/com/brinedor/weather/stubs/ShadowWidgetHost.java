package com.brinedor.weather.stubs;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the launcher's widget host and the system's store of widget views: Robolectric
 * ignores updateAppWidget(ComponentName, RemoteViews) and partiallyUpdateAppWidget, while Android
 * applies the views to every placed instance of that provider. Android keeps a copy of the last
 * full update, adds each partial update to it, ignores a partial update before the first full one,
 * and builds the widget from that copy when the launcher builds it again. Registered in
 * robolectric.properties.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetHost extends ShadowAppWidgetManager {
    private final Map<Integer, RemoteViews> pushed = new HashMap<>();

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    @Implementation
    protected void updateAppWidget(int appWidgetId, RemoteViews views) {
        RemoteViews copy = new RemoteViews(views);
        pushed.put(appWidgetId, copy);
        super.updateAppWidget(appWidgetId, copy);
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews stored = pushed.get(appWidgetId);
            if (stored != null) {
                stored.mergeRemoteViews(views);
                views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
            }
        }
    }
}
