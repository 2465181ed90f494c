/*
 * Base class for screens with a navigation drawer: it builds the drawer, shows an upgrade-to-pro
 * banner, and exports or imports the bill database. The order of calls matters. A subclass's
 * `setContentView` first caches the toolbar. After the subclass's `onCreate` has finished,
 * `onPostCreate` builds the drawer, picking the highlighted entry from `getSelfNavDrawerItem`. It
 * also wires the pro banner and fades the content in. A click on a drawer entry is routed through
 * `onNavDrawerItemClicked` to a delayed `goToNavDrawerItem`, which starts another screen or runs
 * export or import. An import goes through a file picker, and its result comes back in
 * `onActivityResult`, which replaces the database and calls the `onDatabaseReloaded` hook.
 */
package com.alrirel.billpaymentreminder.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.alrirel.billpaymentreminder.R;
import com.alrirel.billpaymentreminder.core.ApplicationEx;
import com.alrirel.billpaymentreminder.core.DatabaseHelper;
import com.alrirel.billpaymentreminder.ui.widget.NavDrawerItemView;
import com.alrirel.billpaymentreminder.ui.widget.ScrimInsetsScrollView;
import com.alrirel.billpaymentreminder.util.Utils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class with common code for all major activities with a navigation drawer. Handles the
 * navigation drawer, the upgrade to pro view and database export/import.
 */
public abstract class BaseActivity extends AppCompatActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseActivity.class);
    // Navigation drawer:
    private DrawerLayout mDrawerLayout;

    /**
     * Cached by `getActionBarToolbar` once the layout holds a `toolbar_actionbar` view. The drawer
     * toggle is only created when this is non-null by the time `setupNavDrawer` runs.
     */
    private Toolbar mActionBarToolbar;

    // Navigation drawer item ID
    protected static final int NAVDRAWER_ITEM_INVALID = -1;
    /**
     * Item IDs 0 to 4 are also indices into `NAVDRAWER_TITLE_RES_ID` and `NAVDRAWER_ICON_RES_ID`.
     * The negative IDs mark separators and are never used as indices.
     */
    protected static final int NAVDRAWER_ITEM_GRAPHS_VIEW = 1;
    protected static final int NAVDRAWER_ITEM_MAIN_VIEW = 0;
    protected static final int NAVDRAWER_ITEM_EXPORT_DB = 2;
    protected static final int NAVDRAWER_ITEM_IMPORT_DB = 3;
    protected static final int NAVDRAWER_ITEM_SETTINGS_VIEW = 4;
    protected static final int NAVDRAWER_ITEM_SEPARATOR = -2;
    protected static final int NAVDRAWER_ITEM_SEPARATOR_SPECIAL = -3;

    // titles for navdrawer items (indices must correspond to the above, item id:
    private static final int[] NAVDRAWER_TITLE_RES_ID = new int[]{
            R.string.navdrawer_item_bills,
            R.string.navdrawer_item_analyze,
            R.string.navdrawer_item_export,
            R.string.navdrawer_item_import,
            R.string.navdrawer_item_settings,
    };

    // icons for navdrawer items (indices must correspond to above array)
    private static final int[] NAVDRAWER_ICON_RES_ID = new int[]{
            R.drawable.alarm,           // Bills
            R.drawable.analyze,         // Analyze
            R.drawable.ic_backup_black_24dp,            // Export
            R.drawable.ic_settings_backup_restore_black_24dp,            // Import
            R.drawable.ic_navview_settings,   // Settings
    };

    // delay to launch nav drawer item, to allow close animation to play
    private static final int NAVDRAWER_LAUNCH_DELAY = 250;

    // fade in and fade out durations for the main content when switching between
    // different Activities of the app through the Nav Drawer
    private static final int MAIN_CONTENT_FADEOUT_DURATION = 150;
    private static final int MAIN_CONTENT_FADEIN_DURATION = 250;

    // list of navdrawer items that were actually added to the navdrawer, in order
    private ArrayList<Integer> mNavDrawerItems = new ArrayList<Integer>();

    // views that correspond to each navdrawer item, null if not yet created
    private View[] mNavDrawerItemViews = null;

    protected static final int ACTIVITY_REQUEST_CODE_BASE = 100;
    /**
     * Matched in `onActivityResult` to recognise the result of the file picker launched by
     * `importDatabase`.
     */
    private static final int ACTIVITY_REQUEST_CODE_IMPORT = 4;

    // Handler
    private Handler mHandler;

    /**
     * Set in `onPostCreate`. It is later shown or hidden by `onSharedPreferenceChanged` when the
     * pro preference changes.
     */
    private View mUpgradeToProView;
    /**
     * Stays null when the screen has no drawer or no toolbar, so every use first checks for null.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Makes a view ignore touch and focus and hides it from accessibility services. Drawer
     * separators use it so screen readers skip them.
     */
    public static void setAccessibilityIgnore(View view) {
        view.setClickable(false);
        view.setFocusable(false);
        view.setContentDescription("");
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Clearing the translucent flag and drawing system bar backgrounds with a transparent
        // status bar lets the drawer layout paint the status bar itself, using the colour set in
        // `setupNavDrawer`.
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(android.R.color.transparent));
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in setupNavDrawer, if any, so a destroyed activity gets no
        // preference callbacks.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }


    /**
     * Two early returns leave `mDrawerLayout` null: a layout without `drawer_layout`, and a screen
     * that asks for no drawer. A null `mDrawerLayout` turns `isNavDrawerOpen` and `closeNavDrawer`
     * into no-ops. The preference listener is registered only when a drawer is actually set up.
     */
    private void setupNavDrawer() {
        // What nav drawer item should be selected?
        int selfItem = getSelfNavDrawerItem();

        mDrawerLayout = findViewById(R.id.drawer_layout);
        if (mDrawerLayout == null) {
            return;
        }

        // Update Drawer Status Bar color
        mDrawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.theme_primary_dark));

        ScrimInsetsScrollView navDrawer = mDrawerLayout.findViewById(R.id
                .navdrawer);

        if (navDrawer != null) {
            // The email line is shown only for a non-empty address. Otherwise the text view keeps
            // whatever visibility the layout gave it.
            String userEmail = ApplicationEx.getUserEmail();
            if (userEmail != null && !userEmail.isEmpty()) {
                TextView userEmailTextView = navDrawer.findViewById(R.id.userEmailTextView);
                userEmailTextView.setText(userEmail);
                userEmailTextView.setVisibility(View.VISIBLE);
            }
        }

        // The base `getSelfNavDrawerItem` returns INVALID. For such a screen the drawer panel is
        // removed from its parent and the drawer layout reference is dropped, so the drawer cannot
        // be opened.
        if (selfItem == NAVDRAWER_ITEM_INVALID) {
            // do not show a nav drawer
            if (navDrawer != null) {
                ((ViewGroup) navDrawer.getParent()).removeView(navDrawer);
            }
            mDrawerLayout = null;
            return;
        }

        if (mActionBarToolbar != null) {
            // The toggle links the toolbar's navigation icon to the drawer. The same string is
            // passed for both its open and close descriptions.
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mActionBarToolbar,
                    R.string.action_analyze, R.string.action_analyze);
            mDrawerLayout.setDrawerListener(mDrawerToggle);
        }

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        populateNavDrawer();

        // Open the drawer the first time it is shown.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored flag means "already shown" and defaults to false. On the first drawer screen
        // the flag is false, so it is written as true and the drawer opens. On every later screen
        // it reads true, so the drawer stays closed.
        boolean isFirstTime = pref.getBoolean(getString(R.string.settings_key_first_time_navigation_drawer_shown), false);
        if (!isFirstTime) {
            pref.edit().putBoolean(getString(R.string.settings_key_first_time_navigation_drawer_shown), true).apply();
            mDrawerLayout.openDrawer(GravityCompat.START);
        }

        // Lets a change of the pro flag update the banner while this screen is alive. `onDestroy`
        // removes the registration.
        pref.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void setContentView(int layoutResId) {
        // The toolbar is located right after inflation, so it already exists when `onPostCreate`
        // builds the drawer toggle from it.
        super.setContentView(layoutResId);
        getActionBarToolbar();
    }

    /**
     * Looks up the toolbar lazily and caches it. After the first successful lookup it neither
     * searches again nor calls `setSupportActionBar` a second time.
     */
    protected Toolbar getActionBarToolbar() {
        if (mActionBarToolbar == null) {
            mActionBarToolbar = findViewById(R.id.toolbar_actionbar);
            if (mActionBarToolbar != null) {
                setSupportActionBar(mActionBarToolbar);
            }
        }
        return mActionBarToolbar;
    }

    protected boolean isNavDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START);
    }

    // Subclasses override this method to indicate which nav drawer item corresponds to them.
    protected int getSelfNavDrawerItem() {
        // Subclasses that return INVALID (the default) get no drawer. Otherwise the returned ID is
        // highlighted, and clicking that same entry only closes the drawer.
        return NAVDRAWER_ITEM_INVALID;
    }

    protected void closeNavDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * The order here fixes the on-screen order. Position i in `mNavDrawerItems` corresponds to
     * position i in `mNavDrawerItemViews`.
     */
    private void populateNavDrawer() {
        mNavDrawerItems.clear();

        mNavDrawerItems.add(NAVDRAWER_ITEM_MAIN_VIEW);
        mNavDrawerItems.add(NAVDRAWER_ITEM_GRAPHS_VIEW);
        mNavDrawerItems.add(NAVDRAWER_ITEM_SEPARATOR);
        mNavDrawerItems.add(NAVDRAWER_ITEM_EXPORT_DB);
        mNavDrawerItems.add(NAVDRAWER_ITEM_IMPORT_DB);
        mNavDrawerItems.add(NAVDRAWER_ITEM_SEPARATOR);
        mNavDrawerItems.add(NAVDRAWER_ITEM_SETTINGS_VIEW);
        createNavDrawerItems();
    }

    @Override
    public void onBackPressed() {
        // With the drawer open, Back only closes it and leaves the activity in place.
        if (isNavDrawerOpen()) {
            closeNavDrawer();
        } else {
            super.onBackPressed();
        }
    }

    private void createNavDrawerItems() {
        ViewGroup navDrawerItemsListContainer = findViewById(R.id.navdrawer_items_list);
        if (navDrawerItemsListContainer == null) {
            return;
        }

        // The view array is sized to the item list. Clearing the container first keeps repeated
        // calls from stacking duplicate rows.
        mNavDrawerItemViews = new View[mNavDrawerItems.size()];
        navDrawerItemsListContainer.removeAllViews();
        int i = 0;
        for (int itemId : mNavDrawerItems) {
            mNavDrawerItemViews[i] = makeNavDrawerItem(itemId, navDrawerItemsListContainer);
            navDrawerItemsListContainer.addView(mNavDrawerItemViews[i]);
            ++i;
        }
    }

    private void setSelectedNavDrawerItem(int itemId) {
        if (mNavDrawerItemViews == null) {
            return;
        }
        for (int i = 0; i < mNavDrawerItemViews.length; i++) {
            // The bound check skips array slots that have no matching item ID, in case the item
            // list has become shorter than the view array.
            if (i < mNavDrawerItems.size()) {
                int thisItemId = mNavDrawerItems.get(i);
                mNavDrawerItemViews[i].setActivated(itemId == thisItemId);

            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The drawer is built here rather than in `onCreate`. This runs after the subclass's
        // `onCreate` has called `setContentView`, so the drawer and toolbar views exist by now.
        setupNavDrawer();
        if (mDrawerToggle != null) {
            // Aligns the toggle icon with the drawer's current open or closed state, including a
            // state restored after recreation.
            mDrawerToggle.syncState();
        }

        // Handler
        mHandler = new Handler();

        // Pro
        mUpgradeToProView = findViewById(R.id.upgradeToProLayout);
        // The view is dereferenced without a null check, so every layout using this class needs an
        // `upgradeToProLayout`. A progress dialog is shown while `upgradeToPro` runs. The callback
        // dismisses the dialog on either outcome and shows a snackbar only on failure.
        mUpgradeToProView.setOnClickListener(v -> {
            final ProgressDialog progressDialog = Utils.showProgressDialog(BaseActivity.this, getString(R.string.upgrade_to_pro), getString(R.string.please_wait), true);
            ApplicationEx.upgradeToPro(BaseActivity.this, (success, message) -> {
                Utils.safeDismissDialog(progressDialog);
                if (!success) {
                    Utils.showSnackbar(BaseActivity.this, message, true);
                }
            });
        });
        // The banner is hidden on start for users who are already pro. Later changes arrive
        // through `onSharedPreferenceChanged`.
        if (ApplicationEx.isPro()) {
            mUpgradeToProView.setVisibility(View.GONE);
        }

        // Fade in...
        // start half transparent so that there's a visual indication that the screen is about to
        // fade in.
        View mainContent = findViewById(R.id.main_content);
        if (mainContent != null) {
            // The content fades from 0.4 to full opacity over 250 ms. This mirrors the fade-out to
            // 0 that `onNavDrawerItemClicked` starts before leaving.
            mainContent.setAlpha(0.4f); // partially transparent
            mainContent.animate().
                    alpha(1).
                    setDuration(MAIN_CONTENT_FADEIN_DURATION);
        } else {
            LOGGER.info("No view with ID main_content to fade in");
        }
    }

    // Goes to the corresponding nav drawer item
    private void goToNavDrawerItem(int item) {
        // The main view is started and this activity finished with no transition, so it replaces
        // the current screen instead of stacking on top. Graphs and settings get a synthesized
        // parent stack. Export and import run in place. Separator IDs match no case and do
        // nothing.
        switch (item) {
            case NAVDRAWER_ITEM_MAIN_VIEW:
                startActivity(new Intent(this, MainActivity.class));
                overridePendingTransition(0, 0);
                finish();
                break;
            case NAVDRAWER_ITEM_GRAPHS_VIEW:
                createBackStack(new Intent(this, BillGraph.class));
                break;
            case NAVDRAWER_ITEM_EXPORT_DB:
                exportDatabase();
                break;
            case NAVDRAWER_ITEM_IMPORT_DB:
                importDatabase();
                break;
            case NAVDRAWER_ITEM_SETTINGS_VIEW:
                createBackStack(new Intent(this, SettingsActivity.class));
                break;
        }
    }

    private void createBackStack(Intent intent) {
        // `addNextIntentWithParentStack` also adds the target's manifest parents beneath it, so
        // Back or Up from the new screen lands on them.
        TaskStackBuilder builder = TaskStackBuilder.create(this);
        builder.addNextIntentWithParentStack(intent);
        builder.startActivities();

        // transition immediately
        overridePendingTransition(0, 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Processes the result of activities that we launched. Restores the database from the file
     * picked for import.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LOGGER.warn("onActivityResult. requestCode: " + requestCode + ", resultCode: " + resultCode);
        switch (requestCode) {
            // Only the import request is handled. A result other than `RESULT_OK`, such as the
            // user cancelling the picker, changes nothing.
            case ACTIVITY_REQUEST_CODE_IMPORT:
                if (resultCode == RESULT_OK) {
                    InputStream backupStream = null;
                    try {
                        // The URI of the picked document arrives in `data.getData()`. A document
                        // that cannot be opened produces a toast that includes the error text, and
                        // then the method returns.
                        backupStream = getContentResolver().openInputStream(data.getData());
                    } catch (FileNotFoundException e) {
                        Toast.makeText(this, getString(R.string.restore_failed_file_cannot_be_opened) +
                                e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // `importDatabase` reports success as a boolean. On success, subclasses are
                    // told through `onDatabaseReloaded` so they can refresh what they show. On
                    // failure, only a toast appears.
                    if (ApplicationEx.getInstance().mDBHelper.importDatabase(backupStream)) {
                        Toast.makeText(this, R.string.bills_restored, Toast.LENGTH_LONG).show();
                        onDatabaseReloaded();
                    } else {// Failed
                        Toast.makeText(this, R.string.restore_failed_file_corrupted, Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the pro key matters here. Visibility comes from `ApplicationEx.isPro()`, not from
        // the value passed in `sharedPreferences`.
        if (getResources().getString(R.string.pref_key_is_pro).equals(key)) {
            mUpgradeToProView.setVisibility(ApplicationEx.isPro() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Default implementation for {@link #onDatabaseReloaded()}, which does nothing.
     * Subclasses should override this method to be notified when the database has been reloaded
     * after having been imported via import.
     */
    protected void onDatabaseReloaded() {
    }

    /**
     * Finds a parent from the manifest and falls back to `parentActivityClass`. With no parent it
     * acts like Back. When Up must start a new task it rebuilds the parent stack. Otherwise it
     * navigates up within the current task.
     */
    public static void navigateUpOrBack(Activity currentActivity, Class<? extends Activity> parentActivityClass) {
        // Retrieve parent activity from AndroidManifest.
        Intent intent = NavUtils.getParentActivityIntent(currentActivity);

        // Synthesize the parent activity when a natural one doesn't exist.
        if (intent == null && parentActivityClass != null) {
            try {
                // If the fallback class cannot be resolved, the exception is only printed. The
                // intent stays null, and the Back branch below runs.
                intent = NavUtils.getParentActivityIntent(currentActivity, parentActivityClass);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (intent == null) {
            // No parent defined in manifest. This indicates the activity may be used by
            // in multiple flows throughout the app and doesn't have a strict parent. In
            // this case the navigation up button should act in the same manner as the
            // back button. This will result in users being forwarded back to other
            // applications if currentActivity was invoked from another application.
            currentActivity.onBackPressed();
        } else if (NavUtils.shouldUpRecreateTask(currentActivity, intent)) {
            // Recreate the task with the parent's back stack
            TaskStackBuilder builder = TaskStackBuilder.create(currentActivity);
            // `shouldUpRecreateTask` is true when the current activity does not sit in the task
            // that holds its parent. So a fresh stack is started instead of navigating within the
            // current task.
            builder.addNextIntentWithParentStack(intent);
            builder.startActivities();
        } else {
            // This activity is part of the application's task, so simply
            // navigate up to the hierarchical parent activity.
            NavUtils.navigateUpTo(currentActivity, intent);
        }
    }

    private void onNavDrawerItemClicked(final int itemId) {
        // Tapping the entry for the current screen just closes the drawer and starts nothing.
        if (itemId == getSelfNavDrawerItem()) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        // The launch waits 250 ms so the drawer's close animation, started below, can play first.
        mHandler.postDelayed(() -> goToNavDrawerItem(itemId), NAVDRAWER_LAUNCH_DELAY);

        // Export and import keep the user on this screen, so they skip the highlight and the fade.
        // Other entries leave the screen: the new entry is highlighted and the content fades to 0
        // over 150 ms.
        if (!isNavdrawerAction(itemId)) {
            setSelectedNavDrawerItem(itemId);
            View mainContent = findViewById(R.id.main_content);
            if (mainContent != null) {
                mainContent.animate().
                        alpha(0).
                        setDuration(MAIN_CONTENT_FADEOUT_DURATION);
            }

        }

        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    private View makeNavDrawerItem(final int itemId, ViewGroup container) {
        // Separators return before any array lookup. Every other ID indexes the title and icon
        // arrays directly. For example, `NAVDRAWER_ITEM_IMPORT_DB` (3) picks
        // `navdrawer_item_import` and `ic_settings_backup_restore_black_24dp`.
        boolean selected = getSelfNavDrawerItem() == itemId;
        int layoutToInflate;
        if (isSeparator(itemId)) {
            View separator = getLayoutInflater().inflate(R.layout.navdrawer_separator, container,
                    false);
            setAccessibilityIgnore(separator);
            return separator;
        } else {
            layoutToInflate = R.layout.navdrawer_item;
        }

        NavDrawerItemView itemView = (NavDrawerItemView) getLayoutInflater().inflate(layoutToInflate, container, false);

        itemView.setContent(NAVDRAWER_ICON_RES_ID[itemId], NAVDRAWER_TITLE_RES_ID[itemId]);
        itemView.setActivated(selected);
        itemView.setOnClickListener(v -> onNavDrawerItemClicked(itemId));

        return itemView;
    }

    /**
     * Any exception from `DatabaseHelper.exportDatabase` is logged and reported with a short
     * toast. The activity stays open.
     */
    protected void exportDatabase() {
        try {
            DatabaseHelper.exportDatabase(BaseActivity.this);
        } catch (Exception e) {
            LOGGER.warn("Export failed. {}", e.getLocalizedMessage(), e);
            Toast.makeText(BaseActivity.this, R.string.export_database_failed_unexpected_error, Toast.LENGTH_SHORT).show();
        }
    }

    protected void importDatabase() {
        // Only the positive button goes further: it opens a content picker for any openable file
        // of any MIME type. The chosen file is handled in `onActivityResult` under
        // `ACTIVITY_REQUEST_CODE_IMPORT`.
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_warning_black_24dp)
                .setTitle(R.string.caution)
                .setMessage(R.string.restore_confirmation)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    startActivityForResult(intent, ACTIVITY_REQUEST_CODE_IMPORT);
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private void convertToPro() {
        ApplicationEx.setPro(true);
        if (mUpgradeToProView != null) {
            mUpgradeToProView.setVisibility(View.GONE);
        }
        onConvertedToPro();
    }

    /**
     * Hook called by `convertToPro` after the pro flag is set and the banner hidden. The default
     * does nothing.
     */
    protected void onConvertedToPro() {

    }

    /**
     * These entries run an action on the current screen rather than moving to another one.
     */
    private boolean isNavdrawerAction(int itemId) {
        return itemId == NAVDRAWER_ITEM_EXPORT_DB || itemId == NAVDRAWER_ITEM_IMPORT_DB;
    }

    private boolean isSeparator(int itemId) {
        return itemId == NAVDRAWER_ITEM_SEPARATOR ||
                itemId == NAVDRAWER_ITEM_SEPARATOR_SPECIAL;
    }
}
