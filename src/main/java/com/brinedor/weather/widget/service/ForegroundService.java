/*
 * Serves only to move another service into the foreground; it accepts no binding and does all its
 * work in one onStartCommand.
 */
package com.brinedor.weather.widget.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Puts the client service in the foreground under a notification id that it shares with this
 * service, then leaves the foreground itself and stops: the client stays in the foreground.
 */
public class ForegroundService extends Service {
    private static final int NOTIFICATION_ID = 2;
    /**
     * Must be set through setClientService before this service starts, since onStartCommand calls
     * it without a check.
     */
    private static Service clientService;

    public static void setClientService(Service service) {
        clientService = service;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new Notification();
        clientService.startForeground(NOTIFICATION_ID, notification);
        startForeground(NOTIFICATION_ID, notification);
        stopForeground(true);
        stopSelf();
        // Not sticky: once killed, Android does not restart it, which matches a service that stops
        // itself right away.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
