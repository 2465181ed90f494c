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

/**
 * Card for one bill Item. The view is inflated once on first request and reused afterwards.
 */
public class ItemCard implements AbstractCard {

    private static final Logger LOGGER = LoggerFactory.getLogger(ItemCard.class);
    
    protected View mView = null;

    public Item mItem;

    public ItemCard(Item item) {
        mItem = item;
    }

    @Override
    public View getView(ViewGroup parent) {
        // Inflates lazily so repeated getView calls return the same view instead of rebuilding it.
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
        View v = inflater.inflate(R.layout.item_card, parent, false);

        TextView item_card_category = (TextView) v.findViewById(R.id.item_card_category);
        TextView item_card_payee = (TextView) v.findViewById(R.id.item_card_payee);
        TextView item_card_amount = (TextView) v.findViewById(R.id.item_card_amount);
        TextView item_card_due_date = (TextView) v.findViewById(R.id.item_card_due_date);
        TextView calendar_day = (TextView) v.findViewById(R.id.calendar_day);
        TextView calendar_month = (TextView) v.findViewById(R.id.calendar_month);
        LinearLayout calendar_date_layout = (LinearLayout) v.findViewById(R.id.calendar_date_layout);
        ImageView item_card_repeat_icon = (ImageView) v.findViewById(R.id.item_card_repeat_icon);

        item_card_repeat_icon.setColorFilter(Color.rgb(180, 180, 180), PorterDuff.Mode.SRC_ATOP);
        // REPETITION_NEVER hides the repeat icon but keeps its space, since INVISIBLE still takes
        // part in layout.
        if (mItem.mRepeatType == ApplicationEx.REPETITION_NEVER) {
            item_card_repeat_icon.setVisibility(View.INVISIBLE);
        }

        item_card_category.setText("" + mItem.mCategory.mName);
        item_card_payee.setText(mItem.mPayee);
        // An empty payee collapses the row entirely, so the card shrinks rather than showing a
        // blank line.
        item_card_payee.setVisibility(item_card_payee.getText().length() == 0 ? View.GONE : View.VISIBLE);
        String amount_string = ApplicationEx.formatPrice(mItem.mValue);
        item_card_amount.setText(amount_string);
        int length = amount_string.length();
        // Longer formatted amounts get smaller text so they fit the card, for example an
        // 8-character string gets size 21 and a 12-character one gets 16.
        if (length < 9) {
            item_card_amount.setTextSize(21);
        } else if (length < 11) {
            item_card_amount.setTextSize(18);
        } else if (length < 13) {
            item_card_amount.setTextSize(16);
        } else {
            item_card_amount.setTextSize(14);
        }
        // mIsIncome of 0 means an expense and is drawn red; any other value is drawn green.
        item_card_amount.setTextColor(parent.getContext().getResources().getColor(mItem.mIsIncome == 0 ? R.color.amount_red : R.color.amount_green));

        // The due date is stored as "yyyy-MM-dd HH:mm:ss". The same formatter is re-patterned to
        // print only the day and the short month name.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = simpleDateFormat.parse(mItem.mDueDate);
            simpleDateFormat.applyPattern("dd");
            calendar_day.setText(simpleDateFormat.format(date));
            simpleDateFormat.applyPattern("MMM");
            calendar_month.setText(simpleDateFormat.format(date).toUpperCase());
        } catch (Exception e) {
            LOGGER.warn("Exception occurred when parsing date " + mItem.mDueDate + ". " + e.getLocalizedMessage(), e);
        }
        calendar_date_layout.setBackgroundColor(Color.parseColor(mItem.getColor()));
        item_card_due_date.setText(mItem.getDueDateText());
        item_card_due_date.setTextColor(Color.parseColor(mItem.getColor()));

        return v;
    }

    public Item getItem() {
        return mItem;
    }
}
