/*
 * Runs a three-page wizard that creates or edits a bill reminder Item. Page 0 collects the due
 * date, reminder type, repetition type and alarm time; page 1 collects the category, payee and
 * note; page 2 collects the amount from a calculator keypad. The activity reads an optional Item
 * from the "ITEM" intent extra and passes it to all three fragments in one shared argument Bundle,
 * so each page can prefill itself. Pages change only through the toolbar's next and due-date
 * actions and through back navigation. On the last page the adapter's getters pull every value
 * back into the Item, which is returned as the "ITEM" result extra with RESULT_OK; leaving from
 * page 0 returns RESULT_CANCELED.
 */
package com.alrirel.billpaymentreminder.ui;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.alrirel.billpaymentreminder.R;
import com.alrirel.billpaymentreminder.core.ApplicationEx;
import com.alrirel.billpaymentreminder.data.Item;
import com.alrirel.billpaymentreminder.data.ItemCategory;
import com.alrirel.billpaymentreminder.ui.widget.AddItemCategoryFragment;
import com.alrirel.billpaymentreminder.ui.widget.CaldroidFragmentEx;
import com.alrirel.billpaymentreminder.ui.widget.NoSwipeViewPager;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddItem extends AppCompatActivity {

    private static final Logger LOGGER = LoggerFactory.getLogger(AddItem.class);

    /**
     * The default locale's decimal separator as a one-character String, for example "." or ",". It
     * labels the dot key and is the character appended to, and searched for in, the typed amount.
     * String.format on the calculator result also uses the default locale, so both agree.
     */
    private static final String DECIMAL_POINT_CHAR = new DecimalFormat("0.00").getDecimalFormatSymbols().getDecimalSeparator() + "";

    AddItemPagerAdapter mPagerAdapter;
    NoSwipeViewPager mViewPager;

    /**
     * Set in onCreateOptionsMenu. Once page 0 is left it shows the chosen date as its title, and
     * tapping it jumps back to page 0.
     */
    MenuItem mDueDateMenuItem;

    /**
     * The Item being edited, or null when adding a new one; on save this same instance is updated
     * and returned.
     */
    Item mItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Because null is passed instead of savedInstanceState, the framework restores no saved
        // fragment state, and the adapter created below supplies the pages.
        super.onCreate(null);
        setContentView(R.layout.activity_add_item);

        // A missing extra yields null, which means a new item; otherwise its fields prefill every
        // page.
        mItem = getIntent().getParcelableExtra("ITEM");

        mViewPager = findViewById(R.id.addItemPager);

        mPagerAdapter = new AddItemPagerAdapter(getSupportFragmentManager(), mItem, mViewPager);
        mViewPager.setAdapter(mPagerAdapter);
        // A limit of 5 is more than the three pages, so all fragments stay created. The adapter
        // getters read those fragments' views, so a destroyed page would leave them nothing to
        // read.
        mViewPager.setOffscreenPageLimit(5);

        Toolbar mainToolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mainToolbar);

        // Edit mode changes only the title; the wizard flow is the same.
        if (mItem != null) {
            setTitle(getString(R.string.view_item_edit));
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_item, menu);

        // Kept so later steps can set or clear the due-date title.
        mDueDateMenuItem = menu.findItem(R.id.action_item_due_date);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            handleBackNavigation();
            return true;
        } else if (id == R.id.action_add_next) {
            // Next acts according to the current page. Each step checks its own input and shows a
            // toast instead of advancing when that input is missing.
            if (mViewPager.getCurrentItem() == 0) {
                // From due date page to category page

                if (mPagerAdapter.getDueDate() == null) {
                    Toast.makeText(getApplicationContext(), R.string.select_due_date, Toast.LENGTH_SHORT).show();
                } else {
                    // Formats the date as day plus short month name, upper-cased, for example "05
                    // MAR" in an English locale, and shows it on the menu item that leads back to
                    // page 0.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM");

                    mDueDateMenuItem.setTitle(dateFormat.format(mPagerAdapter.getDueDate()).toUpperCase());
                    mViewPager.setCurrentItem(1);
                }
            } else if (mViewPager.getCurrentItem() == 1) {
                // From category page to amount page

                if (mPagerAdapter.getCategory() == null) {
                    Toast.makeText(getApplicationContext(), R.string.select_a_category, Toast.LENGTH_SHORT).show();
                } else {
                    // The amount page is driven by its own keypad buttons, so any soft keyboard
                    // left open by the category page is closed first.
                    hideSoftKeyboard();
                    mViewPager.setCurrentItem(2);
                }
            } else if (mViewPager.getCurrentItem() == 2) {
                // Save item

                Item resultItem = mItem == null ? new Item() : mItem;

                resultItem.mCategory = mPagerAdapter.getCategory();
                resultItem.mValue = mPagerAdapter.getAmount();
                resultItem.mPayee = mPagerAdapter.getPayee();
                resultItem.mNote = mPagerAdapter.getNote();
                // This pattern is the stored form of dates, and AddDueDateFragment parses mDueDate
                // with the same pattern when editing, so the two must change together. Page 2 is
                // reachable only after page 0's null check, so getDueDate is non-null here. mDate
                // is stamped with the current time on every save, edits included.
                SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                resultItem.mDueDate = dbDateFormat.format(mPagerAdapter.getDueDate());
                resultItem.mDate = dbDateFormat.format(Calendar.getInstance().getTime());
                resultItem.mReminderType = mPagerAdapter.getReminderType();
                resultItem.mRepeatType = mPagerAdapter.getRepetitionType();
                resultItem.mAlarmTime = mPagerAdapter.getAlarmTime();

                // The caller receives the updated Item under the same "ITEM" key that was used to
                // pass it in.
                Intent intent = new Intent();
                intent.putExtra("ITEM", resultItem);
                setResult(RESULT_OK, intent);
                finish();
            }

            return true;
        } else if (id == R.id.action_item_due_date) {
            // Clearing the title hides the date while page 0 is showing, the same as
            // handleBackNavigation does.
            mDueDateMenuItem.setTitle("");
            mViewPager.setCurrentItem(0);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        handleBackNavigation();
    }

    /**
     * Back from page 0 cancels the activity; from later pages it steps one page back. For example,
     * going from page 2 to 1 keeps the date title, and going from page 1 to 0 clears it.
     */
    private void handleBackNavigation() {
        if (mViewPager.getCurrentItem() == 0) {
            setResult(RESULT_CANCELED, null);
            finish();
        } else {
            int newItemPos = mViewPager.getCurrentItem() - 1;
            if (newItemPos == 0) {
                mDueDateMenuItem.setTitle("");
            }
            mViewPager.setCurrentItem(newItemPos);
        }
    }

    /**
     * Failures are logged and swallowed, so a keyboard problem never blocks the page change.
     */
    private void hideSoftKeyboard() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            View currentFocus = getCurrentFocus();
            if (currentFocus != null && inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to hide virtual keyboard. {}", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Creates the three page fragments once and keeps references to them. getItem hands out those
     * same instances, so the getters below read the fragments the pager holds.
     */
    private static class AddItemPagerAdapter extends FragmentPagerAdapter {

        AddAmountFragment mAddAmountFragment;
        AddDueDateFragment mAddDueDateFragment;
        AddItemCategoryFragment mAddItemCategoryFragment;

        Item mItem;

        public AddItemPagerAdapter(FragmentManager fm, Item item, NoSwipeViewPager pager) {
            super(fm);

            mItem = item;
            mAddAmountFragment = new AddAmountFragment();
            mAddDueDateFragment = new AddDueDateFragment();
            mAddItemCategoryFragment = new AddItemCategoryFragment();

            // One Bundle holding the item (possibly null) is shared by all three fragments; each
            // one reads "ITEM" from it in onCreateView to prefill.
            Bundle bundle = new Bundle();
            bundle.putParcelable("ITEM", mItem);
            mAddAmountFragment.setArguments(bundle);
            mAddDueDateFragment.setArguments(bundle);
            mAddItemCategoryFragment.setArguments(bundle);
        }

        @Override
        public Fragment getItem(int position) {
            // The position order must match the page indexes checked in onOptionsItemSelected: 0
            // is the date, 1 the category, 2 the amount.
            switch (position) {
                case 0:
                    return mAddDueDateFragment;
                case 1:
                    return mAddItemCategoryFragment;
                case 2:
                    return mAddAmountFragment;
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        /**
         * These getters delegate to the fragments and depend on their views already being created,
         * which relies on the offscreen page limit set in onCreate.
         */
        public double getAmount() {
            return mAddAmountFragment.getAmount();
        }

        public ItemCategory getCategory() {
            return mAddItemCategoryFragment.getCategory();
        }

        public String getPayee() {
            return mAddItemCategoryFragment.getPayee();
        }

        public String getNote() {
            return mAddItemCategoryFragment.getNote();
        }

        public Date getDueDate() {
            return mAddDueDateFragment.getDueDate();
        }

        public int getReminderType() {
            return mAddDueDateFragment.getReminderType();
        }

        public int getRepetitionType() {
            return mAddDueDateFragment.getRepetitionType();
        }

        public String getAlarmTime() {
            return mAddDueDateFragment.getAlarmTime();
        }
    }

    /**
     * Page 0 shows a Caldroid month calendar for the due date, a spinner for the reminder type and
     * one for the repetition type, and an alarm time text. Tapping that text opens a
     * TimePickerDialog whose callback is this fragment's onTimeSet.
     */
    public static class AddDueDateFragment extends Fragment implements TimePickerDialog.OnTimeSetListener {
        CaldroidFragmentEx mCaldroidFragment;

        LinearLayout mAlarmTimeContainer;

        Spinner mReminderTypeSpinner;
        Spinner mRepetitionTypeSpinner;
        /**
         * Null until a date is tapped or an edited item's due date parses; the activity refuses to
         * leave page 0 while it is null.
         */
        Date mSelectedDate = null;

        TextView mAlarmTime;

        Item mItem;

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                                 Bundle savedInstanceState) {

            // Inflate the layout for this fragment
            View view = inflater.inflate(R.layout.add_due_date, container, false);

            mItem = getArguments().getParcelable("ITEM");

            mReminderTypeSpinner = view.findViewById(R.id.reminder_spinner);

            // Labels are added in this fixed order of reminder type codes. The spinner holds only
            // text, and getReminderType maps the chosen label back to a code, so every label must
            // be distinct for that round trip to work.
            ArrayAdapter<String> reminderTypeAdapter = new ArrayAdapter<>(container.getContext(), R.layout.spinner_layout);
            reminderTypeAdapter.add(ApplicationEx.getInstance().getReminderTypeText(ApplicationEx.REMINDER_ON_SPECIFIED_TIME));
            reminderTypeAdapter.add(ApplicationEx.getInstance().getReminderTypeText(ApplicationEx.REMINDER_ON_DUE_DATE));
            reminderTypeAdapter.add(ApplicationEx.getInstance().getReminderTypeText(ApplicationEx.REMINDER_1_DAY_BEFORE_DUE));
            reminderTypeAdapter.add(ApplicationEx.getInstance().getReminderTypeText(ApplicationEx.REMINDER_2_DAYS_BEFORE_DUE));
            reminderTypeAdapter.add(ApplicationEx.getInstance().getReminderTypeText(ApplicationEx.REMINDER_3_DAYS_BEFORE_DUE));
            reminderTypeAdapter.add(ApplicationEx.getInstance().getReminderTypeText(ApplicationEx.REMINDER_4_DAYS_BEFORE_DUE));
            reminderTypeAdapter.add(ApplicationEx.getInstance().getReminderTypeText(ApplicationEx.REMINDER_5_DAYS_BEFORE_DUE));
            reminderTypeAdapter.add(ApplicationEx.getInstance().getReminderTypeText(ApplicationEx.REMINDER_1_WEEK_BEFORE_DUE));
            reminderTypeAdapter.add(ApplicationEx.getInstance().getReminderTypeText(ApplicationEx.REMINDER_2_WEEKS_BEFORE_DUE));
            reminderTypeAdapter.add(ApplicationEx.getInstance().getReminderTypeText(ApplicationEx.REMINDER_NONE));

            reminderTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mReminderTypeSpinner.setAdapter(reminderTypeAdapter);
            // The default selection is the label of REMINDER_ON_SPECIFIED_TIME, looked up by its
            // text rather than by index.
            mReminderTypeSpinner.setSelection(reminderTypeAdapter.getPosition(ApplicationEx.getInstance().getReminderTypeText(ApplicationEx.REMINDER_ON_SPECIFIED_TIME)));

            mAlarmTimeContainer = view.findViewById(R.id.alarmTimeContainer);
            mReminderTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Alarm time is only relevant for the default reminder type
                    String reminderType = mReminderTypeSpinner.getItemAtPosition(position).toString();
                    // Labels are compared rather than positions, so reordering the adapter above
                    // does not change which type shows the alarm time.
                    mAlarmTimeContainer.setVisibility(reminderType.equals(ApplicationEx.getInstance().getReminderTypeText(ApplicationEx.REMINDER_ON_SPECIFIED_TIME)) ? View.VISIBLE : View.GONE);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

            });

            mRepetitionTypeSpinner = view.findViewById(R.id.repeat_spinner);

            ArrayAdapter<String> repetitionTypeAdapter = new ArrayAdapter<>(container.getContext(), R.layout.spinner_layout);
            repetitionTypeAdapter.addAll(ApplicationEx.getInstance().getRepetitionTypeTexts());
            repetitionTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mRepetitionTypeSpinner.setAdapter(repetitionTypeAdapter);
            // The default repetition is the label of REPETITION_NEVER, also found by its text.
            mRepetitionTypeSpinner.setSelection(repetitionTypeAdapter.getPosition(ApplicationEx.getInstance().getRepetitionTypeText(ApplicationEx.REPETITION_NEVER)));

            mAlarmTime = view.findViewById(R.id.alarmTime);
            // Starts the alarm at 8:00, shown in the user's time format.
            setTime(8, 0);
            mAlarmTime.setOnClickListener(v -> {
                Calendar calendar = Calendar.getInstance();
                // Sets a fallback of 8:00 on a fixed date. If the displayed text parses, setTime
                // replaces the whole calendar, and only hour and minute are read for the dialog.
                // Text written in some other format, for example an item's stored alarm time from
                // a different time setting, fails to parse, logs a warning and keeps 8:00.
                calendar.set(1, 2, 5, 8, 0);

                try {
                    calendar.setTime(DateFormat.getTimeFormat(getActivity().getApplicationContext())
                            .parse(mAlarmTime.getText().toString()));
                } catch (ParseException e) {
                    LOGGER.warn("Failed to parse alarm time " + mAlarmTime.getText().toString());
                }
                new TimePickerDialog(getActivity(),
                        AddDueDateFragment.this,
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        DateFormat.is24HourFormat(getActivity())).show();
            });

            // Setup caldroid fragment
            mCaldroidFragment = new CaldroidFragmentEx();

            // If Activity is created after rotation
            if (savedInstanceState != null) {
                // Restores the calendar state that onSaveInstanceState saved under this key.
                mCaldroidFragment.restoreStatesFromKey(savedInstanceState,
                        "CALDROID_SAVED_STATE");
            }
            // If activity is created from fresh
            else {
                Bundle args = new Bundle();
                Calendar cal = Calendar.getInstance();
                // Calendar.MONTH is zero-based, so one is added: March is 2 and is passed as 3.
                args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
                args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
                args.putBoolean(CaldroidFragment.ENABLE_SWIPE, true);
                args.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, true);

                mCaldroidFragment.setArguments(args);
            }

            // Puts the calendar into the R.id.calendar container of this fragment's layout.
            FragmentTransaction t = getFragmentManager().beginTransaction();
            t.replace(R.id.calendar, mCaldroidFragment);
            t.commit();

            final CaldroidListener listener = new CaldroidListener() {

                @Override
                public void onSelectDate(Date date, View view) {
                    // Before the new date is highlighted, the previous cell gets its background
                    // back. If it is today, compared by year, month and day only, it gets
                    // red_border; otherwise it gets cell_bg.
                    if( mSelectedDate != null ) {
                        // Restore the previously selected cell; today's date keeps its outline
                        Date todayDate = Calendar.getInstance().getTime();
                        mCaldroidFragment.setBackgroundResourceForDate(mSelectedDate.getYear() == todayDate.getYear() && mSelectedDate.getMonth() == todayDate.getMonth() && mSelectedDate.getDate() == todayDate.getDate()
                                ? R.drawable.red_border : R.drawable.cell_bg, mSelectedDate);
                    }

                    mSelectedDate = date;
                    // An edited bill's date was marked as Caldroid's selection; the pick replaces it.
                    mCaldroidFragment.clearSelectedDates();
                    mCaldroidFragment.setBackgroundResourceForDate(R.color.caldroid_holo_blue_light, mSelectedDate);
                    // Needed so that the changed cell backgrounds are redrawn.
                    mCaldroidFragment.refreshView();
                }

                @Override
                public void onChangeMonth(int month, int year) {
                }

                @Override
                public void onLongClickDate(Date date, View view) {
                }

                @Override
                public void onCaldroidViewCreated() {
                }

            };

            // Setup Caldroid
            mCaldroidFragment.setCaldroidListener(listener);

            if( mItem != null ) {
                SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    Date dueDate = dbDateFormat.parse(mItem.mDueDate);
                    // Setting mSelectedDate here lets getDueDate return the stored date without a
                    // tap, and setSelectedDates marks it on the calendar as a one-day range. If
                    // parsing fails, the date stays null and the user has to pick one.
                    mSelectedDate = dueDate;
                    mCaldroidFragment.setSelectedDates(dueDate, dueDate);
                } catch (Exception e) {
                    LOGGER.warn("Exception occurred when parsing dates. " + mItem.mDueDate + ". " + e.getLocalizedMessage(), e);
                }

                // A stored type of 0 counts as unset and keeps the defaults chosen above; any
                // other code is mapped to its label and then to that label's position.
                if( mItem.mReminderType != 0 ) {
                    mReminderTypeSpinner.setSelection(((ArrayAdapter)mReminderTypeSpinner.getAdapter()).getPosition(ApplicationEx.getInstance().getReminderTypeText(mItem.mReminderType)));
                }

                if( mItem.mRepeatType != 0 ) {
                    mRepetitionTypeSpinner.setSelection(((ArrayAdapter)mRepetitionTypeSpinner.getAdapter()).getPosition(ApplicationEx.getInstance().getRepetitionTypeText(mItem.mRepeatType)));
                }

                // The stored alarm text replaces the 8:00 default as it is, without reformatting.
                mAlarmTime.setText(mItem.mAlarmTime);
            }

            return view;
        }


        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Saved under the same key that onCreateView reads on recreation.
            if (mCaldroidFragment != null) {
                mCaldroidFragment.saveStatesToKey(outState,
                        "CALDROID_SAVED_STATE");
            }
        }

        public Date getDueDate() {
            return mSelectedDate;
        }

        public int getReminderType() {
            // Turns the selected label back into a code through ApplicationEx, the reverse of the
            // label lookups used when filling the spinner.
            String reminderTypeText = mReminderTypeSpinner.getSelectedItem().toString();
            return ApplicationEx.getInstance().getReminderType(reminderTypeText);
        }

        public int getRepetitionType() {
            String repetitionTypeText = mRepetitionTypeSpinner.getSelectedItem().toString();
            return ApplicationEx.getInstance().getRepetitionType(repetitionTypeText);
        }

        public String getAlarmTime() {
            return mAlarmTime.getText().toString();
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            setTime(hourOfDay, minute);
        }

        /**
         * Formats the time with the user's locale and 12/24-hour setting, so the alarm time handed
         * to the Item is locale-formatted text rather than a fixed pattern. The click handler
         * parses this same text back.
         */
        public void setTime(int hourOfDay, int minute) {

            // Only the time part is used; the date is a fixed placeholder
            Calendar calendar = Calendar.getInstance();
            calendar.set(1, 2, 5, hourOfDay, minute);

            String timeText = DateFormat.getTimeFormat(getActivity().getApplicationContext())
                    .format(new Date(calendar.getTimeInMillis()));
            mAlarmTime.setText(timeText);
        }
    }

    /**
     * Page 2 is a calculator keypad that builds the amount as a string in mAmount. The +, -,
     * multiply and divide keys and = are applied one step at a time, from left to right.
     */
    public static class AddAmountFragment extends Fragment {

        private static final int MAX_NUMBER_LENGTH = 10;
        private TextView mAmountText = null;
        /**
         * The digits typed so far, using DECIMAL_POINT_CHAR. When it is empty, "0" is displayed.
         */
        private String mAmount = "0";
        /**
         * The left operand, taken from mAmount when the first digit after an operator key is
         * typed.
         */
        private Double mOperand = null;
        private Operator mOperator = null;
        /**
         * True initially and right after an operator or = key, meaning the next digit starts a new
         * number. Because it starts true, the first digit also replaces a prefilled amount instead
         * of extending it.
         */
        private boolean mJustAfterOperator = true;

        private Item mItem;

        private ArrayList<TextWatcher> mAmountChangeWatchers = new ArrayList<>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // Inflate the layout for this fragment
            View view = inflater.inflate(R.layout.add_amount, container, false);

            mItem = getArguments().getParcelable("ITEM");

            String currencyCode = ApplicationEx.getInstance().getCurrencyCode();

            mAmountText = view.findViewById(R.id.amountText);

            if (mItem != null) {

                // Whole values drop the decimals: 25.0 becomes "25", while 25.5 becomes "25.50".
                String decimalFormatString = mItem.mValue % 1 == 0 ? "0" : "0.00";

                mAmount = new DecimalFormat(decimalFormatString).format(mItem.mValue);
            }

            mAmountText.setText(currencyCode + " " + mAmount);

            // A lone "0" is cleared after it is displayed, so the first digit replaces it rather
            // than following it.
            if (mAmount.equalsIgnoreCase("0")) {
                mAmount = "";
            }

            View.OnClickListener numPadListener = keyPressedView -> {

                // Erase clears the number and any pending operation, but leaves mJustAfterOperator
                // unchanged.
                if (keyPressedView.getId() == R.id.addAmountButtonErase) {
                    mAmount = "";
                    mOperand = null;
                    mOperator = null;
                } else if (keyPressedView.getId() == R.id.addAmountButtonResult ||
                        keyPressedView.getId() == R.id.divideButton ||
                        keyPressedView.getId() == R.id.multiplyButton ||
                        keyPressedView.getId() == R.id.subtractButton ||
                        keyPressedView.getId() == R.id.addButton) {

                    // Evaluates only when a left operand, an operator and a newly typed right
                    // number all exist. Trace: pressing 1, 2, +, 3, = gives operand 12, operator
                    // ADD and mAmount "3", so the result 15 is formatted "15.00" and trimmed to
                    // "15".
                    if (mOperand != null && mOperator != null && !mJustAfterOperator && !mAmount.isEmpty()) {
                        double operand1 = mOperand;
                        double operand2 = ApplicationEx.parseDouble(mAmount);
                        double result = 0D;
                        switch (mOperator) {
                            case OPERATOR_ADD:
                                result = operand1 + operand2;
                                break;
                            case OPERATOR_SUBTRACT:
                                result = operand1 - operand2;
                                break;
                            case OPERATOR_DIVIDE:
                                // A zero divisor leaves the left operand, so no infinite or
                                // undefined amount can be saved.
                                result = operand2 == 0 ? operand1 : operand1 / operand2;
                                break;
                            case OPERATOR_MULTIPLY:
                                result = operand1 * operand2;
                                break;
                        }

                        // Uses two decimals in the default locale, so a trailing separator plus
                        // "00" can be recognised and removed.
                        mAmount = String.format("%.2f", result);

                        if (mAmount.endsWith(DECIMAL_POINT_CHAR + "00")) {
                            mAmount = mAmount.substring(0, mAmount.length() - 3);
                        }

                        // Over ten characters, the separator and two decimals are dropped first,
                        // for example "123456789.50" becomes "123456789". If it is still too long
                        // it is clamped to ten nines, and a warning is shown either way.
                        if (mAmount.length() > MAX_NUMBER_LENGTH) {

                            if (mAmount.contains(DECIMAL_POINT_CHAR))
                                mAmount = mAmount.substring(0, mAmount.length() - 3);

                            if (mAmount.length() > MAX_NUMBER_LENGTH) {
                                mAmount = "9999999999";
                            }

                            Toast.makeText(keyPressedView.getContext(), R.string.amount_too_large, Toast.LENGTH_LONG).show();
                        }

                    }

                    // The key pressed sets the next pending operator; = clears it, so the next
                    // digit does not combine with the result.
                    if (keyPressedView.getId() == R.id.divideButton)
                        mOperator = Operator.OPERATOR_DIVIDE;
                    else if (keyPressedView.getId() == R.id.multiplyButton)
                        mOperator = Operator.OPERATOR_MULTIPLY;
                    else if (keyPressedView.getId() == R.id.subtractButton)
                        mOperator = Operator.OPERATOR_SUBTRACT;
                    else if (keyPressedView.getId() == R.id.addButton)
                        mOperator = Operator.OPERATOR_ADD;
                    else if (keyPressedView.getId() == R.id.addAmountButtonResult)
                        mOperator = null;

                    // The operand is cleared rather than set to the result. It is taken from
                    // mAmount when the next digit is typed, which carries the result into a
                    // chained operation: 12 + 3 * 2 = gives 30.
                    mOperand = null;
                    mJustAfterOperator = true;

                } else if (keyPressedView instanceof Button) {

                    // On the first digit after an operator, the displayed number becomes the left
                    // operand (null if empty) and a new number begins.
                    if (mJustAfterOperator) {
                        if (!mAmount.isEmpty())
                            mOperand = ApplicationEx.parseDouble(mAmount);
                        else
                            mOperand = null;

                        mAmount = "";
                        mJustAfterOperator = false;
                    }

                    Button clickedButton = (Button) keyPressedView;
                    // Once ten characters are typed, any key with a non-empty label is ignored.
                    if (mAmount.length() >= MAX_NUMBER_LENGTH && !clickedButton.getText().toString().equals("")) {
                        return;
                    }

                    // At most two decimal places
                    if (mAmount.contains(DECIMAL_POINT_CHAR) && mAmount.substring(mAmount.indexOf(DECIMAL_POINT_CHAR)).length() > 2)
                        return;

                    if (clickedButton.getId() == R.id.addAmountButtonDot) {
                        // Only one separator is allowed.
                        if (!mAmount.contains(DECIMAL_POINT_CHAR)) {
                            mAmount += DECIMAL_POINT_CHAR;
                        }
                    } else if (clickedButton.getText().toString().equals("0")) {
                        // A leading zero is skipped while mAmount is empty, so pressing 0 then 5
                        // gives "5"; a zero after the separator is kept.
                        if (mAmount.length() != 0) {
                            mAmount += clickedButton.getText().toString();
                        }
                    } else {
                        mAmount += clickedButton.getText().toString();
                    }
                }

                // An empty amount is displayed as zero.
                if (mAmount.equals("")) {
                    mAmountText.setText(currencyCode + " 0");
                } else {
                    mAmountText.setText(currencyCode + " " + mAmount);
                }
            };

            for (TextWatcher s : mAmountChangeWatchers) {
                mAmountText.addTextChangedListener(s);
            }
            mAmountChangeWatchers.clear();


            Button addAmountButton1 = view.findViewById(R.id.addAmountButton1);
            Button addAmountButton2 = view.findViewById(R.id.addAmountButton2);
            Button addAmountButton3 = view.findViewById(R.id.addAmountButton3);
            Button addAmountButton4 = view.findViewById(R.id.addAmountButton4);
            Button addAmountButton5 = view.findViewById(R.id.addAmountButton5);
            Button addAmountButton6 = view.findViewById(R.id.addAmountButton6);
            Button addAmountButton7 = view.findViewById(R.id.addAmountButton7);
            Button addAmountButton8 = view.findViewById(R.id.addAmountButton8);
            Button addAmountButton9 = view.findViewById(R.id.addAmountButton9);
            Button addAmountButton0 = view.findViewById(R.id.addAmountButton0);
            Button addAmountButtonDot = view.findViewById(R.id.addAmountButtonDot);
            Button addAmountButtonErase = view.findViewById(R.id.addAmountButtonErase);
            Button divideButton = view.findViewById(R.id.divideButton);
            Button multiplyButton = view.findViewById(R.id.multiplyButton);
            Button subtractButton = view.findViewById(R.id.subtractButton);
            Button addButton = view.findViewById(R.id.addButton);
            Button resultButton = view.findViewById(R.id.addAmountButtonResult);

            // Labels the dot key with the same locale separator that the dot branch appends.
            addAmountButtonDot.setText(DECIMAL_POINT_CHAR);

            // All keys share one listener, which tells them apart by view id. Any other Button
            // counts as a digit key and appends its label text.
            addAmountButton1.setOnClickListener(numPadListener);
            addAmountButton2.setOnClickListener(numPadListener);
            addAmountButton3.setOnClickListener(numPadListener);
            addAmountButton4.setOnClickListener(numPadListener);
            addAmountButton5.setOnClickListener(numPadListener);
            addAmountButton6.setOnClickListener(numPadListener);
            addAmountButton7.setOnClickListener(numPadListener);
            addAmountButton8.setOnClickListener(numPadListener);
            addAmountButton9.setOnClickListener(numPadListener);
            addAmountButton0.setOnClickListener(numPadListener);
            addAmountButtonDot.setOnClickListener(numPadListener);
            addAmountButtonErase.setOnClickListener(numPadListener);
            divideButton.setOnClickListener(numPadListener);
            multiplyButton.setOnClickListener(numPadListener);
            subtractButton.setOnClickListener(numPadListener);
            addButton.setOnClickListener(numPadListener);
            resultButton.setOnClickListener(numPadListener);

            return view;
        }

        /**
         * Parses the typed string without applying a pending operator, so 12 + 3 without pressing
         * = returns 3.
         */
        public double getAmount() {
            return ApplicationEx.parseDouble(mAmount);
        }

        private enum Operator {
            OPERATOR_ADD,
            OPERATOR_SUBTRACT,
            OPERATOR_DIVIDE,
            OPERATOR_MULTIPLY;
        }
    }
}
