/*
 * Pairs today's weather with the daily forecast and moves both across processes. Each part goes
 * into the parcel as a Java-serialized object, so the api classes and everything they hold must
 * stay Serializable. There is no public constructor, so instances come from Gson or from CREATOR.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;

/**
 * Today's weather and the daily forecast, as the main app hands them and as the weather API
 * answers (the JSON fields carry these names).
 */
public class WeatherSetModel implements Parcelable {
    private WeatherModel weatherModel;
    private WeatherDailyModel dailyModel;

    protected WeatherSetModel(Parcel in) {
        // The read order, weatherModel then dailyModel, must match writeToParcel; a null written
        // for either part is read back as null.
        weatherModel = (WeatherModel) in.readSerializable();
        dailyModel = (WeatherDailyModel) in.readSerializable();
    }

    public WeatherModel getWeatherModel() {
        return weatherModel;
    }

    public WeatherDailyModel getDailyModel() {
        return dailyModel;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(weatherModel);
        dest.writeSerializable(dailyModel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WeatherSetModel> CREATOR = new Creator<WeatherSetModel>() {
        @Override
        public WeatherSetModel createFromParcel(Parcel in) {
            return new WeatherSetModel(in);
        }

        @Override
        public WeatherSetModel[] newArray(int size) {
            return new WeatherSetModel[size];
        }
    };
}
