/*
 * Draws the home-screen weather widget and wires its taps. updateWidget renders current
 * conditions, a max/min line for today and up to four daily rows from a WeatherSetModel. The bind
 * methods and updateBackground each push their own partial updates for tap targets and the
 * background image. Broadcasts from the receivers in this package (new data, skin and refresh
 * taps, main app installed or removed) reach onReceive, which picks what runs. The lifecycle
 * callbacks start the periodic refresh when the widget is placed or updated, and stop the service
 * and alarm when the last instance is removed.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.AnalyticsLogger;
import com.brinedor.weather.widget.util.BitmapUtil;
import com.brinedor.weather.widget.util.AppInstallHelper;
import com.brinedor.weather.widget.util.ThemeUtil;
import com.brinedor.weather.widget.util.PrefsUtil;
import com.brinedor.weather.widget.util.DateUtil;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every update pushes through a ComponentName or its widget ids, so all placed instances of this
 * widget get the same views.
 */
@SuppressWarnings("deprecation")
public class WidgetProvider extends AppWidgetProvider {
    /**
     * 桌面Widget类
     */
    private String backgroundPath;
    /**
     * Set once updateWidget receives a model that has current weather; while it is false, onUpdate
     * draws the cached model from WeatherDataManager.
     */
    private boolean weatherLoaded = false;

    /**
     * 发送事件广播
     *
     * @param action 广播的事件action
     */
    public static void sendBroadcast(Context context, String action) {
        // The intent carries only an action, with no component or package, so it goes to whatever
        // receivers are registered for that action; a failure to send is printed and ignored.
        try {
            context.sendBroadcast(new Intent(action));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onReceive(Context context, Intent intent) {
        // super handles the standard widget broadcasts and calls onUpdate, onEnabled, onDeleted or
        // onDisabled; the switch then handles this app's own actions and leaves any other action
        // untouched.
        super.onReceive(context, intent);
        switch (intent.getAction()) {
            case "com.brinedor.weather.widget.mountain.ACTION_UPDATE_WEATHER":
                // A missing extra gives null, which updateWidget ignores. The -1 id makes no
                // difference, since updateWidget pushes to every instance.
                WeatherSetModel weatherSetModel = intent.getParcelableExtra("INTENT_KEY_DATA");
                updateWidget(context, -1, weatherSetModel);
                break;
            case "com.brinedor.weather.widget.mountain.CLICK_SKIN":
                updateBackground(context);
                break;
            case "com.brinedor.weather.widget.mountain.CLICK_REFRESH":
                // 刷新天气数据
                AnalyticsLogger.logEvent("点击刷新按钮");
                refreshWidget(context);
                break;
            case "com.brinedor.weather.widget.mountain.INSTALLED_MAINAPP":
                AnalyticsLogger.logEvent("激活天气主app");
                // With the main app present, the corner icon switches to settings and the widget
                // body switches to the main-app action.
                bindSettingClick(context);
                bindMainAppClick(context);
                break;
            case "com.brinedor.weather.widget.mountain.REMOVE_MAINAPP":
                AnalyticsLogger.logEvent("移除主天气app");
                // With the main app gone, the corner icon shows the logo again and the body goes
                // back to the store action.
                bindLogoClick(context);
                bindStoreClick(context);
                break;
        }
    }

    private void updateBackground(Context context) {
        backgroundPath = PrefsUtil.getString(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);
        // A null or empty path leaves the current background as it is.
        if (backgroundPath == null || backgroundPath.equals("")) {
            return;
        }
        RemoteViews mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        // Each call reloads the file and rescales it through BitmapUtil; no bitmap is kept between
        // calls.
        mRemoteViews.setImageViewBitmap(R.id.widget_background, BitmapUtil.scaleBitmap(BitmapUtil.loadBitmap(backgroundPath), 2));
        ComponentName provider = new ComponentName(context, WidgetProvider.class);
        // A partial update adds the background image to what the widget holds.
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(
                AppWidgetManager.getInstance(context).getAppWidgetIds(provider), mRemoteViews);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The alarm is rescheduled on every update broadcast, and each call also requests data at
        // once when the network is up.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // 启动定时任务
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
        // Until some data has been drawn, the model held by WeatherDataManager is drawn at once; a
        // null model leaves the widget untouched.
        if (!weatherLoaded) {
            WeatherSetModel weatherSetModel = WeatherDataManager.getInstance(context).getWeatherSetModel();
            if (weatherSetModel != null) {
                updateWidget(context, 0, weatherSetModel);
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Runs when the first instance is placed; the alarm starts here, along with an immediate
        // fetch when the network is up.
        AnalyticsLogger.logEvent("添加桌面小部件");
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

    }

    @Override
    public void onDisabled(Context context) {

        AnalyticsLogger.logEvent("移除桌面小部件");

        // Runs when the last instance is removed: the service is stopped and the alarm cancelled,
        // so no refresh keeps running for a widget that no longer exists.
        WeatherClientService.stop(context);

        // 取消定时任务
        PeriodicRefreshReceiver.cancelPeriodicRefresh(context);
        super.onDisabled(context);
    }

    /**
     * 刷新Widget
     *
     * @param context 上下文
     */
    private void refreshWidget(final Context context) {

        RemoteViews mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        ComponentName provider = new ComponentName(context, WidgetProvider.class);

        // A spinner replaces the refresh icon; this reaches the widget with the partial update at
        // the end, and the timer task swaps it back later.
        mRemoteViews.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        mRemoteViews.setViewVisibility(R.id.progress, View.VISIBLE);
        // Asks for new data at once and restarts the half-hour alarm. With no network this does
        // nothing, but the spinner still shows for five seconds.
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);

        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {

                // A fresh RemoteViews is built because the outer one was sent about five seconds
                // earlier; only the two visibility changes go out.
                RemoteViews mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                ComponentName provider = new ComponentName(context, WidgetProvider.class);

                mRemoteViews.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                mRemoteViews.setViewVisibility(R.id.progress, View.GONE);
                AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(
                        AppWidgetManager.getInstance(context).getAppWidgetIds(provider), mRemoteViews);
                timer.cancel();
            }
        };
        // Restores the icon after 5000 ms on the Timer's own thread, whether or not new data
        // arrived; each call starts a new Timer, whose thread ends after its one task.
        timer.schedule(task, 5000);

        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(
                AppWidgetManager.getInstance(context).getAppWidgetIds(provider), mRemoteViews);
    }

    /**
     * 更新Widget界面
     *
     * @param context     上下文
     * @param appWidgetId 当前Widget id
     * @param dataSet     天气数据
     */
    public void updateWidget(Context context, int appWidgetId, WeatherSetModel dataSet) {
        // Missing data or missing current weather leaves the widget as it is.
        if (dataSet == null) return;
        WeatherModel todayWeather = dataSet.getWeatherModel();
        if (todayWeather == null) return;
        // This is set before the config check, so onUpdate stops using the cache even when a
        // missing config means nothing gets drawn.
        weatherLoaded = true;
        WeatherConfig mWeatherConfig = App.getInstance().getWeatherConfig();
        if (mWeatherConfig == null) {
            return;
        }
        ComponentName provider = new ComponentName(context, WidgetProvider.class);
        RemoteViews mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        // The bare layout replaces all that the widget held; every push after it adds to that.
        AppWidgetManager.getInstance(context).updateAppWidget(provider, mRemoteViews);
        // These visibility changes, and the texts that follow, reach the widget with the partial
        // update at the end, not with the bare-layout update above.
        mRemoteViews.setViewVisibility(R.id.icon_weather, View.VISIBLE);
        mRemoteViews.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
        mRemoteViews.setViewVisibility(R.id.loading_error, View.GONE);

        // 设置城市名
        mRemoteViews.setTextViewText(R.id.city, todayWeather.getCity());
        // 设置天气描述
        mRemoteViews.setTextViewText(R.id.weather_des, todayWeather.getWeatherDesc());
        // 设置背景
        updateBackground(context);

        // 设置天气温度字体大小及样式
        int tempTextSize = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);

        // 天气描述图标

        int weatherIconRes = getWeatherIconRes(todayWeather.getWeatherIconID());
        mRemoteViews.setImageViewResource(R.id.icon_weather, weatherIconRes);

        // 设置天气温度描述
        if (mWeatherConfig.getTemperatureUnit() == 0) {
            // The temperature is drawn into a white bitmap using ThemeUtil's typeface at the
            // widget_sp size. A unit of 0 uses getCurrentTemp and any other value uses the
            // Fahrenheit getter. The int cast truncates toward zero, so 21.7 shows as "21°" and
            // -3.6 as "-3°".
            Bitmap bitmapTemperature = BitmapUtil.createTextBitmap(context, String.format(Locale.ENGLISH, "%d°",
                    (int) todayWeather.getCurrentTemp()), ThemeUtil.getTypeface(), tempTextSize, Color.WHITE);
            mRemoteViews.setImageViewBitmap(R.id.temp, bitmapTemperature);
        } else {
            Bitmap bitmapTemperature = BitmapUtil.createTextBitmap(context, String.format(Locale.ENGLISH, "%d°",
                    (int) todayWeather.getCurrentTempFah()), ThemeUtil.getTypeface(), tempTextSize, Color.WHITE);
            mRemoteViews.setImageViewBitmap(R.id.temp, bitmapTemperature);
        }

        // 捆绑事件
        bindClickHandlers(context, mRemoteViews);
        // bindClickHandlers pushes the logo or settings icon and the body tap on its own, right
        // away. It puts the skin and refresh taps on mRemoteViews, which go out with the push
        // below.
        WeatherDailyModel dailyModel = dataSet.getDailyModel();

        // Without daily data the current weather is pushed alone, with no rows.
        if (dailyModel == null || dailyModel.getWeathers() == null) {
            AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(
                    AppWidgetManager.getInstance(context).getAppWidgetIds(provider), mRemoteViews);
            return;
        }

        List<WeatherDailyModel.WeatherDailyInfo> dailyInfoList;
        // At most five days are used: for example, seven entries give indices 0 to 4. Day 0 fills
        // the max/min line and days 1 to 4 each add a row, so no more than four rows appear.
        if (dailyModel.getWeathers().size() > 5) {
            dailyInfoList = dailyModel.getWeathers().subList(0, 5);
        } else {
            dailyInfoList = dailyModel.getWeathers();
        }

        // 设置最低、最高温度
        mRemoteViews.removeAllViews(R.id.linearLayout);
        // The removeAllViews above runs first, so each update replaces the rows rather than
        // appending to the ones from the previous update.
        for (int i = 0; i < dailyInfoList.size(); i++) {
            WeatherDailyModel.WeatherDailyInfo weatherDailyData = dailyInfoList.get(i);
            if (i == 0) {
                // 设置当天最高、最低温度
                if (mWeatherConfig.getTemperatureUnit() == 0) {
                    // The unit rule matches the current temperature: 0 picks the plain getters and
                    // any other value the Fahrenheit ones. A max of 25.9 and a min of 14.2 show as
                    // "25°/14°".
                    mRemoteViews.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°",
                            (int) weatherDailyData.getTempMax(), (int) weatherDailyData.getTempMin()));
                } else {
                    mRemoteViews.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°",
                            (int) weatherDailyData.getTempMaxFah(), (int) weatherDailyData.getTempMinFah()));
                }
            } else {
                // Each later day inflates its own item layout with its max/min text, a weekday
                // formatted from the day's dt and an icon, then is appended to linearLayout.
                RemoteViews mWeekRemoteViews = new RemoteViews(context.getPackageName(), R.layout.item);

                if (mWeatherConfig.getTemperatureUnit() == 0) {
                    mWeekRemoteViews.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°",
                            (int) weatherDailyData.getTempMax(), (int) weatherDailyData.getTempMin()));
                } else {
                    mWeekRemoteViews.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°",
                            (int) weatherDailyData.getTempMaxFah(), (int) weatherDailyData.getTempMinFah()));
                }
                mWeekRemoteViews.setTextViewText(R.id.item_week, DateUtil.formatWeekDay(weatherDailyData.getDt()));
                weatherIconRes = getWeatherIconRes(weatherDailyData.getWeatherIconID());
                mWeekRemoteViews.setImageViewResource(R.id.item_weather, weatherIconRes);
                mRemoteViews.addView(R.id.linearLayout, mWeekRemoteViews);
            }
        }
        // A single partial update sends all of the above; because it is partial, it keeps the tap
        // targets and background already pushed by the helper calls.
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(
                AppWidgetManager.getInstance(context).getAppWidgetIds(provider), mRemoteViews);
    }

    /**
     * 根据天气状态码获取对应天气图标
     *
     * @param weatherIconID 图标id
     * @return id
     */
    public int getWeatherIconRes(int weatherIconID) {
        // Unknown codes, including 0 and anything above 19, keep the clear icon. Several codes
        // share an icon: 6 and 7 give brokenclouds, 8 and 9 give fog, 11 to 14 and 19 give rain,
        // 15, 17 and 18 give snow, and only 16 gives tstorms.
        int cardIcon = R.mipmap.clear;
        switch (weatherIconID) {
            case 1:
                cardIcon = R.mipmap.nt_clear;
                break;
            case 2:
                cardIcon = R.mipmap.fewclouds;
                break;
            case 3:
                cardIcon = R.mipmap.nt_fewclouds;
                break;
            case 4:
                cardIcon = R.mipmap.scatteredclouds;
                break;
            case 5:
                cardIcon = R.mipmap.nt_scatteredclouds;
                break;
            case 6:
                cardIcon = R.mipmap.brokenclouds;
                break;
            case 7:
                cardIcon = R.mipmap.brokenclouds;
                break;
            case 8:
                cardIcon = R.mipmap.fog;
                break;
            case 9:
                cardIcon = R.mipmap.fog;
                break;
            case 10:
                cardIcon = R.mipmap.hazy;
                break;
            case 11:
                cardIcon = R.mipmap.rain;
                break;
            case 12:
                cardIcon = R.mipmap.rain;
                break;
            case 13:
                cardIcon = R.mipmap.rain;
                break;
            case 14:
                cardIcon = R.mipmap.rain;
                break;
            case 15:
                cardIcon = R.mipmap.snow;
                break;
            case 16:
                cardIcon = R.mipmap.tstorms;
                break;
            case 17:
                cardIcon = R.mipmap.snow;
                break;
            case 18:
                cardIcon = R.mipmap.snow;
                break;
            case 19:
                cardIcon = R.mipmap.rain;
                break;
            default:
                break;
        }
        return cardIcon;
    }

    public void launchMainApp(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // getLaunchIntentForPackage returns null when the package is absent or has no launch
            // activity; addFlags then throws, and the catch prints the exception.
            Intent launchIntent = pm.getLaunchIntentForPackage("com.brinedor.temperature.weather");
            // NEW_TASK is required to start an activity from a non-activity context. CLEAR_TOP
            // together with SINGLE_TOP reuses a running instance and clears the activities above
            // it instead of stacking a new one.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(launchIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void bindLogoClick(Context context) {
        RemoteViews mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        // The corner icon becomes the logo, and tapping it sends CLICK_WIDGET to
        // WeatherClientService; bindClickHandlers chooses this binding when the main app is not
        // installed.
        mRemoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);
        try {
            mRemoteViews.setOnClickPendingIntent(R.id.iv_setting,
                    PendingIntent.getService(context, 0,
                            new Intent(context, WeatherClientService.class)
                                    .setAction("com.brinedor.weather.widget.mountain.CLICK_WIDGET"),
                            PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName provider = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(
                AppWidgetManager.getInstance(context).getAppWidgetIds(provider), mRemoteViews);
    }

    public void bindSettingClick(Context context) {
        RemoteViews mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        // This binds the same view as bindLogoClick, now with the settings icon and CLICK_SETTING.
        // Request code 0 is shared, but the different actions keep the two PendingIntents apart.
        mRemoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);
        mRemoteViews.setOnClickPendingIntent(R.id.iv_setting,
                PendingIntent.getService(context, 0,
                        new Intent(context, WeatherClientService.class)
                                .setAction("com.brinedor.weather.widget.mountain.CLICK_SETTING"),
                        PendingIntent.FLAG_UPDATE_CURRENT));

        ComponentName provider = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(
                AppWidgetManager.getInstance(context).getAppWidgetIds(provider), mRemoteViews);
        // The event is logged each time this binding is pushed, which includes every updateWidget
        // while the main app is installed.
        AnalyticsLogger.logEvent("点击设置按钮");
    }

    public void bindStoreClick(Context context) {
        AnalyticsLogger.logEvent("点击widget跳到googleplay");
        RemoteViews mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        try {
            // The widget body sends CLICK_WIDGET, the same action bindMainAppClick sets, so the
            // service that receives it decides what a tap does.
            mRemoteViews.setOnClickPendingIntent(R.id.relativeLayout,
                    PendingIntent.getService(context, 0,
                            new Intent(context, WeatherClientService.class)
                                    .setAction("com.brinedor.weather.widget.mountain.CLICK_WIDGET"),
                            PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName provider = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(
                AppWidgetManager.getInstance(context).getAppWidgetIds(provider), mRemoteViews);
    }

    public void bindMainAppClick(Context context) {
        AnalyticsLogger.logEvent("点击widget进入主天气app");
        RemoteViews mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        mRemoteViews.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class)
                        .setAction("com.brinedor.weather.widget.mountain.CLICK_WIDGET"),
                PendingIntent.FLAG_UPDATE_CURRENT));
        ComponentName provider = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(
                AppWidgetManager.getInstance(context).getAppWidgetIds(provider), mRemoteViews);
    }

    private void bindClickHandlers(Context context, RemoteViews mRemoteViews) {
        // The install check runs twice, once for each pair of bindings. Each bind call pushes its
        // own partial update right away instead of using mRemoteViews.
        if (!AppInstallHelper.isMainAppInstalled(context)) {
            //安装主天气前点击logo跳转google play
            bindLogoClick(context);
        } else {
            //安装主天气后点击logo进入app/设置进入主天气app
            bindSettingClick(context);
        }

        if (!AppInstallHelper.isMainAppInstalled(context)) {
            bindStoreClick(context);
        } else {
            bindMainAppClick(context);
        }

        // Setup skin action
        Intent skinAction = new Intent(context, WeatherClientService.class);
        // Skin and refresh taps are set only on the caller's mRemoteViews, so they take effect
        // when the caller pushes it; both go to the service, not straight to this provider.
        skinAction.setAction("com.brinedor.weather.widget.mountain.CLICK_SKIN");
        PendingIntent pendingSkinIntent = PendingIntent.getService(context, 0, skinAction,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mRemoteViews.setOnClickPendingIntent(R.id.iv_skin, pendingSkinIntent);

        // Setup refresh action
        Intent refreshAction = new Intent(context, WeatherClientService.class);
        refreshAction.setAction("com.brinedor.weather.widget.mountain.CLICK_REFRESH");
        PendingIntent pendingRefreshIntent = PendingIntent.getService(context, 0, refreshAction,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mRemoteViews.setOnClickPendingIntent(R.id.iv_refresh, pendingRefreshIntent);
    }
}
