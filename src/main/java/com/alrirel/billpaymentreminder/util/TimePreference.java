/*
 * A dialog preference that edits a time of day stored as an "hour:minute" string. The last hour
 * and minute live in fields. onSetInitialValue loads them from the persisted or default value,
 * onBindDialogView pushes them into a TimePicker, and onDialogClosed reads them back and persists
 * them only when the positive button closes the dialog. The summary formats those fields in the
 * device's time format.
 */
package com.alrirel.billpaymentreminder.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class TimePreference extends DialogPreference {

    private int mLastHour = 0;
    private int mLastMinute = 0;
    private TimePicker mPicker = null;

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setPositiveButtonText("Set");
        setNegativeButtonText("Cancel");
    }

    /**
     * The string must have a first colon-separated part that parses as an int; getMinute also
     * needs a second part. For example, "07:30" gives hour 7 and minute 30.
     */
    public static int getHour(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]);
    }

    public static int getMinute(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[1]);
    }

    @Override
    protected View onCreateDialogView() {
        mPicker = new TimePicker(getContext());
        return (mPicker);
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        mPicker.setCurrentHour(mLastHour);
        mPicker.setCurrentMinute(mLastMinute);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            mLastHour = mPicker.getCurrentHour();
            mLastMinute = mPicker.getCurrentMinute();

            // The values are joined without zero padding, so 7:05 is stored as "7:5", which
            // getHour and getMinute still parse back to 7 and 5.
            String time = mLastHour + ":" + mLastMinute;

            // callChangeListener lets a registered listener reject the new value, in which case
            // nothing is persisted.
            if (callChangeListener(time)) {
                persistString(time);
            }
        }
        setSummary(getSummary());
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return (a.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        String time = null;
        if (restoreValue) {
            // With no default supplied from XML, a missing persisted value falls back to "00:00".
            if (defaultValue == null) {
                time = getPersistedString("00:00");
            } else {
                time = getPersistedString(defaultValue.toString());
            }
        } else {
            // When not restoring, defaultValue is used directly, so it must be non-null on this
            // path.
            time = defaultValue.toString();
        }

        mLastHour = getHour(time);
        mLastMinute = getMinute(time);

        setSummary(getSummary());
    }


    @Override
    public CharSequence getSummary() {
        Calendar calendar = Calendar.getInstance();
        // Only the hour and minute vary; the date fields are fixed, so the formatted output
        // depends on the time alone.
        calendar.set(1, 2, 5, mLastHour, mLastMinute);
        return DateFormat.getTimeFormat(getContext()).format(new Date(calendar.getTimeInMillis()));
    }
}
