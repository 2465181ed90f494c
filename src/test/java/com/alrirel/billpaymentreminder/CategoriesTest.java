/*
 * Exercises category management under Robolectric: the list opened from Settings, moving and
 * deleting rows, and creating or editing a category in CreateCategoryActivity. After each action
 * the names shown in the CardsView are compared with the order read from the database, so the
 * screen and storage must agree. The manage and create fields hold the activities under test.
 * started keeps the intent create was built from, so returnToManage can deliver create's result
 * back to the list, which must then show the saved category. Helpers idle the main looper after
 * acting so that posted UI work finishes before views are read.
 */
package com.alrirel.billpaymentreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.alrirel.billpaymentreminder.core.ApplicationEx;
import com.alrirel.billpaymentreminder.data.ItemCategory;
import com.alrirel.billpaymentreminder.ui.CategoryManageActivity;
import com.alrirel.billpaymentreminder.ui.CreateCategoryActivity;
import com.alrirel.billpaymentreminder.ui.SettingsActivity;
import com.alrirel.billpaymentreminder.ui.widget.CategoryCard;
import com.alrirel.cards.CardsView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    private ApplicationEx app;
    private CategoryManageActivity manage;
    private CreateCategoryActivity create;
    /**
     * Used by returnToManage so the result matches the list's request.
     */
    private Intent started;

    @Before
    public void setUp() {
        app = ApplicationEx.getInstance();
    }

    private void openManage(Intent intent) {
        // Tests pass null to open the list directly, without going through Settings.
        manage = Robolectric.buildActivity(CategoryManageActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private CardsView cards() {
        return manage.findViewById(R.id.categoryCardsView);
    }

    private List<String> shownNames() {
        List<String> names = new ArrayList<>();
        // Names in card order, taken from each CategoryCard's category rather than from row views,
        // so rows that are off screen are included.
        for (int i = 0; i < cards().getCardCount(); i++) names.add(((CategoryCard) cards().getCard(i)).mCategory.mName);
        return names;
    }

    private List<String> storedNames() {
        List<String> names = new ArrayList<>();
        // Names in the order getItemCategoriesInOrder returns from the database.
        for (ItemCategory c : app.mDBHelper.getItemCategoriesInOrder()) names.add(c.mName);
        return names;
    }

    /** The list row showing the named category, scrolled into view. */
    private View row(String name) {
        int position = shownNames().indexOf(name);
        ListView list = cards().getScrollView();
        list.setSelection(position);
        // The short timed idle lets the list lay out after setSelection. The child index is the
        // row's position minus the first visible position, and the name check fails if another row
        // came back.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertEquals(name, ((TextView) row.findViewById(R.id.categoryName)).getText().toString());
        return row;
    }

    private void tap(String name, int buttonId) {
        row(name).findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void openCreate(Intent intent) {
        started = intent;
        create = Robolectric.buildActivity(CreateCategoryActivity.class, intent).setup().get();
        // Advances the main looper clock by 200 ms, running anything posted with up to that delay,
        // before the form is used.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    private void save(String name) {
        ((EditText) create.findViewById(R.id.categoryName)).setText(name);
        Toolbar toolbar = create.findViewById(R.id.toolbar);
        // The add action either saves and finishes the screen or shows a Snackbar with the reason.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_add, 0));
        ShadowLooper.idleMainLooper();
    }

    private String snackbar() {
        TextView text = create.findViewById(com.google.android.material.R.id.snackbar_text);
        // Null when no Snackbar text view exists in the activity.
        return text == null ? null : text.getText().toString();
    }

    private void returnToManage() {
        assertTrue(create.isFinishing());
        // The create screen must have finished itself; its result then goes to the list.
        shadowOf(manage).receiveResult(started, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private List<String> gridIcons() {
        GridView grid = create.findViewById(R.id.gridView);
        List<String> icons = new ArrayList<>();
        // Icon names exactly as the grid adapter lists them, e.g. "rent".
        for (int i = 0; i < grid.getCount(); i++) icons.add((String) grid.getItemAtPosition(i));
        return icons;
    }

    @Test
    public void settingsCategoriesEntryOpensTheListInOrder() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settingsPlaceholder);
        ListView prefs = fragment.getView().findViewById(android.R.id.list);
        int position = -1;
        for (int i = 0; i < prefs.getCount(); i++) {
            Object item = prefs.getItemAtPosition(i);
            // Finds the Categories preference by its title among the settings list items.
            if (item instanceof Preference && "Categories".contentEquals(((Preference) item).getTitle())) position = i;
        }
        prefs.performItemClick(prefs.getChildAt(position - prefs.getFirstVisiblePosition()), position, position);
        Intent next = shadowOf(settings).getNextStartedActivity();
        // The click starts CategoryManageActivity, and the package manager must resolve that
        // intent.
        assertEquals(CategoryManageActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(app.getPackageManager().resolveActivity(next, 0));

        openManage(next);
        assertEquals(storedNames(), shownNames());
        // All 27 defaults are shown, in stored order.
        assertEquals(27, shownNames().size());
        View rent = row("Rent");
        assertNotNull(((ImageView) rent.findViewById(R.id.categoryIcon)).getDrawable());
        // Rent, the first row, still shows move-up along with move-down and delete.
        assertEquals(View.VISIBLE, rent.findViewById(R.id.moveUpButton).getVisibility());
        assertEquals(View.VISIBLE, rent.findViewById(R.id.moveDownButton).getVisibility());
        assertEquals(View.VISIBLE, rent.findViewById(R.id.deleteButton).getVisibility());
    }

    @Test
    public void aMoveSwapsTheOrderWithTheNeighbourAndIsStored() {
        openManage(null);
        // Moving Rent down swaps it with Credit Card, the second default, and the new order is
        // stored.
        tap("Rent", R.id.moveDownButton);
        assertEquals("Credit Card", storedNames().get(0));
        assertEquals("Rent", storedNames().get(1));
        assertEquals(storedNames(), shownNames());
        // Credit Card is now first, and moving it up leaves it first.
        tap("Credit Card", R.id.moveUpButton);
        assertEquals("Credit Card", storedNames().get(0));
        // Other stays last when moved down; Cinema, just above it, swaps with it and ends at index
        // 26.
        tap("Other", R.id.moveDownButton);
        tap("Cinema", R.id.moveDownButton);
        assertEquals("Cinema", storedNames().get(26));
        assertEquals(storedNames(), shownNames());
    }

    @Test
    public void deleteIsRefusedForAUsedCategoryAndDoneAfterConfirmingForAnUnusedOne() {
        // A bill in category 1, Rent, so Rent is in use.
        Bills.add(1, 1, 900, Bills.day(5));
        openManage(null);
        // Deleting a category in use shows the cant_delete_category dialog, and the category
        // remains after its button is pressed.
        tap("Rent", R.id.deleteButton);
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.cant_delete_category), shadowOf(refusal).getTitle().toString());
        assertEquals(app.getString(R.string.delete_bills_first), shadowOf(refusal).getMessage().toString());
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(app.mDBHelper.getItemCategory(1, false));

        // For an unused category a confirmation dialog appears, and its negative button keeps the
        // category.
        tap("Credit Card", R.id.deleteButton);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.confirm_category_delete), shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(app.mDBHelper.getItemCategory(2, false));
        tap("Credit Card", R.id.deleteButton);
        // After confirming, the lookup without deleted categories returns null, while the lookup
        // that includes them finds the row with mIsDeleted set.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(app.mDBHelper.getItemCategory(2, false));
        assertTrue(app.mDBHelper.getItemCategory(2, true).mIsDeleted);
        assertFalse(shownNames().contains("Credit Card"));
        assertEquals(storedNames(), shownNames());
    }

    @Test
    public void createRefusesAnEmptyOrTakenNameAndAppendsAValidOne() {
        openManage(null);
        manage.findViewById(R.id.addButton).performClick();
        openCreate(shadowOf(manage).getNextStartedActivityForResult().intent);
        // The grid offers only icons unused by existing categories, so Rent's "rent" icon is
        // absent.
        assertEquals(app.mDBHelper.getUnusedCategoryIcons(), gridIcons());
        assertFalse(gridIcons().contains("rent"));

        // An empty name and a taken name each show a Snackbar, and the screen stays open.
        save("");
        assertEquals("Enter category name", snackbar());
        save("Rent");
        assertEquals("Category name already exists", snackbar());
        assertFalse(create.isFinishing());

        GridView grid = create.findViewById(R.id.gridView);
        // Tapping the third icon colours its cell with theme_primary, leaves the first cell
        // transparent, and shows that icon's drawable in the header image.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        assertEquals(create.getResources().getColor(R.color.theme_primary), ((ColorDrawable) grid.getChildAt(2).getBackground()).getColor());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) grid.getChildAt(0).getBackground()).getColor());
        assertEquals(create.getResources().getIdentifier(gridIcons().get(2), "drawable", create.getPackageName()),
                shadowOf(((ImageView) create.findViewById(R.id.categoryIcon)).getDrawable()).getCreatedFromResId());
        save("Gym");
        returnToManage();

        ItemCategory gym = app.mDBHelper.getItemCategory("Gym", false);
        assertEquals(gridIcons().get(2), gym.mIcon);
        // The new category gets ordering 28 and lands after the 27 defaults, at list index 27.
        assertEquals(28, gym.mOrdering);
        assertEquals("Gym", storedNames().get(27));
        assertEquals(storedNames(), shownNames());
        row("Gym");
    }

    @Test
    public void editPutsTheOwnIconFirstAndStoresTheNewName() {
        openManage(null);
        row("Rent").performClick();
        openCreate(shadowOf(manage).getNextStartedActivityForResult().intent);
        assertEquals("Rent", ((EditText) create.findViewById(R.id.categoryName)).getText().toString());
        // When editing, the category's own icon is listed first and already checked.
        assertEquals("rent", gridIcons().get(0));
        assertEquals(0, ((GridView) create.findViewById(R.id.gridView)).getCheckedItemPosition());

        // Renaming to another category's name is refused.
        save("Credit Card");
        assertEquals("Category name already exists", snackbar());
        save("Housing");
        returnToManage();
        // The rename keeps id 1, the icon and the ordering.
        ItemCategory housing = app.mDBHelper.getItemCategory(1, false);
        assertEquals("Housing", housing.mName);
        assertEquals("rent", housing.mIcon);
        assertEquals(1, housing.mOrdering);
        row("Housing");
    }

    @Test
    public void saveBeforeAnIconIsPickedIsRefused() {
        // Built from createIntent with no icon picked, so the save is refused and nothing is
        // stored.
        create = Robolectric.buildActivity(CreateCategoryActivity.class, CreateCategoryActivity.createIntent(app)).setup().get();
        save("Gym");
        assertEquals("Select category icon", snackbar());
        assertNull(app.mDBHelper.getItemCategory("Gym", false));
    }
}
