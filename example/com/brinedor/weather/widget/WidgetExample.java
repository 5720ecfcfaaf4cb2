/*
 * Runs the widget end to end under Robolectric: the host starts the weather API, installs the main
 * app's service with an Oslo config and weather, places the widget, and then waits on what the
 * widget's views show. The run prints the views twice, once after placing and once while a refresh
 * is under way, and finally waits until the refresh icon returns.
 */
package com.brinedor.weather.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.stubs.AndroidHost;
import com.brinedor.weather.stubs.WeatherRemoteService;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the widget placed on a home screen under Robolectric, with the main app and the
 * weather API as their stand-ins. Prints what the widget shows, taps refresh and prints again.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetExample {
    @Test
    public void run() throws Exception {
        AndroidHost host = new AndroidHost();
        host.startWeatherApi();
        // Gson reads this relaxed JSON, with unquoted names and single quotes, because fromJson on
        // a string parses leniently; the daily Fahrenheit fields left out here stay 0.
        WeatherSetModel mainAppWeather = new Gson().fromJson("{weatherModel: {city: 'Oslo',"
                + " weatherDesc: 'Snow showers', weatherIconID: 15, currentTemp: -2.4, currentTempFah: 27.7},"
                + " dailyModel: {weathers: [{dt: 1797854400, tempMax: -1, tempMin: -6, weatherIconID: 15},"
                + " {dt: 1797940800, tempMax: 1, tempMin: -4, weatherIconID: 6}]}}", WeatherSetModel.class);
        host.installMainApp(new WeatherRemoteService(new WeatherConfig(0, "Oslo"), mainAppWeather));

        host.placeWidget();
        // The main app's description is 'Snow showers', so waiting for 'Light snow' waits until
        // the weather API's answer has been drawn over it.
        host.runUntil(() -> host.text(R.id.weather_des).equals("Light snow"));
        print("Placed: the main app's weather came first, then the weather API's answer", host);

        host.view(R.id.iv_refresh).performClick();
        // The spinner check comes right after the click, while the new fetch is still under way.
        host.runUntil(() -> host.view(R.id.progress).getVisibility() == View.VISIBLE);
        print("Refresh tapped: the spinner shows while the widget fetches again", host);
        host.runUntil(() -> host.view(R.id.iv_refresh).getVisibility() == View.VISIBLE);
        System.out.println("Five seconds later the refresh icon is back.");
    }

    private static void print(String title, AndroidHost host) {
        System.out.println(title);
        System.out.println("  " + host.text(R.id.city) + ": " + host.text(R.id.weather_des)
                + ", today " + host.text(R.id.max_min));
        // Each child of the forecast layout is one row holding a weekday text and a temperature
        // text.
        ViewGroup rows = (ViewGroup) host.view(R.id.linearLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.item_week)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.item_temp)).getText());
        }
    }
}
