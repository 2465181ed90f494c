/*
 * Checks MainActivity's bill lists through Robolectric. The screen has three pager tabs for
 * pending, paid and overdue bills, each with a CardsView and a summary row, plus card content,
 * touch handling and the navigation drawer. Tests seed the database through Bills with dates
 * relative to today, start the activity with startMain and read each tab back through the fragment
 * the pager created for it. Small helpers turn a tab into a list of card ids or a
 * "label|amount|count" string, so each expectation is one assertEquals.
 */
package com.alrirel.billpaymentreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.alrirel.billpaymentreminder.core.ApplicationEx;
import com.alrirel.billpaymentreminder.data.Item;
import com.alrirel.billpaymentreminder.ui.AddItem;
import com.alrirel.billpaymentreminder.ui.MainActivity;
import com.alrirel.billpaymentreminder.ui.ViewItem;
import com.alrirel.billpaymentreminder.ui.widget.ItemCard;
import com.alrirel.billpaymentreminder.ui.widget.NavDrawerItemView;
import com.alrirel.cards.CardsView;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Tab positions in the pager; tab builds the fragment tags from them.
     */
    static final int PENDING = 0, PAID = 1, OVERDUE = 2;
    /**
     * View ids from the cards library: the empty-list label and the undo button shown after a
     * swipe delete.
     */
    private static final int EMPTY = com.alrirel.cards.R.id.emptyLabel, UNDO = com.alrirel.cards.R.id.buttonUndoDelete;
    private MainActivity main;

    @Before
    public void setUp() {
        // Allows exact alarms for the app while these tests run.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    @Test
    public void tabsHoldTheirBillsWithTotalsAndCounts() {
        // Bill 1 was due yesterday and is overdue; bills 2 and 3 are upcoming, bill 3 being due
        // today. Bill 4 was paid today and bill 5 last month, so only bill 4 is on the current
        // month's paid tab.
        Bills.add(1, 1, 100, Bills.day(-1));
        Bills.add(2, 3, 30, Bills.day(7));
        Bills.add(3, 2, 20.5, Bills.day(0));
        Bills.addPaid(4, 4, 40, Bills.day(-3), Bills.day(0));
        Bills.addPaid(5, 5, 50, Bills.day(-40), month(-1, 15, "10:00:00"));
        main = startMain();

        // Pending bills are in due-date order, today's bill 3 before bill 2, due in a week; 30 +
        // 20.5 gives 50.50.
        assertEquals(Arrays.asList(3, 2), ids(main, PENDING));
        assertEquals("Total payable|50.50 USD|2 bills", summary(main, PENDING));
        assertEquals(Arrays.asList(4), ids(main, PAID));
        assertEquals("Total paid|40.00 USD|1 bill", summary(main, PAID));
        assertEquals(Arrays.asList(1), ids(main, OVERDUE));
        assertEquals("Total overdue|100.00 USD|1 bill", summary(main, OVERDUE));
    }

    @Test
    public void cardShowsCategoryPayeeAmountDueTextAndColouredDate() {
        // Payee and repeat type are changed on the returned item and saved with updateItem before
        // the screen starts.
        Item repeating = Bills.add(1, 6, 1234.5, Bills.day(3));
        repeating.mPayee = "City Power";
        repeating.mRepeatType = 4;
        ApplicationEx.getInstance().mDBHelper.updateItem(repeating, false, false, false);
        Bills.add(2, 7, 9, Bills.day(20));
        main = startMain();

        View card = cardView(main, PENDING, 0);
        assertEquals("Electricity", text(card, R.id.item_card_category));
        assertEquals("City Power", text(card, R.id.item_card_payee));
        // Amounts use grouping separators and two decimals.
        assertEquals("1,234.50", text(card, R.id.item_card_amount));
        assertEquals("Due in 3 days", text(card, R.id.item_card_due_date));
        SimpleDateFormat format = new SimpleDateFormat("dd MMM");
        // The day and month labels together read as the due date in "dd MMM" form, in capitals.
        assertEquals(format.format(date(3)).toUpperCase(),
                text(card, R.id.calendar_day) + " " + text(card, R.id.calendar_month));
        // Due in 3 days, the date block and the due text are orange; bill 2, due in 20 days, gets
        // green.
        int orange = Color.parseColor("#FF8800");
        assertEquals(orange, ((ColorDrawable) card.findViewById(R.id.calendar_date_layout).getBackground()).getColor());
        assertEquals(orange, ((TextView) card.findViewById(R.id.item_card_due_date)).getCurrentTextColor());
        assertEquals(View.VISIBLE, card.findViewById(R.id.item_card_repeat_icon).getVisibility());

        View plain = cardView(main, PENDING, 1);
        // Without a payee the payee line is gone entirely, while a non-repeating bill's icon only
        // turns invisible and keeps its space.
        assertEquals(View.GONE, plain.findViewById(R.id.item_card_payee).getVisibility());
        assertEquals(View.INVISIBLE, plain.findViewById(R.id.item_card_repeat_icon).getVisibility());
        assertEquals(Color.parseColor("#6DA000"),
                ((ColorDrawable) plain.findViewById(R.id.calendar_date_layout).getBackground()).getColor());
    }

    @Test
    public void daysLeftCountLocalDaysAcrossADaylightSavingChange() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone london = TimeZone.getTimeZone("Europe/London");
        // The default zone is JVM-wide, so it is switched to London here and restored in finally
        // for the other tests.
        TimeZone.setDefault(london);
        try {
            SimpleDateFormat stored = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Parsed in the default zone, now London, like the stored due dates.
            boolean summerToday = london.inDaylightTime(stored.parse(Bills.day(0)));
            int days = 2;
            // Finds the first count of at least 2 days whose due date lies on the other side of a
            // daylight-saving change, so one day on the way is 23 or 25 hours long; London changes
            // twice a year, so the loop ends within months.
            while (london.inDaylightTime(stored.parse(Bills.day(days))) == summerToday) {
                days++;
            }
            Item bill = Bills.add(1, 1, 100, Bills.day(days));
            main = startMain();

            // Both must equal the count of calendar days; the elapsed time across the change is
            // not a whole number of 24-hour days.
            assertEquals("Due in " + days + " days", text(cardView(main, PENDING, 0), R.id.item_card_due_date));
            assertEquals(days, bill.getRemainingDayCount());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void tappingACardOpensTheBillAndTheButtonOpensTheWizard() {
        Bills.add(1, 1, 100, Bills.day(2));
        main = startMain();

        cardView(main, PENDING, 0).performClick();
        // The card starts ViewItem for a result, with the bill in the "ITEM" parcelable extra.
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ViewItem.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(1, ((Item) opened.intent.getParcelableExtra("ITEM")).mID);

        main.findViewById(R.id.addButton).performClick();
        Intent wizard = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AddItem.class.getName(), wizard.getComponent().getClassName());
    }

    @Test
    public void swipeDeletesTheBillAndUndoBringsItBack() {
        Bills.add(1, 1, 100, Bills.day(1));
        Bills.add(2, 2, 20, Bills.day(2));
        main = startMain();

        // A fast drag of 70% of the width to the right, 20 ms per step, deletes the bill: it is
        // soft-deleted and the undo button appears.
        swipe(cardView(main, PENDING, 0), 0.7f, 20);
        assertEquals(Arrays.asList(2), ids(main, PENDING));
        assertEquals("Total payable|20.00 USD|1 bill", summary(main, PENDING));
        assertTrue(ApplicationEx.getInstance().mDBHelper.findItem(1).mIsDeleted);
        View undo = tab(main, PENDING).findViewById(UNDO);
        assertTrue(undo.isShown());

        undo.performClick();
        // Undo restores the row; idling lets the list and totals refresh.
        idle();
        assertEquals(Arrays.asList(1, 2), ids(main, PENDING));
        // Back to 100 + 20 = 120 over two bills, in due-date order.
        assertEquals("Total payable|120.00 USD|2 bills", summary(main, PENDING));
        assertFalse(ApplicationEx.getInstance().mDBHelper.findItem(1).mIsDeleted);
        assertFalse(undo.isShown());
    }

    @Test
    public void aShortSlowDragSlidesTheCardBack() {
        Bills.add(1, 1, 100, Bills.day(1));
        main = startMain();

        View card = cardView(main, PENDING, 0);
        // Only 40% of the width to the left at 300 ms per step does not delete; the card animates
        // back to no offset and full opacity.
        swipe(card, -0.4f, 300);
        assertEquals(Arrays.asList(1), ids(main, PENDING));
        assertFalse(ApplicationEx.getInstance().mDBHelper.findItem(1).mIsDeleted);
        assertEquals(0f, card.getTranslationX(), 0);
        assertEquals(1f, card.getAlpha(), 0);
        assertFalse(tab(main, PENDING).findViewById(UNDO).isShown());
    }

    @Test
    public void monthSpinnerMovesThePaidListBetweenMonthsNewestFirst() {
        // Bill 1 was paid at the very start of this month, bill 2 at noon today and bill 3 in the
        // last second of last month, so bill 3 falls outside the current month.
        Bills.addPaid(1, 1, 10, Bills.day(-60), month(0, 1, "00:00:00"));
        Bills.addPaid(2, 2, 20, Bills.day(-60), Bills.day(0).replace("00:00:00", "12:00:00"));
        Bills.addPaid(3, 3, 30, Bills.day(-60), month(-1, 0, "23:59:59"));
        main = startMain();
        // 1 and 2 may fall on the same day (the 1st); 2 was paid later that day.
        assertEquals(Arrays.asList(2, 1), ids(main, PAID));

        // With this data, spinner position 2 shows last month's bill 3, and position 0 a month
        // with no payments.
        selectMonth(2);
        assertEquals(Arrays.asList(3), ids(main, PAID));
        assertEquals("Total paid|30.00 USD|1 bill", summary(main, PAID));

        selectMonth(0);
        assertEquals(new ArrayList<Integer>(), ids(main, PAID));
        assertEquals("Total paid|0.00 USD|0 bills", summary(main, PAID));
        // An empty paid list shows its label and zero totals.
        assertTrue(tab(main, PAID).findViewById(EMPTY).isShown());
        assertEquals("No paid bills", text(tab(main, PAID), EMPTY));
    }

    @Test
    public void emptyTabsShowTheirLabelAndInstruction() {
        main = startMain();

        assertEquals("Total payable|0.00 USD|0 bills", summary(main, PENDING));
        assertTrue(tab(main, PENDING).findViewById(EMPTY).isShown());
        assertEquals("No upcoming bills", text(tab(main, PENDING), EMPTY));
        // Only the pending tab has an instruction; the overdue tab's instruction is empty.
        assertEquals("Tap the + button to add a bill", text(tab(main, PENDING), com.alrirel.cards.R.id.instruction));
        assertEquals("No overdue bills", text(tab(main, OVERDUE), EMPTY));
        assertEquals("", text(tab(main, OVERDUE), com.alrirel.cards.R.id.instruction));
    }

    @Test
    public void drawerListsItsEntriesShowsTheEmailAndOpensOnlyTheFirstTime() {
        // A signed-in email gives the drawer's email line text to show.
        FirebaseAuth.getInstance().signInWithEmail("drawer@main.example");
        main = startMain();

        ViewGroup items = main.findViewById(R.id.navdrawer_items_list);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            View item = items.getChildAt(i);
            // Children that are not NavDrawerItemView, the separators, are recorded as "-".
            entries.add(item instanceof NavDrawerItemView ? text(item, R.id.title) : "-");
        }
        assertEquals(Arrays.asList("Bills", "Analyze", "-", "Export", "Import", "-", "Settings"), entries);
        assertTrue(main.findViewById(R.id.userEmailTextView).isShown());
        assertEquals("drawer@main.example", text(main.getWindow().getDecorView(), R.id.userEmailTextView));
        // On the first start the drawer is open; a second MainActivity started below finds it
        // closed.
        assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        assertEquals(View.VISIBLE, main.findViewById(R.id.upgradeToProLayout).getVisibility());

        main = startMain();
        assertFalse(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void drawerHidesTheEmailWhenSignedOutAndTheBannerForProUsers() {
        main = startMain();
        assertEquals(View.GONE, main.findViewById(R.id.userEmailTextView).getVisibility());
        // Turning pro hides the banner in the running activity, and a new activity starts with it
        // hidden.
        ApplicationEx.setPro(true);
        assertEquals(View.GONE, main.findViewById(R.id.upgradeToProLayout).getVisibility());

        main = startMain();
        assertEquals(View.GONE, main.findViewById(R.id.upgradeToProLayout).getVisibility());
    }

    static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advances the main looper 100 ms so posted work, and work delayed by up to that time, has
        // run before the test reads the screen.
        idle();
        return activity;
    }

    static void idle() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    static View tab(MainActivity main, int position) {
        // The tag FragmentPagerAdapter gives its pages: the pager's view id plus the position.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    static List<Integer> ids(MainActivity main, int position) {
        List<Integer> ids = new ArrayList<>();
        CardsView cards = tab(main, position).findViewById(R.id.cardsview);
        for (int i = 0; i < cards.getCardCount(); i++) {
            // Ids in display order, read from each ItemCard's item.
            ids.add(((ItemCard) cards.getCard(i)).getItem().mID);
        }
        return ids;
    }

    static View cardView(MainActivity main, int position, int index) {
        // getCurrentView is the card's displayed view, the one that clicks and swipes go to.
        return ((CardsView) tab(main, position).findViewById(R.id.cardsview)).getCard(index).getCurrentView();
    }

    static String summary(MainActivity main, int position) {
        View tab = tab(main, position);
        // Joined with "|" so label, amount and count are checked in one assertion.
        return text(tab, R.id.totalTextLabel) + "|" + text(tab, R.id.totalAmountLabel) + "|" + text(tab, R.id.billCountLabel);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void selectMonth(int index) {
        ((Spinner) tab(main, PAID).findViewById(R.id.monthSpinner)).setSelection(index);
        // The new selection is handled on the main looper, so the looper is idled before the list
        // is read.
        idle();
    }

    /** Drags the card sideways by the given share of its width in four steps, then lifts. */
    private static void swipe(View card, float share, long stepMillis) {
        // Touches are at half the card's height; a zero distance, as with a card not yet laid out,
        // fails the test.
        float distance = card.getWidth() * share, y = card.getHeight() / 2f;
        assertTrue(distance != 0);
        long t = SystemClock.uptimeMillis();
        // Down at x = 100, then four moves of a quarter each: for a 1000-pixel card and share 0.7
        // they reach 275, 450, 625 and 800.
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int i = 1; i <= 4; i++) {
            card.dispatchTouchEvent(MotionEvent.obtain(t, t + stepMillis * i, MotionEvent.ACTION_MOVE, 100 + distance * i / 4, y, 0));
        }
        // The lift comes one step after the last move, at the final position, so stepMillis sets
        // the drag speed.
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + stepMillis * 5, MotionEvent.ACTION_UP, 100 + distance, y, 0));
        // One second of looper time lets the card's slide-out or slide-back animation end.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    static Date date(int daysFromToday) {
        Calendar calendar = Calendar.getInstance();
        // Keeps the current time of day; callers use only the date part.
        calendar.add(Calendar.DATE, daysFromToday);
        return calendar.getTime();
    }

    /** A day of the month monthOffset months from this one (0: its last day) at the given time. */
    static String month(int monthOffset, int day, String time) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, monthOffset);
        // Day 0 picks the last day of the target month: for monthOffset -1 run in March, it gives
        // 28 or 29 February.
        calendar.set(Calendar.DAY_OF_MONTH, day == 0 ? calendar.getActualMaximum(Calendar.DAY_OF_MONTH) : day);
        // Only the date part is formatted and the caller's time is appended, giving the
        // "yyyy-MM-dd HH:mm:ss" shape the bills use.
        return new SimpleDateFormat("yyyy-MM-dd ").format(calendar.getTime()) + time;
    }
}
