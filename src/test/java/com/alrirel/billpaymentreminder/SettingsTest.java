/*
 * Tests the settings screen and the navigation drawer by acting as a user. Rows are tapped through
 * the preference list and dialogs are answered through their buttons. The effects are checked in
 * other screens, in stored preferences, in the shadow AlarmManager and in files under the app's
 * external files directory. After each tap or click the main looper is idled, so posted dialogs,
 * toasts and activity starts have happened before the asserts. Export must write a byte-for-byte
 * copy of the database file that import later restores; a file that is not a database must be
 * refused with the data left as it was.
 */
package com.alrirel.billpaymentreminder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.alrirel.billpaymentreminder.core.ApplicationEx;
import com.alrirel.billpaymentreminder.core.DatabaseHelper;
import com.alrirel.billpaymentreminder.ui.CategoryManageActivity;
import com.alrirel.billpaymentreminder.ui.MainActivity;
import com.alrirel.billpaymentreminder.ui.SettingsActivity;
import com.alrirel.billpaymentreminder.ui.ViewItem;
import com.roomorama.caldroid.CaldroidFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private ApplicationEx app;

    @Before
    public void setUp() {
        app = ApplicationEx.getInstance();
        // Grants the exact-alarm permission on the shadow, so rescheduling in the alarm-time test
        // can set exact alarms.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    private static SettingsActivity settings() {
        // Runs the full lifecycle and idles the looper, so the preference fragment and its list
        // exist before tap looks for rows.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Taps the settings row with the given title, as a person would. */
    private static void tap(SettingsActivity activity, String title) {
        // Rows are matched by their displayed title; adapter entries that are not Preference
        // objects are skipped, and an unknown title fails the test instead of doing nothing.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settingsPlaceholder);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Preference && title.equals(String.valueOf(((Preference) adapter.getItem(i)).getTitle()))) {
                // The click goes through the ListView, so the preference's own click handling
                // runs; the looper is then idled to let its dialog or activity start happen.
                list.performItemClick(null, i, adapter.getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("No setting " + title);
    }

    /** Taps a drawer entry by its title and lets the drawer's delayed launch run. */
    private static void drawer(Activity activity, String title) {
        ViewGroup items = activity.findViewById(R.id.navdrawer_items_list);
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView text = items.getChildAt(i).findViewById(R.id.title);
            if (text != null && title.equals(text.getText().toString())) {
                items.getChildAt(i).performClick();
                // Advancing the clock by 300 ms runs the drawer's delayed launch; a longer delay
                // in the drawer would leave it unrun here.
                ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
                return;
            }
        }
        throw new AssertionError("No drawer item " + title);
    }

    private static void clickLatestDialog(int button) {
        // Acts only on the most recent AlertDialog, then idles so the button's handler has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void drawerOpensSettingsWhoseCategoriesRowOpensCategoryManagement() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawer(main, "Settings");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());

        SettingsActivity activity = settings();
        tap(activity, "Categories");

        assertEquals(CategoryManageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tap(activity, "Export bills");
        assertEquals("Export successful", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void allowingFuturePaidDatesLiftsThePaymentDialogsLimit() {
        Bills.add(1, 1, 10, Bills.day(0));
        // With default settings, the payment date picker has a maximum date.
        assertNotNull(paymentDialogMaxDate());

        // Tapping the row switches the preference, after which the picker has no maximum.
        tap(settings(), "Allow future paid dates");

        assertNull(paymentDialogMaxDate());
    }

    private static Object paymentDialogMaxDate() {
        // Opens bill 1 and presses mark as paid; the Caldroid calendar inside "date_picker" holds
        // the limit as its max date entry, which is null when there is none.
        ViewItem activity = Robolectric.buildActivity(ViewItem.class, new Intent().putExtra("ITEM_ID", 1)).setup().get();
        activity.findViewById(R.id.view_item_mark_as_paid).performClick();
        ShadowLooper.idleMainLooper();
        Fragment picker = activity.getSupportFragmentManager().findFragmentByTag("date_picker");
        CaldroidFragment calendar = (CaldroidFragment) picker.getChildFragmentManager().findFragmentById(R.id.date_picker_calendar);
        return calendar.getCaldroidData().get(CaldroidFragment._MAX_DATE_TIME);
    }

    @Test
    public void chosenCurrencyShowsInTheTotals() {
        Bills.add(1, 1, 12.5, Bills.day(1));
        SettingsActivity activity = settings();

        tap(activity, "Currency");
        // The second entry of the currency list is expected to be EUR.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();

        assertEquals("EUR", app.getCurrencyCode());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // 12.5 is shown with two decimals followed by the currency code.
        assertEquals("12.50 EUR", ((TextView) main.findViewById(R.id.totalAmountLabel)).getText().toString());
    }

    @Test
    public void newAlarmTimeReschedulesTheDailyAndTheBillAlarms() {
        Calendar now = Calendar.getInstance();
        Calendar soon = (Calendar) now.clone();
        soon.add(Calendar.HOUR_OF_DAY, 1);
        // Bill 1 is due today, an hour from now; bill 2 was due yesterday at the same time.
        givenTime(1, new java.text.SimpleDateFormat("yyyy-MM-dd 00:00:00").format(soon.getTime()), soon);
        givenTime(2, Bills.day(-1), soon);
        SettingsActivity activity = settings();

        tap(activity, "Daily reminder time");
        // The time dialog's TimePicker is found by searching the dialog's view tree.
        TimePicker picker = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TimePicker.class);
        picker.setHour(now.get(Calendar.HOUR_OF_DAY));
        picker.setMinute(now.get(Calendar.MINUTE));
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);

        // Stored as hour and minute without zero padding, so 9:05 is "9:5".
        String time = now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE);
        assertEquals(time, PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.settings_key_alarm_time), null));
        // Picking the current minute leaves today's slot not in the future, so the next daily run
        // is tomorrow at that minute, compared in whole minutes.
        Calendar next = (Calendar) now.clone();
        next.set(Calendar.SECOND, 0);
        next.add(Calendar.DATE, 1);
        int daily = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Only bill 1 may have its own alarm, because its time comes before that run while
            // bill 2's due date has passed.
            if (intent.hasExtra("ITEM_ID")) {
                assertEquals(1, intent.getIntExtra("ITEM_ID", -1));
            } else {
                assertEquals(next.getTimeInMillis() / 60000, alarm.triggerAtTime / 60000);
                daily++;
            }
        }
        // Two daily alarms are expected, both at the new time.
        assertEquals(2, daily);
    }

    private void givenTime(int id, String dueDate, Calendar time) {
        com.alrirel.billpaymentreminder.data.Item item = Bills.add(id, 1, 10, dueDate);
        item.mReminderType = ApplicationEx.REMINDER_ON_SPECIFIED_TIME;
        // The time is written in the app's locale format, as given-time bills store it.
        item.mAlarmTime = DateFormat.getTimeFormat(app).format(time.getTime());
        app.mDBHelper.updateItem(item, false, true, true);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that returns the first match in child order, or null.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void exportIsACopyThatImportRestores() throws Exception {
        Bills.add(1, 1, 10, Bills.day(1));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        drawer(main, "Export");

        AlertDialog exported = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Export successful", shadowOf(exported).getTitle().toString());
        assertEquals("Close", exported.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Backups are recognised by their name prefix, and exactly one must exist after a single
        // export.
        File[] backups = app.getExternalFilesDir(null).listFiles((dir, name) -> name.startsWith("bills_reminder_backup_"));
        assertEquals(1, backups.length);
        // The backup must match the live database file byte for byte.
        assertArrayEquals(Files.readAllBytes(DatabaseHelper.getDbFile().toPath()), Files.readAllBytes(backups[0].toPath()));
        assertTrue(shadowOf(exported).getMessage().toString().endsWith("/" + backups[0].getName()));
        // The dialog's positive button shares the backup through a chooser whose wrapped intent
        // carries the file as its stream.
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Uri.fromFile(backups[0]), ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        Bills.add(2, 2, 20, Bills.day(2));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The second bill brings the total to 30.00; after import only the exported bill remains
        // and the total is back to 10.00.
        assertEquals("30.00 USD", total(main));
        drawer(main, "Import");
        // Import first warns with a "Caution" dialog, and confirming it opens a content picker for
        // a result.
        assertEquals("Caution", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The picker's result is delivered with the backup's file URI.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backups[0])));
        ShadowLooper.idleMainLooper();

        assertEquals("Bills restored", ShadowToast.getTextOfLatestToast());
        assertNotNull(app.mDBHelper.findItem(1));
        assertNull(app.mDBHelper.findItem(2));
        assertEquals("10.00 USD", total(main));
    }

    private static String total(MainActivity main) {
        ShadowLooper.idleMainLooper();
        return ((TextView) main.findViewById(R.id.totalAmountLabel)).getText().toString();
    }

    @Test
    public void importOfAFileThatIsNoDatabaseIsRefusedAndTheDataStays() throws Exception {
        Bills.add(1, 1, 10, Bills.day(1));
        // A plain text file is written and then chosen as the file to restore.
        File text = new File(app.getExternalFilesDir(null), "notes.txt");
        try (FileWriter writer = new FileWriter(text)) {
            writer.write("These are my notes, not a backup.");
        }
        SettingsActivity activity = settings();

        tap(activity, "Import bills");
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));

        assertEquals("Restore failed. The file is not a valid backup.", ShadowToast.getTextOfLatestToast());
        // After the refusal, bill 1 and the category list of 27 entries are still there.
        assertNotNull(app.mDBHelper.findItem(1));
        assertEquals(27, app.mDBHelper.getItemCategoriesInOrder().size());
    }

    @Test
    public void shareLogAttachesAppLogJoinedWithItsBackup() throws Exception {
        File log = new File(app.getExternalFilesDir(null), "app.log");
        // The app log already holds the line written when the application was created.
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("ApplicationEx.onCreate() called"));
        SettingsActivity activity = settings();

        tap(activity, "Share log");
        // Share log starts a chooser whose wrapped intent is a mailto SENDTO with the log file
        // attached.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(Uri.fromFile(log), mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // Once app.log.bak exists, the attachment becomes a new file holding the backup's lines
        // first and the current log after them.
        try (FileWriter writer = new FileWriter(new File(log.getParentFile(), "app.log.bak"))) {
            writer.write("last week's lines\n");
        }
        tap(activity, "Share log");
        mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String joined = new String(Files.readAllBytes(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()));
        assertTrue(joined.startsWith("last week's lines\n"));
        assertTrue(joined.contains("ApplicationEx.onCreate() called"));
    }
}
