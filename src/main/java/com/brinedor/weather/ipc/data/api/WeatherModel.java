/*
 * Holds today's weather for one city, in Celsius and Fahrenheit, as plain fields filled by Gson
 * from the JSON names and read only through getters.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;

/**
 * Today's weather in one city.
 */
public class WeatherModel implements Serializable {
    private String city;
    private String weatherDesc;
    private int weatherIconID;
    private double currentTemp;
    private double currentTempFah;

    public String getCity() {
        return city;
    }

    public String getWeatherDesc() {
        return weatherDesc;
    }

    public int getWeatherIconID() {
        return weatherIconID;
    }

    public double getCurrentTemp() {
        return currentTemp;
    }

    public double getCurrentTempFah() {
        return currentTempFah;
    }
}
