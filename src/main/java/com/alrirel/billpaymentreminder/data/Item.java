/*
 * Models one bill or income entry as public fields, with dates held as "yyyy-MM-dd HH:mm:ss"
 * strings. It passes between Android components through Parcel and maps to Firestore by field,
 * leaving out the @Exclude fields. The date helpers parse mDueDate or mPaidDate, cut today down to
 * local midnight and count whole days between them. getDueDateText turns that count into a
 * localized label, getRemainingDayCount returns it raw for getColor and isOverdue, and
 * getNextRepeatDate moves the due date forward by one repeat interval. An empty mPaidDate marks
 * the item as unpaid in every helper.
 */
package com.alrirel.billpaymentreminder.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.google.firebase.firestore.Exclude;
import com.alrirel.billpaymentreminder.R;
import com.alrirel.billpaymentreminder.core.ApplicationEx;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Item implements Parcelable{

    /**
     * Used only by getNextRepeatDate to log a failed parse; the other helpers drop their
     * exceptions without logging.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Item.class);

    public int mID;
    public double mValue;
    public int mCategoryId;
    public String mDate;
    public String mNote;
    public int mRepeatType;
    public int mReminderType;
    public String mAttachment;
    public String mPayee;
    public String mDueDate;
    /**
     * Empty means unpaid. It must not be null, because getColor and isOverdue call isEmpty() on it
     * without a check.
     */
    public String mPaidDate;
    public int mIsIncome;
    /**
     * Starts at -1 in the no-argument constructor.
     */
    public int mRepeatParentID;
    /**
     * Holds text in the device's time format as parsed by getDueTimeCalendar; empty means the item
     * has no exact alarm time.
     */
    public String mAlarmTime;
    public boolean mIsDeleted;
    public long mLastUpdatedTime;

    /**
     * Left out of Firestore, yet still copied by the copy constructor and written to Parcel, so it
     * survives a hand-off between screens.
     */
    @Exclude
    public boolean mDirty;

    // Category
    @Exclude
    public ItemCategory mCategory;

    /**
     * Strings start empty rather than null so the isEmpty() checks in the helpers work, and
     * mCategory is never null after this constructor.
     */
    public Item() {
        mID = 0;
        mValue = 0;
        mCategoryId = 0;
        mCategory = new ItemCategory();
        mDate = "";
        mNote = "";
        mRepeatType = ApplicationEx.REPETITION_NEVER;
        mReminderType = ApplicationEx.REMINDER_ON_DUE_DATE;
        mAttachment = "";
        mPayee = "";
        mDueDate = "";
        mPaidDate = "";
        mIsIncome = 0;
        mRepeatParentID = -1;
        mAlarmTime = "";
        mIsDeleted = false;
        mLastUpdatedTime = 0;
        mDirty = false;
    }

    public Item(Item item) {
        this.mID = item.mID;
        this.mValue = item.mValue;
        this.mCategoryId = item.mCategoryId;
        // The category gets its own ItemCategory, so editing the copy's category leaves the
        // source's unchanged; both the source and its mCategory must be non-null.
        this.mCategory = new ItemCategory(item.mCategory);
        this.mDate = item.mDate;
        this.mNote = item.mNote;
        this.mRepeatType = item.mRepeatType;
        this.mReminderType = item.mReminderType;
        this.mAttachment = item.mAttachment;
        this.mPayee = item.mPayee;
        this.mDueDate = item.mDueDate;
        this.mPaidDate = item.mPaidDate;
        this.mIsIncome = item.mIsIncome;
        this.mRepeatParentID = item.mRepeatParentID;
        this.mAlarmTime = item.mAlarmTime;
        this.mIsDeleted = item.mIsDeleted;
        this.mLastUpdatedTime = item.mLastUpdatedTime;
        this.mDirty = item.mDirty;
    }

    // Including the category in this
    private Item(Parcel in){
        // Reads must follow writeToParcel field for field in the same order and type, or every
        // later value is read from the wrong place.
        mID = in.readInt();
        mValue = in.readDouble();
        mCategoryId = in.readInt();
        mDate = in.readString();
        mNote = in.readString();
        mRepeatType = in.readInt();
        mReminderType = in.readInt();
        mAttachment = in.readString();
        mPayee = in.readString();
        mDueDate = in.readString();
        mPaidDate = in.readString();
        mIsIncome = in.readInt();
        mRepeatParentID = in.readInt();
        mAlarmTime = in.readString();
        // Booleans travel as ints, 1 for true and 0 for false, matching writeToParcel.
        mIsDeleted = in.readInt() != 0;
        mLastUpdatedTime = in.readLong();
        mDirty = in.readInt() != 0;

        // The category is last here because writeToParcel writes it last; ItemCategory's class
        // loader lets Parcel find its CREATOR.
        mCategory = in.readParcelable(ItemCategory.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mID);
        dest.writeDouble(mValue);
        dest.writeInt(mCategoryId);
        dest.writeString(mDate);
        dest.writeString(mNote);
        dest.writeInt(mRepeatType);
        dest.writeInt(mReminderType);
        dest.writeString(mAttachment);
        dest.writeString(mPayee);
        dest.writeString(mDueDate);
        dest.writeString(mPaidDate);
        dest.writeInt(mIsIncome);
        dest.writeInt(mRepeatParentID);
        dest.writeString(mAlarmTime);
        dest.writeInt(mIsDeleted ? 1 : 0);
        dest.writeLong(mLastUpdatedTime);
        dest.writeInt(mDirty ? 1 : 0);
        dest.writeParcelable(mCategory, flags);
    }

    /**
     * Parcel uses this to rebuild Items, and arrays of them, through the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel in) {
            return new Item(in);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

    /**
     * Returns " " if any step throws, for example when a date string is malformed.
     */
    public String getDueDateText(){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            if(mPaidDate.isEmpty()) {
                // In the unpaid branch the due date keeps its time of day; only today is cut down
                // to midnight.
                Date date = formatter.parse(mDueDate);

                // reduce today to 00:00:00
                formatter.applyPattern("yyyy-MM-dd");

                Date today = Calendar.getInstance().getTime();
                // Formatting and then parsing with a date-only pattern drops the time; for
                // example, today at 14:30 becomes today at 00:00.
                today = formatter.parse(formatter.format(today));

                if (date.getYear() == today.getYear()) {
                    formatter.applyPattern("dd MMM");
                } else {
                    formatter.applyPattern("dd MMM yyyy");
                }

                // Both are local midnights, so the difference is whole days give or take a daylight
                // saving hour; rounding counts local days, not UTC ones.
                int differenceInDays = (int) Math.round((date.getTime() - today.getTime()) / (1000d * 60 * 60 * 24));

                String result = " ";
                // Parts are joined without added spaces: a difference of 3 gives due_in + "3" +
                // days, and -4 gives "4" + n_days_overdue.
                if (differenceInDays > 1) {
                    result = ApplicationEx.getInstance().getString(R.string.due_in) + differenceInDays + ApplicationEx.getInstance().getString(R.string.days);
                } else if (differenceInDays == 1) {
                    result = ApplicationEx.getInstance().getString(R.string.due_tomorrow);
                } else if (differenceInDays == 0) {
                    result = ApplicationEx.getInstance().getString(R.string.due_today);
                } else if (differenceInDays == -1) {
                    result = ApplicationEx.getInstance().getString(R.string.one_day_overdue);
                } else {
                    result = (differenceInDays * -1) + ApplicationEx.getInstance().getString(R.string.n_days_overdue);
                }

                return result;
            }
            else{
                // In the paid branch the label is based on mPaidDate, and mDueDate is ignored.
                Date date = formatter.parse(mPaidDate);

                // subtract unwanted time part - reduce it to 00:00:00
                formatter.applyPattern("yyyy-MM-dd");
                // Cutting the payment to midnight makes a payment late yesterday count as -1, not
                // as a fraction that might round to 0.
                date = formatter.parse(formatter.format(date));


                Date today = Calendar.getInstance().getTime();
                today = formatter.parse(formatter.format(today));

                if (date.getYear() == today.getYear()) {
                    formatter.applyPattern("dd MMM");
                } else {
                    formatter.applyPattern("dd MMM yyyy");
                }

                // Both are local midnights, so the difference is whole days give or take a daylight
                // saving hour; rounding counts local days, not UTC ones.
                int differenceInDays = (int) Math.round((date.getTime() - today.getTime()) / (1000d * 60 * 60 * 24));

                if (differenceInDays == 0){
                    return ApplicationEx.getInstance().getString(R.string.paid_today);
                }else if (differenceInDays == -1){
                    return ApplicationEx.getInstance().getString(R.string.paid_yesterday);
                }else if (differenceInDays < 0 && differenceInDays > -5){
                    return ApplicationEx.getInstance().getString(R.string.paid) + (differenceInDays * -1) + ApplicationEx.getInstance().getString(R.string.days_ago);
                }else {
                    return ApplicationEx.getInstance().getString(R.string.paid_on) + formatter.format(date);
                }
            }
        }
        catch (Exception e){

        }

        return " ";
    }

    /**
     * Colour bands by remaining days: below -5, -5 to -1, 0 to 2, 3 to 6, 7 to 13, and 14 or more.
     * Paid items always get one colour. An unparsable due date counts as 0 and lands in the 0 to 2
     * band.
     */
    public String getColor(){

        if(mPaidDate.isEmpty()) {

            int dueDay = getRemainingDayCount();

            if(dueDay < -5) {
                return "#DB1313";
            }
            else if(dueDay < 0) {
                return "#F03131";
            }
            else if(dueDay < 3) {
                return "#FF5F5F";
            }
            else if(dueDay < 7){
                return "#FF8800";
            }
            else if (dueDay < 14){
                return "#99CC00";
            }
            else{
                return "#6DA000";
            }
        }
        else{
            return "#669900";
        }
    }

    /**
     * This checks the due date and paid status and return if the item is overdue
     *
     * @return true if the item is unpaid and its due date has passed
     */
    public boolean isOverdue(){

        // The && means the day count is only computed for unpaid items.
        return mPaidDate.isEmpty() && getRemainingDayCount() < 0;
    }

    /**
     * Return the remaining days (or overdue days in negative)
     *
     * @return due in x day(s)
     */
    public int getRemainingDayCount() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            Date date = formatter.parse(mDueDate);

            // reduce today to 00:00:00
            formatter.applyPattern("yyyy-MM-dd");

            Date today = Calendar.getInstance().getTime();
            today = formatter.parse(formatter.format(today));

            // Both are local midnights, so the difference is whole days give or take a daylight
            // saving hour; rounding counts local days, not UTC ones.
            return (int) Math.round((date.getTime() - today.getTime()) / (1000d * 60 * 60 * 24));
        } catch (Exception e) {

        }

        return 0;
    }

    // get the next repeat date, or null if the item does not repeat
    public Date getNextRepeatDate(){

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            Calendar c = new GregorianCalendar();
            c.setTime(formatter.parse(mDueDate));

            switch(mRepeatType){
                case ApplicationEx.REPETITION_EVERY_DAY:
                    c.add(Calendar.DATE, 1);
                    break;
                case ApplicationEx.REPETITION_EVERY_WEEK:
                    c.add(Calendar.DATE, 7);
                    break;
                case ApplicationEx.REPETITION_EVERY_MONTH:
                    c.add(Calendar.MONTH, 1);
                    break;
                case ApplicationEx.REPETITION_EVERY_YEAR:
                    c.add(Calendar.YEAR, 1);
                    break;
                case ApplicationEx.REPETITION_EVERY_FORTNIGHT:
                    c.add(Calendar.DATE, 14);
                    break;
                case ApplicationEx.REPETITION_EVERY_FOUR_WEEKS:
                    c.add(Calendar.DATE, 28);
                    break;
                case ApplicationEx.REPETITION_EVERY_TWO_MONTHS:
                    c.add(Calendar.MONTH, 2);
                    break;
                case ApplicationEx.REPETITION_EVERY_QUARTER:
                    c.add(Calendar.MONTH, 3);
                    break;
                case ApplicationEx.REPETITION_EVERY_SIX_MONTHS:
                    c.add(Calendar.MONTH, 6);
                    break;
                default:
                    return null;
            }

            return c.getTime();
        }
        catch (Exception e){
            LOGGER.warn("Exception occurred in getNextRepeatDate. {}", e.getLocalizedMessage(), e);
            return null;
        }
    }

    // get the next repeat date as a string, time set to 00:00:00
    public String getNextRepeatDateStr(){
        Date nextDate = getNextRepeatDate();
        if(nextDate == null){
            return "";
        }

        // Digits and colons in a SimpleDateFormat pattern are literal text, so the output always
        // ends in 00:00:00 and only the date comes from nextDate.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
        return formatter.format(nextDate);
    }

    // Combine the due date with the hour and minute of the alarm time
    public Calendar getDueTimeCalendar(Context context) throws ParseException {
        if (TextUtils.isEmpty(mAlarmTime)) {
            throw new RuntimeException("Due time only available for items with exact alarm time");
        } else {
            Calendar calTime = Calendar.getInstance();
            // The stored alarm text must match the time format this context's locale gives, or the
            // parse fails.
            calTime.setTime(DateFormat.getTimeFormat(context).parse(mAlarmTime));

            Calendar calDateTime = Calendar.getInstance();
            calDateTime.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(mDueDate));

            calDateTime.set(Calendar.HOUR_OF_DAY, calTime.get(Calendar.HOUR_OF_DAY));
            calDateTime.set(Calendar.MINUTE, calTime.get(Calendar.MINUTE));
            return calDateTime;
        }
    }

}
