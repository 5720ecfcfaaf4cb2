package com.brinedor.weather.ipc.service;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherPager;
import com.brinedor.weather.ipc.data.WeatherSetModel;

/** The main app calls the widget back through this. */
interface IWeatherDataListener {
    /** which: 0 the temperature unit changed, 2 the city changed. */
    void onWeatherConfigSettingChanged(in WeatherConfig config, int which);
    void onLoadWeatherPager(in WeatherPager pager);
    void onLoadWeatherData(in WeatherSetModel dataSet);
    void onLoadedData(int type, String data);
    void onRequestError(int code);
}
