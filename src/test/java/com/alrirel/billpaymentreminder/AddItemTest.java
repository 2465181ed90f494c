/*
 * Drives the bill wizard (AddItem) under Robolectric through its three pages: due date with
 * reminder and repeat spinners, then category with payee and note, then the amount keypad. It
 * checks what is stored afterwards and what the caller then shows. A wizard is started either from
 * the add or edit button of MainActivity or ViewItem, with the started intent captured, or from a
 * bare intent. After Next on the last page, returnTo passes the wizard's result code and intent
 * back to the caller so that it reacts. The controller, wizard and started fields belong to the
 * wizard that open built last, so every other helper needs open to have run first.
 */
package com.alrirel.billpaymentreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alrirel.billpaymentreminder.core.ApplicationEx;
import com.alrirel.billpaymentreminder.data.Item;
import com.alrirel.billpaymentreminder.ui.AddItem;
import com.alrirel.billpaymentreminder.ui.MainActivity;
import com.alrirel.billpaymentreminder.ui.ViewItem;
import com.alrirel.billpaymentreminder.ui.widget.AddItemCategoryFragment;
import com.alrirel.billpaymentreminder.ui.widget.CaldroidFragmentEx;
import com.alrirel.billpaymentreminder.ui.widget.ItemCard;
import com.alrirel.cards.CardsView;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.CalendarHelper;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddItemTest {

    private static final int BLUE = 0xff33b5e5; // caldroid_holo_blue_light, the picked day
    /**
     * The application singleton; its database helper is where the tests read back saved bills.
     */
    private ApplicationEx app;
    /**
     * Kept so close can drive the finished wizard through pause, stop and destroy.
     */
    private ActivityController<AddItem> controller;
    private AddItem wizard;
    /**
     * The intent the wizard was built from; returnTo passes it to receiveResult so the result
     * matches the request the caller made.
     */
    private Intent started;

    @Before
    public void setUp() {
        app = ApplicationEx.getInstance();
        // Tells the shadow AlarmManager that exact alarms are permitted, so a permission check
        // made before scheduling a bill's alarm passes.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    private MainActivity openFromMain() {
        // The user's path: tap the main screen's add button, take the intent MainActivity started
        // for a result, and build the wizard from it; main is returned so the result can be handed
        // back later.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.addButton).performClick();
        open(shadowOf(main).getNextStartedActivityForResult().intent);
        return main;
    }

    private void open(Intent intent) {
        started = intent;
        controller = Robolectric.buildActivity(AddItem.class, intent).setup();
        wizard = controller.get();
        // Runs work the wizard posted during setup before the test touches its views.
        ShadowLooper.idleMainLooper();
    }

    /** Android destroys the finished wizard; that must not throw. */
    private void close() {
        assertTrue(wizard.isFinishing());
        // The assertion first requires that the wizard finished itself, as after Next on the last
        // page or Back on the first.
        controller.pause().stop().destroy();
    }

    /** Hands the finished wizard's result back to the activity that started it. */
    private void returnTo(Activity caller) {
        // Code and data are whatever the wizard set as its result, read from its shadow.
        shadowOf(caller).receiveResult(started, shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());
        close();
        // Lets the caller handle the result before the test reads its lists or the database.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Now plus offset days, keeping the current time of day; unlike Bills.day this returns a Date,
     * not the stored string.
     */
    private static Date day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return c.getTime();
    }

    private CaldroidFragmentEx calendar() {
        // Searches the wizard's attached fragments for the Caldroid calendar and fails the test if
        // the date page has none.
        for (Fragment f : wizard.getSupportFragmentManager().getFragments()) {
            if (f instanceof CaldroidFragmentEx) return (CaldroidFragmentEx) f;
        }
        throw new AssertionError("no calendar");
    }

    private GridView monthGrid() {
        CaldroidFragment cal = calendar();
        // Caldroid reuses NUMBER_OF_PAGES month fragments as its pager moves, so the current pager
        // item modulo that count picks the fragment showing the current month.
        return cal.getFragments().get(cal.getDateViewPager().getCurrentItem() % CaldroidFragment.NUMBER_OF_PAGES).getGridView();
    }

    private int cellPosition(Date date) {
        // Index of the day in the visible month grid's date list, or -1 when the day is not in it;
        // pickDay uses -1 to decide to page.
        return ((CaldroidGridAdapter) monthGrid().getAdapter()).getDatetimeList().indexOf(CalendarHelper.convertDateToDateTime(date));
    }

    private View cell(Date date) {
        GridView grid = monthGrid();
        // A GridView has children only for visible positions, so the adapter position is shifted
        // by the first visible one to get the child view.
        return grid.getChildAt(cellPosition(date) - grid.getFirstVisiblePosition());
    }

    /** Taps the day's cell, paging the calendar with its arrows if the day is in another month. */
    private void pickDay(int offset) {
        Date date = day(offset);
        // Pages at most twice: left for past offsets, right for today or later. For example,
        // offset 3 on the 30th of a month lands in the next month.
        for (int i = 0; i < 2 && cellPosition(date) < 0; i++) {
            (offset < 0 ? calendar().getLeftArrowButton() : calendar().getRightArrowButton()).performClick();
            ShadowLooper.idleMainLooper();
        }
        int pos = cellPosition(date);
        // performItemClick goes through the grid's item-click listener, the same path a real tap
        // takes.
        monthGrid().performItemClick(cell(date), pos, pos);
        ShadowLooper.idleMainLooper();
    }

    private boolean highlighted(int offset) {
        // getCurrent resolves a state-list background to the drawable for the cell's present
        // state; only a plain colour equal to BLUE counts as highlighted.
        Drawable background = cell(day(offset)).getBackground().getCurrent();
        return background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == BLUE;
    }

    private void menu(int id) {
        Toolbar toolbar = wizard.findViewById(R.id.toolbar_actionbar);
        // Runs the toolbar action as if tapped; the assertion fails if no menu item with that id
        // handled it.
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        ShadowLooper.idleMainLooper();
    }

    private String dateTitle() {
        Toolbar toolbar = wizard.findViewById(R.id.toolbar_actionbar);
        // The due-date item's title: after page 0 the tests expect the picked day as upper-cased
        // "dd MMM", and on page 0 an empty string.
        return String.valueOf(toolbar.getMenu().findItem(R.id.action_item_due_date).getTitle());
    }

    private int page() {
        // 0 is the date page, 1 the category page, 2 the amount page.
        return ((ViewPager) wizard.findViewById(R.id.addItemPager)).getCurrentItem();
    }

    private void select(int spinnerId, int labelRes) {
        Spinner spinner = wizard.findViewById(spinnerId);
        // Compares each entry with the resource text. With no match the selection is left as it
        // was; with several matches the last one wins.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(wizard.getString(labelRes))) spinner.setSelection(i);
        }
        // Lets the selection listener run; this is what shows or hides the alarm time row that the
        // tests check.
        ShadowLooper.idleMainLooper();
    }

    private String selected(int spinnerId) {
        return ((Spinner) wizard.findViewById(spinnerId)).getSelectedItem().toString();
    }

    /** The category card with this name, from whichever page of the category pager holds it. */
    private View categoryCard(String name) {
        ViewPager pager = wizard.findViewById(R.id.itemTypePager);
        // Walks only the pages the pager currently has as child views. On each page it looks up
        // the nine card slots select_category1 to select_category9 by resource name and returns
        // the first card whose category_text matches.
        for (int p = 0; p < pager.getChildCount(); p++) {
            for (int c = 1; c <= 9; c++) {
                View card = pager.getChildAt(p).findViewById(wizard.getResources().getIdentifier("select_category" + c, "id", wizard.getPackageName()));
                if (name.contentEquals(((TextView) card.findViewById(R.id.category_text)).getText())) return card;
            }
        }
        throw new AssertionError("no card " + name);
    }

    private void type(int id, String text) {
        ((EditText) wizard.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) wizard.findViewById(id)).getText().toString();
    }

    /** Presses keypad keys: digits, '.', '+', '-', 'x', '/', '=' and 'C' (erase). */
    private void press(String keys) {
        for (char k : keys.toCharArray()) {
            // Digits map to addAmountButton0 to 9 by name and the listed symbols to their buttons;
            // any other character falls through to erase, so 'C' and unknown keys both erase.
            int id = Character.isDigit(k)
                    ? wizard.getResources().getIdentifier("addAmountButton" + k, "id", wizard.getPackageName())
                    : k == '.' ? R.id.addAmountButtonDot : k == '+' ? R.id.addButton : k == '-' ? R.id.subtractButton
                    : k == 'x' ? R.id.multiplyButton : k == '/' ? R.id.divideButton : k == '=' ? R.id.addAmountButtonResult
                    : R.id.addAmountButtonErase;
            // Keys are clicked one after another without idling the looper, and the assertions
            // read the amount text right after.
            wizard.findViewById(id).performClick();
        }
    }

    private String amount(String number) {
        // The wizard's label puts the currency code first, e.g. "EUR 42.50" for code EUR.
        return app.getCurrencyCode() + " " + number;
    }

    private Item onlyBill() {
        // Requires exactly one bill, so the one the test just saved is the one returned.
        List<Item> bills = app.mDBHelper.getAllDirtyItems();
        assertEquals(1, bills.size());
        return bills.get(0);
    }

    private static ItemCard firstCard(MainActivity main, Class<?> tab) {
        // Finds the tab fragment of the given class among MainActivity's fragments and requires
        // its card list to hold exactly one card.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                CardsView cards = f.getView().findViewById(R.id.cardsview);
                assertEquals(1, cards.getCardCount());
                return (ItemCard) cards.getCard(0);
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    @Test
    public void billMadeThroughTheThreePagesIsStoredAndShownInPending() {
        MainActivity main = openFromMain();

        // Three days ahead; pickDay pages the calendar if that day falls in the next month.
        pickDay(3);
        assertTrue(highlighted(3));
        select(R.id.reminder_spinner, R.string.reminder_1_day_before_due);
        // With a days-before reminder the alarm time row stays hidden; only the given-time
        // reminder shows it, as the next test checks.
        assertEquals(View.GONE, wizard.findViewById(R.id.alarmTimeContainer).getVisibility());
        select(R.id.repeat_spinner, R.string.repetition_every_month);
        menu(R.id.action_add_next);
        assertEquals(1, page());
        // Leaving page 0 puts the picked day in the toolbar, formatted "dd MMM" in the default
        // locale and upper-cased.
        assertEquals(new SimpleDateFormat("dd MMM").format(day(3)).toUpperCase(), dateTitle());

        // Three pages of category cards under a circle indicator; Electricity is tapped without
        // paging.
        assertEquals(3, ((ViewPager) wizard.findViewById(R.id.itemTypePager)).getAdapter().getCount());
        assertTrue(wizard.findViewById(R.id.pageIndicator) instanceof CirclePageIndicator);
        categoryCard("Electricity").performClick();
        type(R.id.payeeText, "City Power");
        type(R.id.noteText, "Meter 7");
        menu(R.id.action_add_next);
        assertEquals(2, page());

        // 12 + 30.5 = 42.5, which the label shows with two decimals as 42.50.
        press("12+30.5=");
        assertEquals(amount("42.50"), text(R.id.amountText));
        menu(R.id.action_add_next);
        // Next on the amount page finishes the wizard; returnTo delivers its result to
        // MainActivity.
        returnTo(main);

        Item bill = onlyBill();
        // Stored as midnight of the picked day in the "yyyy-MM-dd 00:00:00" form that Bills.day
        // builds.
        assertEquals(Bills.day(3), bill.mDueDate);
        assertEquals("Electricity", bill.mCategory.mName);
        assertEquals("City Power", bill.mPayee);
        assertEquals("Meter 7", bill.mNote);
        assertEquals(42.5, bill.mValue, 0);
        assertEquals(ApplicationEx.REMINDER_1_DAY_BEFORE_DUE, bill.mReminderType);
        assertEquals(ApplicationEx.REPETITION_EVERY_MONTH, bill.mRepeatType);

        // The Pending tab is UpcomingBillList. Its card shows the amount without the currency
        // code, and the repeat icon because the bill repeats monthly.
        View card = firstCard(main, MainActivity.UpcomingBillList.class).getCurrentView();
        assertEquals("Electricity", ((TextView) card.findViewById(R.id.item_card_category)).getText().toString());
        assertEquals("42.50", ((TextView) card.findViewById(R.id.item_card_amount)).getText().toString());
        assertEquals(View.VISIBLE, card.findViewById(R.id.item_card_repeat_icon).getVisibility());
    }

    @Test
    public void setTimeReminderShowsTheTimeRowAndAPastBillGoesToOverdueWithItsAlarm() {
        MainActivity main = openFromMain();
        // Yesterday, so the saved bill is already past due.
        pickDay(-1);
        select(R.id.reminder_spinner, R.string.reminder_on_given_time);
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.alarmTimeContainer).getVisibility());
        // Tapping the time opens a TimePickerDialog; setting 9:30 and pressing its positive button
        // applies the time.
        wizard.findViewById(R.id.alarmTime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The expected instant is yesterday at 09:30:00.000 local time. It is used for both the
        // label and the alarm's trigger time.
        Calendar nineThirty = Calendar.getInstance();
        nineThirty.setTime(day(-1));
        nineThirty.set(nineThirty.get(Calendar.YEAR), nineThirty.get(Calendar.MONTH), nineThirty.get(Calendar.DATE), 9, 30, 0);
        nineThirty.set(Calendar.MILLISECOND, 0);
        // The label uses the device's time format from DateFormat, so it is compared by formatting
        // the same instant.
        assertEquals(DateFormat.getTimeFormat(wizard).format(nineThirty.getTime()), text(R.id.alarmTime));
        menu(R.id.action_add_next);
        categoryCard("Rent").performClick();
        menu(R.id.action_add_next);
        press("800");
        menu(R.id.action_add_next);
        returnTo(main);

        Item bill = onlyBill();
        assertEquals(Bills.day(-1), bill.mDueDate);
        assertEquals(ApplicationEx.REMINDER_ON_SPECIFIED_TIME, bill.mReminderType);
        // A past due date puts the bill in the Overdue tab.
        assertEquals("Rent", firstCard(main, MainActivity.OverdueBillList.class).getItem().mCategory.mName);
        long billAlarm = -1;
        // Looks through every scheduled alarm for a PendingIntent whose saved intent has this
        // bill's id as ITEM_ID. Alarms without an operation are skipped. If none matches,
        // billAlarm stays -1 and the final check fails.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).getSavedIntent().getIntExtra("ITEM_ID", -1) == bill.mID) {
                billAlarm = alarm.getTriggerAtMs();
            }
        }
        // The alarm is set for the chosen time on the due date, even though that moment is already
        // past.
        assertEquals(nineThirty.getTimeInMillis(), billAlarm);
    }

    @Test
    public void nextRefusesWithoutDateOrCategoryAndBackStepsBackAPage() {
        // Opened without a caller; only the wizard's own state and result are checked.
        open(new Intent(app, AddItem.class));
        // Next with no date picked shows the select_due_date toast and stays on page 0.
        menu(R.id.action_add_next);
        assertEquals(app.getString(R.string.select_due_date), ShadowToast.getTextOfLatestToast());
        assertEquals(0, page());

        // A second pick moves the highlight, so only one day is marked at a time.
        pickDay(0);
        pickDay(1);
        assertTrue(highlighted(1));
        assertFalse(highlighted(0));
        // The first Next reaches page 1; the second is refused because no category was tapped.
        menu(R.id.action_add_next);
        menu(R.id.action_add_next);
        assertEquals(app.getString(R.string.select_a_category), ShadowToast.getTextOfLatestToast());
        assertEquals(1, page());

        // Back on page 1 returns to page 0 and clears the date title instead of closing the
        // wizard.
        wizard.onBackPressed();
        assertEquals(0, page());
        assertEquals("", dateTitle());
        menu(R.id.action_add_next);
        // Tapping the date item on page 1 also goes back to page 0 with an empty title.
        menu(R.id.action_item_due_date);
        assertEquals(0, page());
        assertEquals("", dateTitle());
        // Back on page 0 ends the wizard with RESULT_CANCELED.
        wizard.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(wizard).getResultCode());
        close();
    }

    @Test
    public void aCategoryTappedAfterThePageIsBuiltAgainIsTheOneSaved() {
        open(new Intent(app, AddItem.class));
        pickDay(1);
        menu(R.id.action_add_next);
        // Detaching and re-attaching the category fragment rebuilds its view, so the cards tapped
        // below are new views; the tapped choice must still reach the saved bill.
        Fragment categoryPage = wizard.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AddItemCategoryFragment).findFirst().get();
        wizard.getSupportFragmentManager().beginTransaction().detach(categoryPage).commitNow();
        wizard.getSupportFragmentManager().beginTransaction().attach(categoryPage).commitNow();
        ShadowLooper.idleMainLooper();

        categoryCard("Water Bill").performClick();
        menu(R.id.action_add_next);
        assertEquals(2, page());
        press("5");
        menu(R.id.action_add_next);
        // The result carries the bill as the parcelable extra ITEM.
        assertEquals("Water Bill", ((Item) shadowOf(wizard).getResultIntent().getParcelableExtra("ITEM")).mCategory.mName);
    }

    @Test
    public void keypadChainsOperationsKeepsTwoDecimalsAndClampsTheLength() {
        open(new Intent(app, AddItem.class));
        assertEquals(amount("0"), text(R.id.amountText));
        // Operators apply left to right: (12 + 3) x 2 = 30, whereas precedence would give 18.
        press("12+3x2=");
        assertEquals(amount("30"), text(R.id.amountText));
        // Continues from the last result: 30 / 4 = 7.5, shown as 7.50.
        press("/4=");
        assertEquals(amount("7.50"), text(R.id.amountText));
        // A digit after '=' starts a new number rather than appending to 7.50.
        press("5");
        assertEquals(amount("5"), text(R.id.amountText));
        press("C");
        assertEquals(amount("0"), text(R.id.amountText));
        // The leading zero is dropped, the second dot ignored and digits past two decimals
        // ignored, so 01..2345 gives 1.23.
        press("01..2345");
        assertEquals(amount("1.23"), text(R.id.amountText));
        // Entry stops at ten digits, so 123456789012 keeps 1234567890.
        press("C123456789012");
        assertEquals(amount("1234567890"), text(R.id.amountText));

        // Adding .5 to 123456789 is refused with the amount_too_large toast, and the display keeps
        // 123456789.
        press("C123456789+.5=");
        assertEquals(amount("123456789"), text(R.id.amountText));
        assertEquals(app.getString(R.string.amount_too_large), ShadowToast.getTextOfLatestToast());
        // 9999999999 x 9 would need more than ten digits, so the display keeps 9999999999.
        press("C9999999999x9=");
        assertEquals(amount("9999999999"), text(R.id.amountText));
    }

    @Test
    public void editFromTheBillsViewStartsFilledInAndStoresTheChange() {
        // Bill id 1 in category 6, due in three days; the later checks expect category 6 to be
        // Electricity.
        Item item = Bills.add(1, 6, 42.5, Bills.day(3));
        item.mPayee = "City Power";
        item.mReminderType = ApplicationEx.REMINDER_1_DAY_BEFORE_DUE;
        item.mRepeatType = ApplicationEx.REPETITION_EVERY_MONTH;
        // Saved again so the payee, reminder and repeat set after Bills.add are stored too.
        app.mDBHelper.updateItem(item, false, false, false);
        // ViewItem loads the bill by ITEM_ID; its edit button starts the wizard for a result.
        ViewItem view = Robolectric.buildActivity(ViewItem.class, new Intent(app, ViewItem.class).putExtra("ITEM_ID", 1)).setup().get();
        view.findViewById(R.id.view_item_edit).performClick();
        open(shadowOf(view).getNextStartedActivityForResult().intent);

        // In edit mode the wizard is titled view_item_edit and opens with the stored date
        // highlighted and both spinners set.
        assertEquals(app.getString(R.string.view_item_edit), wizard.getTitle().toString());
        assertTrue(highlighted(3));
        assertEquals(app.getString(R.string.reminder_1_day_before_due), selected(R.id.reminder_spinner));
        assertEquals(app.getString(R.string.repetition_every_month), selected(R.id.repeat_spinner));
        pickDay(4);
        assertTrue(highlighted(4));
        assertFalse(highlighted(3));
        menu(R.id.action_add_next);
        assertEquals(1, page());
        // Page 1 opens with the stored category's card selected and the payee filled in.
        assertTrue(categoryCard("Electricity").isSelected());
        assertEquals("City Power", text(R.id.payeeText));
        type(R.id.payeeText, "City Power Ltd");
        menu(R.id.action_add_next);
        // The amount page opens with the stored value.
        assertEquals(amount("42.50"), text(R.id.amountText));
        menu(R.id.action_add_next);
        returnTo(view);

        // Reading id 1 back shows the edit updated the existing bill.
        Item edited = app.mDBHelper.findItem(1);
        assertEquals("City Power Ltd", edited.mPayee);
        assertEquals(42.5, edited.mValue, 0);
        assertEquals(6, edited.mCategory.mID);
        assertEquals(Bills.day(4), edited.mDueDate);
        assertEquals(ApplicationEx.REMINDER_1_DAY_BEFORE_DUE, edited.mReminderType);
        assertEquals(ApplicationEx.REPETITION_EVERY_MONTH, edited.mRepeatType);
    }
}
