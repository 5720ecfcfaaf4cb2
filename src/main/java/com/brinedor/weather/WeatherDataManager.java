/*
 * Fetches the weather set from the weather API and keeps the raw JSON of the last usable answer in
 * a private preferences file. loadWeather wraps one blocking HTTP request in an Observable that
 * runs only at subscription, so the subscriber picks the thread. fetch writes the cache only after
 * the answer parses to a model with today's weather, and getWeatherSetModel parses that cached
 * JSON again on every call.
 */
package com.brinedor.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.R;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import rx.Observable;

/**
 * The widget's own weather source: the weather API at the weather_api_url setting, and the last
 * answer kept in SharedPreferences.
 */
public class WeatherDataManager {
    private static final String TAG = "WeatherDataManager";
    private static final String PREFS_NAME = "weather_cache";
    private static final String KEY_WEATHER_SET = "weather_set";
    private final Context context;

    private WeatherDataManager(Context context) {
        this.context = context;
    }

    /**
     * All state lives in SharedPreferences, so any instance sees the same cache.
     */
    public static WeatherDataManager getInstance(Context context) {
        // The application context is kept so that an activity or service passed in is never held
        // by the manager.
        return new WeatherDataManager(context.getApplicationContext());
    }

    /**
     * Asks the weather API; the answer is cached and emitted. Without params (no city) or on a
     * failed request it completes without emitting, and the cache stays as it was.
     */
    public Observable<WeatherSetModel> loadWeather(String params) {
        if (params == null) {
            return Observable.empty();
        }
        // fromCallable defers the request until subscription; the filter drops the null that fetch
        // returns for an answer without today's weather, and any exception from the connection or
        // parsing becomes an empty completion after logging.
        return Observable.fromCallable(() -> fetch(params))
                .filter(model -> model != null)
                .onErrorResumeNext(error -> {
                    Log.e(TAG, "loadWeather: " + error);
                    return Observable.empty();
                });
    }

    private WeatherSetModel fetch(String params) throws Exception {
        // params is appended as is after '?', so it must already be an encoded query such as
        // city=Oslo.
        URL url = new URL(context.getString(R.string.weather_api_url) + "?" + params);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // getInputStream throws for a failed connection, which reaches onErrorResumeNext in
        // loadWeather; the finally block still disconnects.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            String json = body.toString("UTF-8");
            WeatherSetModel model = new Gson().fromJson(json, WeatherSetModel.class);
            if (model == null || model.getWeatherModel() == null) {
                return null;
            }
            // The received text is cached, not a reserialized model, and only once it proved
            // usable, so an answer without today's weather never replaces a good cache.
            prefs().edit().putString(KEY_WEATHER_SET, json).apply();
            return model;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * @return the last weather loaded, or null before the first load
     */
    public WeatherSetModel getWeatherSetModel() {
        String json = prefs().getString(KEY_WEATHER_SET, null);
        // Each call returns a freshly parsed object, so changes to it do not reach the cache.
        return json == null ? null : new Gson().fromJson(json, WeatherSetModel.class);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
