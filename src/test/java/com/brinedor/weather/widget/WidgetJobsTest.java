/*
 * Tests each job of the widget end to end on the base class's host: placing, drawing, the refresh,
 * skin, settings and body taps, installs and removals of the main app, screen-on and alarm
 * refreshes, joining the main app's service, unit changes and removal. Each test places the widget
 * with or without the main app, triggers one event through a click, a broadcast or a service
 * action, lets the host run, and then checks views, alarms, started activities and services, or
 * the remote service's client and listener maps.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.widget.activity.HomeScreenActivity;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/**
 * One test a job of the widget, through the provider, receivers and service as the app joins
 * them.
 */
public class WidgetJobsTest extends WidgetTestBase {
    @Test
    public void placingSchedulesTheAlarmStartsTheServiceAndDrawsTheCache() {
        // Loading Lisbon first leaves a cached answer, so the widget placed without the main app
        // has weather to draw at once.
        WeatherDataManager.getInstance(host.app).loadWeather("city=Lisbon").toBlocking().subscribe();
        placeWithoutMainApp(0);
        assertEquals("Lisbon", host.text(R.id.city));
        // A repeating alarm of half an hour is expected as the periodic refresh.
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarms().peekNextScheduledAlarm().interval);
        assertNotNull(host.service(WeatherClientService.class));
    }

    @Test
    public void weatherIsDrawnWithTodayAndTheForecastRows() {
        placeWithoutMainApp(0);
        // Before any weather is drawn the loading error view shows; drawing a model hides it.
        assertEquals(View.VISIBLE, host.view(R.id.loading_error).getVisibility());
        draw(model("Bergen", 3));
        assertEquals(View.GONE, host.view(R.id.loading_error).getVisibility());
        assertEquals("Bergen", host.text(R.id.city));
        assertEquals("Rain", host.text(R.id.weather_des));
        assertEquals(R.mipmap.rain, imageRes(R.id.icon_weather));
        assertNotNull(((ImageView) host.view(R.id.temp)).getDrawable());
        assertEquals("10°/0°", host.text(R.id.max_min));
        LinearLayout rows = (LinearLayout) host.view(R.id.linearLayout);
        // A model built with 3 yields two forecast rows, and the second row's weekday and range
        // are checked.
        assertEquals(2, rows.getChildCount());
        View row = rows.getChildAt(1);
        assertEquals("Wed", ((TextView) row.findViewById(R.id.item_week)).getText().toString());
        assertEquals("12°/2°", ((TextView) row.findViewById(R.id.item_temp)).getText().toString());
    }

    @Test
    public void refreshTapShowsTheSpinnerFetchesAndBringsTheIconBack() throws Exception {
        placeWithMainApp();
        host.view(R.id.iv_refresh).performClick();
        // Right after the tap the spinner replaces the refresh icon, which is hidden as INVISIBLE
        // rather than GONE, and both the main app and the weather API are asked once.
        host.run();
        assertEquals(View.VISIBLE, host.view(R.id.progress).getVisibility());
        assertEquals(View.INVISIBLE, host.view(R.id.iv_refresh).getVisibility());
        assertBothSourcesFetched(1);
        // runUntil returns true once the icon is back, with the spinner then GONE; rebuilding
        // shows the Oslo weather still drawn.
        assertTrue(host.runUntil(() -> host.view(R.id.iv_refresh).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, host.view(R.id.progress).getVisibility());
        host.rebuildWidget();
        assertEquals("Oslo", host.text(R.id.city));
    }

    @Test
    public void skinTapLetsTheUserPickTheBackground() throws Exception {
        placeWithMainApp();
        host.view(R.id.iv_skin).performClick();
        host.run();
        Intent page = nextActivity();
        assertEquals(HomeScreenActivity.class.getName(), page.getComponent().getClassName());

        // setup runs the activity to resumed, so the picker request is already started and can be
        // answered with a 40 by 20 PNG.
        ActivityController<HomeScreenActivity> controller = Robolectric.buildActivity(HomeScreenActivity.class, page).setup();
        Intent pick = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picture = new File(host.app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(controller.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        host.run();
        assertTrue(controller.get().isFinishing());
        host.rebuildWidget();
        assertEquals("Oslo", host.text(R.id.city));
        Bitmap background = ((BitmapDrawable) ((ImageView) host.view(R.id.widget_background)).getDrawable()).getBitmap();
        // The background shows at half the picked 40 by 20 size.
        assertEquals(20, background.getWidth());
        assertEquals(10, background.getHeight());
        // Drawing new weather afterwards must keep the chosen background.
        draw(model("Bergen", 3));
        host.rebuildWidget();
        assertNotNull(((ImageView) host.view(R.id.widget_background)).getDrawable());
    }

    @Test
    public void settingsTapOpensTheMainAppsSettings() throws Exception {
        placeWithMainApp();
        host.rebuildWidget();
        // With the main app installed, the settings button shows the settings icon and opens the
        // main app's OtherSettingActivity.
        assertEquals(R.mipmap.icon_settings, imageRes(R.id.iv_setting));
        host.view(R.id.iv_setting).performClick();
        host.run();
        assertEquals(new ComponentName(MAIN_APP, "com.brinedor.weather.view.acitivity.OtherSettingActivity"),
                nextActivity().getComponent());
    }

    @Test
    public void bodyTapLaunchesTheMainApp() throws Exception {
        placeWithMainApp();
        host.rebuildWidget();
        host.view(R.id.relativeLayout).performClick();
        host.run();
        assertEquals(MAIN_APP, nextActivity().getComponent().getPackageName());
    }

    @Test
    public void installingTheMainAppRebindsLaunchesItAndSchedules() {
        placeWithoutMainApp(0);
        draw(model("Bergen", 3));
        assertEquals(R.mipmap.weather_logo, imageRes(R.id.iv_setting));
        // Clearing alarms first lets the later check show that the install itself schedules a new
        // one.
        host.app.getSystemService(AlarmManager.class).cancelAll();
        host.installMainApp(null);
        // The package-added broadcast for the main app must launch it, schedule the alarm and
        // switch the settings button from the logo to the settings icon, while the drawn Bergen
        // weather stays.
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + MAIN_APP)));
        assertEquals(MAIN_APP, nextActivity().getComponent().getPackageName());
        assertNotNull(alarms().peekNextScheduledAlarm());
        host.rebuildWidget();
        assertEquals("Bergen", host.text(R.id.city));
        assertEquals(R.mipmap.icon_settings, imageRes(R.id.iv_setting));
        host.view(R.id.iv_setting).performClick();
        host.run();
        assertEquals("com.brinedor.weather.view.acitivity.OtherSettingActivity", nextActivity().getComponent().getClassName());

        // An update of the main app is neither its removal nor a new install.
        for (String action : new String[]{Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_ADDED}) {
            // Broadcasts that carry EXTRA_REPLACING must launch nothing and leave the settings
            // icon as it is.
            broadcast(new Intent(action, Uri.parse("package:" + MAIN_APP)).putExtra(Intent.EXTRA_REPLACING, true));
        }
        assertNull(nextActivity());
        assertEquals(R.mipmap.icon_settings, imageRes(R.id.iv_setting));
    }

    @Test
    public void removingTheMainAppBringsBackTheLogoAndTheStore() throws Exception {
        placeWithMainApp();
        host.removeMainApp();
        // After removal the logo returns while the last weather stays drawn, and both the settings
        // button and the body tap open a market link.
        broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + MAIN_APP)));
        host.rebuildWidget();
        assertEquals("Oslo", host.text(R.id.city));
        assertEquals(R.mipmap.weather_logo, imageRes(R.id.iv_setting));
        host.view(R.id.iv_setting).performClick();
        host.run();
        assertEquals("market", nextActivity().getData().getScheme());
        host.view(R.id.relativeLayout).performClick();
        host.run();
        assertEquals("market", nextActivity().getData().getScheme());
    }

    @Test
    public void screenOnRefreshes() throws Exception {
        placeWithMainApp();
        // Alarms are cleared so that the screen-on broadcast is seen to schedule again, besides
        // asking both sources once.
        host.app.getSystemService(AlarmManager.class).cancelAll();
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertNotNull(alarms().peekNextScheduledAlarm());
        assertBothSourcesFetched(1);
    }

    @Test
    public void periodicAlarmFetches() throws Exception {
        placeWithMainApp();
        // A fired periodic alarm alone must ask both sources once.
        host.fireAlarm();
        assertBothSourcesFetched(1);
    }

    @Test
    public void fetchJoinsTheMainAppAndLoadsTheWeatherApi() throws Exception {
        placeWithMainApp();
        // Placing with the main app registers this package under App's client token, together with
        // a listener, and fills the weather API cache with Oslo.
        assertEquals(host.app.getPackageName(), remote.clients.get(App.getInstance().getClientToken()));
        assertNotNull(remote.listeners.get(App.getInstance().getClientToken()));
        assertEquals("Oslo", WeatherDataManager.getInstance(host.app).getWeatherSetModel().getWeatherModel().getCity());
        // The explicit request action is checked against the same single fetch from each source.
        WeatherClientService.startWithAction(host.app, WeatherClientService.ACTION_REQUEST_WEATHER_DATA);
        assertBothSourcesFetched(1);
    }

    @Test
    public void unitChangeRedrawsTheCachedWeather() throws Exception {
        placeWithMainApp();
        // Celsius -1°/-7° becomes 29°/17° once the config switches to unit 1 with the city still
        // Oslo, so the cached weather is redrawn in Fahrenheit.
        assertEquals("-1°/-7°", host.text(R.id.max_min));
        remote.changeConfig(new WeatherConfig(1, "Oslo"), 0);
        host.run();
        assertEquals("29°/17°", host.text(R.id.max_min));
    }

    @Test
    public void removingTheWidgetStopsTheServiceAndTheAlarm() throws Exception {
        placeWithMainApp();
        // Disabling the widget must stop the service, cancel the alarm, drop the client and
        // listener from the main app's service, and unbind from it.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
                .setComponent(new ComponentName(host.app, WidgetProvider.class)));
        assertNull(host.service(WeatherClientService.class));
        assertNull(alarms().peekNextScheduledAlarm());
        assertTrue(remote.clients.isEmpty());
        assertTrue(remote.listeners.isEmpty());
        assertFalse(shadowOf(host.app).getUnboundServiceConnections().isEmpty());
    }
}
