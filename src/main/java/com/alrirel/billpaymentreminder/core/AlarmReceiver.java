/*
 * Receives alarm broadcasts and turns them into bill reminder notifications. A broadcast that
 * carries ITEM_ID shows that one item's notification. Any other broadcast runs the daily pass,
 * which scans undeleted items due within 15 days, notifies those inside their reminder window,
 * creates the next child of repeating items and then calls setAlarm again. setAlarm keeps two
 * broadcasts at the configured time of day, a repeating one and an exact one-off, and cancelAlarm
 * removes both. Because both can fire on the same day, a day stamp in the default shared
 * preferences makes any later pass on that day return early once one pass has completed.
 */
package com.alrirel.billpaymentreminder.core;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.alrirel.billpaymentreminder.R;
import com.alrirel.billpaymentreminder.data.Item;
import com.alrirel.billpaymentreminder.ui.ViewItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmReceiver extends BroadcastReceiver {
    private static final Logger LOGGER = LoggerFactory.getLogger(AlarmReceiver.class);
    /**
     * Preference key holding the yyyy-MM-dd text of the day of the last completed daily pass.
     */
    private static final String LAST_DAILY_ALARM_FIRED_DAY = "LAST_DAILY_ALARM_FIRED_DAY";
    /**
     * Request code for the exact one-off broadcast. It differs from the 0 used by the repeating
     * alarm, so the two PendingIntents stay separate and can be set and cancelled on their own.
     */
    private static final int REQUEST_CODE_DAILY_EXACT_ALARM = 1000000;
    private static final String NOTIFICATION_CHANNEL_ID = "com.bill.payment.reminder";
    private static final String NOTIFICATION_CHANNEL_NAME = "Bill Payment Reminder";

    /**
     * Registers the high-importance channel that every notification here is posted to. On API 26
     * and later a notification whose channel was never created is not shown. Older versions have
     * no channels, so the step is skipped there. Creating it again with the same ID makes no
     * duplicate.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, importance);
            channel.setDescription(NOTIFICATION_CHANNEL_NAME);
            
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * The system needs a public no-argument constructor to create the receiver for each broadcast.
     */
    public AlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LOGGER.info("Alarm received");
        try {
            // Item alarms carry ITEM_ID. The daily broadcasts built in setAlarm carry no extras,
            // so they read the -1 default.
            int itemID = intent.getIntExtra("ITEM_ID", -1);
            if (itemID != -1)
                this.onItemAlarm(context, itemID);
            else {
                this.onDailyAlarm(context);
                setAlarm(); // Re-enable alarm since this is a one off
            }
        } catch (Exception e) {
            // Any failure, such as a malformed alarm time or due date, is only logged, so the
            // broadcast never crashes the process.
            LOGGER.warn("Exception in onReceive. {}", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Posts one notification per item. Tapping it opens ViewItem, and its two actions reopen
     * ViewItem with a MARK_PAID or REMIND_AGAIN flag. All three intents carry the item id as
     * NOTIFICATION_ID, the same id passed to notify below.
     */
    private void showItemNotification(Item item, Context context) {
        LOGGER.info("showItemNotification. Item ID: " + item.mID + ", Category: " + item.mCategory.mName);
        
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            LOGGER.warn("No permission to show notification. Returning.");
        }

        // Show notification
        Intent resultIntent = new Intent(context, ViewItem.class);
        resultIntent.putExtra("ITEM_ID", item.mID);
        resultIntent.putExtra("NOTIFICATION_ID", item.mID);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(ViewItem.class);
        stackBuilder.addNextIntent(resultIntent);
        // PendingIntent matching ignores extras, so each action gets its own request code.
        // Otherwise the three would collapse into one intent. For item 42 the codes are 100042
        // here, 42 for mark-paid and 1000042 for remind-again. FLAG_ONE_SHOT lets each one be sent
        // only once.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(item.mID + 100000, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // Mark Paid Intent
        Intent markPaidIntent = new Intent(context, ViewItem.class);
        markPaidIntent.putExtra("ITEM_ID", item.mID);
        markPaidIntent.putExtra("MARK_PAID", true);
        markPaidIntent.putExtra("NOTIFICATION_ID", item.mID);
        TaskStackBuilder markPaidStackBuilder = TaskStackBuilder.create(context);
        markPaidStackBuilder.addParentStack(ViewItem.class);
        markPaidStackBuilder.addNextIntent(markPaidIntent);
        PendingIntent markPaidPendingIntent = markPaidStackBuilder.getPendingIntent(item.mID, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // Remind Again Intent
        Intent remindAgainIntent = new Intent(context, ViewItem.class);
        remindAgainIntent.putExtra("ITEM_ID", item.mID);
        remindAgainIntent.putExtra("REMIND_AGAIN", true);
        remindAgainIntent.putExtra("NOTIFICATION_ID", item.mID);
        TaskStackBuilder remindAgainStackBuilder = TaskStackBuilder.create(context);
        remindAgainStackBuilder.addParentStack(ViewItem.class);
        remindAgainStackBuilder.addNextIntent(remindAgainIntent);
        PendingIntent remindAgainPendingIntent = remindAgainStackBuilder.getPendingIntent(item.mID + 1000000, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.alarm)
                        .setContentTitle(item.mCategory.mName + " " + item.mPayee)
                        .setContentText(item.getDueDateText())
                        .addAction(R.drawable.ic_action_done_white, context.getString(R.string.notification_mark_paid), markPaidPendingIntent)
                        .addAction(R.drawable.alarm_white, context.getString(R.string.notification_remind_again), remindAgainPendingIntent);
        builder.setContentIntent(resultPendingIntent);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // Tapping the body removes the notification. Tapping an action button does not.
        builder.setAutoCancel(true);

        // Notification id is the item id to avoid duplicates
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(item.mID, builder.build());
        LOGGER.info("Notification shown");
    }

    /**
     * Arms the daily broadcasts for the next occurrence of the configured alarm time. The
     * repeating alarm is created only if none exists. The exact one-off is set on every call.
     */
    public void setAlarm() {
        LOGGER.info("setAlarm called");
        
        Context context = ApplicationEx.getInstance().getApplicationContext();
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The stored time must be "hour:minute". A value with no colon or with non-numeric parts
        // throws here.
        String[] alarmTimes = ApplicationEx.getInstance().getAlarmTime().split(":");
        int alarmHour = Integer.parseInt(alarmTimes[0]);
        int alarmMin = Integer.parseInt(alarmTimes[1]);
        // Example with an alarm time of 09:30: at 10:15, or at exactly 09:30, the alarm moves to
        // tomorrow. At 08:00 it stays today.
        if (calendar.get(Calendar.HOUR_OF_DAY) > alarmHour || (calendar.get(Calendar.HOUR_OF_DAY) == alarmHour && calendar.get(Calendar.MINUTE) >= alarmMin)) {
            // Add 1 day if Calendar time has passed alarm time
            calendar.setTimeInMillis(System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
        }

        Calendar alarmCalendar = new GregorianCalendar();
        alarmCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        // Copying both YEAR and DAY_OF_YEAR from the shifted calendar handles year rollover. From
        // a year's last day, the next day carries the new year and day of year 1.
        alarmCalendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR));
        alarmCalendar.set(Calendar.HOUR_OF_DAY, alarmHour);
        alarmCalendar.set(Calendar.MINUTE, alarmMin);
        alarmCalendar.set(Calendar.SECOND, 0);

        // FLAG_NO_CREATE makes this a lookup that returns null when no matching broadcast exists.
        // On API 31 and later a mutability flag must be given.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE : PendingIntent.FLAG_NO_CREATE;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), flags);
        // An existing repeating alarm is left as it is, with its first trigger time unchanged. To
        // move it to a new alarm time, cancelAlarm must run first.
        if (pendingIntent != null) {
            LOGGER.info("Daily alarm already up");
        } else {

            pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            // Repeating alarms are inexact on API 19 and later, so the exact one-off below is what
            // pins delivery to the configured minute.
            manager.setRepeating(AlarmManager.RTC_WAKEUP, alarmCalendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
            LOGGER.info("Daily alarm set to {}", alarmCalendar.getTime());
        }

        // Also set a one-off exact alarm for the same time
        pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_DAILY_EXACT_ALARM, new Intent(context, AlarmReceiver.class), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);

        LOGGER.info("Exact daily alarm set to {}", alarmCalendar.getTime());

        try {
            // The exact alarm fires even in Doze. The same request code and intent replace any
            // earlier exact alarm, so only one is ever pending. If exact-alarm permission is
            // denied, this throws SecurityException, and the repeating alarm still stands.
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmCalendar.getTimeInMillis(), pendingIntent);
        } catch (SecurityException e) {
            LOGGER.error("setAlarm - SecurityException while setting exact alarm. Permission may be missing. {}", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Removes both daily broadcasts, if present, from AlarmManager and cancels the PendingIntents
     * themselves, so a later FLAG_NO_CREATE lookup in setAlarm finds none.
     */
    public void cancelAlarm() {
        LOGGER.info("cancelAlarm called");
        
        Context context = ApplicationEx.getInstance().getApplicationContext();
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        
        Intent intent = new Intent(context, AlarmReceiver.class);
        int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? (PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE) : PendingIntent.FLAG_NO_CREATE;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags);

        if (pendingIntent != null) {
            manager.cancel(pendingIntent);
            pendingIntent.cancel();
            LOGGER.info("Alarm cancelled");
        }

        // Cancel exact alarm if not null
        pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_DAILY_EXACT_ALARM, new Intent(context, AlarmReceiver.class), (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? (PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE) : PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            manager.cancel(pendingIntent);
            pendingIntent.cancel();
            LOGGER.info("Exact daily alarm cancelled");
        }
        
        // Clearing the day stamp lets the first daily pass after re-arming run even on a day that
        // has already had one.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(LAST_DAILY_ALARM_FIRED_DAY).apply();
    }

    /**
     * Item alarms for items that are missing or marked deleted are dropped without a notification.
     */
    private void onItemAlarm(Context context, int itemID) {
        LOGGER.info("Item alarm received. ID: {}", itemID);

        Item item = ApplicationEx.getInstance().mDBHelper.findItem(itemID);
        if (item != null && !item.mIsDeleted)
            showItemNotification(item, context);
    }

    /**
     * Runs once per day. For each undeleted item due up to 15 days ahead, it notifies the item if
     * it is unpaid and its reminder window has opened, then handles repetition. It stores the day
     * stamp only after the whole cursor has been processed.
     */
    private void onDailyAlarm(Context context) throws ParseException {
        LOGGER.info("Daily alarm received");

        // Check if this alarm has fired today. If yes then return;
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // With no stored day, the default never matches today's date text, so the pass runs.
        String lastAlarmFiredDay = defaultPreferences.getString(LAST_DAILY_ALARM_FIRED_DAY, "");

        // Get today's day
        SimpleDateFormat dayFormatter = new SimpleDateFormat("yyyy-MM-dd");
        Date now = new Date();
        String day = dayFormatter.format(now);
        if (day.equals(lastAlarmFiredDay)) {
            LOGGER.info("Daily alarm already fired for today. Returning. Day: {}", lastAlarmFiredDay);
            return;
        }

        // Get the date 15 days from now
        Calendar cutoffCalendar = new GregorianCalendar();
        // 86,400,000 ms fits in an int. Because oneDay is a long, the 15-day product below is
        // computed in long arithmetic.
        long oneDay = 86400 * 1000;
        cutoffCalendar.setTimeInMillis(System.currentTimeMillis() + (oneDay * 15));
        Date date = cutoffCalendar.getTime();
        // The time part of the pattern is literal text, so the cutoff is always the cutoff day
        // followed by 00:00:00.
        SimpleDateFormat midnightFormat = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
        String dueCutoff = midnightFormat.format(date);

        // Get due (available) items
        String sql =
                "select * from item " +
                        "where deleted = 0 " +
                        "and due_date <= '" + dueCutoff + "' " +
                        "order by due_date;";

        // due_date is compared as text, which orders correctly because it uses the same
        // year-month-day layout. The cutoff sits 15 days out, past the largest 14-day window.
        // There is no lower bound, so overdue items are included.
        Cursor cursor = ApplicationEx.getInstance().mDBHelper.getReadableDatabase().rawQuery(sql, null);
        // On an empty result, isAfterLast is true at once and the loop is skipped.
        cursor.moveToFirst();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dueDateFormat = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
        String dateString = dateFormat.format(Calendar.getInstance().getTime());
        // Formatting and then parsing strips the time, leaving today's local midnight.
        Date today = dateFormat.parse(dateString);
        Item item;
        while (!cursor.isAfterLast()) {

            item = ApplicationEx.getInstance().mDBHelper.unpackItem(cursor);
            if (item == null) {
                LOGGER.info("Failed to unpack item");
            } else {
                String category = item.mCategory == null ? "null" : item.mCategory.mName;

                // Parsing needs the stored due date to end in the literal 00:00:00. A
                // ParseException leaves the method, abandons the rest of the items and skips
                // saving the day stamp, so the next daily alarm runs the pass again.
                String dueDateString = dateFormat.format(dueDateFormat.parse(item.mDueDate));
                Date dueDate = dateFormat.parse(dueDateString);
                // Both dates are local midnights, so the difference is whole days give or take a
                // daylight-saving hour; rounding counts local days, not UTC ones.
                int daysToDue = (int) Math.round((dueDate.getTime() - today.getTime()) / (double) oneDay);

                LOGGER.info("Item: " + item.mID + ", category: " + category + ", Due date: " + item.mDueDate + ", Days to due: " + daysToDue + ", reminder type: " + item.mReminderType + ", paid date: " + item.mPaidDate);
                // REMINDER_NONE never produces a notification. Each days-before type maps to its
                // own maximum days-to-due shown below. Overdue items have negative values, so
                // they pass every threshold.
                if (item.mPaidDate.isEmpty() && item.mReminderType != ApplicationEx.REMINDER_NONE) {
                    // Example: a one-week reminder fires at daysToDue 7 but not at 8. An item 3
                    // days overdue has daysToDue -3 and fires for every type listed here.
                    if ((item.mReminderType == ApplicationEx.REMINDER_2_WEEKS_BEFORE_DUE && daysToDue <= 14) ||
                            (item.mReminderType == ApplicationEx.REMINDER_1_WEEK_BEFORE_DUE && daysToDue <= 7) ||
                            (item.mReminderType == ApplicationEx.REMINDER_5_DAYS_BEFORE_DUE && daysToDue <= 5) ||
                            (item.mReminderType == ApplicationEx.REMINDER_4_DAYS_BEFORE_DUE && daysToDue <= 4) ||
                            (item.mReminderType == ApplicationEx.REMINDER_3_DAYS_BEFORE_DUE && daysToDue <= 3) ||
                            (item.mReminderType == ApplicationEx.REMINDER_2_DAYS_BEFORE_DUE && daysToDue <= 2) ||
                            (item.mReminderType == ApplicationEx.REMINDER_1_DAY_BEFORE_DUE && daysToDue <= 1) ||
                            (item.mReminderType == ApplicationEx.REMINDER_ON_DUE_DATE && daysToDue <= 0))
                        showItemNotification(item, context);
                    else if (item.mReminderType == ApplicationEx.REMINDER_ON_SPECIFIED_TIME) {
                        // A specified-time reminder uses the item's own time of day. If no time is
                        // set, no reminder is given.
                        if (!item.mAlarmTime.isEmpty()) {
                            // If the due time has already passed show the notification now,
                            // otherwise schedule the item alarm
                            Calendar dueTime = item.getDueTimeCalendar(context);
                            if (dueTime.getTimeInMillis() < System.currentTimeMillis()) {
                                showItemNotification(item, context);
                            } else {
                                ApplicationEx.getInstance().setReminderAlarmIfDueBeforeNextDefaultAlarm(item, false);
                                LOGGER.info("Called setReminderAlarmIfDueBeforeDefaultAlarm");
                            }
                        }
                    }
                }

                // Update repeat item
                if (item.mRepeatType != ApplicationEx.REPETITION_NEVER) {
                    LOGGER.info("Processing repeat item. ID: {}", item.mID);
                    if (item.getNextRepeatDate().compareTo(today) <= 0) {
                        // No more child items must be created for this item
                        item.mRepeatType = ApplicationEx.REPETITION_NEVER;
                        item.mRepeatParentID = -1;
                        ApplicationEx.getInstance().mDBHelper.updateItem(item, true, true, true);
                        LOGGER.info("Item set to non repeating");
                    } else if (daysToDue <= 0) {
                        // Check whether a child item exists
                        sql = "select * from item " +
                                "where deleted = 0 " +
                                "and repeat_parent = " + item.mID + " and " +
                                "id != " + item.mID + ";";
                        Cursor repeatCursor = ApplicationEx.getInstance().mDBHelper.getReadableDatabase().rawQuery(sql, null);
                        repeatCursor.moveToFirst();
                        // At most one undeleted child is created per parent. The query excludes
                        // the parent's own row.
                        if (repeatCursor.isAfterLast()) {
                            // The child copies the parent, including its repeat type, so when the
                            // child comes due it spawns its own child in turn. The paid date is
                            // cleared so the child starts unpaid.
                            Item childItem = new Item(item);
                            childItem.mRepeatParentID = item.mID;
                            // The child's due date is written in the same literal-midnight form
                            // that the parse above expects.
                            childItem.mDueDate = midnightFormat.format(item.getNextRepeatDate());
                            childItem.mPaidDate = "";
                            ApplicationEx.getInstance().mDBHelper.insertItem(childItem, true, true, true);
                            LOGGER.info("New repeating child created");
                        } else {
                            LOGGER.info("Repeating child found. Not creating new child");
                        }
                        repeatCursor.close();
                    } else {
                        LOGGER.info("No action necessary for repeat item");
                    }
                }
            }
            cursor.moveToNext();
        }
        cursor.close();
        
        // Written only after the loop completes, so an exception earlier in the pass leaves the
        // day unmarked.
        defaultPreferences.edit().putString(LAST_DAILY_ALARM_FIRED_DAY, day).apply();
        LOGGER.info("Last alarm fired day set. {}", day);
    }
}
