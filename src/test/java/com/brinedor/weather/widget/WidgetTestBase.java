/*
 * Base for widget tests on Robolectric: setUp gives each test a fresh AndroidHost, and the HTTP
 * weather source is started only once per process. Tests place the widget with or without the main
 * app's bound service. They then drive it by broadcasting intents, each followed by host.run, so
 * that receivers and the services they start finish before any assertion. What the widget drew is
 * read back from the recorded UPDATE broadcasts, whose INTENT_KEY_DATA model names a city, and
 * from the placed widget's views.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.widget.ImageView;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.stubs.AndroidHost;
import com.brinedor.weather.stubs.WeatherRemoteService;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The widget on a Robolectric home screen, with the main app and the weather API as stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WidgetTestBase {
    static final String MAIN_APP = "com.brinedor.temperature.weather";
    static final String UPDATE = "com.brinedor.weather.widget.mountain.ACTION_UPDATE_WEATHER";
    AndroidHost host;
    WeatherRemoteService remote;

    /**
     * Rain at 8.6 °C (47.5 °F) in the city, with `days` daily forecasts (none when negative): day
     * i is max 10+i/min i (°F: 60+i/40+i), icon id i.
     */
    static WeatherSetModel model(String city, int days) {
        // Gson reads this lenient JSON, with unquoted names and single quotes. For model("Bergen",
        // 2) the first day is dt 1797854400, tempMax 10, tempMin 0, tempMaxFah 60, tempMinFah 40,
        // icon 0, and the second day adds 86400 seconds to dt and one to each other value. A days
        // of 0 gives an empty weathers list, and -1 leaves dailyModel out of the JSON.
        StringBuilder json = new StringBuilder("{weatherModel: {city: '" + city + "', weatherDesc: 'Rain',"
                + " weatherIconID: 11, currentTemp: 8.6, currentTempFah: 47.5}");
        if (days >= 0) {
            json.append(", dailyModel: {weathers: [");
            for (int i = 0; i < days; i++) {
                json.append(i == 0 ? "" : ",").append("{dt: ").append(1797854400L + i * 86400L)
                        .append(", tempMax: ").append(10 + i).append(", tempMin: ").append(i)
                        .append(", tempMaxFah: ").append(60 + i).append(", tempMinFah: ").append(40 + i)
                        .append(", weatherIconID: ").append(i).append('}');
            }
            json.append("]}");
        }
        // This last brace closes the outer object in both branches, whether or not dailyModel was
        // appended.
        return new Gson().fromJson(json.append('}').toString(), WeatherSetModel.class);
    }

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        host.startWeatherApi();
    }

    /** Main app installed, its city Oslo in °C, its weather Bergen's; the widget placed. */
    void placeWithMainApp() throws InterruptedException {
        // The config names Oslo while the served weather is Bergen's, so the city drawn shows
        // which of the two sources answered.
        remote = new WeatherRemoteService(new WeatherConfig(0, "Oslo"), model("Bergen", 3));
        host.installMainApp(remote);
        host.placeWidget();
        assertBothSourcesFetched(2); // enabled, then updated
    }

    /**
     * Both sources have answered since the last call: the main app with Bergen, the weather API
     * with Oslo as many times as it was asked, drawn last.
     */
    void assertBothSourcesFetched(int apiAnswers) throws InterruptedException {
        // This polls because the weather API answers on another thread. It waits until exactly
        // apiAnswers Oslo models have been broadcast, and the assertion fails once runUntil's ten
        // seconds run out.
        assertTrue(host.runUntil(() -> Collections.frequency(drawnCities(), "Oslo") == apiAnswers));
        assertTrue(drawnCities().contains("Bergen"));
        // Oslo on screen means the API's answer was drawn after Bergen's, not the other way round.
        assertEquals("Oslo", host.text(R.id.city));
        // Clearing the records makes the next call count only new broadcasts, so apiAnswers is
        // never cumulative.
        shadowOf(host.app).clearBroadcastIntents();
    }

    List<String> drawnCities() {
        List<String> cities = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (UPDATE.equals(intent.getAction())) {
                // Cities come out in send order with duplicates kept, which is what
                // Collections.frequency counts.
                cities.add(((WeatherSetModel) intent.getParcelableExtra("INTENT_KEY_DATA")).getWeatherModel().getCity());
            }
        }
        return cities;
    }

    /**
     * No main app; the process still holds a config from it, for a city that the weather API
     * does not know.
     */
    void placeWithoutMainApp(int unit) {
        host.removeMainApp();
        // The config is set straight on the App singleton after the main app is removed, so the
        // widget starts with a config while binding the main app's service fails.
        App.getInstance().setWeatherConfig(new WeatherConfig(unit, "Atlantis"));
        host.placeWidget();
    }

    void broadcast(Intent intent) {
        host.app.sendBroadcast(intent);
        host.run();
    }

    void draw(WeatherSetModel model) {
        // This sends the same action and extra that drawnCities reads, so models drawn here are
        // counted there too.
        broadcast(new Intent(UPDATE).putExtra("INTENT_KEY_DATA", model));
    }

    Intent nextActivity() {
        return shadowOf(host.app).getNextStartedActivity();
    }

    int imageRes(int id) {
        return shadowOf(((ImageView) host.view(id)).getDrawable()).getCreatedFromResId();
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) host.app.getSystemService(AlarmManager.class));
    }
}
