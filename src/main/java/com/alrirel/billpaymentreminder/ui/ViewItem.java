/*
 * Shows one bill, and lets the user edit it, delete it, mark it paid or unpaid, or set a one-off
 * "remind again" alarm. onCreate takes the Item by database id, or as a parcelable extra when no
 * id is given. It cancels the notification that opened the screen, wires the buttons, and may open
 * the paid-date picker or the time picker straight away, depending on intent flags. Each write
 * goes through ApplicationEx's DB helper and sets mItemUpdated, which is kept across rotation and
 * decides the result returned on back or home. populateViewsFromItem redraws everything from
 * mItem, and the nested TimePickerFragment reports back through onTimeSet.
 */
package com.alrirel.billpaymentreminder.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.alrirel.billpaymentreminder.R;
import com.alrirel.billpaymentreminder.core.ApplicationEx;
import com.alrirel.billpaymentreminder.data.Item;
import com.alrirel.billpaymentreminder.ui.widget.DatePickerFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewItem extends AppCompatActivity implements DatePickerFragment.DatePickerListener,
        TimePickerDialog.OnTimeSetListener {

    /**
     * Bundle key under which mItemUpdated is kept across configuration changes.
     */
    private static final String KEY_ITEM_UPDATED = "UPDATED";

    /**
     * Set to true after each database write made from this screen; back and home turn it into
     * RESULT_OK so the caller knows to refresh, and RESULT_CANCELED otherwise.
     */
    boolean mItemUpdated = false;
    /**
     * Stays null when the intent carries neither ITEM_ID nor ITEM; the button handlers and
     * populateViewsFromItem then do nothing.
     */
    Item mItem;

    private static final Logger LOGGER = LoggerFactory.getLogger(ViewItem.class);

    TextView mCategoryText;
    TextView mPayeeText;
    TextView mDueDateText;
    TextView mAmountText;
    TextView mReminderText;
    TextView mAlarmTimeText;
    TextView mRepeatText;
    TextView mNotesText;
    Button mEditButton;
    Button mDeleteButton;
    Button mMarkPaidButton;
    TextView mCalendarDate;
    TextView mCalendarMonth;
    LinearLayout mCalendarDateCard;
    LinearLayout mTopLayout;
    LinearLayout mAlarmTimeContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_item);

        // -1 means no id was passed; an id wins over any ITEM parcelable, so the database copy is
        // shown rather than the one in the intent.
        int itemID = getIntent().getIntExtra("ITEM_ID", -1);
        if (itemID != -1) {
            mItem = ApplicationEx.getInstance().mDBHelper.findItem(itemID);
        } else {
            mItem = getIntent().getParcelableExtra("ITEM");
        }

        // Restoring the flag keeps a RESULT_OK owed from an earlier edit when the activity is
        // recreated, for example on rotation.
        if (savedInstanceState != null) {
            mItemUpdated = savedInstanceState.getBoolean(KEY_ITEM_UPDATED, false);
        }

        boolean shouldMarkAsPaid = getIntent().getBooleanExtra("MARK_PAID", false);
        boolean shouldRemindAgain = getIntent().getBooleanExtra("REMIND_AGAIN", false);
        int notificationID = getIntent().getIntExtra("NOTIFICATION_ID", -1);

        // When the screen is opened from a notification, its id is passed so that notification can
        // be dismissed here.
        if (notificationID != -1) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationID);
        }

        mCategoryText = findViewById(R.id.view_item_category);
        mPayeeText = findViewById(R.id.view_item_payee);
        mDueDateText = findViewById(R.id.view_item_due_date);
        mAmountText = findViewById(R.id.view_item_amount);
        mReminderText = findViewById(R.id.view_item_reminder);
        mAlarmTimeText = findViewById(R.id.view_item_alarm_time);
        mRepeatText = findViewById(R.id.view_item_repeat);
        mNotesText = findViewById(R.id.view_item_notes);
        mEditButton = findViewById(R.id.view_item_edit);
        mDeleteButton = findViewById(R.id.view_item_delete);
        mMarkPaidButton = findViewById(R.id.view_item_mark_as_paid);
        mCalendarDate = findViewById(R.id.calendar_day);
        mCalendarMonth = findViewById(R.id.calendar_month);
        mCalendarDateCard = findViewById(R.id.calendar_date_card);
        mTopLayout = findViewById(R.id.top_layout);
        mAlarmTimeContainer = findViewById(R.id.view_item_alarm_time_container);

        mCalendarDateCard.setBackgroundColor(Color.TRANSPARENT);
        mCalendarDate.setTextSize(30);
        mCalendarMonth.setTextSize(25);

        // Request code 1 is the value onActivityResult checks before taking the edited item back.
        mEditButton.setOnClickListener(v -> {
            if (mItem != null) {
                Intent intent = new Intent(v.getContext(), AddItem.class);
                intent.putExtra("ITEM", mItem);
                startActivityForResult(intent, 1);
            }
        });

        mMarkPaidButton.setOnClickListener(v -> {
            if (mItem != null) {
                // An empty mPaidDate means unpaid. The picker asks for the paid date and amount
                // and answers through onDateSelected; the other branch clears the paid date at
                // once.
                if (mItem.mPaidDate.isEmpty()) {
                    DatePickerFragment datePicker = new DatePickerFragment();
                    datePicker.setDatePickerListener(this);
                    datePicker.setAmount(mItem.mValue);
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                    boolean allowFutureDates = sharedPref.getBoolean(getString(R.string.pref_key_allow_future_paid_dates), false);
                    // Unless the preference allows it, the latest date the picker accepts is now,
                    // so a bill cannot be marked paid in the future.
                    if(!allowFutureDates) {
                        datePicker.setMaxDate(Calendar.getInstance().getTime());
                    }
                    datePicker.show(getSupportFragmentManager(), "date_picker");
                } else {
                    Toast.makeText(getApplicationContext(), R.string.bill_marked_as_not_paid, Toast.LENGTH_SHORT).show();
                    // Clearing the paid date is what marks the bill unpaid, because every paid
                    // check in this class tests mPaidDate.isEmpty().
                    mItem.mPaidDate = "";
                    ApplicationEx.getInstance().mDBHelper.updateItem(mItem, false, true, true);
                    mItemUpdated = true;
                    markPaidOrUnpaid();
                }
            }

        });

        mDeleteButton.setOnClickListener(v -> {
            if (mItem != null) {
                AlertDialog alertDialog = new AlertDialog.Builder(v.getContext())
                        .setInverseBackgroundForced(true)
                        .setTitle(R.string.delete_bll_title)
                        .setMessage(R.string.are_you_sure_delete_bill)
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, (di, i) -> {
                            // The positive button marks the item deleted through the DB helper and
                            // always returns RESULT_OK, whatever mItemUpdated holds.
                            ApplicationEx.getInstance().mDBHelper.markItemAsDeleted(mItem);
                            Toast.makeText(getApplicationContext(), R.string.bill_deleted, Toast.LENGTH_SHORT).show();
                            setResult(RESULT_OK, null);
                            finish();
                        }).create();
                alertDialog.show();
            }
        });

        if (shouldMarkAsPaid) {
            if (mItem != null && mItem.mPaidDate.isEmpty()) {
                // MARK_PAID reuses the button's click path, guarded so that a bill already paid is
                // not toggled back to unpaid.
                mMarkPaidButton.performClick();
            }
        }

        // After a rotation the picker shown before comes back by itself, so no second one is shown.
        if (shouldRemindAgain && savedInstanceState == null) {
            TimePickerFragment timePicker = new TimePickerFragment();
            Calendar c = Calendar.getInstance();
            // The picker opens one hour ahead: at 14:35 it shows 15:35. Hour 23 is not advanced,
            // since 24 is out of range, so at 23:10 it shows 23:10.
            int hour = c.get(Calendar.HOUR_OF_DAY) != 23 ? c.get(Calendar.HOUR_OF_DAY) + 1 : 23;
            timePicker.setTime(hour, c.get(Calendar.MINUTE));
            timePicker.show(getSupportFragmentManager(), "timePicker");
        }

        // Fills the views whatever path was taken above; a picker shown earlier in this method
        // only reports back later, through a callback.
        populateViewsFromItem();

        // The action bar is hidden, and the item-coloured top layout stands in for it.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_ITEM_UPDATED, mItemUpdated);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // android.R.id.home is the up button; it returns the same result as back.
        if (id == android.R.id.home) {
            setResult(mItemUpdated ? RESULT_OK : RESULT_CANCELED, null);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        setResult(mItemUpdated ? RESULT_OK : RESULT_CANCELED, null);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the edit screen's result (request code 1) with RESULT_OK is handled; a cancelled
        // edit leaves mItem as it was.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Toast.makeText(this, R.string.bill_successfully_updated, Toast.LENGTH_SHORT).show();
            Item item = data.getParcelableExtra("ITEM");
            if (item != null) {
                mItem = item;
                // Unlike the mark paid and mark unpaid writes, this call passes true as the first
                // flag.
                ApplicationEx.getInstance().mDBHelper.updateItem(mItem, true, true, true);
                mItemUpdated = true;

                // REMINDER_ON_SPECIFIED_TIME is the type that uses a custom alarm time; the same
                // value decides whether the alarm-time row is shown.
                if(item.mReminderType == ApplicationEx.REMINDER_ON_SPECIFIED_TIME) {
                    if(!item.mAlarmTime.isEmpty()) {
                        // A custom alarm time is only scheduled when the reminder type asks for
                        // one and a time was actually entered.
                        ApplicationEx.getInstance().setReminderAlarmIfDueBeforeNextDefaultAlarm(item, false);
                    }
                }
                populateViewsFromItem();
            }
        }
    }

    /**
     * Fades the due date out, redraws all views when the fade ends, then fades it back in, so the
     * changed text and button label appear while the due date is hidden.
     */
    private void markPaidOrUnpaid() {
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(mDueDateText.getContext(), R.anim.due_date_remove_animation);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                populateViewsFromItem();
                Animation fadeInAnimation = AnimationUtils.loadAnimation(mDueDateText.getContext(), R.anim.due_date_add_animation);
                mDueDateText.startAnimation(fadeInAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mDueDateText.startAnimation(fadeOutAnimation);
    }

    private void populateViewsFromItem() {
        if (mItem != null) {
            // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException
            // for anything else; nothing here catches that.
            int parsedColor = Color.parseColor(mItem.getColor());
            mTopLayout.setBackgroundColor(parsedColor);

            float[] hsv = new float[3];
            Color.colorToHSV(parsedColor, hsv);
            // Lowering the HSV value by 30% (1.0 becomes 0.7) gives the status bar a darker shade
            // of the item's colour.
            hsv[2] *= 0.7f; // value component
            int color = Color.HSVToColor(hsv);
            getWindow().setStatusBarColor(color);

            // The button label follows the paid state, matching the toggle in the mark-paid
            // listener.
            mMarkPaidButton.setText(mItem.mPaidDate.isEmpty() ? R.string.view_item_mark_paid : R.string.view_item_mark_unpaid);

            mCategoryText.setText(mItem.mCategory.mName);
            mPayeeText.setText(mItem.mPayee);
            mAmountText.setText(ApplicationEx.formatPrice(mItem.mValue) + " " + ApplicationEx.getInstance().getCurrencyCode());
            mDueDateText.setText(mItem.getDueDateText());
            mNotesText.setText(mItem.mNote);
            // Type 0 is shown with the text for REMINDER_NONE. The same fallback is used for the
            // repeat type below.
            mReminderText.setText(ApplicationEx.getInstance().getReminderTypeText(mItem.mReminderType == 0 ? ApplicationEx.REMINDER_NONE : mItem.mReminderType));
            mAlarmTimeText.setText(mItem.mAlarmTime);
            mRepeatText.setText(ApplicationEx.getInstance().getRepetitionTypeText(mItem.mRepeatType == 0 ? ApplicationEx.REPETITION_NEVER : mItem.mRepeatType));
            mAlarmTimeContainer.setVisibility(mItem.mReminderType == ApplicationEx.REMINDER_ON_SPECIFIED_TIME ? View.VISIBLE : View.GONE);

            // Due Date
            SimpleDateFormat dbSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date;
            try {
                date = dbSdf.parse(mItem.mDueDate);
                // The same formatter is switched to "dd" (two-digit day) and then to "MMM" (short
                // month name, upper-cased) to fill the calendar card.
                dbSdf.applyPattern("dd");
                mCalendarDate.setText(dbSdf.format(date));
                dbSdf.applyPattern("MMM");
                mCalendarMonth.setText(dbSdf.format(date).toUpperCase());
            } catch (Exception e) {
                LOGGER.warn("Exception occurred when parsing date " + mItem.mDueDate + ". " + e.getLocalizedMessage(), e);
            }
        }
    }

    @Override
    public void onDateSelected(Date date, double amount) {
        // The paid date is stored in the same pattern used to parse due dates, and the amount from
        // the picker replaces the stored value, so a partial or changed payment overwrites mValue.
        SimpleDateFormat dbSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mItem.mPaidDate = dbSdf.format(date);
        mItem.mValue = amount;
        ApplicationEx.getInstance().mDBHelper.updateItem(mItem, false, true, true);
        mItemUpdated = true;
        Toast.makeText(getApplicationContext(), R.string.bill_marked_paid, Toast.LENGTH_SHORT).show();
        markPaidOrUnpaid();
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The time is accepted only if it is later today: a later hour, or the same hour with a
        // strictly later minute. At 14:35, 15:00 and 14:36 pass, while 14:35 and 13:50 are
        // rejected.
        if (hourOfDay >= Calendar.getInstance().get(Calendar.HOUR_OF_DAY) && (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) != hourOfDay || minute > Calendar.getInstance().get(Calendar.MINUTE))) {
            if (mItem != null) {
                // Starts from now, so the alarm is for today at the chosen hour and minute, with
                // seconds zeroed.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                ApplicationEx.getInstance().setItemReminderAlarm(mItem.mID, calendar, this);

                // The confirmation toast shows the time in the device's 12- or 24-hour style.
                SimpleDateFormat sdf = new SimpleDateFormat(DateFormat.is24HourFormat(this) ? "HH:mm" : "hh:mm a");
                Toast toast = Toast.makeText(this, getString(R.string.reminder_set_at) + sdf.format(calendar.getTime()), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } else {
            // A rejected time reopens the picker with the rejected time preselected, so the user
            // can adjust it instead of starting over.
            TimePickerFragment timePicker = new TimePickerFragment();
            timePicker.setTime(hourOfDay, minute);
            timePicker.show(getSupportFragmentManager(), "timePicker");
            Toast toast = Toast.makeText(this, R.string.select_a_time_in_future, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Dialog fragment for the "remind again" time. setTime must be called before show to replace
     * the 8:00 default. The hosting activity must implement TimePickerDialog.OnTimeSetListener,
     * because getActivity() is cast to it.
     */
    public static class TimePickerFragment extends DialogFragment {

        int mHour = 8;
        int mMinute = 0;

        void setTime(int hour, int minute) {
            mHour = hour;
            mMinute = minute;
        }

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MyTimePickerDialog timePickerDialog = new MyTimePickerDialog(getActivity(),
                    (TimePickerDialog.OnTimeSetListener) getActivity(),
                    mHour,
                    mMinute,
                    DateFormat.is24HourFormat(getActivity()));
            // Cancel only dismisses the dialog; onTimeSet is not called, so no alarm is set.
            timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getActivity().getString(android.R.string.cancel),
                    (dialog, which) -> {
                        dialog.dismiss();
                    });
            timePickerDialog.setTitle("Remind Again at");
            return timePickerDialog;
        }

        /**
         * onStop is overridden with an empty body, so TimePickerDialog's own stop handling does
         * not run when the dialog stops.
         */
        public class MyTimePickerDialog extends TimePickerDialog {
            public MyTimePickerDialog(Context context,
                                      OnTimeSetListener callBack,
                                      int hour, int minute, boolean is24HourView) {
                super(context, callBack, hour, minute, is24HourView);
            }

            protected void onStop() {
            }
        }
    }
}
