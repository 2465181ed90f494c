/*
 * A summary card for one category that shows its name, icon, the number of bills and the formatted
 * sum of their amounts. The view is inflated once on the first getView and reused after that. An
 * icon tint can be set before or after that first call, and it ends up applied either way.
 */
package com.alrirel.billpaymentreminder.ui.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrirel.billpaymentreminder.R;
import com.alrirel.billpaymentreminder.core.ApplicationEx;
import com.alrirel.cards.AbstractCard;

public class CategorySummaryCard implements AbstractCard {
    protected View mView;
    protected String mCategoryName;
    protected int mCategoryId;
    protected int mNumberOfBills;
    protected double mValueSum;
    protected ImageView mIcon;
    protected String mIconResource;
    /**
     * null means no tint has been set.
     */
    protected Integer mIconColor = null;

    public CategorySummaryCard(String categoryName, int categoryId, int numberOfBills, double valueSum, String iconResource) {
        mCategoryName = categoryName;
        mCategoryId = categoryId;
        mNumberOfBills = numberOfBills;
        mValueSum = valueSum;
        mIconResource = iconResource;
    }

    /**
     * The view is built only once, so values passed to the constructor are fixed for the card's
     * lifetime.
     */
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
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category_summary, parent, false);

        TextView category = view.findViewById(R.id.item_card_category);
        TextView valueSum = view.findViewById(R.id.category_sum_amount);
        TextView numberOfBills = view.findViewById(R.id.number_of_bills);
        mIcon = view.findViewById(R.id.category_icon);


        category.setText(mCategoryName);
        String priceStr = ApplicationEx.formatPrice(mValueSum);
        valueSum.setText(priceStr);
        // The text size shrinks as the formatted price gets longer. Fewer than 9 characters uses
        // 21, 9 to 10 uses 18, 11 to 12 uses 16, and longer strings use 14. For example, a
        // 10-character price is drawn at 18.
        if (priceStr.length() < 9) {
            valueSum.setTextSize(21);
        }
        else if (priceStr.length() < 11) {
            valueSum.setTextSize(18);
        }
        else if (priceStr.length() < 13) {
            valueSum.setTextSize(16);
        }
        else {
            valueSum.setTextSize(14);
        }

        // The plural label is used only when the count is above 1, so 0 and 1 both get the
        // singular string appended.
        numberOfBills.setText(mNumberOfBills + (mNumberOfBills > 1? parent.getContext().getString(R.string.bills) : parent.getContext().getString(R.string.bill)));

        int categoryIconResourceId = parent.getContext().getResources().getIdentifier(mIconResource, "drawable", parent.getContext().getPackageName());
        mIcon.setImageResource(categoryIconResourceId);
        // This applies a tint that setIconColor stored before the icon view existed.
        if (mIconColor != null) {
            setIconColor(mIconColor);
        }

        return view;
    }

    public int getCategoryId() {
        return mCategoryId;
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    /**
     * The color is always stored. It is applied right away only once mIcon exists, and otherwise
     * createView applies it later.
     */
    public void setIconColor(int color) {
        mIconColor = color;
        if (mIcon != null) {
            mIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }
}
