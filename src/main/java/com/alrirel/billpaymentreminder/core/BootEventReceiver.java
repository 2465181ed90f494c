/*
 * Restores alarms after a reboot, which clears all alarms set through AlarmManager. It calls the
 * application's alarm reset and reminder-alarm setup, then starts AlarmService, whose start calls
 * setAlarm.
 */
package com.alrirel.billpaymentreminder.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BootEventReceiver extends BroadcastReceiver {
    private static final Logger LOGGER = LoggerFactory.getLogger(BootEventReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        LOGGER.info("BootEventReceiver.onReceive. {}", intent.getAction());
        // Broadcasts with any other action are ignored.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            LOGGER.info("Boot event received");
            // Reset alarm since boot wipes all set alarms.
            ApplicationEx.getInstance().resetAlarm();
            ApplicationEx.getInstance().setReminderAlarms(false);
            context.startService(new Intent(context, AlarmService.class));
        }
    }
}
