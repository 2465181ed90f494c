/*
 * Drives the bill analysis screens through Robolectric and checks what their charts, cards and
 * labels show for bills seeded into the database with the Bills helpers. Dates are built relative
 * to the current month or year, so the expected labels and sums hold on whatever day the tests
 * run. Each test seeds bills first and then opens BillGraph through openGraph, which lets posted
 * work finish. Spinner changes go through select, which idles the looper again before the charts
 * are read. The last two tests follow the screens that BillGraph and the navigation drawer start.
 */
package com.alrirel.billpaymentreminder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alrirel.billpaymentreminder.core.ApplicationEx;
import com.alrirel.billpaymentreminder.ui.BillCategoryGraph;
import com.alrirel.billpaymentreminder.ui.BillGraph;
import com.alrirel.billpaymentreminder.ui.MainActivity;
import com.alrirel.cards.CardsView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.PieData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ChartsTest {

    /**
     * Category ids passed to Bills; the assertions below require the screens to name them Rent,
     * Electricity, Water Bill and Gift.
     */
    private static final int RENT = 1, ELECTRICITY = 6, WATER = 7, GIFT = 21;
    /**
     * Read once when the class loads; the year test builds its stored dates from it.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

    /** The first day of the month that lies the given number of months from this one. */
    private static Calendar month(int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DATE, 1);
        calendar.add(Calendar.MONTH, months);
        return calendar;
    }

    private static String inMonth(int months, int day) {
        Calendar calendar = month(months);
        // Callers pass days no later than 28, which exist in every month, so the date never spills
        // into the following month.
        calendar.set(Calendar.DATE, day);
        // The time is always midnight, in the text form the Bills helpers take here, so a bill on
        // day 1 sits exactly at the month's start.
        return new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(calendar.getTime());
    }

    private static String monthLabel(int months, String pattern) {
        // Gives the text the screens show for that month, e.g. "yyyy MMMM" for the period spinner
        // entries and "MMM" for the line chart's x labels.
        return new SimpleDateFormat(pattern).format(month(months).getTime());
    }

    private static BillGraph openGraph() {
        // setup() takes the activity through create, start and resume; idling the main looper
        // afterwards runs the work it posted, so charts and cards are filled before any assertion.
        BillGraph graph = Robolectric.buildActivity(BillGraph.class).setup().get();
        ShadowLooper.idleMainLooper();
        return graph;
    }

    private static void select(BillGraph graph, int spinnerId, int position) {
        ((Spinner) graph.findViewById(spinnerId)).setSelection(position);
        // Idling lets the screen's handling of the new selection run before the charts are read
        // again.
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity activity, int id) {
        // Searches from the window's decor view, so ids anywhere in the activity's layout are
        // found.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Collects the y values of chart entries in their order, so a whole series can be compared
     * with one list.
     */
    private static List<Float> values(ArrayList<Entry> entries) {
        List<Float> values = new ArrayList<>();
        for (Entry entry : entries) {
            values.add(entry.getVal());
        }
        return values;
    }

    private static LineData line(Activity activity) {
        // BillGraph and BillCategoryGraph both hold their line chart under R.id.lineChart, so one
        // helper serves both screens.
        return ((LineChart) activity.findViewById(R.id.lineChart)).getData();
    }

    @Test
    public void monthShowsSumsCountsAndTotalByCategory() {
        // Only bills 1, 2 and 3 count toward this month's figures: bill 4 is next month, bill 5 is
        // soft-deleted, and bill 6, three months back, shows up only on the line chart.
        Bills.add(1, RENT, 100, inMonth(0, 1));
        Bills.add(2, ELECTRICITY, 30, inMonth(0, 15));
        // The paid bill still counts, so Rent sums to 100 + 50 = 150 over two bills.
        Bills.addPaid(3, RENT, 50, inMonth(0, 28), inMonth(0, 28));
        Bills.add(4, RENT, 999, inMonth(1, 1));
        Bills.add(5, WATER, 70, inMonth(0, 2));
        ApplicationEx.getInstance().mDBHelper.softDeleteItem(5);
        Bills.add(6, WATER, 20, inMonth(-3, 10));

        BillGraph graph = openGraph();

        Spinner period = graph.findViewById(R.id.menuPeriod);
        // Thirteen periods with next month at position 0; the current month, not the first entry,
        // is selected at start.
        assertEquals(13, period.getCount());
        assertEquals(monthLabel(1, "yyyy MMMM"), period.getItemAtPosition(0));
        assertEquals(monthLabel(0, "yyyy MMMM"), period.getSelectedItem());
        PieData pie = ((PieChart) graph.findViewById(R.id.pieChart)).getData();
        // The deleted Water bill is absent and the highest sum comes first; the cards below keep
        // the same order as the slices.
        assertEquals(Arrays.asList("Rent", "Electricity"), pie.getXVals());
        assertEquals(Arrays.asList(150f, 30f), values(pie.getDataSet().getYVals()));
        CardsView cards = graph.findViewById(R.id.categorySummaryCardsView);
        assertEquals(2, cards.getCardCount());
        View rent = cards.getCard(0).getCurrentView();
        assertEquals("Rent", text(rent, R.id.item_card_category));
        assertEquals("150.00", text(rent, R.id.category_sum_amount));
        assertEquals("2 bills", text(rent, R.id.number_of_bills));
        View electricity = cards.getCard(1).getCurrentView();
        assertEquals("1 bill", text(electricity, R.id.number_of_bills));
        // Each card's icon is tinted, with SRC_ATOP, in the colour of the pie slice at the same
        // index.
        for (int i = 0; i < 2; i++) {
            ImageView icon = cards.getCard(i).getCurrentView().findViewById(R.id.category_icon);
            assertEquals(new PorterDuffColorFilter(pie.getDataSet().getColor(i), PorterDuff.Mode.SRC_ATOP), icon.getColorFilter());
        }
        assertEquals("3 bills", text(graph, R.id.textViewBillCount));
        // 150 + 30 = 180 over three bills, shown with two decimals and the USD suffix.
        assertEquals("180.00 USD", text(graph, R.id.textViewTotalAmount));
        LineData line = line(graph);
        // The line runs from bill 6's month to the selected month; months without bills get 0, and
        // next month's 999 is left out.
        assertEquals(Arrays.asList(monthLabel(-3, "MMM"), monthLabel(-2, "MMM"), monthLabel(-1, "MMM"), monthLabel(0, "MMM")), line.getXVals());
        assertEquals(Arrays.asList(20f, 0f, 0f, 180f), values(line.getDataSets().get(0).getYVals()));

        // Position 0 is next month, which holds only bill 4.
        select(graph, R.id.menuPeriod, 0);
        assertEquals(Arrays.asList(999f), values(((PieChart) graph.findViewById(R.id.pieChart)).getData().getDataSet().getYVals()));
        assertEquals("1 bill", text(graph, R.id.textViewBillCount));
    }

    @Test
    public void yearShowsItsSumsAndTheLineOfYears() {
        // For YEAR - 1, bills 1 and 2 sit on its first and last day and both count; bill 4, on 1
        // January of this year, does not.
        Bills.add(1, WATER, 70, (YEAR - 1) + "-01-01 00:00:00");
        Bills.add(2, GIFT, 30, (YEAR - 1) + "-12-31 00:00:00");
        Bills.add(3, WATER, 40, (YEAR - 1) + "-06-15 00:00:00");
        Bills.add(4, RENT, 400, YEAR + "-01-01 00:00:00");
        Bills.add(5, WATER, 5, (YEAR - 3) + "-05-01 00:00:00");
        BillGraph graph = openGraph();

        // Position 1 of the period type switches the period spinner to years.
        select(graph, R.id.menuPeriodType, 1);
        Spinner period = graph.findViewById(R.id.menuPeriod);
        // Ten years, starting with next year; this year is selected, so position 2 below is last
        // year.
        assertEquals(10, period.getCount());
        assertEquals(String.valueOf(YEAR + 1), period.getItemAtPosition(0));
        assertEquals(String.valueOf(YEAR), period.getSelectedItem());
        select(graph, R.id.menuPeriod, 2);

        PieData pie = ((PieChart) graph.findViewById(R.id.pieChart)).getData();
        assertEquals(Arrays.asList("Water Bill", "Gift"), pie.getXVals());
        // Water Bill 70 + 40 = 110 comes ahead of Gift at 30; together they make 140 over three
        // bills.
        assertEquals(Arrays.asList(110f, 30f), values(pie.getDataSet().getYVals()));
        CardsView cards = graph.findViewById(R.id.categorySummaryCardsView);
        assertEquals("2 bills", text(cards.getCard(0).getCurrentView(), R.id.number_of_bills));
        assertEquals("3 bills", text(graph, R.id.textViewBillCount));
        assertEquals("140.00 USD", text(graph, R.id.textViewTotalAmount));
        LineData line = line(graph);
        // Years run from the oldest bill's year to the selected one, with 0 for a year that has no
        // bills.
        assertEquals(Arrays.asList(String.valueOf(YEAR - 3), String.valueOf(YEAR - 2), String.valueOf(YEAR - 1)), line.getXVals());
        assertEquals(Arrays.asList(5f, 0f, 140f), values(line.getDataSets().get(0).getYVals()));

        // Switching back to months refills the same spinner with thirteen entries and selects the
        // current month again.
        select(graph, R.id.menuPeriodType, 0);
        assertEquals(13, period.getCount());
        assertEquals(monthLabel(0, "yyyy MMMM"), period.getSelectedItem());
    }

    @Test
    public void aCategoryOpensWithItsBillsOfThePeriodHighestFirst() {
        // This month Electricity sums to 500 and Rent to 50 + 100 = 150, so the Rent card is at
        // index 1.
        Bills.add(1, RENT, 50, inMonth(0, 1));
        Bills.add(2, RENT, 100, inMonth(0, 20));
        Bills.add(3, ELECTRICITY, 500, inMonth(0, 3));
        Bills.add(4, RENT, 70, inMonth(1, 1));
        Bills.add(5, RENT, 20, inMonth(-2, 1));
        BillGraph graph = openGraph();
        CardsView cards = graph.findViewById(R.id.categorySummaryCardsView);

        cards.getCard(1).getCurrentView().performClick();
        // The click starts BillCategoryGraph; its intent is then used to build that screen
        // directly.
        Intent intent = shadowOf(graph).getNextStartedActivity();
        assertEquals(BillCategoryGraph.class.getName(), intent.getComponent().getClassName());
        BillCategoryGraph category = Robolectric.buildActivity(BillCategoryGraph.class, intent).setup().get();

        assertEquals("Rent - " + monthLabel(0, "yyyy MMMM"), category.getTitle().toString());
        ViewGroup container = category.findViewById(R.id.categoryGraphContainer);
        // Children 1 and 2 are this month's Rent bills, 100 before 50, and the line chart comes
        // last.
        assertEquals(4, container.getChildCount());
        assertEquals("100.00", text(container.getChildAt(1), R.id.item_card_amount));
        assertEquals("50.00", text(container.getChildAt(2), R.id.item_card_amount));
        assertEquals(category.findViewById(R.id.lineChart), container.getChildAt(3));
        // Rent by month from two months ago through next month: 20, nothing, 150, then next
        // month's 70.
        assertEquals(Arrays.asList(20f, 0f, 150f, 70f), values(line(category).getDataSets().get(0).getYVals()));

        PieChart pie = graph.findViewById(R.id.pieChart);
        // Selecting the first pie entry, Electricity, must start the category screen with that
        // category's id as CATEGORY_ID.
        pie.getOnChartValueSelectedListener().onValueSelected(pie.getData().getDataSet().getYVals().get(0), 0);
        assertEquals(ELECTRICITY, shadowOf(graph).getNextStartedActivity().getIntExtra("CATEGORY_ID", -1));
    }

    @Test
    public void analyzeInTheDrawerOpensBillGraph() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup items = main.findViewById(R.id.navdrawer_items_list);
        assertEquals("Analyze", text(items.getChildAt(1), R.id.title));

        items.getChildAt(1).performClick();
        // The clock is advanced 250 ms so posted work, delayed posts within that time included,
        // runs before the started activity is checked.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);

        assertEquals(BillGraph.class.getName(), shadowOf(main).peekNextStartedActivity().getComponent().getClassName());
    }
}
