/*
 * Shows the bills of one category for a date range, listed as cards in descending order of value.
 * Below them it draws a line chart of that category's totals over eleven consecutive months or
 * years. The category ID, dates, period type and title all come from intent extras. The list is
 * built with a parameterised query on the start and end dates. The chart is built with one sum
 * query per period and passed to `BillGraph.drawLineGraph`. After layout, the chart animates the
 * first time it is visible in the scroll view.
 */
package com.alrirel.billpaymentreminder.ui;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.alrirel.billpaymentreminder.R;
import com.alrirel.billpaymentreminder.core.ApplicationEx;
import com.alrirel.billpaymentreminder.data.Item;
import com.alrirel.billpaymentreminder.ui.widget.ItemCard;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Displays the bills of a category in a period and a line graph of the category's totals
 * per month or per year
 */
public class BillCategoryGraph extends AppCompatActivity {
    private ScrollView mScrollView;
    /**
     * These fields are read from the launching intent in `onCreate`. The category ID defaults to
     * -1 when its extra is missing.
     */
    int mCategoryId;
    String mStartDate;
    String mEndDate;
    String mPeriodType;
    private LineChart mLineChart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_category_graph);

        setSupportActionBar(findViewById(R.id.toolbar_actionbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mScrollView = findViewById(R.id.billGraphScrollView);
        mLineChart = findViewById(R.id.lineChart);
        LinearLayout categoryGraphContainer = findViewById(R.id.categoryGraphContainer);
        mCategoryId = getIntent().getIntExtra("CATEGORY_ID", -1);
        mStartDate =getIntent().getStringExtra("START_DATE");
        mEndDate = getIntent().getStringExtra("END_DATE");
        mPeriodType = getIntent().getStringExtra("PERIOD_TYPE");
        setTitle(getIntent().getStringExtra("TITLE"));

        // Get the bills for category
        String query = "select * from item where deleted = 0 and category_id = " + mCategoryId
                + " and due_date >= ? and due_date < ? order by value desc;";
        // The date bounds are bound to the `?` placeholders, giving a half-open range: a bill due
        // exactly on the end date is excluded. Rows that `unpackItem` turns into null produce no
        // card.
        SQLiteDatabase db = ApplicationEx.getInstance().mDBHelper.getReadableDatabase();
        Cursor billsCursor = db.rawQuery(query, new String[]{String.valueOf(mStartDate), String.valueOf(mEndDate)});
        // On an empty result, `isAfterLast` is already true after `moveToFirst`, so the loop adds
        // no cards.
        billsCursor.moveToFirst();
        for (; !billsCursor.isAfterLast(); billsCursor.moveToNext()) {
            Item item = ApplicationEx.getInstance().mDBHelper.unpackItem(billsCursor);
            if (item != null) {
                categoryGraphContainer.addView(new ItemCard(item).getView(categoryGraphContainer));
            }
        }
        billsCursor.close();


        // Draw the Line Graph for this category
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        try {
            // If the start date is not in yyyy-MM-dd form, the method returns here. The bill list
            // stays on screen, but no chart is drawn and the chart view is not moved.
            calendar.setTime(dateFormatter.parse(mStartDate));
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }
        ArrayList<Entry> entries = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        String monthTitle = getString(R.string.month);
        // The period type is compared with the localized "month" string. Any other value is
        // treated as yearly.
        calendar.add( mPeriodType.equals(monthTitle)? Calendar.MONTH : Calendar.YEAR, -9);// Start 9 periods back, 11 periods in total

        SimpleDateFormat labelFormatter =
                new SimpleDateFormat(mPeriodType.equals(monthTitle)? "MMM" : "yyyy");

        // For a monthly start date of 2020-05-01, the calendar begins at 2019-08-01. The loop then
        // covers August 2019 through June 2020, each period running from its first day up to the
        // next period's first day.
        for (int i=0; i < 11; i++){
            String startDate = dateFormatter.format(calendar.getTime());
            String label = labelFormatter.format(calendar.getTime());
            calendar.add( mPeriodType.equals(monthTitle)? Calendar.MONTH : Calendar.YEAR, 1);
            String endDate = dateFormatter.format(calendar.getTime());

            // Total of the category in this period
            String sumQuery = "select sum(value) as value_sum from item where deleted = 0 and category_id = " +
                    mCategoryId + " and due_date >= '" + startDate + "' and due_date < '" + endDate + "'";
            // Each period gets its own `SUM` query. The dates are compared as yyyy-MM-dd text.
            Cursor cursor = ApplicationEx.getInstance().mDBHelper.getReadableDatabase().rawQuery(sumQuery, null);
            cursor.moveToFirst();
            for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                // An aggregate query returns a single row. A period with no bills yields a NULL
                // sum, which is read here as 0.
                double totalValue = cursor.getDouble(cursor.getColumnIndex("value_sum"));
                // Zero totals are dropped until the first non-zero period, and zeros after that
                // are kept. For totals 0, 0, 5, 0, 3, the entries are (5, 0), (0, 1) and (3, 2),
                // each labelled with its own period.
                if (totalValue > 0 || entries.size() > 0) {// skip leading zero totals
                    entries.add(new Entry((float) totalValue, entries.size()));
                labels.add(label);
                }
            }
            cursor.close();
        }
        // Draw the line chart
        BillGraph.drawLineGraph(mLineChart, entries, labels);

        // The child at index 1 is removed and the chart is appended after the bill cards.
        // `addView` requires a view without a parent, so the removed child has to be the chart
        // itself.
        categoryGraphContainer.removeViewAt(1);
        categoryGraphContainer.addView(mLineChart);

        // Posted with a short delay so the scroll view has laid out the cards. It scrolls to the
        // top, animates the chart if it is already visible, and otherwise waits for scrolling to
        // bring the chart into view.
        mScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mScrollView.fullScroll(ScrollView.FOCUS_UP);

                Rect scrollBounds = new Rect();
                mScrollView.getHitRect(scrollBounds);
                if (mLineChart.getLocalVisibleRect(scrollBounds)) {
                    mLineChart.animateX(500);
                }else{
                    mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                        @Override
                        public void onScrollChanged() {
                            Rect scrollBounds = new Rect();
                            mScrollView.getHitRect(scrollBounds);
                            if (mLineChart.getLocalVisibleRect(scrollBounds)) {
                                mLineChart.animateX(1000);
                                // The listener removes itself once the chart has animated, so
                                // later scrolling does not replay the animation.
                                mScrollView.getViewTreeObserver().removeOnScrollChangedListener(this);// Animate only once
                            }
                        }
                    });
                }
            }
        }, 10);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's Up arrow closes this screen and returns to whichever screen opened it.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
