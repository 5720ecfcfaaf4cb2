package com.brinedor.weather.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.AppInstallHelper;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the parts of the Android host that Robolectric leaves out: it runs no service by
 * itself (startService and a service PendingIntent only record an Intent) and fires no alarm.
 * This hands each recorded Intent to its service, stops what was stopped, fires the due alarm,
 * delivers broadcasts by idling the main looper, installs or removes the main app, places the
 * widget as a launcher would and starts the weather API stand-in.
 */
public class AndroidHost {
    private static HttpServer weatherApi;
    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private ShadowAppWidgetManager widgets;
    private int widgetId;
    private int startId;

    /**
     * Robolectric registers the manifest's receivers with their actions alone; Android matches
     * their data schemes too (InstallationReceiver's package: broadcasts). And unbinding, unlike
     * in Robolectric, calls no onServiceDisconnected.
     */
    public AndroidHost() {
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            ComponentName name = new ComponentName(app, receiver.broadcastReceiver.getClass());
            for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForReceiver(name)) {
                for (int i = 0; i < filter.countDataSchemes(); i++) {
                    receiver.intentFilter.addDataScheme(filter.getDataScheme(i));
                }
            }
        }
    }

    /**
     * Runs what the code started, stopped and sent, until nothing more is pending.
     */
    public void run() {
        ShadowApplication shadow = shadowOf(app);
        boolean more = true;
        while (more) {
            shadowOf(Looper.getMainLooper()).idle();
            more = false;
            // This stub destroys a stopped service at once, whereas Android keeps it running while
            // any client still holds a BIND_AUTO_CREATE binding to it.
            for (Intent intent; (intent = shadow.getNextStoppedService()) != null; more = true) {
                ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
                if (controller != null) {
                    controller.destroy();
                }
            }
            for (Intent intent; (intent = shadow.getNextStartedService()) != null; more = true) {
                String name = intent.getComponent().getClassName();
                if (!app.getPackageName().equals(intent.getComponent().getPackageName())) {
                    continue; // Robolectric records binds to the main app's service here too
                }
                ServiceController<? extends Service> controller = services.get(name);
                if (controller == null) {
                    controller = Robolectric.buildService(serviceClass(name), intent).create();
                    services.put(name, controller);
                }
                // onStartCommand is called directly with flags 0 and its return value ignored, so
                // Android's START_STICKY and START_REDELIVER_INTENT restarts never happen here.
                controller.get().onStartCommand(intent, 0, ++startId);
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    services.remove(name).destroy();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the running instance of the service, or null
     */
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }

    /**
     * Runs until the condition holds, for work that comes back from other threads; false after
     * ten seconds.
     */
    public boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            run();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fires the next scheduled alarm.
     */
    public void fireAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        run();
    }

    /**
     * The main app is installed with a launcher activity, and binding reaches the given service.
     */
    public void installMainApp(WeatherRemoteService remote) {
        PackageInfo info = new PackageInfo();
        info.packageName = AppInstallHelper.MAIN_APP_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(info.packageName, info.packageName + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        if (remote != null) {
            shadowOf(app).setComponentNameAndServiceForBindService(WeatherRemoteService.COMPONENT, remote);
        }
    }

    /**
     * The main app is absent: not installed, its service not bindable.
     */
    public void removeMainApp() {
        shadowOf(app.getPackageManager()).removePackage(AppInstallHelper.MAIN_APP_PACKAGE);
        shadowOf(app).declareComponentUnbindable(WeatherRemoteService.COMPONENT);
    }

    /**
     * Starts the weather API stand-in at the weather_api_url setting, once per process.
     */
    public void startWeatherApi() throws Exception {
        if (weatherApi == null) {
            weatherApi = WeatherApiServer.start(app.getString(R.string.weather_api_url),
                    Paths.get("stubs", "weather-data.json"));
        }
    }

    /**
     * Places the widget on the home screen, as a launcher does, and runs what that starts.
     */
    public void placeWidget() {
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgetId = widgets.createWidget(WidgetProvider.class, R.layout.weather_widget);
        run();
    }

    /**
     * The launcher builds the widget again from what the system keeps of it, as after a restart.
     */
    public void rebuildWidget() {
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
    }

    /**
     * @return the view of the placed widget with that id
     */
    public View view(int id) {
        return widgets.getViewFor(widgetId).findViewById(id);
    }

    public String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
