/*
 * Keeps a long-running started service bound to a weather provider service in another package and
 * relays that provider's weather data to widgets as broadcasts. onCreate puts the service in the
 * foreground, binds the remote service and registers a screen on/off receiver. Once connected, the
 * config and minimum version are copied into App, the client joins with its token, registers a
 * listener and asks for data. Binder callbacks are re-posted to WeatherHandler, so config changes
 * and data broadcasts run on the service's looper. Intents reaching onStartCommand are dispatched
 * by action, and onDestroy releases the listener, the binding, the receiver and the Rx
 * subscriptions.
 */
package com.brinedor.weather.widget.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherPager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.service.IWeatherDataListener;
import com.brinedor.weather.ipc.service.IWeatherProviderService;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.NetworkHelper;
import com.brinedor.weather.widget.util.AnalyticsLogger;
import com.brinedor.weather.widget.util.AppInstallHelper;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;
import com.brinedor.weather.com.brinedor.rxkit.RxHelper;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class WeatherClientService extends Service {
    /**
     * Every action handled in handleAction is ACTION_BASE plus a suffix, and the switch compares
     * whole strings, so a sender must build exactly the same concatenation.
     */
    public static final String ACTION_BASE = "com.brinedor.weather.widget.mountain";
    public static final String ACTION_REQUEST_WEATHER_DATA = ACTION_BASE + "service.REQUEST_WEATHER_DAT";
    public static final String ACTION_BIND_REMOTE_SERVICE = ACTION_BASE + "service.BIND_REMOTE_SERVICE";
    private static final String TAG = "WeatherClientService";
    /**
     * Message codes run 0 to 3 by chaining; they only need to be distinct within WeatherHandler's
     * switch.
     */
    private static final int MSG_LOAD_DATA = 0;
    private static final int MSG_CONFIG_CHANGED = MSG_LOAD_DATA + 1;
    private static final int MSG_REQUEST_ERROR = MSG_CONFIG_CHANGED + 1;
    private static final int MSG_LOAD_PAGER = MSG_REQUEST_ERROR + 1;
    /**
     * Used only by the startForeground call taken below JELLY_BEAN_MR2.
     */
    private static final int NOTIFICATION_ID = 2;
    /**
     * Null until onServiceConnected and reset to null on disconnect; isConnected needs it non-null
     * as well as bound.
     */
    private IWeatherProviderService remoteService;
    /**
     * Set as soon as bindService is called, before any connection arrives, so bindIfNeeded skips a
     * second bind while one is pending.
     */
    private boolean bound = false;
    private boolean foregroundStarted = false;
    /**
     * Identifies this client in join, requestData, unregister and leave calls; read from App in
     * onCreate, so it is still null before then.
     */
    private IBinder clientToken;
    /**
     * Looper.myLooper() is read during construction, which Android runs on the main thread, so
     * every message below is handled there.
     */
    private WeatherHandler handler = new WeatherHandler(Looper.myLooper());
    /**
     * Last non-null data set broadcast; a config change with which 0 rebroadcasts it instead of
     * asking the remote again.
     */
    private WeatherSetModel cachedWeatherData;
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Callbacks arrive on binder threads, so they only post messages and leave the real work to
     * WeatherHandler.
     */
    private IWeatherDataListener dataListener = new IWeatherDataListener.Stub() {
        @Override
        public void onWeatherConfigSettingChanged(WeatherConfig config, int which) throws RemoteException {
            // which travels in arg1 and config in obj; handleConfigChange acts only when which is
            // 0 or 2.
            handler.obtainMessage(MSG_CONFIG_CHANGED, which, 0, config).sendToTarget();
        }

        @Override
        public void onLoadWeatherPager(final WeatherPager weatherPager) throws RemoteException {
            Log.e(TAG, "onLoadWeatherPager: " + weatherPager);
        }

        @Override
        public void onLoadWeatherData(WeatherSetModel weatherDataSet) throws RemoteException {
            Log.e(TAG, "onLoadWeatherData: ");
            handler.obtainMessage(MSG_LOAD_DATA, 0, 0, weatherDataSet).sendToTarget();
        }

        @Override
        public void onLoadedData(int dataType, String data) throws RemoteException {

        }

        @Override
        public void onRequestError(int errorCode) throws RemoteException {
            Log.e(TAG, "onRequestError: " + errorCode);
            // The error code is carried in arg1 with no object.
            handler.obtainMessage(MSG_REQUEST_ERROR, errorCode, 0).sendToTarget();
        }
    };
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(TAG, "onServiceConnected: ");
            remoteService = IWeatherProviderService.Stub.asInterface(service);
            // Config and minimum version are stored in App before the listener is registered and
            // data requested, so data handling sees the new config. If any call throws, the later
            // steps are skipped while remoteService stays set.
            try {
                WeatherConfig weatherConfig = remoteService.requestWeatherConfig();
                App.getInstance().setWeatherConfig(weatherConfig);
                int supportVersion = remoteService.getSupportMiniVersion();
                App.getInstance().setSupportMiniVersion(supportVersion);
                registerListener();
                remoteService.requestData(clientToken);
            } catch (RemoteException e) {
                Log.e(TAG, "onServiceConnected: error:" + e.getMessage());

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "onServiceDisconnected: ");
            if (remoteService != null) {
                // The remote may already be dead here, in which case leave throws and only the
                // trace is printed.
                try {
                    remoteService.leave(clientToken);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            remoteService = null;
            bound = false;
            // Rebinds only while the external package is installed and the network is available.
            if (shouldBind()) {
                bindRemoteService();
            }
        }
    };

    /**
     * Starting the service can throw, for example IllegalStateException when the app may not start
     * services from the background; the exception is printed and the request is lost.
     */
    public static void startWithAction(Context context, String action) {
        try {
            Intent intent = new Intent(context, WeatherClientService.class);
            intent.setAction(action);
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void start(Context context) {
        try {
            Intent intent = new Intent(context, WeatherClientService.class);
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stop(Context context) {
        try {
            Intent intent = new Intent(context, WeatherClientService.class);
            context.stopService(intent);
        } catch (Exception e) {

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before binding, because onServiceConnected passes it to requestData.
        clientToken = App.getInstance().getClientToken();
        // From JELLY_BEAN_MR2 on, the foreground notification is left to ForegroundService;
        // earlier versions call startForeground with a bare Notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForegroundCompat();
        } else {
            startForeground(NOTIFICATION_ID, new Notification());
        }
        bindRemoteService();
        registerScreenReceiver();
    }

    /**
     * A null set is ignored and leaves the cache untouched. Receivers must match this action and
     * read the set from the "INTENT_KEY_DATA" extra.
     */
    private void broadCastWeatherData(WeatherSetModel weatherDataSet) {
        if (weatherDataSet != null) {
            cachedWeatherData = weatherDataSet;
            Intent intent = new Intent();
            intent.setAction("com.brinedor.weather.widget.mountain.ACTION_UPDATE_WEATHER");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("INTENT_KEY_DATA", weatherDataSet);
            sendBroadcast(intent);
        }
    }

    private void onPagerLoaded(WeatherPager weatherPager) {
    }

    private void onRequestError(int code) {
    }

    /**
     * For which 0, the config is stored and data is either requested from the remote (nothing
     * cached) or the cached set is rebroadcast. For which 2, the config is stored, data is
     * requested or a bind is attempted, and a local load also starts. Any other value does
     * nothing.
     */
    private void handleConfigChange(WeatherConfig config, int which) throws RemoteException {
        switch (which) {
            case 0:
                App.getInstance().setWeatherConfig(config);
                if (cachedWeatherData == null) {
                    remoteService.requestData(clientToken);
                } else {
                    broadCastWeatherData(cachedWeatherData);
                }
                break;
            case 2:
                App.getInstance().setWeatherConfig(config);
                if (isConnected()) {
                    requestWeatherData();
                } else if (shouldBind()) {
                    bindRemoteService();
                }
                subscribeWeatherData();
                break;
        }
    }

    private void registerScreenReceiver() {
        // The null check makes registration happen once per instance, so onDestroy has a single
        // registration to undo.
        if (screenReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            screenReceiver = new ScreenListenerReceiver();
            registerReceiver(screenReceiver, filter);
        }
    }

    /**
     * Stays null if onCreate never reached registration; the unregister in onDestroy sits inside a
     * try for that reason.
     */
    private BroadcastReceiver screenReceiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts a sticky service after its process was
        // killed; start(this) then delivers a fresh start with no action.
        if (intent == null) {
            start(this);
            return super.onStartCommand(intent, 1, startId);
        }
        // A RemoteException from a remote call is swallowed so onStartCommand still returns its
        // normal result.
        try {
            handleAction(intent);
        } catch (RemoteException e) {

        }
        return super.onStartCommand(intent, 1, startId);
    }

    private void handleAction(Intent intent) throws RemoteException {
        String action = intent.getAction();
        if (action == null) {
            // Intents from start(), which set no action, end here.
            return;
        }
        switch (action) {
            case ACTION_REQUEST_WEATHER_DATA:
                if (AppInstallHelper.isMainAppInstalled(this)) {
                    AnalyticsLogger.logEvent("请求数据", "请求源", "天气主app");
                } else {
                    AnalyticsLogger.logEvent("请求数据", "请求源", "独立数据");
                }
                // The remote is asked for data when connected, otherwise a bind is tried; in both
                // cases a local load through subscribeWeatherData also runs.
                if (isConnected()) {
                    requestWeatherData();
                } else if (shouldBind()) {
                    bindIfNeeded();
                }
                subscribeWeatherData();
                break;
            case ACTION_BASE + ".CLICK_REFRESH":
                // The click arrives as a service intent and is re-sent as a broadcast with the
                // same action for receivers to handle.
                sendBroadcast(new Intent(ACTION_BASE + ".CLICK_REFRESH"));
                break;
            case ACTION_BASE + ".CLICK_SETTING":
                // The settings screen is opened only when the external package is installed,
                // through an explicit component in that package.
                if (AppInstallHelper.isPackageInstalled(this, "com.brinedor.temperature.weather")) {
                    AnalyticsLogger.logEvent("点击设置按钮");
                    try {
                        Intent settingIntent = new Intent();
                        settingIntent.setAction("com.brinedor.weather.view.acitivity.OtherSettingActivity");
                        settingIntent.setComponent(new ComponentName("com.brinedor.temperature.weather",
                                "com.brinedor.weather.view.acitivity.OtherSettingActivity"));
                        settingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(settingIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A click is also used as a chance to restore a lost binding.
                    if (!isConnected()) {
                        if (shouldBind()) {
                            bindRemoteService();
                        }
                    }
                }
                break;
            case ACTION_BASE + ".CLICK_WIDGET":
                if (AppInstallHelper.isPackageInstalled(this, "com.brinedor.temperature.weather")) {
                    AnalyticsLogger.logEvent("点击widget进入主天气app");
                    try {
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.brinedor.temperature.weather");
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(launchIntent);
                        if (!isConnected()) {
                            if (shouldBind()) {
                                bindRemoteService();
                            }
                        }
                    } catch (Exception e) {
                    }
                } else {
                    AnalyticsLogger.logEvent("点击widget跳到googleplay");
                    AnalyticsLogger.logEvent("跳到googleplay");
                    // When the package is missing, a market page for it is opened with a referrer
                    // parameter.
                    AppInstallHelper.openMarket(this,
                            "market://details?id=com.brinedor.temperature.weather&referrer=utm_source%3DPlugin_mountain_w");
                }
                break;
            case ACTION_BASE + ".CLICK_SKIN":
                AnalyticsLogger.logEvent("打开更换背景页面");
                Intent intentWallpaper = new Intent();
                // Opens an activity inside this package through an explicit component.
                intentWallpaper.setAction(getPackageName());
                intentWallpaper.setComponent(new ComponentName(getPackageName(),
                        "com.brinedor.weather.widget.activity.HomeScreenActivity"));
                intentWallpaper.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentWallpaper);
                break;
            case ACTION_BASE + ".receiver.action.widget.PERIODIC_ALARM":
                sendBroadcast(new Intent(ACTION_BASE + ".receiver.action.widget.PERIODIC_ALARM"));
                break;
            case ACTION_BIND_REMOTE_SERVICE:
                bindIfNeeded();
                break;
        }
    }

    /**
     * If the proxy exists but bound is false, nothing is requested. If the proxy is missing, a
     * one-shot Handler on the calling thread runs handleDelayedRequest 3000 ms later.
     */
    private void requestWeatherData() {
        try {
            if (remoteService != null) {
                if (isConnected()) {
                    remoteService.requestData(clientToken);
                }
            } else {
                // Remote service not available yet: retry after a delay
                new Handler(this::handleDelayedRequest).sendEmptyMessageDelayed(0, 3000L);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false, so Handler falls through to its own handleMessage, which does nothing for a
     * plain Handler. After the delay it requests data if connected, otherwise it binds without
     * checking shouldBind.
     */
    private boolean handleDelayedRequest(Message msg) {
        try {
            if (isConnected()) {
                if (remoteService != null) {
                    remoteService.requestData(clientToken);
                }
            } else {
                bindRemoteService();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Loads data through WeatherDataManager with App's params, applies RxHelper's schedulers and
     * feeds each result to broadCastWeatherData; the subscription is kept for onDestroy.
     */
    private void subscribeWeatherData() {
        addSubscription(WeatherDataManager.getInstance(this).loadWeather(App.getInstance().getWeatherParams())
                .compose(RxHelper.applySchedulers())
                .subscribe(this::broadCastWeatherData));
    }

    /**
     * The service is only started, never bound by clients, so there is no binder to return.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Hands this instance to ForegroundService through a static setter before starting it; a
     * failure is printed and the service keeps running.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void startForegroundCompat() {
        try {
            ForegroundService.setClientService(this);
            startService(new Intent(this, ForegroundService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses an explicit class in the external package, with the AIDL interface name as the action.
     * bound is set after the call so later calls can tell a binding was requested.
     */
    private void bindRemoteService() {
        Log.d(TAG, "bindService: ");
        Intent service = new Intent(IWeatherProviderService.class.getName());
        service.setClassName("com.brinedor.temperature.weather",
                "com.brinedor.weather.appwidget.WeatherRemoteService");
        bindService(service, serviceConnection, BIND_AUTO_CREATE);
        bound = true;
    }

    /**
     * unbindService throws IllegalArgumentException for a connection that is not bound, hence the
     * guard.
     */
    private void unbindRemoteService() {
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    /**
     * Binds only when no binding was requested, no proxy is held and shouldBind passes; with bound
     * true and the connection still pending, nothing happens.
     */
    public void bindIfNeeded() {
        boolean bindServiceByState = !bound && remoteService == null;
        if (bindServiceByState && shouldBind()) {
            try {
                bindRemoteService();
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is removed and the token left while the binder is still held, before
        // unbinding. A dead remote skips only its own steps.
        try {
            if (remoteService != null) {
                remoteService.unregisterWeatherDataListener(clientToken, dataListener);
                remoteService.leave(clientToken);
            }
        } catch (Exception e) {
        }
        try {
            unbindRemoteService();
            unregisterReceiver(screenReceiver);
            subscriptions.unsubscribe();
        } catch (Exception e) {
        }
    }

    private boolean shouldBind() {
        return AppInstallHelper.isMainAppInstalled(this) && NetworkHelper.isNetworkAvailable();
    }

    /**
     * join runs before the listener is registered; the caller must have set remoteService first.
     */
    private void registerListener() throws RemoteException {
        remoteService.join(clientToken, getPackageName(), 0);
        remoteService.registerWeatherDataListener(clientToken, dataListener);
    }

    /**
     * bound alone means a bind was requested; a live proxy is also needed before remote calls are
     * made.
     */
    protected boolean isConnected() {
        return bound && remoteService != null;
    }

    protected void addSubscription(Subscription subscription) {
        subscriptions.add(subscription);
    }

    /**
     * Casts msg.obj by message code, so each sender must pair a code with the matching object
     * type.
     */
    private final class WeatherHandler extends Handler {
        public WeatherHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONFIG_CHANGED:
                    try {
                        // The RemoteException comes from the requestData call inside
                        // handleConfigChange.
                        handleConfigChange((WeatherConfig)msg.obj, msg.arg1);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_LOAD_DATA:
                    broadCastWeatherData((WeatherSetModel)msg.obj);
                    break;
                case MSG_LOAD_PAGER:
                    onPagerLoaded((WeatherPager)msg.obj);
                    break;
                case MSG_REQUEST_ERROR:
                    onRequestError(msg.arg1);
                    break;
            }
        }
    }
}
