/*
 * Builds and caches a card view for one bill item. getView inflates the layout through createView
 * on the first call and returns that same view on later calls, while getCurrentView returns
 * whatever has been built so far, which may be null. createView fills in the category, payee,
 * formatted amount, due-date day and month badge, and repeat icon from the item's fields. It sizes
 * the amount text by the length of the formatted string and colours it by the income flag.
 */
package com.alrirel.billpaymentreminder.ui.widget;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrirel.billpaymentreminder.R;
import com.alrirel.billpaymentreminder.core.ApplicationEx;
import com.alrirel.billpaymentreminder.data.Item;
import com.alrirel.cards.AbstractCard;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemCard implements AbstractCard {

    private static final Logger LOGGER = LoggerFactory.getLogger(ItemCard.class);
    
    /**
     * Stays null until getView is first called. After that, every getView call returns this same
     * instance, whatever parent is passed.
     */
    protected View mView = null;

    public Item mItem;

    public ItemCard(Item item) {
        mItem = item;
    }

    @Override
    public View getView(ViewGroup parent) {
        if (mView == null) {
            mView = createView(parent);
        }
        return mView;
    }

    @Override
    public View getCurrentView() {
        return mView;
    }

    private View createView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflating with attachToRoot false takes layout params from the parent without adding the
        // view to it, so the caller still has to add it.
        View v = inflater.inflate(R.layout.item_card, parent, false);

        TextView categoryText = v.findViewById(R.id.item_card_category);
        TextView payeeText = v.findViewById(R.id.item_card_payee);
        TextView amountText = v.findViewById(R.id.item_card_amount);
        TextView dueDateText = v.findViewById(R.id.item_card_due_date);
        TextView calendarDay = v.findViewById(R.id.calendar_day);
        TextView calendarMonth = v.findViewById(R.id.calendar_month);
        LinearLayout calendarDateLayout = v.findViewById(R.id.calendar_date_layout);
        ImageView repeatIcon = v.findViewById(R.id.item_card_repeat_icon);

        repeatIcon.setColorFilter(Color.rgb(180, 180, 180), PorterDuff.Mode.SRC_ATOP);
        // REPETITION_NEVER hides the repeat icon but keeps its space, since INVISIBLE still takes
        // part in layout.
        if (mItem.mRepeatType == ApplicationEx.REPETITION_NEVER) {
            repeatIcon.setVisibility(View.INVISIBLE);
        }

        categoryText.setText("" + mItem.mCategory.mName);
        payeeText.setText(mItem.mPayee);
        // A null or empty payee leaves no text, so the row is removed from layout with GONE rather
        // than left as a blank line.
        payeeText.setVisibility(payeeText.getText().length() == 0 ? View.GONE : View.VISIBLE);
        String amountString = ApplicationEx.formatPrice(mItem.mValue);
        amountText.setText(amountString);
        // Longer formatted amounts get smaller text. For example, a 10-character string skips the
        // first band, falls into the under-11 band and is set to 18.
        int length = amountString.length();
        if (length < 9) {
            amountText.setTextSize(21);
        } else if (length < 11) {
            amountText.setTextSize(18);
        } else if (length < 13) {
            amountText.setTextSize(16);
        } else {
            amountText.setTextSize(14);
        }
        // An mIsIncome value of 0 shows the amount in red, and any other value shows it in green.
        amountText.setTextColor(parent.getContext().getResources().getColor(mItem.mIsIncome == 0 ? R.color.amount_red : R.color.amount_green));

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // The stored due date must match yyyy-MM-dd HH:mm:ss. The same formatter is then
            // re-patterned to print the two-digit day and the abbreviated month name, which is
            // uppercased.
            Date date = simpleDateFormat.parse(mItem.mDueDate);
            simpleDateFormat.applyPattern("dd");
            calendarDay.setText(simpleDateFormat.format(date));
            simpleDateFormat.applyPattern("MMM");
            calendarMonth.setText(simpleDateFormat.format(date).toUpperCase());
        } catch (Exception e) {
            LOGGER.warn("Exception occurred when parsing date " + mItem.mDueDate + ". " + e.getLocalizedMessage(), e);
        }
        // getColor must return a string that Color.parseColor accepts, or an
        // IllegalArgumentException propagates out of createView.
        calendarDateLayout.setBackgroundColor(Color.parseColor(mItem.getColor()));
        dueDateText.setText(mItem.getDueDateText());
        dueDateText.setTextColor(Color.parseColor(mItem.getColor()));

        return v;
    }

    public Item getItem() {
        return mItem;
    }
}
