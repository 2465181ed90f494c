package com.alrirel.billpaymentreminder;

import com.alrirel.billpaymentreminder.core.ApplicationEx;
import com.alrirel.billpaymentreminder.data.Item;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Test data: bills stored the way the app stores them, with ids given by the test (the app's ids
 * count seconds, so two made in one second would collide).
 */
public final class Bills {

    private Bills() {
    }

    /** Midnight of today plus the given days, in the stored form "yyyy-MM-dd HH:mm:ss". */
    public static String day(int daysFromToday) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, daysFromToday);
        return new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(calendar.getTime());
    }

    /** Stores an unpaid, non-repeating bill of the given category (1 Rent ... 27 Other). */
    public static Item add(int id, int categoryId, double value, String dueDate) {
        Item item = new Item();
        item.mID = id;
        item.mCategory = ApplicationEx.getInstance().mDBHelper.getItemCategory(categoryId, false);
        item.mCategoryId = categoryId;
        item.mValue = value;
        item.mDueDate = dueDate;
        ApplicationEx.getInstance().mDBHelper.insertItem(item, true, true, false);
        return ApplicationEx.getInstance().mDBHelper.findItem(id);
    }

    /** Stores a bill already paid on the given date. */
    public static Item addPaid(int id, int categoryId, double value, String dueDate, String paidDate) {
        Item item = add(id, categoryId, value, dueDate);
        item.mPaidDate = paidDate;
        ApplicationEx.getInstance().mDBHelper.updateItem(item, false, true, true);
        return ApplicationEx.getInstance().mDBHelper.findItem(id);
    }
}
