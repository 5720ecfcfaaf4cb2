package com.brinedor.weather.stubs;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.RemoteException;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.service.IWeatherDataListener;
import com.brinedor.weather.ipc.service.IWeatherProviderService;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the main weather app's remote service (a host program outside this project):
 * serves the config and the weather that its caller gives it to the clients that join.
 */
public class WeatherRemoteService extends IWeatherProviderService.Stub {
    public static final ComponentName COMPONENT = new ComponentName("com.brinedor.temperature.weather",
            "com.brinedor.weather.appwidget.WeatherRemoteService");
    /**
     * Each joined client's package, by token.
     */
    public final Map<IBinder, String> clients = new HashMap<>();
    public final Map<IBinder, IWeatherDataListener> listeners = new HashMap<>();
    private WeatherConfig config;
    private final WeatherSetModel weather;

    public WeatherRemoteService(WeatherConfig config, WeatherSetModel weather) {
        this.config = config;
        this.weather = weather;
    }

    /**
     * The user changes a setting in the main app: every listener is told.
     */
    public void changeConfig(WeatherConfig config, int which) throws RemoteException {
        this.config = config;
        for (IWeatherDataListener listener : listeners.values()) {
            listener.onWeatherConfigSettingChanged(config, which);
        }
    }

    @Override
    public WeatherConfig requestWeatherConfig() {
        return config;
    }

    @Override
    public int getSupportMiniVersion() {
        return 1;
    }

    @Override
    public void join(IBinder token, String packageName, int version) {
        clients.put(token, packageName);
    }

    @Override
    public void leave(IBinder token) {
        clients.remove(token);
    }

    @Override
    public void registerWeatherDataListener(IBinder token, IWeatherDataListener listener) {
        listeners.put(token, listener);
    }

    @Override
    public void unregisterWeatherDataListener(IBinder token, IWeatherDataListener listener) {
        listeners.remove(token, listener);
    }

    @Override
    public void requestData(IBinder token) throws RemoteException {
        IWeatherDataListener listener = listeners.get(token);
        if (listener != null) {
            // Through this local Stub the listener runs on the caller's own thread, whereas calls
            // to a service in another process arrive on its binder threads.
            listener.onLoadWeatherData(weather);
        }
    }
}
