/*
 * A card in an editable category list that shows one category's name and icon. Its up, down and
 * delete buttons pass the card itself to an EventListener, which carries out the move or removal.
 * setCategory binds the data and can also rebind a card that is already showing.
 */
package com.alrirel.billpaymentreminder.ui.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrirel.billpaymentreminder.R;
import com.alrirel.billpaymentreminder.core.ApplicationEx;
import com.alrirel.billpaymentreminder.data.ItemCategory;
import com.alrirel.cards.AbstractCard;

public class CategoryCard  implements AbstractCard {
    public ItemCategory mCategory;
    protected View mView;
    protected ImageView mIcon;
    protected TextView mTextViewCategory;
    protected ImageButton mMoveUpButton;
    protected ImageButton mMoveDownButton;
    protected ImageButton mDeleteButton;
    protected EventListener mEventListener;

    public CategoryCard(ItemCategory category, EventListener listener) {
        mCategory = category;
        mEventListener = listener;
    }

    /**
     * Each call inflates a new view, replaces mView and wires the buttons again. getCurrentView
     * returns the most recently built view.
     */
    @Override
    public View getView(ViewGroup parent) {
        mView = createView(parent);
        return mView;
    }

    @Override
    public View getCurrentView() {
        return mView;
    }

    private View createView(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_card, parent, false);

        mIcon = view.findViewById(R.id.categoryIcon);
        mTextViewCategory = view.findViewById(R.id.categoryName);
        mMoveUpButton = view.findViewById(R.id.moveUpButton);
        mMoveDownButton = view.findViewById(R.id.moveDownButton);
        mDeleteButton = view.findViewById(R.id.deleteButton);

        setCategory(mCategory);

        // true means move up and false means move down. The listener receives this card, so it can
        // find the card's position itself.
        mMoveUpButton.setOnClickListener((View v) -> {
            mEventListener.onCardMoved(this, true);
        });

        mMoveDownButton.setOnClickListener((View v) -> {
            mEventListener.onCardMoved(this, false);
        });

        mDeleteButton.setOnClickListener((View v) -> {
            mEventListener.onCardDeleted(this);
        });

        return view;
    }

    /**
     * If this is called before getView, it only stores the category, and createView binds it
     * later. After that, it updates the text and icon in place.
     */
    public void setCategory(ItemCategory category) {
        mCategory = category;

        if (mTextViewCategory != null) {
            mTextViewCategory.setText(category.mName);
        }

        if (mIcon != null) {
            // The category's mIcon is a drawable name, which is looked up by name in the
            // application's package. An unknown name gives resource id 0.
            int iconResource = ApplicationEx.getInstance().getResources().getIdentifier(mCategory.mIcon, "drawable", ApplicationEx.getInstance().getPackageName());
            mIcon.setImageResource(iconResource);
        }
    }

    public interface EventListener {
        void onCardMoved(CategoryCard card, boolean isMoveUp);
        void onCardDeleted(CategoryCard card);
    }
}
