/*
 * Drives the bill detail screen, ViewItem, under Robolectric. Each test seeds bills in the app
 * database and opens the screen with one bill under the "ITEM" extra, either through open or by
 * tapping a card on MainActivity. It presses the screen's buttons, then checks the shown text, the
 * stored row and the result code. Paying goes through the DatePickerFragment tagged "date_picker",
 * whose Caldroid calendar and amount field the helpers reach into. Results are passed back to
 * MainActivity by hand, so the tests can check that its lists and totals reload.
 */
package com.alrirel.billpaymentreminder;

import static com.alrirel.billpaymentreminder.MainScreenTest.OVERDUE;
import static com.alrirel.billpaymentreminder.MainScreenTest.PAID;
import static com.alrirel.billpaymentreminder.MainScreenTest.PENDING;
import static com.alrirel.billpaymentreminder.MainScreenTest.cardView;
import static com.alrirel.billpaymentreminder.MainScreenTest.date;
import static com.alrirel.billpaymentreminder.MainScreenTest.idle;
import static com.alrirel.billpaymentreminder.MainScreenTest.ids;
import static com.alrirel.billpaymentreminder.MainScreenTest.summary;
import static com.alrirel.billpaymentreminder.MainScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.GridView;

import com.alrirel.billpaymentreminder.core.ApplicationEx;
import com.alrirel.billpaymentreminder.core.DatabaseHelper;
import com.alrirel.billpaymentreminder.data.Item;
import com.alrirel.billpaymentreminder.ui.AddItem;
import com.alrirel.billpaymentreminder.ui.MainActivity;
import com.alrirel.billpaymentreminder.ui.ViewItem;
import com.alrirel.billpaymentreminder.ui.widget.DatePickerFragment;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CalendarHelper;
import com.roomorama.caldroid.DateGridFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ViewItemTest {
    /**
     * Kept, not only the activity, so that a test can recreate the same screen as a rotation does.
     */
    private ActivityController<ViewItem> controller;
    private ViewItem view;

    @Before
    public void setUp() {
        // Lets the shadow AlarmManager report that exact alarms may be scheduled, in every test,
        // before any screen is built.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    @Test
    public void showsTheBillDetailsAndBackWithoutChangeCancels() {
        Item item = Bills.add(1, 6, 42.5, Bills.day(3));
        item.mPayee = "City Power";
        item.mNote = "Meter 7";
        item.mReminderType = 7;
        item.mAlarmTime = "07:30";
        item.mRepeatType = 4;
        // Written back before open, because open reads the bill again from the database rather
        // than using this object.
        db().updateItem(item, false, false, false);
        open(1);

        // texts joins the views' text with "|" in argument order, so one assertion covers several
        // fields.
        assertEquals("Electricity|City Power|Due in 3 days|42.50 USD", texts(R.id.view_item_category,
                R.id.view_item_payee, R.id.view_item_due_date, R.id.view_item_amount));
        assertEquals("At a set time on the due date|07:30|Every month|Meter 7", texts(R.id.view_item_reminder,
                R.id.view_item_alarm_time, R.id.view_item_repeat, R.id.view_item_notes));
        // isShown is true only when the view and all its ancestors are visible, so this checks the
        // whole container is shown; the second bill checks the opposite.
        assertTrue(view.findViewById(R.id.view_item_alarm_time_container).isShown());
        // The pattern puts "|" between day and month so that it matches how texts joins the two
        // views.
        assertEquals(new SimpleDateFormat("dd|MMM").format(date(3)).toUpperCase(), texts(R.id.calendar_day, R.id.calendar_month));
        assertEquals(Color.parseColor("#FF8800"), ((ColorDrawable) view.findViewById(R.id.top_layout).getBackground()).getColor());
        // Leaving with nothing changed must report RESULT_CANCELED.
        view.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(view).getResultCode());

        // A second bill two days overdue, with its reminder and repeat left as Bills.add sets
        // them.
        Bills.add(2, 1, 10, Bills.day(-2));
        open(2);
        assertEquals("On the due date|Never", texts(R.id.view_item_reminder, R.id.view_item_repeat));
        assertFalse(view.findViewById(R.id.view_item_alarm_time_container).isShown());
    }

    /**
     * The tall screen qualifier gives the calendar room, so the six-row height check below can
     * pass.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void markPaidFromTheMainScreenMovesTheBillToPaidWithTheAmountGiven() {
        Bills.add(1, 1, 42.5, Bills.day(2));
        MainActivity main = MainScreenTest.startMain();
        cardView(main, PENDING, 0).performClick();
        // Building ViewItem from the intent MainActivity started keeps the exact extras the card
        // tap put in.
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        view = Robolectric.buildActivity(ViewItem.class, opened.intent).setup().get();

        view.findViewById(R.id.view_item_mark_as_paid).performClick();
        // Idling lets the posted work run, so the picker exists before it is looked up.
        idle();
        DatePickerFragment picker = picker();
        assertTrue(calendar(picker).isSelectedDate(new Date()));
        GridView month = calendar(picker).getFragments().get(calendar(picker).getCurrentVirtualPosition()).getGridView();
        // Needs at least six cell heights: with 50 px cells the grid must be 300 px or more, so no
        // week row is clipped.
        assertTrue("six week rows unclipped", month.getHeight() >= 6 * month.getChildAt(0).getHeight());
        EditText amount = picker.getView().findViewById(R.id.amountText);
        // The field is prefilled with the bill's value to two decimals, so 42.5 reads "42.50".
        assertEquals("42.50", amount.getText().toString());
        amount.setText("40");
        picker.getView().findViewById(R.id.datePickerOK).performClick();
        idle();

        Item stored = db().findItem(1);
        // Only the first ten characters are compared, so anything stored after the date does not
        // matter.
        assertEquals(Bills.day(0).substring(0, 10), stored.mPaidDate.substring(0, 10));
        assertEquals(40.0, stored.mValue, 0);
        // After OK the fragment is gone, so the tag lookup returns null.
        assertNull(picker());
        assertEquals("Bill marked as paid", ShadowToast.getTextOfLatestToast());
        // Advancing one second lets the fade finish, so the new state's text is in place.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Paid today|40.00 USD|Mark as unpaid", texts(R.id.view_item_due_date, R.id.view_item_amount, R.id.view_item_mark_as_paid));

        view.onBackPressed();
        // Any change made on the screen must return RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
        // Robolectric does not deliver the result by itself; it is handed to MainActivity with the
        // same request intent.
        shadowOf(main).receiveResult(opened.intent, shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
        idle();
        // The bill has moved from the pending list to the paid list, at the amount entered rather
        // than the old 42.5.
        assertEquals(Collections.emptyList(), ids(main, PENDING));
        assertEquals(Collections.singletonList(1), ids(main, PAID));
        assertEquals("Total paid|40.00 USD|1 bill", summary(main, PAID));
    }

    @Test
    public void markNotPaidClearsAtOnceFadesToTheNewStateAndSurvivesARotation() {
        // A bill that was due yesterday and paid today.
        Bills.addPaid(1, 1, 42.5, Bills.day(-1), Bills.day(0));
        open(1);
        assertEquals("Paid today|Mark as unpaid", texts(R.id.view_item_due_date, R.id.view_item_mark_as_paid));

        view.findViewById(R.id.view_item_mark_as_paid).performClick();
        // The store is cleared at once, before the fade ends; the empty string is what an unpaid
        // bill holds.
        assertEquals("", db().findItem(1).mPaidDate);
        assertEquals("Bill marked as not paid", ShadowToast.getTextOfLatestToast());
        assertNotNull(view.findViewById(R.id.view_item_due_date).getAnimation());
        // The old text stays visible until the animation has run.
        assertEquals("Paid today", texts(R.id.view_item_due_date));

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("1 day overdue|Mark as paid", texts(R.id.view_item_due_date, R.id.view_item_mark_as_paid));
        // recreate destroys and rebuilds the activity. The unpaid state and the changed result
        // must both survive, since back still has to give RESULT_OK.
        view = controller.recreate().get();
        assertEquals("1 day overdue|Mark as paid", texts(R.id.view_item_due_date, R.id.view_item_mark_as_paid));
        view.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
    }

    @Test
    public void emptiedAmountIsRefusedAndCancelChangesNothing() {
        Bills.add(1, 1, 42.5, Bills.day(2));
        open(1);
        view.findViewById(R.id.view_item_mark_as_paid).performClick();
        idle();
        DatePickerFragment picker = picker();
        ((EditText) picker.getView().findViewById(R.id.amountText)).setText("  ");
        picker.getView().findViewById(R.id.datePickerOK).performClick();
        idle();
        assertEquals("Enter amount", ShadowToast.getTextOfLatestToast());
        // The dialog stays open so the amount can be corrected.
        assertTrue(picker.getDialog().isShowing());
        assertEquals("", db().findItem(1).mPaidDate);

        // Cancel must close the picker without writing the date or the amount.
        picker.getView().findViewById(R.id.datePickerCancel).performClick();
        idle();
        assertNull(picker());
        assertEquals("", db().findItem(1).mPaidDate);
        assertEquals(42.5, db().findItem(1).mValue, 0);
    }

    @Test
    public void daysAfterTodayCanBePickedOnlyWhenSettingsAllowThem() {
        Bills.add(1, 1, 42.5, Bills.day(2));
        Bills.add(2, 1, 42.5, Bills.day(2));
        // The preference is off by default, so tapping tomorrow does not take and today is stored.
        assertEquals(Bills.day(0).substring(0, 10), payPickingTomorrow(1));

        // commit writes at once, so the next picker sees the setting.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(view.getString(R.string.pref_key_allow_future_paid_dates), true).commit();
        assertEquals(Bills.day(1).substring(0, 10), payPickingTomorrow(2));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A paid date after today reads "Paid on" followed by the day and month.
        assertTrue(texts(R.id.view_item_due_date).startsWith("Paid on " + new SimpleDateFormat("dd MMM").format(date(1))));
    }

    @Test
    public void editStoresAndShowsWhatTheWizardHandsBack() {
        Item item = Bills.add(1, 1, 42.5, Bills.day(2));
        item.mPayee = "Old Payee";
        db().updateItem(item, false, false, false);
        open(1);

        view.findViewById(R.id.view_item_edit).performClick();
        // Edit starts AddItem for a result, carrying the bill under the same "ITEM" key.
        Intent wizard = shadowOf(view).getNextStartedActivityForResult().intent;
        assertEquals(AddItem.class.getName(), wizard.getComponent().getClassName());
        Item edited = wizard.getParcelableExtra("ITEM");
        assertEquals("Old Payee", edited.mPayee);
        edited.mPayee = "New Payee";
        // The wizard's answer is simulated; the screen must store the returned bill and show it
        // again.
        shadowOf(view).receiveResult(wizard, Activity.RESULT_OK, new Intent().putExtra("ITEM", edited));

        assertEquals("New Payee", db().findItem(1).mPayee);
        assertEquals("New Payee", texts(R.id.view_item_payee));
        view.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
    }

    @Test
    public void deleteAsksFirstThenMarksTheBillDeletedAndItLeavesTheLists() {
        // Both bills are overdue; bill 1 is older and is expected first in the overdue list.
        Bills.add(1, 1, 42.5, Bills.day(-2));
        Bills.add(2, 2, 10, Bills.day(-1));
        MainActivity main = MainScreenTest.startMain();
        cardView(main, OVERDUE, 0).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        view = Robolectric.buildActivity(ViewItem.class, opened.intent).setup().get();

        view.findViewById(R.id.view_item_delete).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button dismisses the question, leaving the bill and the screen as they
        // were.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(db().findItem(1).mIsDeleted);
        assertFalse(view.isFinishing());

        view.findViewById(R.id.view_item_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting sets a flag: findItem still returns the row, now marked deleted.
        assertTrue(db().findItem(1).mIsDeleted);
        assertTrue(view.isFinishing());
        shadowOf(main).receiveResult(opened.intent, shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
        idle();
        // After the reload only bill 2 is left, and the total becomes its 10.00.
        assertEquals(Collections.singletonList(2), ids(main, OVERDUE));
        assertEquals("Total overdue|10.00 USD|1 bill", summary(main, OVERDUE));
    }

    /**
     * Builds the screen from the stored bill, keeps the controller and activity for the other
     * helpers, and idles so posted work has run.
     */
    private void open(int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewItem.class).putExtra("ITEM", db().findItem(id));
        controller = Robolectric.buildActivity(ViewItem.class, intent).setup();
        view = controller.get();
        idle();
    }

    /**
     * The tests share the application's database helper, so what they write is what the screen
     * reads.
     */
    private static DatabaseHelper db() {
        return ApplicationEx.getInstance().mDBHelper;
    }

    /**
     * Looks each view up from the decor view, so views outside the content layout are found too.
     */
    private String texts(int... ids) {
        StringBuilder result = new StringBuilder();
        for (int id : ids) {
            result.append(result.length() == 0 ? "" : "|").append(text(view.getWindow().getDecorView(), id));
        }
        return result.toString();
    }

    /**
     * Returns null whenever the picker is not shown.
     */
    private DatePickerFragment picker() {
        return (DatePickerFragment) view.getSupportFragmentManager().findFragmentByTag("date_picker");
    }

    /**
     * The calendar is a child fragment of the picker, so it is found through the picker's own
     * fragment manager.
     */
    private static CaldroidFragment calendar(DatePickerFragment picker) {
        return (CaldroidFragment) picker.getChildFragmentManager().findFragmentById(R.id.date_picker_calendar);
    }

    /** Marks the bill paid, tapping tomorrow in the calendar first; returns the stored paid day. */
    private String payPickingTomorrow(int id) {
        open(id);
        view.findViewById(R.id.view_item_mark_as_paid).performClick();
        idle();
        CaldroidFragment calendar = calendar(picker());
        // The visible month is the page at the calendar's current virtual position.
        DateGridFragment page = calendar.getFragments().get(calendar.getCurrentVirtualPosition());
        // The adapter's list matches the grid cells in order, so tomorrow's index in it is also
        // the grid position to tap.
        int cell = page.getGridAdapter().getDatetimeList().indexOf(CalendarHelper.convertDateToDateTime(date(1)));
        // performItemClick runs the grid's item click listener the way a tap does.
        page.getGridView().performItemClick(page.getGridView().getChildAt(cell), cell, 0);
        picker().getView().findViewById(R.id.datePickerOK).performClick();
        idle();
        // Only the date part is returned, to compare against Bills.day values cut the same way.
        return db().findItem(id).mPaidDate.substring(0, 10);
    }
}
