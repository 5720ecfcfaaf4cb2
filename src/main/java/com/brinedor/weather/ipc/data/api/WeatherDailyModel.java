/*
 * Holds the daily forecast as a Serializable list so that it can ride inside a parcel of
 * WeatherSetModel; each day carries Celsius and Fahrenheit ranges and an icon id.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;
import java.util.List;

/**
 * The daily forecast, today first.
 */
public class WeatherDailyModel implements Serializable {
    private List<WeatherDailyInfo> weathers;

    public List<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    public static class WeatherDailyInfo implements Serializable {
        /**
         * The day, in seconds since the epoch.
         */
        private long dt;
        private double tempMax;
        private double tempMin;
        /**
         * Filled only when the JSON carries these names; otherwise Gson leaves them at 0.
         */
        private double tempMaxFah;
        private double tempMinFah;
        private int weatherIconID;

        public long getDt() {
            return dt;
        }

        public double getTempMax() {
            return tempMax;
        }

        public double getTempMin() {
            return tempMin;
        }

        public double getTempMaxFah() {
            return tempMaxFah;
        }

        public double getTempMinFah() {
            return tempMinFah;
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }
    }
}
