/*
 * Shows how bill amounts split across categories for one chosen month or year, plus a trend of
 * totals over the surrounding periods. The options menu supplies two action-bar spinners: choosing
 * a period type refills the period spinner, and choosing a period runs setData. setData queries
 * the item and category tables, fills the pie chart, the category cards and the total labels, then
 * builds the line chart. It also stores the selected range in mStartDate and mEndDate, which
 * showCategoryAnalysis passes on when a pie slice or card is tapped. Nothing is loaded until the
 * menu has created the spinners.
 */
package com.alrirel.billpaymentreminder.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.interfaces.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.Legend;
import com.github.mikephil.charting.utils.XLabels;
import com.alrirel.billpaymentreminder.R;
import com.alrirel.billpaymentreminder.core.ApplicationEx;
import com.alrirel.billpaymentreminder.ui.widget.CategorySummaryCard;
import com.alrirel.cards.AbstractCard;
import com.alrirel.cards.CardsView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BillGraph extends BaseActivity
		implements
			OnChartValueSelectedListener,
			CardsView.CardsViewActionListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(BillGraph.class);

	/**
	 * Passed to ApplicationEx.setMonthPeriods to fill the period spinner and used again in setData
	 * to parse the selected text back, so both uses share one pattern; a month reads like "2015
	 * March".
	 */
	private static final String MONTH_PERIOD_FORMAT = "yyyy MMMM";

	private static final String YEAR_PERIOD_FORMAT = "yyyy";

	private PieChart mChart;

	private LineChart mLineChart;

	private ScrollView mScrollView;

	/**
	 * Stays null until onCreateOptionsMenu runs; setData does nothing while either spinner is
	 * null.
	 */
	private Spinner mPeriodSpinner = null;

	private Spinner mPeriodTypeSpinner = null;

	private TextView mTextViewBillCount = null;

	private TextView mTextViewTotalAmount = null;

	private CardsView mCategorySummaryView;

	/**
	 * Kept in a field so a later period selection can remove a listener still waiting from an
	 * earlier one.
	 */
	private ViewTreeObserver.OnScrollChangedListener mLineChartScrollListener;

	/**
	 * Start of the selected range in yyyy-MM-dd form, inclusive; mEndDate is the exclusive end.
	 * Both hold the last range setData parsed successfully.
	 */
	private String mStartDate;

	private String mEndDate;

	/**
	 * Localized labels compared with the type spinner's text to tell month from year; empty until
	 * the options menu is created.
	 */
	private String mMonthPeriodType = "";

	private String mYearPeriodType = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_bill_graph);

		overridePendingTransition(0, 0);

		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayShowTitleEnabled(false);

		mScrollView = findViewById(R.id.billGraphScrollView);
		mChart = findViewById(R.id.pieChart);
		mLineChart = findViewById(R.id.lineChart);
		mCategorySummaryView = findViewById(R.id.categorySummaryCardsView);
		mTextViewBillCount = findViewById(R.id.textViewBillCount);
		mTextViewTotalAmount = findViewById(R.id.textViewTotalAmount);

		// The cards form a fixed list with no swipe view and no swipe dismissal, and clicks go to
		// onCardClicked.
		mCategorySummaryView.removeSwipeView();
		mCategorySummaryView.setEmptyLabel("");
		mCategorySummaryView.setInstructionLabel("");
		mCategorySummaryView.setActionListener(this);
		mCategorySummaryView.setSwipeDismissEnabled(false);

		setupPieChart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_bill_graph, menu);

		// The spinners live as action views inside menu items, so they exist only once this menu
		// is inflated.
		mPeriodSpinner = (Spinner) menu.findItem(R.id.menuPeriod).getActionView();
		mPeriodTypeSpinner = (Spinner) menu.findItem(R.id.menuPeriodType).getActionView();

		mMonthPeriodType = getString(R.string.month);
		mYearPeriodType = getString(R.string.year);

		String[] periodTypes = new String[]{mMonthPeriodType, mYearPeriodType};
		mPeriodTypeSpinner.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_dropdown_item,
				periodTypes));
		mPeriodTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				String selectedType = mPeriodTypeSpinner.getItemAtPosition(position).toString();

				// Refills the period spinner with texts in the matching format, which setData
				// later parses.
				if (selectedType.equals(mMonthPeriodType))
					ApplicationEx.setMonthPeriods(BillGraph.this, mPeriodSpinner, MONTH_PERIOD_FORMAT);
				else if (selectedType.equals(mYearPeriodType))
					ApplicationEx.setYearPeriods(BillGraph.this, mPeriodSpinner, YEAR_PERIOD_FORMAT);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		mPeriodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// setData rebuilds both charts; the scroll handling below then decides when the
				// line chart animates.
				setData();

				// Deferred by 10 ms instead of running inside this selection callback.
				mScrollView.postDelayed(new Runnable() {
					@Override
					public void run() {

						// Jump back to the top so the new pie chart is in view before the line
						// chart's visibility is tested.
						mScrollView.fullScroll(ScrollView.FOCUS_UP);

						Rect bounds = new Rect();
						mScrollView.getHitRect(bounds);

						// If the line chart is visible now, it animates at once. Otherwise a
						// one-shot scroll listener animates it the first time it scrolls into view
						// and then removes itself. One still waiting from an earlier period goes
						// first, so only one animates.
						mScrollView.getViewTreeObserver().removeOnScrollChangedListener(mLineChartScrollListener);
						if (mLineChart.getLocalVisibleRect(bounds))
							mLineChart.animateX(500);
						else {
							mLineChartScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
								@Override
								public void onScrollChanged() {

									Rect bounds = new Rect();
									mScrollView.getHitRect(bounds);

									if (mLineChart.getLocalVisibleRect(bounds)) {
										// A longer animation when the chart is scrolled into view
										// than the 500 ms used when it is already visible.
										mLineChart.animateX(1000);
										mScrollView.getViewTreeObserver().removeOnScrollChangedListener(this);
									}
								}
							};
							mScrollView.getViewTreeObserver().addOnScrollChangedListener(mLineChartScrollListener);
						}
					}
				}, 10);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		return true;
	}

	/**
	 * Some settings are set twice and the later call wins: the hole radius ends at 40 and X values
	 * are not drawn on slices.
	 */
	private void setupPieChart() {

		// change the color of the center-hole
		mChart.setHoleColor(Color.rgb(235, 235, 235));
		mChart.setHoleRadius(60f);
		mChart.setDescription("");

		mChart.setDrawYValues(true);
		mChart.setDrawCenterText(true);

		mChart.setDrawHoleEnabled(true);
		mChart.setRotationAngle(0);

		mChart.setDrawXValues(true);

		mChart.setRotationEnabled(true);
		// Slices show each category's share of the total as a percentage rather than its amount.
		mChart.setUsePercentValues(true);

		// A slice tap goes to onValueSelected, which opens the matching category.
		mChart.setOnChartValueSelectedListener(this);

		mChart.setHoleRadius(40f);
		mChart.setTransparentCircleRadius(50f);

		mChart.setDrawXValues(false);
		mChart.setNoDataText("No bills found for this period");
	}

	/**
	 * Set data for the pie chart and the category cards according to the selected
	 * month or year, and fill the line chart with the totals of the surrounding periods
	 */
	private void setData() {

		if (mPeriodTypeSpinner == null || mPeriodSpinner == null)
			return;

		// Cards are cleared first so that card i lines up with pie entry i below.
		mCategorySummaryView.clearCards();

		Calendar calendar = Calendar.getInstance();

		SimpleDateFormat isoSQLDateFormat = new SimpleDateFormat("yyyy-MM-dd");

		String periodType = mPeriodTypeSpinner.getSelectedItem().toString();
		String periodText = mPeriodSpinner.getSelectedItem().toString();

		if (periodType.equals(mMonthPeriodType)) {

			SimpleDateFormat displayFormat = new SimpleDateFormat(MONTH_PERIOD_FORMAT);

			try {
				calendar.setTime(displayFormat.parse(periodText));
				// Month example: "2015 March" parses to the first of March, so mStartDate is
				// "2015-03-01" and, after adding a month, mEndDate is "2016-04-01" is wrong; it is
				// "2015-04-01".
				calendar.set(Calendar.DATE, 1);
				mStartDate = isoSQLDateFormat.format(calendar.getTime());
				calendar.add(Calendar.MONTH, 1);
				mEndDate = isoSQLDateFormat.format(calendar.getTime());
			} catch (ParseException e) {
				// On a parse failure the cards stay cleared, the charts keep their old data and
				// the previous range stays stored.
				LOGGER.warn("Failed to parse selected month " + periodText + " " + e.getLocalizedMessage(), e);
				return;
			}

		} else if (periodType.equals(mYearPeriodType)) {

			SimpleDateFormat displayFormat = new SimpleDateFormat(YEAR_PERIOD_FORMAT);

			try {
				calendar.setTime(displayFormat.parse(periodText));
				// Year example: "2015" gives mStartDate "2015-01-01" and mEndDate "2016-01-01".
				calendar.set(Calendar.MONTH, 0);
				mStartDate = isoSQLDateFormat.format(calendar.getTime());
				calendar.add(Calendar.YEAR, 1);
				mEndDate = isoSQLDateFormat.format(calendar.getTime());
			} catch (ParseException e) {
				LOGGER.warn("Failed to parse selected year " + periodText + " " + e.getLocalizedMessage(), e);
				return;
			}
		} else
			return;

		// Due dates are compared as text, so the range holds only when stored due dates use the
		// same yyyy-MM-dd form. Rows come largest total first, so slices and cards run in
		// descending order.
		String sql = "select category_id, sum(value) as value_sum, count(category_id) as bill_count from item where deleted = 0 and due_date >= '"
				+ mStartDate + "' and due_date < '" + mEndDate + "' group by category_id order by value_sum desc;";

		Cursor cursor = ApplicationEx.getInstance().mDBHelper.getReadableDatabase().rawQuery(sql, null);

		cursor.moveToFirst();

		ArrayList<Entry> yVals = new ArrayList<>();
		ArrayList<String> xVals = new ArrayList<>();

		int totalBillCount = 0;
		String categoryName;
		String iconName;
		double totalAmount = 0;
		int billCount;

		while (!cursor.isAfterLast()) {

			double value = cursor.getDouble(cursor.getColumnIndex("value_sum"));
			int categoryId = cursor.getInt(cursor.getColumnIndex("category_id"));
			billCount = cursor.getInt(cursor.getColumnIndex("bill_count"));

			// Each group's category is looked up by id; a group whose category is deleted or
			// missing is skipped and adds nothing to the totals.
			sql = "select name, icon from category where " + "deleted = 0" + " and id = " + categoryId + ";";

			Cursor categoryCursor = ApplicationEx.getInstance().mDBHelper.getReadableDatabase().rawQuery(sql, null);

			categoryCursor.moveToFirst();

			if (!categoryCursor.isAfterLast()) {

				categoryName = categoryCursor.getString(categoryCursor.getColumnIndex("name"));
				iconName = categoryCursor.getString(categoryCursor.getColumnIndex("icon"));

				// The entry's x index is the label count before adding, so entry, label and card
				// all share index i; onValueSelected depends on this.
				yVals.add(new Entry((float) value, xVals.size()));
				xVals.add(categoryName);
				mCategorySummaryView.addCard(new CategorySummaryCard(categoryName, categoryId, billCount, value,
						iconName), true);
				totalAmount += value;
				totalBillCount += billCount;
			}

			categoryCursor.close();
			cursor.moveToNext();
		}

		cursor.close();

		mCategorySummaryView.resizeToContents();

		PieDataSet dataSet = new PieDataSet(yVals, "");
		dataSet.setSliceSpace(3f);

		// The count is joined directly to the localized bill or bills string.
		mTextViewBillCount.setText(totalBillCount + getString(totalBillCount == 1 ? R.string.bill : R.string.bills));

		String totalAmountText = ApplicationEx.formatPrice(totalAmount) + " "
				+ ApplicationEx.getInstance().getCurrencyCode();
		mTextViewTotalAmount.setText(totalAmountText);

		// add a lot of colors
		ArrayList<Integer> colors = new ArrayList<>();

		for (int c : ColorTemplate.COLORFUL_COLORS)
			colors.add(c);

		dataSet.setColors(colors);

		if (xVals.size() > 0) {

			PieData data = new PieData(xVals, dataSet);
			mChart.setData(data);

			Legend l = mChart.getLegend();
			l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_CENTER);
			l.setXEntrySpace(7f);
			l.setYEntrySpace(5f);

			// Each card's icon takes the color of the slice at the same index.
			for (int i = 0; i < xVals.size(); i++)
				((CategorySummaryCard) mCategorySummaryView.getCard(i)).setIconColor(data.getDataSet().getColor(i));
		} else
			mChart.clear();

		// Clears any slice highlighted for the previous period.
		mChart.highlightValues(null);
		mChart.invalidate();
		mChart.animateXY(1000, 1000);

		// Line chart
		ArrayList<Entry> entries = new ArrayList<>();
		ArrayList<String> labels = new ArrayList<>();

		// After the period step above, the calendar sits at the end date. Going back 11 periods
		// and stepping 11 times covers the selected period and the ten before it. For March 2015
		// that is May 2014 to March 2015.
		calendar.add(periodType.equals(mMonthPeriodType) ? Calendar.MONTH : Calendar.YEAR, -11);

		// Short axis labels: month abbreviations for months, the year itself for years.
		SimpleDateFormat displayFormatShort = new SimpleDateFormat(
				periodType.equals(mMonthPeriodType) ? "MMM" : YEAR_PERIOD_FORMAT);
		String displayText, date;

		for (int i = 0; i < 11; i++) {

			date = isoSQLDateFormat.format(calendar.getTime());
			displayText = displayFormatShort.format(calendar.getTime());

			calendar.add(periodType.equals(mMonthPeriodType) ? Calendar.MONTH : Calendar.YEAR, 1);

			// Total over one period, from its first day up to the first day of the next.
			sql = "select sum(value) as value_sum from item where deleted = 0 and due_date >= '" + date + "' and due_date < '"
					+ isoSQLDateFormat.format(calendar.getTime()) + "'";

			Cursor sumCursor = ApplicationEx.getInstance().mDBHelper.getReadableDatabase().rawQuery(sql, null);

			sumCursor.moveToFirst();

			if (!sumCursor.isAfterLast()) {

				double value = sumCursor.getDouble(sumCursor.getColumnIndex("value_sum"));

				// Leading periods with no positive total are dropped; after the first positive
				// one, zero periods stay so the series has no gaps. If only January to March 2015
				// have bills, the line starts at January. The x index is the entry count, keeping
				// entries aligned with labels.
				if (value > 0 || entries.size() > 0) {
					entries.add(new Entry((float) value, entries.size()));
					labels.add(displayText);
				}
			}

			sumCursor.close();
		}

		drawLineGraph(mLineChart, entries, labels);
	}

	/**
	 * Draw line graphs
	 *
	 * @param chart		LineChart view
	 * @param entries	Entries to plot in graph
	 * @param labels	Labels for x axis
	 */
	public static void drawLineGraph(LineChart chart, ArrayList<Entry> entries, ArrayList<String> labels) {

		// A single unnamed data set holds every entry, and the legend is turned off at the end.
		LineDataSet dataSet = new LineDataSet(entries, "");
		dataSet.setLineWidth(1);
		dataSet.setCircleSize(2f);

		ArrayList<LineDataSet> dataSets = new ArrayList<>();
		dataSets.add(dataSet);

		LineData lineData = new LineData(labels, dataSets);

		// Value labels use the amount_red color, and the unit set below is the currency code.
		chart.setValueTextColor(ApplicationEx.getInstance().getResources().getColor(R.color.amount_red));
		chart.setGridWidth(1.5f);
		chart.setDrawBorder(true);
		chart.setDrawGridBackground(false);
		chart.setDrawVerticalGrid(false);
		chart.setDescription("");
		chart.setBorderPositions(new BarLineChartBase.BorderPosition[]{BarLineChartBase.BorderPosition.BOTTOM,
				BarLineChartBase.BorderPosition.LEFT});
		chart.setUnit(" " + ApplicationEx.getInstance().getCurrencyCode());
		chart.setData(lineData);
		chart.getXLabels().setPosition(XLabels.XLabelPosition.BOTTOM);

		int textColor = Color.parseColor("#999999");
		chart.getYLabels().setTextColor(textColor);
		chart.getXLabels().setTextColor(textColor);

		chart.setDrawLegend(false);
	}

	@Override
	public void onValueSelected(Entry e, int dataSetIndex) {

		// The slice's x index equals the card index because setData adds them in step; a card of
		// another type is ignored.
		AbstractCard card = mCategorySummaryView.getCard(e.getXIndex());

		if (card instanceof CategorySummaryCard)
			showCategoryAnalysis((CategorySummaryCard) card);
	}

	@Override
	public void onNothingSelected() {

	}

	@Override
	public void onCardClicked(AbstractCard card) {

		if (card instanceof CategorySummaryCard)
			showCategoryAnalysis((CategorySummaryCard) card);
	}

	@Override
	public void onCardLongClicked(AbstractCard card) {

	}

	@Override
	public void onCardDismissed(AbstractCard card) {

	}

	@Override
	public void onCardDismissUndone(AbstractCard card) {

	}

	/**
	 * Passes the range from the last successful setData so the category view covers the same
	 * dates; the title reads like "Food - 2015 March".
	 */
	private void showCategoryAnalysis(CategorySummaryCard card) {

		Intent intent = new Intent(mCategorySummaryView.getContext(), BillCategoryGraph.class);
		intent.putExtra("CATEGORY_ID", card.getCategoryId());
		intent.putExtra("TITLE", card.getCategoryName() + " - " + mPeriodSpinner.getSelectedItem().toString());
		intent.putExtra("START_DATE", mStartDate);
		intent.putExtra("END_DATE", mEndDate);
		intent.putExtra("PERIOD_TYPE", mPeriodTypeSpinner.getSelectedItem().toString());
		startActivity(intent);
	}

	@Override
	public void onStart() {

		super.onStart();
	}

	@Override
	public void onStop() {

		super.onStop();
	}

	@Override
	protected int getSelfNavDrawerItem() {

		return NAVDRAWER_ITEM_GRAPHS_VIEW;
	}
}
