/*
 * Tests the rules the widget's jobs rely on: Fahrenheit display and the cap of four forecast rows,
 * a data set without forecast, drawing with no config, the weather icon table, the ten-minute
 * screen-on limit, the alarm's network and placement conditions, a city change, failed weather
 * loads, a cancelled background pick, and rebinding to the main app's service only when needed.
 * Two helpers change device state directly: minutesPass rewrites the stored screen-on time and
 * setOnline swaps the active network.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.stubs.WeatherRemoteService;
import com.brinedor.weather.widget.activity.HomeScreenActivity;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.util.BitmapUtil;
import com.brinedor.weather.widget.util.PrefsUtil;
import com.brinedor.weather.widget.util.ThemeUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The rules that the jobs rest on, where a fault could hide.
 */
public class WidgetRulesTest extends WidgetTestBase {
    @Test
    public void fahrenheitAndAtMostFourForecastRows() {
        placeWithoutMainApp(1);
        draw(model("Bergen", 7));
        // This placement draws Fahrenheit: 60°/40° for today, 64°/44° in the last row and 47° as
        // the current temperature.
        assertEquals("60°/40°", host.text(R.id.max_min));
        ViewGroup rows = (ViewGroup) host.view(R.id.linearLayout);
        // A model built with 7 still yields only four rows; the last of them is checked.
        assertEquals(4, rows.getChildCount());
        assertEquals("64°/44°", ((TextView) rows.getChildAt(3).findViewById(R.id.item_temp)).getText().toString());
        Bitmap temperature = ((BitmapDrawable) ((ImageView) host.view(R.id.temp)).getDrawable()).getBitmap();
        // The current temperature is an image, so it is compared pixel by pixel with a text bitmap
        // of 47° in white at widget_sp size and the light typeface.
        assertTrue(temperature.sameAs(BitmapUtil.createTextBitmap(host.app, "47°", ThemeUtil.getTypeface(),
                host.app.getResources().getDimensionPixelSize(R.dimen.widget_sp), Color.WHITE)));
    }

    @Test
    public void dataSetWithoutForecastShowsTheCurrentWeather() {
        placeWithoutMainApp(0);
        // A model built with -1 has no forecast, yet the city and description are drawn, the error
        // view hides and no rows are added.
        draw(model("Reykjavik", -1));
        assertEquals("Reykjavik", host.text(R.id.city));
        assertEquals("Rain", host.text(R.id.weather_des));
        assertEquals(View.GONE, host.view(R.id.loading_error).getVisibility());
        assertEquals(0, ((ViewGroup) host.view(R.id.linearLayout)).getChildCount());
    }

    @Test
    public void noConfigDrawsNothing() {
        // The main app is removed before placing, so no config arrives and drawing leaves the city
        // empty with the error view shown.
        host.removeMainApp();
        host.placeWidget();
        draw(model("Bergen", 3));
        assertEquals("", host.text(R.id.city));
        assertEquals(View.VISIBLE, host.view(R.id.loading_error).getVisibility());
    }

    @Test
    public void iconForEachId() {
        WidgetProvider provider = new WidgetProvider();
        // Pairs of id and expected icon; 18 and 19 share the snow and rain icons of 15 and 14, and
        // ids 20 and -1 fall back to clear.
        int[][] icons = {{0, R.mipmap.clear}, {1, R.mipmap.nt_clear}, {2, R.mipmap.fewclouds},
                {3, R.mipmap.nt_fewclouds}, {4, R.mipmap.scatteredclouds}, {5, R.mipmap.nt_scatteredclouds},
                {7, R.mipmap.brokenclouds}, {9, R.mipmap.fog}, {10, R.mipmap.hazy}, {14, R.mipmap.rain},
                {15, R.mipmap.snow}, {16, R.mipmap.tstorms}, {18, R.mipmap.snow}, {19, R.mipmap.rain},
                {20, R.mipmap.clear}, {-1, R.mipmap.clear}};
        for (int[] icon : icons) {
            assertEquals("id " + icon[0], icon[1], provider.getWeatherIconRes(icon[0]));
        }
    }

    @Test
    public void screenOnRefreshesAtMostOnceInTenMinutes() {
        placeWithoutMainApp(0);
        // The first screen-on refreshes; after 9 minutes in all none follows, and at 10 minutes a
        // second one does, so 10 minutes or more since the last refresh allows another.
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(1, refreshBroadcasts());
        minutesPass(9);
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(1, refreshBroadcasts());
        minutesPass(1);
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(2, refreshBroadcasts());
    }

    /** Moves the last screen-on refresh back, as the wall clock would move forward. */
    private void minutesPass(int minutes) {
        long last = PrefsUtil.getLong(host.app, "screen_on", 0L);
        // minutes times 60_000L stays in long arithmetic: 9 moves the stored time 540000 ms
        // earlier.
        PrefsUtil.putLong(host.app, "screen_on", last - minutes * 60_000L);
    }

    private int refreshBroadcasts() {
        int count = 0;
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            // Counts only broadcasts whose action ends in .CLICK_REFRESH, whatever prefix comes
            // before it.
            count += intent.getAction().endsWith(".CLICK_REFRESH") ? 1 : 0;
        }
        return count;
    }

    /**
     * Holds the network taken away by setOnline(false) so setOnline(true) can restore it;
     * setOnline(true) without an earlier false sets no network.
     */
    private NetworkInfo online;

    /** Takes the active network away, or gives it back. */
    private void setOnline(boolean on) {
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!on) {
            online = connectivity.getActiveNetworkInfo();
        }
        shadowOf(connectivity).setActiveNetworkInfo(on ? online : null);
    }

    @Test
    public void periodicAlarmNeedsANetworkAndAPlacedWidget() {
        host.removeMainApp();
        Intent alarm = new Intent(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION);
        // Each alarm broadcast is followed by idling the main looper so the receiver runs before
        // the started-service check.
        host.app.sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // With no widget placed nothing is started; placed but offline also starts nothing; only
        // placed and online starts the request action.
        assertNull(shadowOf(host.app).getNextStartedService());

        host.placeWidget();
        setOnline(false);
        host.app.sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(host.app).getNextStartedService());

        setOnline(true);
        host.app.sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WeatherClientService.ACTION_REQUEST_WEATHER_DATA, shadowOf(host.app).getNextStartedService().getAction());
    }

    @Test
    public void cityChangeFetchesAgain() throws Exception {
        placeWithMainApp();
        remote.changeConfig(new WeatherConfig(0, "Lisbon"), 2);
        // After the config moves to Lisbon, runUntil must see Lisbon drawn, with Bergen among the
        // cities drawn on the way.
        assertTrue(host.runUntil(() -> host.text(R.id.city).equals("Lisbon")));
        assertTrue(drawnCities().contains("Bergen"));
    }

    @Test
    public void failedWeatherRequestEmitsNothingAndKeepsTheCache() {
        WeatherDataManager manager = WeatherDataManager.getInstance(host.app);
        manager.loadWeather("city=Lisbon").toBlocking().subscribe();
        for (String params : new String[]{null, "city=", "city=Atlantis"}) {
            // null takes the early empty branch of loadWeather; city= and city=Atlantis go through
            // a request that yields no usable model. Each must complete with an empty list while
            // the Lisbon cache stays.
            assertTrue(params, manager.loadWeather(params).toList().toBlocking().single().isEmpty());
        }
        assertEquals("Lisbon", manager.getWeatherSetModel().getWeatherModel().getCity());
    }

    @Test
    public void cancelledPickKeepsTheBackground() {
        ActivityController<HomeScreenActivity> controller = Robolectric.buildActivity(HomeScreenActivity.class).setup();
        Intent pick = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // A cancelled result must still finish the activity and send no broadcast, so the
        // background setting is untouched.
        shadowOf(controller.get()).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertTrue(controller.get().isFinishing());
        assertTrue(shadowOf(host.app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void bindRemoteServiceRebindsOnlyWhenNeeded() throws Exception {
        placeWithMainApp();
        setOnline(false);
        // Offline, a disconnect from the main app's service leaves no client registered there.
        shadowOf(host.app).getBoundServiceConnections().get(0).onServiceDisconnected(WeatherRemoteService.COMPONENT);
        assertTrue(remote.clients.isEmpty());

        setOnline(true);
        WeatherClientService.startWithAction(host.app, WeatherClientService.ACTION_BIND_REMOTE_SERVICE);
        host.run();
        // Back online, the bind action registers again; a second bind action adds no new bound
        // connection.
        assertEquals(host.app.getPackageName(), remote.clients.get(App.getInstance().getClientToken()));
        int binds = shadowOf(host.app).getBoundServiceConnections().size();
        WeatherClientService.startWithAction(host.app, WeatherClientService.ACTION_BIND_REMOTE_SERVICE);
        host.run();
        assertEquals(binds, shadowOf(host.app).getBoundServiceConnections().size());
    }
}
