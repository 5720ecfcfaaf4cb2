/*
 * Keeps, for the life of the widget's process, the config received from the main app and a Binder
 * token that names this process to the main app's service. getInstance gives other code the single
 * Application object once onCreate has run.
 */
package com.brinedor.weather.widget;

import android.app.Application;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import com.brinedor.weather.ipc.data.WeatherConfig;

/**
 * The widget's process: holds what the main app's service handed over while the process lives.
 */
public class App extends Application {
    /**
     * Null until Android calls onCreate, so static callers such as NetworkHelper need the process
     * to be started first.
     */
    private static App instance;
    private WeatherConfig weatherConfig;
    private int supportMiniVersion;
    /**
     * The token by which the main app's service knows this widget; one per process.
     */
    private final IBinder clientToken = new Binder();

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public WeatherConfig getWeatherConfig() {
        return weatherConfig;
    }

    public void setWeatherConfig(WeatherConfig weatherConfig) {
        this.weatherConfig = weatherConfig;
    }

    public void setSupportMiniVersion(int supportMiniVersion) {
        this.supportMiniVersion = supportMiniVersion;
    }

    public IBinder getClientToken() {
        return clientToken;
    }

    /**
     * The weather API's query for the held config's city; null while no config is held.
     */
    public String getWeatherParams() {
        if (weatherConfig == null || weatherConfig.getCity() == null) {
            return null;
        }
        // Uri.encode escapes the city for the query, so a config city of New York gives
        // city=New%20York.
        return "city=" + Uri.encode(weatherConfig.getCity());
    }
}
