/*
 * Tests the reminder side of the app under Robolectric. Bills are written to the app database, the
 * alarm receiver is invoked directly, and the results are read back from the shadow
 * NotificationManager and AlarmManager. A receiver intent without an ITEM_ID extra stands for the
 * daily run, and one with ITEM_ID stands for a single bill's alarm; the alarm helpers split
 * scheduled alarms the same way. Tests that need a particular wall-clock hour or a daylight-saving
 * change swap the JVM default time zone and restore it in a finally block, so later tests see the
 * original zone. Notification ids are compared with bill ids throughout.
 */
package com.alrirel.billpaymentreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.alrirel.billpaymentreminder.core.AlarmReceiver;
import com.alrirel.billpaymentreminder.core.AlarmService;
import com.alrirel.billpaymentreminder.core.ApplicationEx;
import com.alrirel.billpaymentreminder.core.BootEventReceiver;
import com.alrirel.billpaymentreminder.data.Item;
import com.alrirel.billpaymentreminder.ui.ViewItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private ApplicationEx app;
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;

    /**
     * Runs before each test and grants the exact-alarm permission on the shadow alarm manager, so
     * every test starts with it.
     */
    @Before
    public void setUp() {
        app = ApplicationEx.getInstance();
        alarmManager = app.getSystemService(AlarmManager.class);
        notificationManager = app.getSystemService(NotificationManager.class);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    /** A bill with the given reminder, repetition and (for the given-time reminder) alarm time. */
    private Item bill(int id, int category, String dueDate, int reminder, int repeat, String alarmTime) {
        // The amount is ten times the id, so bill 5 is worth 50, which the monthly-repeat check
        // relies on.
        Item item = Bills.add(id, category, 10 * id, dueDate);
        item.mPayee = "Payee" + id;
        item.mReminderType = reminder;
        item.mRepeatType = repeat;
        item.mAlarmTime = alarmTime;
        // The reminder fields were set only on the object, so it is written back before any
        // receiver reads the database.
        app.mDBHelper.updateItem(item, false, true, true);
        return item;
    }

    /**
     * Calls onReceive directly instead of sending a broadcast, so nothing sits between the test
     * and the receiver.
     */
    private void fire(Intent intent) {
        new AlarmReceiver().onReceive(app, intent);
    }

    private void fireDaily() {
        // These tests use an intent with no ITEM_ID extra as the daily run.
        fire(new Intent(app, AlarmReceiver.class));
    }

    /**
     * Collects the ids of the notifications now shown, which the tests compare with bill ids
     * because each bill's notification is posted under its own id.
     */
    private Set<Integer> notifiedIds() {
        Set<Integer> ids = new TreeSet<>();
        for (android.service.notification.StatusBarNotification shown : notificationManager.getActiveNotifications()) {
            ids.add(shown.getId());
        }
        return ids;
    }

    /** Trigger times (ms) of the alarms set for single bills, by bill id (their broadcasts carry ITEM_ID). */
    private Map<Integer, Long> billAlarms() {
        Map<Integer, Long> alarms = new java.util.HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Alarms without ITEM_ID are daily ones and are left out; a second alarm for the same
            // bill would overwrite the first entry in the map.
            if (intent.hasExtra("ITEM_ID")) alarms.put(intent.getIntExtra("ITEM_ID", -1), alarm.triggerAtTime);
        }
        return alarms;
    }

    /** Makes the default time zone one where it is now the given hour; returns the zone it replaced. */
    private static TimeZone atLocalHour(int hour) {
        TimeZone zone = TimeZone.getDefault();
        // The current UTC hour, taken from epoch milliseconds at 3,600,000 ms per hour.
        int utcHour = (int) (System.currentTimeMillis() / 3600000 % 24);
        // Offset in whole hours, kept within -12..+11. For a wanted hour of 12 at UTC hour 20, (12
        // - 20 + 36) % 24 - 12 = -8, and 20 - 8 = 12. The +36 keeps the left side of % positive.
        TimeZone.setDefault(new SimpleTimeZone(((hour - utcHour + 36) % 24 - 12) * 3600000, "Test"));
        return zone;
    }

    private static String time(Calendar calendar) {
        // Uses the app's locale time format, the same form as literal alarm times such as "9:00
        // AM" that other tests pass in.
        return DateFormat.getTimeFormat(ApplicationEx.getInstance()).format(calendar.getTime());
    }

    /**
     * Only bills due today with an on-due-date reminder are notified. Bills 2 and 3 are outside
     * their windows and bill 4 is paid. Bill 5 repeats monthly, so the run adds one child due a
     * month later at the same amount. A second run the same day must add neither a notification
     * nor another child.
     */
    @Test
    public void dailyRunNotifiesBillsInTheirWindowsAndMakesTheNextRepeatOnce() {
        bill(1, 1, Bills.day(0), ApplicationEx.REMINDER_ON_DUE_DATE, 1, "");
        bill(2, 6, Bills.day(2), ApplicationEx.REMINDER_1_DAY_BEFORE_DUE, 1, "");
        bill(3, 7, Bills.day(10), ApplicationEx.REMINDER_1_WEEK_BEFORE_DUE, 1, "");
        Bills.addPaid(4, 5, 40, Bills.day(0), Bills.day(0));
        bill(5, 4, Bills.day(0), ApplicationEx.REMINDER_ON_DUE_DATE, ApplicationEx.REPETITION_EVERY_MONTH, "");

        // Cleared so that the daily alarm checked below can only come from this run.
        alarmManager.cancelAll();
        fireDaily();

        assertEquals(Set.of(1, 5), notifiedIds());
        Notification rent = shadowOf(notificationManager).getNotification(1);
        assertEquals("Rent Payee1", rent.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Due today", rent.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Mark paid", rent.actions[0].title.toString());
        assertEquals("Remind again", rent.actions[1].title.toString());
        // The expected child due date is today plus one calendar month at midnight; Calendar.add
        // clamps the day, so 31 January becomes the last day of February.
        Calendar nextMonth = Calendar.getInstance();
        nextMonth.add(Calendar.MONTH, 1);
        List<Item> next = children(5);
        assertEquals(1, next.size());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(nextMonth.getTime()), next.get(0).mDueDate);
        assertEquals(50, next.get(0).mValue, 0);

        // After the run, the daily alarm is armed again for the next 08:00.
        assertTrue(dailyAlarmMinutes().contains(next8am()));
        // Shown notifications are cleared first, so anything present after the second run was
        // posted again by it.
        notificationManager.cancelAll();
        fireDaily();

        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
        assertEquals(1, children(5).size());
    }

    @Test
    public void billAlarmNotifiesAndTheNotificationOpensTheBill() {
        // Due in three days with a given-time reminder; the bill alarm still notifies with "Due in
        // 3 days".
        bill(7, 1, Bills.day(3), ApplicationEx.REMINDER_ON_SPECIFIED_TIME, 1, "9:00 AM");

        fire(new Intent(app, AlarmReceiver.class).putExtra("ITEM_ID", 7));

        Notification shown = shadowOf(notificationManager).getNotification(7);
        assertEquals("Rent Payee7", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Due in 3 days", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        for (PendingIntent intent : new PendingIntent[]{shown.contentIntent, shown.actions[0].actionIntent, shown.actions[1].actionIntent}) {
            // Android 12+ refuses a PendingIntent without a mutability flag from an app targeting 31+.
            assertTrue((shadowOf(intent).getFlags() & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE)) != 0);
        }
        // Starting the content intent's target opens the bill's details, and the assert after it
        // shows that opening it dismisses notification 7.
        ViewItem opened = Robolectric.buildActivity(ViewItem.class, target(shown.contentIntent)).setup().get();
        assertEquals("Rent", ((TextView) opened.findViewById(R.id.view_item_category)).getText().toString());
        assertNull(shadowOf(notificationManager).getNotification(7));
        // The first action, "Mark paid", opens the same screen, which shows the "date_picker"
        // fragment once the main looper has run.
        ViewItem paying = Robolectric.buildActivity(ViewItem.class, target(shown.actions[0].actionIntent)).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(paying.getSupportFragmentManager().findFragmentByTag("date_picker"));
    }

    @Test
    public void billAlarmOfADeletedBillShowsNothing() {
        // The bill is stored and then marked deleted, so an alarm with its id still arrives but
        // must post nothing.
        app.mDBHelper.markItemAsDeleted(Bills.add(14, 2, 10, Bills.day(0)));

        fire(new Intent(app, AlarmReceiver.class).putExtra("ITEM_ID", 14));

        assertTrue(notifiedIds().isEmpty());
    }

    @Test
    public void remindAgainSetsTheBillAlarmOnlyForALaterTimeToday() {
        // Fixed at local noon so that one hour later still falls on the same day.
        TimeZone zone = atLocalHour(12);
        try {
            remindAgainAtNoon();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private void remindAgainAtNoon() {
        Calendar now = Calendar.getInstance();
        // The current minute must be rejected as not in the future, while the time one hour later
        // is accepted.
        Calendar later = (Calendar) now.clone();
        later.add(Calendar.HOUR_OF_DAY, 1);
        bill(8, 6, Bills.day(0), ApplicationEx.REMINDER_ON_DUE_DATE, 1, "");
        fire(new Intent(app, AlarmReceiver.class).putExtra("ITEM_ID", 8));
        Notification shown = shadowOf(notificationManager).getNotification(8);
        // The second action, "Remind again", opens ViewItem with its time picker.
        ViewItem activity = Robolectric.buildActivity(ViewItem.class, target(shown.actions[1].actionIntent)).setup().get();

        pickTime(activity, now);
        assertEquals("Select a time in the future", ShadowToast.getTextOfLatestToast());
        // A rejected time leaves no alarm for any bill.
        assertTrue(billAlarms().isEmpty());

        pickTime(activity, later);
        assertEquals(Set.of(8), billAlarms().keySet());
        // The alarm is set on the whole minute, so seconds are cleared here and milliseconds are
        // dropped by comparing in seconds. Picking 13:00 at 12:00:42.317 must trigger at 13:00:00.
        later.set(Calendar.SECOND, 0);
        assertEquals(later.getTimeInMillis() / 1000, billAlarms().get(8) / 1000);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Reminder set at "));
    }

    @Test
    public void bootSetsTheDailyAndTheBillAlarmsAgain() {
        // Bills 9 and 10 both have a given time and were due yesterday, but bill 10 is then marked
        // paid, so only bill 9 gets its alarm back after boot.
        bill(9, 1, Bills.day(-1), ApplicationEx.REMINDER_ON_SPECIFIED_TIME, 1, "9:00 AM");
        Item paid = bill(10, 2, Bills.day(-1), ApplicationEx.REMINDER_ON_SPECIFIED_TIME, 1, "9:00 AM");
        paid.mPaidDate = Bills.day(-1);
        app.mDBHelper.updateItem(paid, false, true, true);
        // Cleared so that every alarm counted below was set by the boot receiver.
        alarmManager.cancelAll();

        new BootEventReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        // Boot is expected to leave two daily alarms, both at the next 08:00.
        assertEquals(List.of(next8am(), next8am()), dailyAlarmMinutes());
        assertEquals(Set.of(9), billAlarms().keySet());
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void alarmServiceStartKeepsTheDailyAlarmSet() {
        // All alarms are cleared first; onStartCommand with a null intent must return START_STICKY
        // and leave the daily alarm armed.
        alarmManager.cancelAll();

        AlarmService service = Robolectric.buildService(AlarmService.class).create().get();

        assertEquals(android.app.Service.START_STICKY, service.onStartCommand(null, 0, 1));
        assertTrue(dailyAlarmMinutes().contains(next8am()));
    }

    @Test
    public void eachReminderTypeNotifiesFromItsDayOnAndNeverForNone() {
        // Each pair is a reminder type value and the number of days before the due date from which
        // that type notifies. A bill due that many days ahead must be notified, and one due a day
        // later must not. For {9, 7}, bill 90 due in 7 days is notified and bill 91 due in 8 days
        // is not.
        int[][] windows = {{2, 0}, {3, 1}, {4, 2}, {5, 3}, {6, 4}, {8, 5}, {9, 7}, {10, 14}};
        Set<Integer> expected = new TreeSet<>();
        for (int[] window : windows) {
            bill(window[0] * 10, 1, Bills.day(window[1]), window[0], 1, "");
            bill(window[0] * 10 + 1, 1, Bills.day(window[1] + 1), window[0], 1, "");
            expected.add(window[0] * 10);
        }
        // A bill already three days overdue is still notified.
        bill(11, 1, Bills.day(-3), ApplicationEx.REMINDER_1_DAY_BEFORE_DUE, 1, "");
        expected.add(11);
        // A bill with no reminder is not notified, even on its due date.
        bill(12, 1, Bills.day(0), ApplicationEx.REMINDER_NONE, 1, "");

        fireDaily();

        assertEquals(expected, notifiedIds());
    }

    @Test
    public void daysToDueCountLocalDaysAcrossADaylightSavingChange() {
        TimeZone zone = TimeZone.getDefault();
        // Dates are taken in UTC, which equals the test zone's winter time, so tomorrow's month
        // and day agree in both zones.
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        start.add(Calendar.DATE, 1);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DATE, 30);
        // Winter time is UTC; summer time begins tomorrow at 01:00.
        TimeZone.setDefault(new SimpleTimeZone(0, "Test", start.get(Calendar.MONTH), start.get(Calendar.DATE), 0, 3600000,
                end.get(Calendar.MONTH), end.get(Calendar.DATE), 0, 3600000));
        try {
            // With summer time starting tomorrow, midnight today to midnight two days on is only
            // 47 hours, yet it must count as two days, so the one-day-before reminder stays
            // silent.
            bill(1, 1, Bills.day(2), ApplicationEx.REMINDER_1_DAY_BEFORE_DUE, 1, "");

            fireDaily();

            assertTrue(notifiedIds().isEmpty());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void givenTimeReminderNotifiesWhenPastAndSetsItsAlarmWhenDueBeforeTheNextDailyRun() {
        Calendar now = Calendar.getInstance();
        // The daily time is set to the current hour and minute, so the next daily run is about a
        // day away. It is stored without zero padding, so 9:05 becomes "9:5".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.settings_key_alarm_time),
                now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE)).commit();
        Calendar soon = (Calendar) now.clone();
        soon.add(Calendar.HOUR_OF_DAY, 1);
        // Bill 20's time has passed, so it notifies now. Bill 21 is due within the hour, before
        // the next run, so it gets its own alarm. Bill 22's time falls after the next run and bill
        // 23 has no time, so neither gets anything.
        bill(20, 1, Bills.day(-1), ApplicationEx.REMINDER_ON_SPECIFIED_TIME, 1, "9:00 AM");
        bill(21, 2, new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(soon.getTime()), ApplicationEx.REMINDER_ON_SPECIFIED_TIME, 1, time(soon));
        bill(22, 3, Bills.day(2), ApplicationEx.REMINDER_ON_SPECIFIED_TIME, 1, time(now));
        bill(23, 4, Bills.day(0), ApplicationEx.REMINDER_ON_SPECIFIED_TIME, 1, "");

        fireDaily();

        assertEquals(Set.of(20), notifiedIds());
        assertEquals(Set.of(21), billAlarms().keySet());
    }

    @Test
    public void givenTimeBillDueBeforeANoonDailyRunGetsItsAlarm() {
        // At 18:xx the 12:30 daily run is tomorrow, after the bill's 08:00.
        TimeZone zone = atLocalHour(18);
        try {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.settings_key_alarm_time), "12:30").commit();
            // Due tomorrow at 08:00, while the daily run is set for 12:30.
            bill(24, 1, Bills.day(1), ApplicationEx.REMINDER_ON_SPECIFIED_TIME, 1, "8:00 AM");

            fireDaily();

            assertEquals(Set.of(24), billAlarms().keySet());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static Intent target(PendingIntent pendingIntent) {
        // Of the intents the PendingIntent would start, the last one ends up on top, and it must
        // be ViewItem.
        Intent[] intents = shadowOf(pendingIntent).getSavedIntents();
        Intent last = intents[intents.length - 1];
        assertEquals(ViewItem.class.getName(), last.getComponent().getClassName());
        return last;
    }

    private static void pickTime(ViewItem activity, Calendar time) {
        // Lets the transaction that shows the "timePicker" dialog run before the fragment is
        // looked up.
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("timePicker");
        TimePickerDialog dialog = (TimePickerDialog) fragment.getDialog();
        dialog.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        // Pressing OK hands the chosen time to the dialog's listener; idling again lets its toast
        // and alarm appear before the asserts.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The next 08:00 (the default daily alarm time), in whole minutes since the epoch. */
    private static long next8am() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 8);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // If 08:00 today is not after now, the next one is tomorrow: at 09:15 this gives
        // tomorrow's 08:00, at 07:59 today's. The result is in whole minutes to match
        // dailyAlarmMinutes.
        if (!calendar.after(Calendar.getInstance())) calendar.add(Calendar.DATE, 1);
        return calendar.getTimeInMillis() / 60000;
    }

    private List<Long> dailyAlarmMinutes() {
        List<Long> minutes = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Keeps the scheduling order and duplicates, so two daily alarms at the same minute
            // show as two equal entries.
            if (!shadowOf(alarm.operation).getSavedIntent().hasExtra("ITEM_ID")) minutes.add(alarm.triggerAtTime / 60000);
        }
        return minutes;
    }

    /**
     * Reads the repeats whose repeat_parent is the given bill id, unpacked with the database
     * helper, and closes the cursor afterwards.
     */
    private List<Item> children(int parentId) {
        List<Item> items = new ArrayList<>();
        android.database.Cursor cursor = app.mDBHelper.getReadableDatabase()
                .rawQuery("select * from item where repeat_parent = " + parentId, null);
        while (cursor.moveToNext()) items.add(app.mDBHelper.unpackItem(cursor));
        cursor.close();
        return items;
    }
}
