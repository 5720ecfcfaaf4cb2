/*
 * Carries the main app's temperature unit and city across processes as a Parcelable; the widget's
 * App holds the received copy and builds the weather query from its city.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The main app's settings that the widget follows.
 */
public class WeatherConfig implements Parcelable {
    /**
     * 0 Celsius, any other value Fahrenheit.
     */
    private int temperatureUnit;
    /**
     * The city the main app shows.
     */
    private String city;

    public WeatherConfig(int temperatureUnit, String city) {
        this.temperatureUnit = temperatureUnit;
        this.city = city;
    }

    protected WeatherConfig(Parcel in) {
        // Reads in the order writeToParcel writes, int before string; changing one order without
        // the other would mix the fields up.
        this(in.readInt(), in.readString());
    }

    public int getTemperatureUnit() {
        return temperatureUnit;
    }

    public String getCity() {
        return city;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(temperatureUnit);
        dest.writeString(city);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild the config on the receiving
     * side.
     */
    public static final Creator<WeatherConfig> CREATOR = new Creator<WeatherConfig>() {
        @Override
        public WeatherConfig createFromParcel(Parcel in) {
            return new WeatherConfig(in);
        }

        @Override
        public WeatherConfig[] newArray(int size) {
            return new WeatherConfig[size];
        }
    };
}
