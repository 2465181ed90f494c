/*
 * Shows the user's bills in three swipeable tabs, pending, paid and overdue, each filled by its
 * own SQL query on the local item table. The abstract ItemListFragment loads cards from the query,
 * keeps a running total and handles clicks and dismissals. Each subclass supplies only its query,
 * labels, sort order and whether a month filter is shown. PageAdapter builds or reuses the three
 * fragments, sends newly added bills to the right tab and refreshes them all after a change. The
 * activity handles results from the add, view, settings and sign-in screens, runs one cloud sync
 * at a time with a 60 second timeout, and asks for alarm and notification permissions.
 */
package com.alrirel.billpaymentreminder.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.firebase.ui.auth.AuthUI;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.alrirel.billpaymentreminder.R;
import com.alrirel.billpaymentreminder.core.ApplicationEx;
import com.alrirel.billpaymentreminder.core.FirestoreSync;
import com.alrirel.billpaymentreminder.data.Item;
import com.alrirel.billpaymentreminder.ui.widget.ItemCard;
import com.alrirel.billpaymentreminder.util.Utils;
import com.alrirel.cards.AbstractCard;
import com.alrirel.cards.CardsView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hosts the tab pager. mPagerAdapter is created in onCreate and used without null checks by
 * onActivityResult, onDatabaseReloaded and the sync callbacks, so those must not run before
 * onCreate.
 */
public class MainActivity extends BaseActivity {

    private static final Logger LOGGER = LoggerFactory.getLogger(MainActivity.class);

    /**
     * Lists unpaid, undeleted bills due from today's midnight onward, with the earliest due date
     * first.
     */
    public static class UpcomingBillList extends ItemListFragment {
        @Override
        public String getTabText() {
            return ApplicationEx.getInstance().getResources().getString(R.string.tab_text_pending);
        }

        @Override
        protected String getSummaryLabelText() {
            return ApplicationEx.getInstance().getResources().getString(R.string.summary_text_total_payable);
        }

        @Override
        protected String getItemListSQL(String extra_where) {
            // The pattern has a literal midnight time, so formatting now gives today's date at
            // 00:00:00. The query compares this to due_date as text, which orders correctly only
            // when due_date uses the same zero-padded layout.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd 00:00:00");

            // A bill counts as unpaid when paid_date is NULL or an empty string. A null or empty
            // extra_where adds nothing; any other value is joined with " and ".
            return "select * from item"
                    + " where deleted = 0"
                    + " and (paid_date is NULL or paid_date = '')"
                    + " and due_date >= '" + sdf.format(Calendar.getInstance().getTime()) + "'"
                    + ((extra_where == null || extra_where.isEmpty()) ? "" : " and " + extra_where)
                    + " order by due_date;";
        }

        /**
         * addItem uses this to choose where a new card is inserted.
         */
        @Override
        protected SortOrder getSortOrder() {
            return SortOrder.SORT_ASCENDING;
        }
    }

    /**
     * Lists unpaid, undeleted bills due before today's midnight, so a bill due today still counts
     * as pending.
     */
    public static class OverdueBillList extends ItemListFragment {
        @Override
        public String getTabText() {
            return ApplicationEx.getInstance().getResources().getString(R.string.tab_text_overdue);
        }

        @Override
        protected String getSummaryLabelText() {
            return ApplicationEx.getInstance().getResources().getString(R.string.summary_text_total_overdue);
        }

        @Override
        protected String getItemListSQL(String extra_where) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd 00:00:00");

            // The strict "<" is the exact complement of the ">=" in UpcomingBillList. An unpaid
            // bill therefore falls into exactly one of the two tabs, as long as both queries run
            // on the same day.
            return "select * from item"
                    + " where deleted = 0"
                    + " and (paid_date is NULL or paid_date = '')"
                    + " and due_date < '" + sdf.format(Calendar.getInstance().getTime()) + "'"
                    + ((extra_where == null || extra_where.isEmpty()) ? "" : " and " + extra_where)
                    + " order by due_date;";
        }

        @Override
        protected String getCardViewEmptyLabel() {
            return ApplicationEx.getInstance().getResources().getString(R.string.no_overdue_bills);
        }


        /**
         * Returns an empty string instead of the base class's add-bills instruction.
         */
        @Override
        protected String getCardViewInstructionLabel() {
            return "";
        }

        @Override
        protected SortOrder getSortOrder() {
            return SortOrder.SORT_ASCENDING;
        }
    }

    /**
     * Lists every undeleted bill with a non-empty paid_date, newest payment first, limited to the
     * month chosen in the spinner.
     */
    public static class PaidBillList extends ItemListFragment {
        @Override
        public String getTabText() {
            return ApplicationEx.getInstance().getResources().getString(R.string.tab_text_paid);
        }

        @Override
        protected String getSummaryLabelText() {
            return ApplicationEx.getInstance().getResources().getString(R.string.summary_text_total_paid);
        }

        @Override
        protected String getItemListSQL(String extra_where) {
            // No date condition of its own. The month range arrives only through extra_where,
            // which populateCardsView builds from the spinner.
            return "select * from item"
                    + " where deleted = 0"
                    + " and paid_date is not NULL"
                    + " and paid_date != ''"
                    + ((extra_where == null || extra_where.isEmpty()) ? "" : " and " + extra_where)
                    + " order by paid_date desc;";
        }

        @Override
        protected String getCardViewEmptyLabel() {
            return ApplicationEx.getInstance().getResources().getString(R.string.no_paid_bills);
        }


        @Override
        protected String getCardViewInstructionLabel() {
            return "";
        }

        @Override
        protected SortOrder getSortOrder() {
            return SortOrder.SORT_DESCENDING;
        }

        /**
         * Turning this on shows the month spinner and moves the first card load from onCreateView
         * to the spinner's selection callback.
         */
        @Override
        protected boolean canSelectMonth() { return true; }
    }

    /**
     * Base class for the three tabs. It inflates the shared layout, fills the CardsView from
     * getItemListSQL, and totals the visible cards into the summary labels. Card clicks open the
     * detail screen and swipe-dismiss deletes the bill. Every method that touches views checks
     * mCardView, because it stays null until onCreateView runs.
     */
    public abstract static class ItemListFragment extends Fragment implements CardsView.CardsViewActionListener {
        protected LinearLayout mSummaryContainer;
        protected CardsView mCardView;
        protected Spinner mMonthSpinner;
        protected TextView mTotalTextLabel;
        protected TextView mTotalAmountLabel;
        protected TextView mBillCountLabel;
        /**
         * Set from outside by PageAdapter, not by the fragment. It is not saved with the fragment,
         * so it must be assigned again every time the fragment is reused.
         */
        protected SwipeRefreshLayout.OnRefreshListener mRefreshListener;

        /**
         * Only addItem reads this. The SQL queries set their own ORDER BY.
         */
        protected enum SortOrder {
            SORT_ASCENDING,
            SORT_DESCENDING
        }

        /**
         * Binds the views, wires swipe-to-refresh and, for lists without a month filter, loads the
         * cards and summary right away.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View rootView = inflater.inflate(R.layout.item_list, container, false);
            mCardView = rootView.findViewById(R.id.cardsview);
            mSummaryContainer = rootView.findViewById(R.id.summaryContainer);
            mMonthSpinner = rootView.findViewById(R.id.monthSpinner);
            mTotalTextLabel = rootView.findViewById(R.id.totalTextLabel);
            mTotalAmountLabel = rootView.findViewById(R.id.totalAmountLabel);
            mBillCountLabel = rootView.findViewById(R.id.billCountLabel);

            mCardView.setActionListener(this);
            mCardView.setEmptyLabel(getCardViewEmptyLabel());
            mCardView.setInstructionLabel(getCardViewInstructionLabel());

            // If PageAdapter has not set a listener yet, this fallback just stops the spinner, so
            // a swipe never leaves it running forever.
            SwipeRefreshLayout.OnRefreshListener refreshActionListener = mRefreshListener;
            if (refreshActionListener == null) {
                LOGGER.warn("Refresh listener not set!. This shouldn't happen.");
                refreshActionListener = () -> mCardView.getSwipeRefreshLayout().setRefreshing(false);
            }
            mCardView.getSwipeRefreshLayout().setOnRefreshListener(refreshActionListener);
            // Pull-to-refresh works only when ApplicationEx.isPro() returns true.
            mCardView.getSwipeRefreshLayout().setEnabled(ApplicationEx.isPro());

            mMonthSpinner.setVisibility(canSelectMonth() ? View.VISIBLE : View.GONE);
            // For month-filtered lists nothing is loaded here. Cards and summary are built in
            // onItemSelected once setMonthPeriods fills the spinner and an entry is selected.
            if (canSelectMonth()) {
                mMonthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        populateCardsView(rootView.getContext());
                        updateSummary();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                ApplicationEx.setMonthPeriods(rootView.getContext(), mMonthSpinner, MONTH_PERIOD_FORMAT);
            } else {
                populateCardsView(rootView.getContext());
                updateSummary();
            }

            return rootView;
        }

        /**
         * Checks for a null activity because the fragment can be detached when the click arrives.
         */
        @Override
        public void onCardClicked(AbstractCard card) {
            if (card instanceof ItemCard && getActivity() != null) {
                ItemCard itemCard = (ItemCard) card;

                Intent intent = new Intent(mCardView.getContext(), ViewItem.class);
                intent.putExtra("ITEM", itemCard.getItem());
                // Starts the screen from the activity rather than the fragment, so
                // MainActivity.onActivityResult receives ACTIVITY_REQUEST_CODE_VIEW_ITEM unchanged
                // and refreshes every page on RESULT_OK.
                getActivity().startActivityForResult(intent, ACTIVITY_REQUEST_CODE_VIEW_ITEM);
            }
        }

        @Override
        public void onCardLongClicked(AbstractCard card) {

        }

        /**
         * Deletes the bill by its mID, then recomputes the total from the cards that are left.
         */
        @Override
        public void onCardDismissed(AbstractCard card) {
            ApplicationEx.getInstance().mDBHelper.softDeleteItem(((ItemCard)card).getItem().mID);
            updateSummary();
        }

        /**
         * Reverses the dismiss-time deletion for the same mID and recomputes the total.
         */
        @Override
        public void onCardDismissUndone(AbstractCard card) {
            ApplicationEx.getInstance().mDBHelper.undoItemDeletion(((ItemCard)card).getItem().mID);
            updateSummary();
        }

        /**
         * Rebuilds the card list from the database. For the month filter, an entry for month M of
         * year Y becomes the half-open range from day 1 of M up to day 1 of the following month.
         * Calendar.add rolls December over to January of the next year.
         */
        protected void populateCardsView(Context context) {
            String condition = null;

            if (canSelectMonth()) {
                String selectedMonth = mMonthSpinner.getSelectedItem().toString();
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat(MONTH_PERIOD_FORMAT);
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    cal.setTime(sdf.parse(selectedMonth));
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    condition = " paid_date >= '" + isoDateFormat.format(cal.getTime());
                    cal.add(Calendar.MONTH, 1);
                    // The quote opened in the first part of the condition is closed here. Both
                    // bounds use yyyy-MM-dd, so every paid_date on the last day of the month still
                    // falls below the upper bound.
                    condition += "' and paid_date < '" + isoDateFormat.format(cal.getTime()) + "'";
                } catch (ParseException e) {
                    LOGGER.warn("Failed to parse selected month " + selectedMonth
                            + " " + e.getLocalizedMessage(), e);
                    condition = null;
                }
            }

            // Clears the list first so a reload replaces the cards instead of adding to them.
            mCardView.clearCards();
            SQLiteDatabase db = ApplicationEx.getInstance().mDBHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(getItemListSQL(condition), null);
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Item item = ApplicationEx.getInstance().mDBHelper.unpackItem(cursor);
                // Rows that unpackItem turns into null are skipped, so they add no card and count
                // toward neither the total nor the bill count.
                if (item != null) {
                    ItemCard card = new ItemCard(item);
                    mCardView.addCard(card, false);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }

        protected boolean canSelectMonth() {
            return false;
        }

        public abstract String getTabText();

        protected abstract String getItemListSQL(String extra_where);

        /**
         * Default empty-list label. OverdueBillList and PaidBillList replace it.
         */
        protected String getCardViewEmptyLabel() {
            return ApplicationEx.getInstance().getResources().getString(R.string.no_upcoming_bills);
        }

        protected String getCardViewInstructionLabel() {
            return ApplicationEx.getInstance().getResources().getString(R.string.add_bills_instruction);
        }

        protected SortOrder getSortOrder() { return SortOrder.SORT_ASCENDING; }

        protected abstract String getSummaryLabelText();

        /**
         * Sums mValue over the ItemCards currently shown. The total therefore follows the selected
         * month and any dismissals without another query. Example: cards worth 10, 20.5 and 0 give
         * a total of 30.5 and a count of 3. Returns early if the view has not been created yet.
         */
        protected void updateSummary() {
            if (mCardView == null) {
                return;
            }

            double total = 0;
            int cardCount = mCardView.getCardCount();
            for (int i = 0; i < cardCount; i++) {
                AbstractCard card = mCardView.getCard(i);
                if (card instanceof ItemCard) {
                    ItemCard itemCard = (ItemCard) card;
                    if (itemCard.mItem != null) {
                        total += itemCard.mItem.mValue;
                    }
                }
            }

            mTotalTextLabel.setText(getSummaryLabelText());
            // Only a count of exactly 1 uses the singular string; 0 uses the plural. The count and
            // the string are joined with no separator, so any spacing must come from the resource.
            // The count includes every card, not only ItemCards.
            mBillCountLabel.setText(cardCount + getString((cardCount == 1) ? R.string.bill : R.string.bills));
            mTotalAmountLabel.setText(ApplicationEx.formatPrice(total) + " " + ApplicationEx.getInstance().getCurrencyCode());
        }

        /**
         * Inserts a card without reloading. It scans for the first ItemCard that the new bill
         * should come before and inserts there, or appends at the end if none is found. Due dates
         * are compared as strings. Example, ascending: existing due dates A < B < C and a new bill
         * between B and C gives position 2. A bill equal to an existing due date goes after it. If
         * the view does not exist yet nothing is added, and the bill appears on the next database
         * load.
         */
        public void addItem(Item item) {
            if (mCardView == null) {
                return;
            }

            int position = mCardView.getCardCount();
            for (int i = 0; i < mCardView.getCardCount(); i++) {
                AbstractCard card = mCardView.getCard(i);
                if (card instanceof ItemCard) {
                    boolean shouldInsert;
                    ItemCard itemCard = (ItemCard) card;
                    shouldInsert = (getSortOrder() == SortOrder.SORT_ASCENDING)
                            ? (item.mDueDate.compareTo(itemCard.getItem().mDueDate) < 0) : (item.mDueDate.compareTo(itemCard.getItem().mDueDate) > 0);

                    if (shouldInsert) {
                        position = i;
                        break;
                    }
                }
            }

            ItemCard card = new ItemCard(item);
            mCardView.addCard(position, card, true);

            updateSummary();
        }

        /**
         * Rebuilds the fragment's view and reloads its cards from the database on the thread that
         * owns the calling thread's looper. This does nothing while the activity is finishing or
         * the fragment is detached.
         */
        public void refresh() {
            final FragmentActivity activity = getActivity();

            if (activity != null && !activity.isFinishing()) {
                try {
                    Handler mainHandler = new Handler();
                    mainHandler.post(() -> {
                        // Detaching and reattaching makes the fragment create its view again
                        // through onCreateView. commitAllowingStateLoss lets this go through even
                        // after the activity's state has been saved.
                        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                        ft.detach(this);
                        ft.attach(this);
                        ft.commitAllowingStateLoss();

                        populateCardsView(activity);
                        updateSummary();
                    });
                } catch (Exception e) {
                    LOGGER.warn("Failed to refresh page adapter on database reload. {}", e.getLocalizedMessage(), e);
                }
            }
        }
    }

    /**
     * An inner class, so the refresh listeners it installs can call the activity's syncBills. Page
     * order is fixed: 0 upcoming, 1 paid, 2 overdue, and onItemAdded uses positions 0 and 2
     * directly.
     */
    public class PageAdapter extends FragmentPagerAdapter {

        private ViewPager mViewPager;

        private UpcomingBillList mUpcomingBillList;
        private PaidBillList mPaidBillList;
        private OverdueBillList mOverdueBillList;

        private List<ItemListFragment> items;

        public PageAdapter(FragmentManager fm, ViewPager pager) {
            super(fm);

            mViewPager = pager;

            // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives the
            // fragments it adds. After the activity is recreated, the FragmentManager already
            // holds those instances, and reusing them keeps addItem and refresh pointed at the
            // fragments on screen instead of new ones with no view.
            final Fragment upcomingBillList = fm.findFragmentByTag("android:switcher:" + mViewPager.getId() + ":0");
            if (upcomingBillList instanceof UpcomingBillList) {
                mUpcomingBillList = (UpcomingBillList)upcomingBillList;
            } else {
                mUpcomingBillList = new UpcomingBillList();
            }

            final Fragment paidBillList = fm.findFragmentByTag("android:switcher:" + mViewPager.getId() + ":1");
            if (paidBillList instanceof PaidBillList) {
                mPaidBillList = (PaidBillList)paidBillList;
            } else {
                mPaidBillList = new PaidBillList();
            }

            final Fragment overdueBillList = fm.findFragmentByTag("android:switcher:" + mViewPager.getId() + ":2");
            if (overdueBillList instanceof OverdueBillList) {
                mOverdueBillList = (OverdueBillList)overdueBillList;
            } else {
                mOverdueBillList = new OverdueBillList();
            }

            // The fragments are not kept across recreation, which is why the lookups above find
            // restored instances instead of retained ones.
            mUpcomingBillList.setRetainInstance(false);
            mPaidBillList.setRetainInstance(false);
            mOverdueBillList.setRetainInstance(false);

            items = new ArrayList<>();
            items.add(mUpcomingBillList);
            items.add(mPaidBillList);
            items.add(mOverdueBillList);

            // Applied to reused and new fragments alike, because the field is not restored. A
            // swipe on any tab starts a sync that reports its errors to the user.
            for (ItemListFragment item : items) {
                item.mRefreshListener = () -> syncBills(false);
            }
        }

        /**
         * FragmentPagerAdapter calls this only when it finds no fragment under the position's tag,
         * so the prebuilt instance is returned every time.
         */
        @Override
        public Fragment getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return items.get(position).getTabText();
        }

        /**
         * Uses the same midnight boundary as the SQL. A due date of today or later goes to tab 0,
         * an earlier one to tab 2. The pager switches to that tab before the card is inserted.
         */
        public void onItemAdded(Item item) {
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
            if (item.mDueDate.compareTo(sdf.format(Calendar.getInstance().getTime())) >= 0) {
                mViewPager.setCurrentItem(0);
                mUpcomingBillList.addItem(item);
            } else {
                mViewPager.setCurrentItem(2);
                mOverdueBillList.addItem(item);
            }
        }

        /**
         * Every tab reloads, because a change can move a bill from one tab to another.
         */
        public void refreshAllPages() {
            for (ItemListFragment item : items) {
                item.refresh();
            }
        }

        /**
         * Tabs whose view has not been created yet are skipped.
         */
        public void setSyncing(boolean active) {
            for (ItemListFragment item : items) {
                if (item.mCardView != null && item.mCardView.getSwipeRefreshLayout() != null) {
                    item.mCardView.getSwipeRefreshLayout().setRefreshing(active);
                }
            }
        }
    }

    /**
     * These codes tell the results apart in onActivityResult.
     * ACTIVITY_REQUEST_CODE_PERMISSIONS_REQUEST is passed to requestPermissions.
     */
    private static final int ACTIVITY_REQUEST_CODE_ADD_ITEM = 101;
    private static final int ACTIVITY_REQUEST_CODE_VIEW_ITEM = 102;
    private static final int ACTIVITY_REQUEST_CODE_SETTINGS = 103;
    private static final int ACTIVITY_REQUEST_CODE_LOGIN = 104;
    private static final int ACTIVITY_REQUEST_CODE_PERMISSIONS_REQUEST = 105;

    /**
     * Used both to fill the month spinner and to parse the selected entry, so the two always use
     * the same pattern and the default locale's month names.
     */
    private static final String MONTH_PERIOD_FORMAT = "yyyy MMM";

    private PageAdapter mPagerAdapter;

    /**
     * Non-null while a sync is in progress. It works as the single-flight guard in syncBills and
     * is cleared on completion or timeout.
     */
    private AsyncTask<Void, Void, Exception> syncTask;
    /**
     * Stops onPostResume from launching the sign-in screen again while it is already open. It is
     * reset when the sign-in result arrives.
     */
    private boolean loginActivityShown = false;
    /**
     * The exact-alarm dialog last shown, so a check while it is still open shows no second one.
     */
    private AlertDialog mExactAlarmDialog;

    @Override
    protected int getSelfNavDrawerItem() {
        return NAVDRAWER_ITEM_MAIN_VIEW;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Turns off the window transition animation for this screen.
        overridePendingTransition(0, 0);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        FloatingActionButton fab = findViewById(R.id.addButton);
        fab.setOnClickListener(view -> {
            Intent intent = new Intent(view.getContext(), AddItem.class);
            startActivityForResult(intent, ACTIVITY_REQUEST_CODE_ADD_ITEM);
        });

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        ViewPager viewPager = findViewById(R.id.pager);

        mPagerAdapter = new PageAdapter(getSupportFragmentManager(), viewPager);
        viewPager.setAdapter(mPagerAdapter);
        // A limit of 3 keeps all three tabs' views alive. Calls like addItem, refresh and
        // setSyncing then act on real views instead of returning early on a null mCardView.
        viewPager.setOffscreenPageLimit(3);

        mPagerAdapter.notifyDataSetChanged();

        for (int tabIndex = 0; tabIndex < mPagerAdapter.getCount(); tabIndex++) {
            tabLayout.addTab(tabLayout.newTab().setText(mPagerAdapter.getPageTitle(tabIndex)));
        }

        tabLayout.setupWithViewPager(viewPager);

        if (ApplicationEx.isPro() && !TextUtils.isEmpty(ApplicationEx.getClientId())) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            long lastSyncTime = preferences.getLong(getString(R.string.pref_key_last_sync_time), 0);
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day and fits in an int. A missing
            // preference reads as 0, so the first launch always passes this check. The sync is
            // quiet, so a failure is only logged.
            if ((Calendar.getInstance().getTimeInMillis() - lastSyncTime) > 24 * 60 * 60 * 1000) {
                syncBills(true);
            }
        }

        // On Android 12 and later the missing permissions are gathered into one request. On
        // Android 13 and later notification posting is added as well. If everything is already
        // granted, no request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            List<String> permissionsToRequest = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.SCHEDULE_EXACT_ALARM)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.SCHEDULE_EXACT_ALARM);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS);
                }
            }

            if (!permissionsToRequest.isEmpty()) {
                ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[0]), ACTIVITY_REQUEST_CODE_PERMISSIONS_REQUEST);
            }
        }

        // Also called from onPostResume, so the alarm dialog can come back whenever the screen
        // resumes without exact-alarm access.
        checkExactAlarmPermission();
    }

    /**
     * Runs after the fragments have resumed. It checks whether a signed-in pro user still needs to
     * log in, and checks the alarm permission again, for example after returning from the system
     * settings screen.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        showLoginActivity();

        checkExactAlarmPermission();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if ((requestCode == ACTIVITY_REQUEST_CODE_ADD_ITEM) && (resultCode == RESULT_OK)) {
            Item item = intent.getParcelableExtra("ITEM");
            if (item != null) {
                // The bill is stored before it is shown, so any later reload from the database
                // still includes it.
                ApplicationEx.getInstance().mDBHelper.insertItem(item, true, true, true);
                mPagerAdapter.onItemAdded(item);

                if ((item.mReminderType == ApplicationEx.REMINDER_ON_SPECIFIED_TIME) && !item.mAlarmTime.isEmpty()) {
                    ApplicationEx.getInstance().setReminderAlarmIfDueBeforeNextDefaultAlarm(item, false);
                }
            }
        } else if ((requestCode == ACTIVITY_REQUEST_CODE_SETTINGS) && (resultCode == RESULT_OK)) {
            mPagerAdapter.refreshAllPages();
        } else if ((requestCode == ACTIVITY_REQUEST_CODE_VIEW_ITEM) && (resultCode == RESULT_OK)) {
            onItemModified();
        } else if (requestCode == ACTIVITY_REQUEST_CODE_LOGIN) {
            loginActivityShown = false;

            if (resultCode == RESULT_OK) {
                mPagerAdapter.refreshAllPages();
                syncBills(true);
            } else {
                Utils.showSnackbar(this, "Login failed", true);
                finish();
            }
        }
    }

    /**
     * Prompts for sign-in right after the upgrade, using the same checks as on resume.
     */
    @Override
    protected void onConvertedToPro() {
        showLoginActivity();
    }

    @Override
    protected void onDatabaseReloaded() {
        super.onDatabaseReloaded();

        mPagerAdapter.refreshAllPages();
    }

    /**
     * Returning false keeps the options menu from being displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_analyze:
                startActivity(new Intent(this, BillGraph.class));
                return true;
            case R.id.action_export:
                exportDatabase();
                return true;
            case R.id.action_import:
                importDatabase();
                return true;
            case R.id.action_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                // Opened for a result, so a RESULT_OK return reloads all three tabs.
                startActivityForResult(intent, ACTIVITY_REQUEST_CODE_SETTINGS);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reloads every tab, since an edited bill may have been marked paid or given a new due date
     * and now belongs in another tab.
     */
    public void onItemModified() {
        mPagerAdapter.refreshAllPages();
    }

    /**
     * Sign-in is started only for pro users with no stored email. The flag is set right after
     * launching the screen, so later resumes skip it until the result arrives.
     */
    private synchronized void showLoginActivity() {
        // Show the login activity if required and not already shown.
        if (!loginActivityShown && ApplicationEx.isPro()) {
            String userEmail = ApplicationEx.getUserEmail();
            if (userEmail == null || userEmail.isEmpty()) {
                LOGGER.info("PreLogin started");
                createSignInIntent();
                loginActivityShown = true;
            }
        }
    }

    /**
     * Runs FirestoreSync.sync() off the main thread, one sync at a time. When quiet is true,
     * failures and timeouts are logged but not shown to the user. The background step returns its
     * exception instead of throwing, so onPostExecute on the main thread can decide how to report
     * it.
     */
    private void syncBills(final boolean quiet) {
        if (syncTask != null) {
            LOGGER.info("Sync task is already running");
            return;
        }

        syncTask = new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    FirestoreSync.sync();
                    return null;
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPreExecute() { }

            @Override
            protected void onPostExecute(Exception syncException) {
                // The last-sync time is written only after a successful sync. A failure leaves the
                // old time, so the next launch retries if more than a day has passed.
                if (syncException == null) {
                    mPagerAdapter.refreshAllPages();
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    preferences.edit().putLong(getString(R.string.pref_key_last_sync_time), Calendar.getInstance().getTimeInMillis()).apply();
                } else {
                    LOGGER.info("Sync failed. {}", syncException.getLocalizedMessage(), syncException);
                    if (!quiet) {
                        Utils.showSnackbar(MainActivity.this, syncException.getLocalizedMessage(), true);
                    }
                }

                // Clears the guard so the next sync can start. A task cancelled by the timeout
                // gets onCancelled instead of this method, so it cannot clear a newer task.
                syncTask = null;
                mPagerAdapter.setSyncing(false);
            }
        };

        syncTask.execute();
        final AsyncTask<Void, Void, Exception> startedTask = syncTask;

        Handler handler = new Handler();
        // After 60000 ms (60 s), this sync, if it is still running, is cancelled with interrupt; a
        // newer sync started after this one ended is left alone. The guard is cleared so a new
        // sync can start, and the pages reload to show whatever was stored before the cancel.
        handler.postDelayed(() -> {
            if (syncTask == startedTask && syncTask.getStatus() == AsyncTask.Status.RUNNING) {
                syncTask.cancel(true);
                syncTask = null;
                mPagerAdapter.refreshAllPages();    // We might have synced partial data. Show it.
                mPagerAdapter.setSyncing(false);
                if (!quiet) {
                    Utils.showSnackbar(MainActivity.this, "Sync timed out. Please try again later.", true);
                }
            }
        }, 60000);
    }

    /**
     * Opens the AuthUI sign-in screen with email and Google providers. The outcome comes back to
     * onActivityResult under ACTIVITY_REQUEST_CODE_LOGIN.
     */
    public void createSignInIntent() {
        List<AuthUI.IdpConfig> providers = Arrays.asList(
                new AuthUI.IdpConfig.EmailBuilder().build(),
                new AuthUI.IdpConfig.GoogleBuilder().build()
        );

        Intent signInIntent = AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setAvailableProviders(providers)
                .setLogo(R.drawable.alarm_large)
                .setTheme(R.style.LoginTheme)
                .build();

        startActivityForResult(signInIntent, ACTIVITY_REQUEST_CODE_LOGIN);
    }

    /**
     * On Android 12 and later, if exact alarms cannot be scheduled, a dialog offers to open the
     * system page that grants this for the app's own package. Cancel just closes the dialog, so
     * the prompt returns on the next check.
     */
    private void checkExactAlarmPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (!alarmManager.canScheduleExactAlarms() && (mExactAlarmDialog == null || !mExactAlarmDialog.isShowing())) {
                mExactAlarmDialog = new AlertDialog.Builder(this)
                        .setTitle("Enable Reminder Alarms")
                        .setMessage("To ensure reminders work reliably, please allow this app to schedule exact alarms.")
                        .setPositiveButton("Open Settings", (dialog, which) -> {
                            Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            }
        }
    }
}
