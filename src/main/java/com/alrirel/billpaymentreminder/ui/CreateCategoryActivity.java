/*
 * Lets the user create a new bill category or edit an existing one by typing a name and picking an
 * icon from a grid of icons no other category uses. When launched with a category extra, the
 * screen runs in edit mode: the category's own icon is put first in the grid and preselected. A
 * short delay after setup, the grid's click listener is driven at the saved or first position, so
 * the highlight and the chosen icon name always come from that one listener. Saving checks the
 * input, writes to the database through the application's helper, and returns the stored category
 * as the activity result.
 */
package com.alrirel.billpaymentreminder.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alrirel.billpaymentreminder.R;
import com.alrirel.billpaymentreminder.core.ApplicationEx;
import com.alrirel.billpaymentreminder.data.ItemCategory;
import com.alrirel.billpaymentreminder.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateCategoryActivity extends AppCompatActivity {
    /**
     * Extra key used both for the category passed in for editing and for the saved category
     * returned in the result intent.
     */
    public static final String CATEGORY_KEY = "category";
    private static final Logger LOGGER = LoggerFactory.getLogger(CreateCategoryActivity.class);
    private static final String STATE_KEY_SELECTED_ITEM = "SelectedItem";
    private ImageView mCategoryIcon;
    private GridView mIconGridView;
    private CategoryAdapter mCategoryAdapter;
    /**
     * Drawable resource name of the chosen icon; onSave refuses to save while this is null or
     * empty.
     */
    private String mIconName;
    private EditText mCategoryNameText;
    /**
     * Category being edited, or null when creating a new one; this null check decides between the
     * update and insert paths in onSave.
     */
    private ItemCategory mCategory;

    /**
     * Builds a launch intent with no category extra, so the activity opens in create mode.
     */
    public static Intent createIntent(final Context context) {
        return new Intent(context, CreateCategoryActivity.class);
    }

    /**
     * Builds a launch intent carrying the category, so the activity opens in edit mode with the
     * name and icon prefilled.
     */
    public static Intent createIntent(final Context context, final ItemCategory category) {
        Intent i = new Intent(context, CreateCategoryActivity.class);
        i.putExtra(CATEGORY_KEY, category);
        return i;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_category);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // Null when launched without the extra; this must be read before the adapter is built,
        // because the adapter uses it to put the current icon at index 0.
        this.mCategory = getIntent().getParcelableExtra(CATEGORY_KEY);

        this.mCategoryIcon = findViewById(R.id.categoryIcon);
        this.mIconGridView = findViewById(R.id.gridView);
        this.mCategoryNameText = findViewById(R.id.categoryName);

        mCategoryAdapter = new CategoryAdapter();
        mIconGridView.setAdapter(mCategoryAdapter);
        mIconGridView.setOnItemClickListener((parent, view, position, id) -> {
            // Clears the highlight and tint on every other view the adapter has cached; views
            // never created are still null in the map and are skipped.
            for (View v : mCategoryAdapter.mCategoryViews.values()) {
                if (v != null && v != view) {
                    v.setBackgroundColor(Color.TRANSPARENT);
                    ((ImageView)v.findViewById(R.id.category_image)).setColorFilter(null);
                }
            }

            ImageView image = view.findViewById(R.id.category_image);
            image.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            // Positions in the grid match indexes in mUnusedIcons, so the clicked position gives
            // the icon's drawable name directly.
            setIconName(mCategoryAdapter.mUnusedIcons.get(position));
            view.setBackgroundColor(getResources().getColor(R.color.theme_primary));
        });

        if (mCategory != null) {
            setIconName(mCategory.mIcon);
            mCategoryNameText.setText(mCategory.mName);
            // Puts the cursor after the existing name, for example at 5 for "Water".
            mCategoryNameText.setSelection(mCategory.mName.length());
        }

        // On first launch index 0 is used, which in edit mode is the category's current icon and
        // in create mode the first unused icon.
        final int index = savedInstanceState == null ? 0 : savedInstanceState.getInt(STATE_KEY_SELECTED_ITEM);
        // The click is posted 100 ms later rather than done at once; getView returns the cached
        // view for that index, so the same instance the grid shows gets highlighted.
        new Handler().postDelayed(() ->
                mIconGridView.performItemClick(mIconGridView.getAdapter().getView(index, null, null), index, index), 100);
    }
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the grid's checked position so the delayed click in onCreate can restore it after
        // recreation.
        outState.putInt(STATE_KEY_SELECTED_ITEM, mIconGridView.getCheckedItemPosition());
    }
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.create_category, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        // Up navigation closes the screen without setting a result.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_add) {
            // Any failure from onSave, such as a negative next position or a failed insert, is
            // logged and shown as a snackbar instead of leaving the screen.
            try {
                onSave();
            } catch (Exception e) {
                LOGGER.warn("Save failed. {}", e.getLocalizedMessage(), e);
                Utils.showSnackbar(this, "Failed to save category", true);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setIconName(final String iconName) {
        this.mIconName = iconName;
        // Looks up the drawable by name in this package; getIdentifier returns 0 when no such
        // drawable exists.
        int id = getResources().getIdentifier(iconName, "drawable", getPackageName());
        mCategoryIcon.setImageResource(id);
    }

    /**
     * Validates in order: non-empty name, then a chosen icon, then a unique name; each failure
     * shows a snackbar and returns without saving.
     */
    private void onSave() throws Exception {
        String name = mCategoryNameText.getText().toString();
        if (name.isEmpty()) {
            Utils.showSnackbar(this, "Enter category name", true);
            return;
        }

        if (mIconName == null || mIconName.isEmpty()) {
            Utils.showSnackbar(this, "Select category icon", true);
            return;
        }

        // Looks up a category by the typed name to detect a duplicate before saving.
        ItemCategory existingCategory =
                ApplicationEx.getInstance().mDBHelper.getItemCategory(name, false);
        if (existingCategory != null) { // check if a category already exists with the same name
            // if still creating a new category -- error
            // if editing -- allow if its the same category before category name change, error otherwise
            if (mCategory == null || mCategory.mID != existingCategory.mID) {
                Utils.showSnackbar(this, "Category name already exists", true);
                return;
            }
        }

        // Edit mode updates the existing record in place and returns it, skipping the insert path.
        if (mCategory != null) {
            mCategory.mName = name;
            mCategory.mIcon = mIconName;
            ApplicationEx.getInstance().mDBHelper.updateCategory(mCategory, true, true);
            finishActivity(mCategory);
            return;
        }

        int maxPos = ApplicationEx.getInstance().mDBHelper.getNextItemCategoryPosition();
        // A negative position is treated as an error and thrown to onOptionsItemSelected, which
        // reports it.
        if(maxPos < 0) {
            throw new Exception("Next position is less than 0. " + maxPos);
        }

        ItemCategory category = new ItemCategory();
        category.mName = name;
        category.mType = 2;
        category.mIcon = mIconName;
        category.mColor = "";
        category.mEnabled = 1;
        category.mCustom = 0;
        category.mOrdering = maxPos;
        ApplicationEx.getInstance().mDBHelper.insertCategory(category, true, true, true);
        // The category is read back by name after the insert so the result carries the stored
        // record; a null read is treated as a failed insert.
        category = ApplicationEx.getInstance().mDBHelper.getItemCategory(name, false);
        if (category == null) {
            throw new Exception("Failed to insert item");
        }
        finishActivity(category);
    }

    /**
     * Returns the category to the caller under CATEGORY_KEY with RESULT_OK and closes the screen.
     */
    private void finishActivity(final ItemCategory category) {
        Intent i = new Intent();
        i.putExtra(CATEGORY_KEY, category);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    /**
     * Supplies one icon view per unused icon and keeps every view it creates, so the click
     * listener can reach all of them to clear their highlight.
     */
    private class CategoryAdapter extends BaseAdapter {
        List<String> mUnusedIcons;
        Map<Integer, View> mCategoryViews;

        CategoryAdapter() {
            this.mCategoryViews = new HashMap<>();
            // In edit mode the category's own icon is inserted at index 0, since it is in use and
            // the unused list would leave it out.
            this.mUnusedIcons = ApplicationEx.getInstance().mDBHelper.getUnusedCategoryIcons();
            if (mCategory != null) {
                this.mUnusedIcons.add(0, mCategory.mIcon);
            }
            // Fills the map with a null entry per position so getView can tell which views are not
            // yet created.
            for (int i = 0; i < mUnusedIcons.size(); i++) {
                mCategoryViews.put(i, null);
            }
        }

        @Override
        public int getCount() {
            return mUnusedIcons.size();
        }

        @Override
        public Object getItem(final int i) {
            return mUnusedIcons.get(i);
        }

        @Override
        public long getItemId(final int i) {
            // The position itself serves as the item ID.
            return i;
        }

        @Override
        public View getView(final int i, final View view, final ViewGroup viewGroup) {
            View v = mCategoryViews.get(i);
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.item_category_icon, viewGroup, false);
                ImageView image = v.findViewById(R.id.category_image);
                image.setImageResource(getResources()
                        .getIdentifier(this.mUnusedIcons.get(i),"drawable", getPackageName()));

                mCategoryViews.put(i, v);
            }
            return v;
        }
    }
}
