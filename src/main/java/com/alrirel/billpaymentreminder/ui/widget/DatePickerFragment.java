/*
 * A dialog that shows a Caldroid calendar and an amount field, and reports the chosen date and
 * amount to a listener. Callers set the listener, the min and max dates and the amount before
 * showing the dialog. The min and max dates are read only when onCreateView builds a fresh
 * calendar. Tapping a date moves the highlight, and OK checks the amount, calls the listener and
 * then dismisses. The calendar's state is saved and restored under the key "CALDROID_SAVED_STATE".
 */
package com.alrirel.billpaymentreminder.ui.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.alrirel.billpaymentreminder.R;
import com.alrirel.billpaymentreminder.core.ApplicationEx;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment {
    Button mButtonOK;
    Button mButtonCancel;
    EditText mAmountText;

    /**
     * Receives the selected date and the amount parsed from the text field when OK is pressed.
     */
    public interface DatePickerListener {
        void onDateSelected(Date date, double amount);
    }

    DatePickerListener mDatePickerListener = null;
    Date mSelectedDate = null;
    Date mMaxDate = null;
    Date mMinDate = null;
    Double mAmount = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The selection starts at the current moment on every view creation, including when the
        // calendar is restored from saved state.
        mSelectedDate = Calendar.getInstance().getTime();
        View view = inflater.inflate(R.layout.date_picker_dialog, container, false);
        if (getDialog() != null) {
            getDialog().setTitle(R.string.select_payment_date);
        }

        mCaldroidFragment = new CaldroidFragmentEx();
        if (savedInstanceState != null) {
            mCaldroidFragment.restoreStatesFromKey(savedInstanceState, "CALDROID_SAVED_STATE");
        }
        else {
            Bundle args = new Bundle();
            Calendar cal = Calendar.getInstance();
            // Calendar.MONTH counts from 0, while Caldroid's MONTH argument counts from 1, so
            // March (2) is passed as 3.
            args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
            args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
            args.putBoolean(CaldroidFragment.ENABLE_SWIPE, true);
            args.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, true);

            mCaldroidFragment.setArguments(args);
            // Passing the same date as both ends of the range selects just today.
            mCaldroidFragment.setSelectedDates(mSelectedDate, mSelectedDate);
            if (mMaxDate != null) {
                mCaldroidFragment.setMaxDate(mMaxDate);
            }
            if (mMinDate != null) {
                mCaldroidFragment.setMinDate(mMinDate);
            }
        }

        FragmentTransaction t = getChildFragmentManager().beginTransaction();
        t.replace(R.id.date_picker_calendar, mCaldroidFragment);
        t.commit();

        final CaldroidListener listener = new CaldroidListener() {

            @Override
            public void onSelectDate(Date date, View view) {
                // This restores the old selection's cell before moving on. If it was today's date,
                // matched by year, month and day, it gets red_border back, and otherwise it gets
                // cell_bg.
                if (mSelectedDate != null) {
                    Date todayDate = Calendar.getInstance().getTime();
                    mCaldroidFragment.setBackgroundResourceForDate(
                        (mSelectedDate.getYear() == todayDate.getYear() && mSelectedDate.getMonth() == todayDate.getMonth() && mSelectedDate.getDate() == todayDate.getDate())?
                                            R.drawable.red_border : R.drawable.cell_bg, mSelectedDate);
                }
                mSelectedDate = date;
                // A color resource works here because setBackgroundResourceForDate resolves it
                // through ContextCompat.getDrawable, which returns a drawable for a color.
                mCaldroidFragment.setBackgroundResourceForDate(R.color.caldroid_holo_blue_light, mSelectedDate);
                // Cell backgrounds set above show only after the calendar redraws.
                mCaldroidFragment.refreshView();
            }

            @Override
            public void onChangeMonth(int month, int year) {}

            @Override
            public void onLongClickDate(Date date, View view) {}

            @Override
            public void onCaldroidViewCreated() {}
        };



        mCaldroidFragment.setCaldroidListener(listener);

        mButtonOK = view.findViewById(R.id.datePickerOK);
        mButtonCancel = view.findViewById(R.id.datePickerCancel);

        mAmountText = view.findViewById(R.id.amountText);
        if (mAmount != null) {
            mAmountText.setText(ApplicationEx.formatPrice(mAmount));
        }

        // When a listener is set, a blank or whitespace-only amount shows a toast and keeps the
        // dialog open. With no listener set, OK dismisses without checking.
        mButtonOK.setOnClickListener((v) -> {
            if (mDatePickerListener != null) {
                if (mAmountText.getText().toString().trim().isEmpty()) {
                    Toast.makeText(getContext(), "Enter amount", Toast.LENGTH_LONG).show();
                    return;
                }
                mDatePickerListener.onDateSelected(mSelectedDate, getAmount());
            }
            dismiss();
        });

        mButtonCancel.setOnClickListener((v) -> {
            dismiss();
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The calendar is null if the view was never created, so there is no state to save.
        if (mCaldroidFragment != null) {
            mCaldroidFragment.saveStatesToKey(outState, "CALDROID_SAVED_STATE");
        }

    }

    public void setDatePickerListener(DatePickerListener datePickerListener) {
        mDatePickerListener = datePickerListener;
    }

    /**
     * The calendar is created in onCreateView and replaced with a new instance each time the view
     * is rebuilt.
     */
    CaldroidFragmentEx mCaldroidFragment;
    public void setMaxDate(Date maxDate) {
        mMaxDate = maxDate;
    }
    public void setMinDate(Date minDate) {
        mMinDate = minDate;
    }

    /**
     * Before the view exists, this only stores the value, and onCreateView shows it. After that,
     * the field is updated right away.
     */
    public void setAmount(double amount) {
        mAmount = amount;
        if (mAmountText != null) {
            mAmountText.setText(ApplicationEx.formatPrice(mAmount));
        }
    }

    /**
     * Before the view exists, this returns the value given to setAmount. After that, it parses
     * whatever text is in the field.
     */
    public double getAmount() {
        if (mAmountText == null) {
            return mAmount;
        }

        return ApplicationEx.parseDouble(mAmountText.getText().toString());
    }
}
