/*
 * Android service whose start calls setAlarm on an AlarmReceiver instance it owns, arming the
 * daily reminder broadcasts.
 */
package com.alrirel.billpaymentreminder.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmService extends Service {
    private static final Logger LOGGER = LoggerFactory.getLogger(AlarmService.class);
    AlarmReceiver mAlarm = new AlarmReceiver();

    @Override
    public void onCreate() {
        super.onCreate();
        LOGGER.info("Alarm service onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mAlarm.setAlarm();
        LOGGER.info("Alarm service onStartCommand");
        // START_STICKY makes the system recreate the service after killing it and call
        // onStartCommand again, so the alarms are re-armed.
        return START_STICKY;
    }

    public void onStart(Context context, Intent intent, int startId) {
        LOGGER.info("Alarm service onStart");
        mAlarm.setAlarm();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it only does work when started.
        return null;
    }
}
