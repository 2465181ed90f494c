/*
 * Shows a bill's payee, notes and a paged grid of categories, and keeps track of the category the
 * user picks. onCreateView reads the "ITEM" argument, fills the text fields and gives the
 * ViewPager an ItemCategoryAdapter. The adapter loads the ordered category list from the database
 * and builds one ItemCategoryFragment per page of nine categories. When a card is tapped, its page
 * tells the adapter, which stores the choice and tells every registered page to redraw its
 * selection. The getters read the current state, so they work only after onCreateView has run.
 */
package com.alrirel.billpaymentreminder.ui.widget;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alrirel.billpaymentreminder.R;
import com.alrirel.billpaymentreminder.core.ApplicationEx;
import com.alrirel.billpaymentreminder.data.Item;
import com.alrirel.billpaymentreminder.data.ItemCategory;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class AddItemCategoryFragment extends Fragment {
    ViewPager mViewPager;
    /**
     * Each page has nine card slots. Page p shows list indexes 9p to 9p+8.
     */
    private static int ITEMS_PER_PAGE = 9;
    EditText mPayeeEditText;
    EditText mNotesEditText;
    ItemCategoryAdapter mPagerAdapter;
    /**
     * One page of the grid. Its cards are tagged with the ItemCategory objects they show, and it
     * both sends taps to the adapter and receives the adapter's selection broadcasts.
     */
    public static class ItemCategoryFragment extends Fragment implements AddItemCategoryFragment.ItemCategorySelectionListener {
        int mPagePosition;
        Item mItem;
        List<ItemCategory> mCategoryList;
        ItemCategorySelectionNotifier mItemCategorySelectionNotifier;
        View mRootView;

        /**
         * This must run before the page's view is created, because onCreateView reads the page
         * number and the list. It adds the page to the notifier's listener list, and nothing
         * removes it from that list.
         */
        public void init(int position, List<ItemCategory> categoryList, Item item, ItemCategorySelectionNotifier itemCategorySelectionNotifier) {
            mItem = item;
            mPagePosition = position;
            mCategoryList = categoryList;
            mItemCategorySelectionNotifier = itemCategorySelectionNotifier;
            mItemCategorySelectionNotifier.registerForNotifications(this);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mRootView = inflater.inflate(R.layout.item_category_page, container, false);
            // The ItemCategory comes from the tapped card's tag. Every page's
            // onItemCategorySelected compares against that same object by reference.
            View.OnClickListener itemCategorySelectionListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setSelected(true);
                    ItemCategory selectedCategory = (ItemCategory) v.getTag(R.id.item_category_tag);
                    mItemCategorySelectionNotifier.notifyItemCategorySelection(selectedCategory);
                }
            };

            for (int card = 0; card < ITEMS_PER_PAGE; ++card) {
                // This stops at the end of the list on a partly filled last page. For example,
                // with 20 categories, page 2 fills cards 1 and 2 with indexes 18 and 19, then
                // breaks, and cards 3 to 9 keep no tag.
                if (mCategoryList.size() <= ITEMS_PER_PAGE * mPagePosition + card){
                    break;
                }
                // Cards are found by their layout ids "select_category1" to "select_category9",
                // resolved by name at runtime.
                int id = container.getContext().getResources().getIdentifier("select_category" + (card + 1), "id", container.getContext().getPackageName());
                View cardView = mRootView.findViewById(id);
                if (cardView != null) {
                    cardView.setOnClickListener(itemCategorySelectionListener);
                    ItemCategory itemCategory = mCategoryList.get(ITEMS_PER_PAGE * mPagePosition + card);
                    cardView.setTag(R.id.item_category_tag, itemCategory);
                    ImageView icon = cardView.findViewById(R.id.category_image);
                    if (icon != null) {
                        // The category's mIcon holds a drawable name, which is resolved to a
                        // resource id in this app's package.
                        int iconId = container.getContext().getResources().getIdentifier(itemCategory.mIcon, "drawable", container.getContext().getPackageName());
                        icon.setImageResource(iconId);
                    }

                    TextView categoryName = cardView.findViewById(R.id.category_text);
                    if (categoryName != null) {
                        categoryName.setText(itemCategory.mName);
                    }

                    // The edited item's category is matched by mID, not by reference, so the
                    // preselection works even though the item's category object is not the one in
                    // the list.
                    if (mItem != null && mItem.mCategory.mID == itemCategory.mID) {
                        cardView.setSelected(true);
                    }
                }
            }

            // The item's category is preselected only on the first view creation
            mItem = null;

            return mRootView;
        }

        @Override
        public void onItemCategorySelected(ItemCategory itemCategory) {
            // Every page, not only the page that was tapped, walks all nine slots. A card whose
            // tag is a different object is deselected and its icon tint cleared, and the matching
            // card's icon is tinted white.
            for (int card = 0; card < ITEMS_PER_PAGE; ++card) {
                int id = mRootView.getContext().getResources().getIdentifier("select_category" + (card + 1), "id", mRootView.getContext().getPackageName());
                View cardView = mRootView.findViewById(id);
                ImageView icon = cardView.findViewById(R.id.category_image);
                ItemCategory cardItemCategory = (ItemCategory) cardView.getTag(R.id.item_category_tag);
                if (cardItemCategory != itemCategory) {
                    // Deselect this card
                    cardView.setSelected(false);
                    icon.setColorFilter(null);
                } else {
                    icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
    }

    /**
     * Owns the category list, the current selection and the listener list that its pages share.
     * The selection starts as the edited item's category, or null for a new item, and it changes
     * only through notifyItemCategorySelection.
     */
    private static class ItemCategoryAdapter extends FragmentPagerAdapter implements ItemCategorySelectionNotifier {
        Item mItem;
        ItemCategory mSelectedCategory = null;
        List<ItemCategorySelectionListener> mItemCategorySelectionListeners;
        List<ItemCategory> mCategoryList;
        public ItemCategoryAdapter(FragmentManager fm, Item item) {
            super(fm);
            mItem = item;
            if (mItem != null) {
                mSelectedCategory = mItem.mCategory;
            }

            mItemCategorySelectionListeners = new ArrayList<>();
            mCategoryList = ApplicationEx.getInstance().mDBHelper.getItemCategoriesInOrder();
        }

        @Override
        public Fragment getItem(int position) {
            ItemCategoryFragment itemCategoryFragment = new ItemCategoryFragment();
            itemCategoryFragment.init(position, mCategoryList, mItem, this);
            return itemCategoryFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page the fragment manager kept from an earlier view of this fragment is reused
            // without getItem, so it is registered with this adapter here.
            ItemCategoryFragment page = (ItemCategoryFragment) super.instantiateItem(container, position);
            if (page.mItemCategorySelectionNotifier != this) {
                page.init(position, mCategoryList, mItem, this);
            }
            return page;
        }

        @Override
        public int getCount() {
            // Rounds up, so 18 categories give 2 pages, 19 give 3, and an empty list gives 0.
            return (int)Math.ceil((double)mCategoryList.size() / ITEMS_PER_PAGE);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public void notifyItemCategorySelection(ItemCategory itemCategory) {
            // The choice is stored before the broadcast, so getSelectedItemCategory already
            // returns it while the pages are still redrawing.
            mSelectedCategory = itemCategory;
            for (ItemCategorySelectionListener listener: mItemCategorySelectionListeners) {
                listener.onItemCategorySelected(itemCategory);
            }
        }

        @Override
        public void registerForNotifications(ItemCategorySelectionListener itemCategorySelectionListener) {
            mItemCategorySelectionListeners.add(itemCategorySelectionListener);
        }

        public ItemCategory getSelectedItemCategory() {
            return mSelectedCategory;
        }
    }

    public interface ItemCategorySelectionListener {
        void onItemCategorySelected(ItemCategory itemCategory);
    }

    public interface ItemCategorySelectionNotifier {
        void registerForNotifications(ItemCategorySelectionListener itemCategorySelectionListener);
        void notifyItemCategorySelection(ItemCategory itemCategory);
    }

    Item mItem;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.item_category_selector, container, false);
        // The arguments bundle must be present. A null item means a new entry: no card is
        // preselected and both text fields start empty.
        mItem = getArguments().getParcelable("ITEM");

        mPayeeEditText = rootView.findViewById(R.id.payeeText);
        mNotesEditText = rootView.findViewById(R.id.noteText);

        mPagerAdapter = new ItemCategoryAdapter(getChildFragmentManager(), mItem);
        mViewPager = rootView.findViewById(R.id.itemTypePager);
        mViewPager.setAdapter(mPagerAdapter);
        // ViewPager keeps up to six pages on each side of the current page alive, so that many
        // pages stay created and keep getting selection broadcasts.
        mViewPager.setOffscreenPageLimit(6);

        CirclePageIndicator circlePageIndicator = rootView.findViewById(R.id.pageIndicator);
        circlePageIndicator.setViewPager(mViewPager);
        circlePageIndicator.setPageColor(Color.parseColor("#CCAACC"));
        circlePageIndicator.setFillColor(getResources().getColor(android.R.color.holo_green_light));
        circlePageIndicator.setRadius(10);
        circlePageIndicator.setStrokeWidth(0);

        if (mItem != null) {
            mPayeeEditText.setText(mItem.mPayee);
            mNotesEditText.setText(mItem.mNote);
        }

        return rootView;
    }

    /**
     * Returns the last tapped category, or the edited item's category if nothing has been tapped
     * yet, or null for a new item with no tap.
     */
    public ItemCategory getCategory() {
        return mPagerAdapter.getSelectedItemCategory();
    }

    public String getPayee() {
        return mPayeeEditText.getText().toString();
    }

    public String getNote() {
        return mNotesEditText.getText().toString();
    }
}
