/*
 * Exercises the app's cloud sync end to end: pro status, sign-in through SignInActivity, syncs
 * started by pull-to-refresh or at app start, and the bills and summary documents left in
 * Firestore. Sync work runs on background threads and reports back on the main looper. Helpers
 * such as waitFor therefore keep idling the looper until the last-sync time in the default shared
 * preferences changes. The tests treat that change as a finished, successful sync. Remote state is
 * read from the server with Source.SERVER and is changed through transactions that act like
 * another client.
 */
package com.alrirel.billpaymentreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alrirel.billpaymentreminder.core.ApplicationEx;
import com.alrirel.billpaymentreminder.data.Item;
import com.alrirel.billpaymentreminder.data.Summary;
import com.alrirel.billpaymentreminder.ui.MainActivity;
import com.alrirel.billpaymentreminder.ui.ViewItem;
import com.alrirel.billpaymentreminder.util.Utils;
import com.alrirel.cards.CardsView;
import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Source;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    private ApplicationEx app;
    private SharedPreferences preferences;
    /** A new user for each test: the Firestore stand-in keeps its documents for the whole JVM. */
    private final String email = UUID.randomUUID() + "@b.c";

    @Before
    public void setUp() {
        // The preferences field is replaced in clearDataAndRestart once the data has been deleted.
        app = ApplicationEx.getInstance();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Pro and a signed-in user, as test code sets them; the last sync is recent, so none runs at start. */
    private void proUserSignedIn() {
        ApplicationEx.setPro(true);
        FirebaseAuth.getInstance().signInWithEmail(email);
        // commit() writes synchronously, so the value is in place before MainActivity reads it.
        preferences.edit().putLong(app.getString(R.string.pref_key_last_sync_time), System.currentTimeMillis()).commit();
    }

    private long lastSync() {
        // 0 means no sync has finished yet; the waits compare against the value read before the
        // action.
        return preferences.getLong(app.getString(R.string.pref_key_last_sync_time), 0);
    }

    /** Keeps the main looper running, for the sync's task listeners and onPostExecute, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 20-second limit; past it the assertion fails the test with "timed out" instead of
        // hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            // The short sleep gives the sync's background threads time to progress between looper
            // runs.
            Thread.sleep(10);
        }
    }

    /** The pending tab's pull-to-refresh: the widget shows the spinner and calls the app's listener. */
    private static void pullToRefresh(MainActivity main) throws Exception {
        SwipeRefreshLayout swipe = ((CardsView) main.findViewById(R.id.cardsview)).getSwipeRefreshLayout();
        // The widget is enabled only for pro users, as the upgrade-banner test checks for a
        // non-pro start.
        assertTrue(swipe.isEnabled());
        // The listener field is private, so it is read by reflection and called directly instead
        // of simulating a drag.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Set first so the end of the sync has a refreshing indicator to turn off; the failure
        // test then checks that it did.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Pull to refresh and wait for the sync to finish well. */
    private void syncByPull(MainActivity main) throws Exception {
        long before = lastSync();
        pullToRefresh(main);
        // Only a sync that ends well writes a new time; a failing one leaves it unchanged, so this
        // wait would time out.
        waitFor(() -> lastSync() != before);
    }

    private static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Answers the sign-in screen MainActivity opened, with back (null) or an address. */
    private static SignInActivity answerSignIn(MainActivity main, String address) {
        // When a pro user has no signed-in email, MainActivity starts the sign-in screen for a
        // result at launch.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SignInActivity.class.getName(), request.intent.getComponent().getClassName());
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, request.intent).setup().get();
        if (address == null) {
            screen.onBackPressed();
        } else {
            ((EditText) screen.findViewById(android.R.id.edit)).setText(address);
            screen.findViewById(android.R.id.button1).performClick();
        }
        assertTrue(screen.isFinishing());
        // The screen's result code and data are handed back to main as onActivityResult would get
        // them, and the looper then runs whatever that triggers.
        shadowOf(main).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** Clears the app's data (database and preferences, the signed-in user with them) and starts the app again. */
    private void clearDataAndRestart() {
        // The database is closed first so its file can be deleted; deleteDatabase returning false
        // fails the test.
        app.mDBHelper.close();
        assertTrue(app.deleteDatabase("database.db"));
        for (File file : new File(app.getDataDir(), "shared_prefs").listFiles()) {
            // Each preferences file is removed by its name without the .xml suffix, the name
            // deleteSharedPreferences takes.
            assertTrue(app.deleteSharedPreferences(file.getName().replace(".xml", "")));
        }
        // Runs the application's start-up again on the now empty data.
        app.onCreate();
        // Fetched again so later reads and writes go to the preferences of the restarted app.
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static String snackbarText(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        // Null when no snackbar is shown; the failure test waits for this to turn non-null.
        return text == null ? null : text.getText().toString();
    }

    private static Item remoteBill(int id) {
        // Reads the server copy of the bill with the given id; for a document that does not exist,
        // toObject gives null.
        return Utils.getFirestoreCollection("bills").document(String.valueOf(id)).get(Source.SERVER).getResult().toObject(Item.class);
    }

    /** Deletes the bill as the user does: its details screen, Delete, Yes. */
    private static void deleteThroughViewItem(int id) {
        ViewItem view = Robolectric.buildActivity(ViewItem.class, new Intent().putExtra("ITEM_ID", id)).setup().get();
        view.findViewById(R.id.view_item_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Summary remoteSummary() {
        // The summary document's billSummary field holds a JSON object keyed by bill id.
        return Utils.getFirestoreCollection("summary").document("summary").get(Source.SERVER).getResult().toObject(Summary.class);
    }

    /** Sets (or, for a null time, removes) a bill's entry in the summary, as another client's transaction would. */
    private static void editRemoteBillSummary(String id, Long time, boolean deleteDocument) {
        FirebaseFirestore.getInstance().runTransaction(transaction -> {
            DocumentReference summaryRef = Utils.getFirestoreCollection("summary").document("summary");
            Summary summary = transaction.get(summaryRef).toObject(Summary.class);
            // A missing summary document starts from an empty Summary, and a null billSummary
            // starts from an empty JSON object.
            summary = summary == null ? new Summary() : summary;
            try {
                JSONObject bills = new JSONObject(summary.billSummary == null ? "{}" : summary.billSummary);
                if (time == null) {
                    bills.remove(id);
                } else {
                    bills.put(id, (long) time);
                }
                summary.billSummary = bills.toString();
            } catch (Exception e) {
                // The JSON calls throw a checked exception, so it is wrapped to get out of the
                // transaction function.
                throw new RuntimeException(e);
            }
            if (deleteDocument) {
                // Done in the same transaction, so the bill document and its summary entry
                // disappear together.
                transaction.delete(Utils.getFirestoreCollection("bills").document(id));
            }
            transaction.set(summaryRef, summary);
            return null;
        });
    }

    @Test
    public void upgradeBannerEndsUnpaidAndHidesForPro() {
        MainActivity main = startMain();
        View banner = main.findViewById(R.id.upgradeToProLayout);
        // A new user is not pro: the upgrade banner shows and pull-to-refresh is off.
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertFalse(((CardsView) main.findViewById(R.id.cardsview)).getSwipeRefreshLayout().isEnabled());

        banner.performClick();
        ShadowLooper.idleMainLooper();

        // The purchase cannot start, so it ends with a snackbar, no dialog left showing and no pro
        // status.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Billing is not available on this device", snackbarText(main));
        assertFalse(ApplicationEx.isPro());

        // Turning pro hides the banner at once in the running activity; the subscription check
        // then turns pro off again and the banner comes back.
        ApplicationEx.setPro(true);
        assertEquals(View.GONE, banner.getVisibility());
        ApplicationEx.checkProSubscription();
        assertFalse(ApplicationEx.isPro());
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void proUserSignsInOnTheSignInScreenAndItsBillsSync() throws Exception {
        ApplicationEx.setPro(true);
        MainActivity main = startMain();
        assertEquals(View.GONE, main.findViewById(R.id.upgradeToProLayout).getVisibility());
        // Backing out of sign-in reports the failure, closes MainActivity and leaves no email.
        answerSignIn(main, null);
        assertEquals("Login failed", snackbarText(main));
        assertTrue(main.isFinishing());
        assertNull(ApplicationEx.getUserEmail());

        // Added while signed out, so it is still dirty when the start after sign-in syncs it.
        Bills.add(1, 1, 100, Bills.day(1));
        main = startMain();
        answerSignIn(main, email);
        assertEquals(email, ApplicationEx.getUserEmail());
        // The first sync after sign-in writes the first non-zero last-sync time.
        waitFor(() -> lastSync() != 0);
        assertFalse(app.mDBHelper.findItem(1).mDirty);
        assertEquals(100, remoteBill(1).mValue, 0);
    }

    @Test
    public void pullToRefreshPushesDirtyRowsAndAFreshInstallPullsThemBack() throws Exception {
        proUserSignedIn();
        Bills.add(1, 1, 100, Bills.day(1));
        Bills.add(2, 6, 40, Bills.day(2));
        // Adding bills marks both the rows and the category they use as dirty; a good sync clears
        // all of these flags.
        assertTrue(app.mDBHelper.findItem(1).mDirty);
        assertTrue(app.mDBHelper.getItemCategory(6, false).mDirty);

        syncByPull(startMain());
        assertFalse(app.mDBHelper.findItem(1).mDirty);
        assertFalse(app.mDBHelper.findItem(2).mDirty);
        assertTrue(app.mDBHelper.getAllDirtyCategories().isEmpty());
        assertEquals(40, remoteBill(2).mValue, 0);

        // The cleared data drops the pro flag and the sign-in too, so the test sets pro again and
        // signs in with the same email, whose remote bills the sync then pulls.
        clearDataAndRestart();
        assertNull(app.mDBHelper.findItem(1));
        ApplicationEx.setPro(true);
        MainActivity main = startMain();
        answerSignIn(main, email);
        waitFor(() -> lastSync() != 0);
        // One more looper run lets the screen show the pulled bills before its cards are counted.
        ShadowLooper.idleMainLooper();

        assertEquals(100, app.mDBHelper.findItem(1).mValue, 0);
        // The pulled bill is linked to category 6, which resolves to Electricity in the fresh
        // database.
        assertEquals("Electricity", app.mDBHelper.findItem(2).mCategory.mName);
        assertFalse(app.mDBHelper.findItem(2).mDirty);
        assertEquals(2, ((CardsView) main.findViewById(R.id.cardsview)).getCardCount());
    }

    @Test
    public void syncRunsAtStartOnlyWhenTheLastOneIsADayOld() throws Exception {
        proUserSignedIn();
        Bills.add(1, 1, 100, Bills.day(1));
        startMain();
        // Half a second of looper runs gives any start-up sync time to begin; the row still being
        // dirty afterwards shows none ran.
        long until = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > until);
        assertTrue(app.mDBHelper.findItem(1).mDirty);

        // 25 hours back, more than a day, so the next start syncs without a pull.
        preferences.edit().putLong(app.getString(R.string.pref_key_last_sync_time), System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        long before = lastSync();
        startMain();
        waitFor(() -> lastSync() != before);
        assertFalse(app.mDBHelper.findItem(1).mDirty);
    }

    @Test
    public void deletionsTravelBothWays() throws Exception {
        proUserSignedIn();
        Bills.add(1, 1, 100, Bills.day(1));
        Bills.add(2, 6, 40, Bills.day(2));
        MainActivity main = startMain();
        syncByPull(main);

        // Bill 1 is deleted on the device and bill 2 on the server, by removing its summary entry
        // and its document together.
        deleteThroughViewItem(1);
        editRemoteBillSummary("2", null, true);
        syncByPull(main);

        assertNull(remoteBill(1));
        assertFalse(new JSONObject(remoteSummary().billSummary).has("1"));
        // On the device, bill 1 keeps its row, now clean, while bill 2, deleted remotely, is gone.
        assertFalse(app.mDBHelper.findItem(1).mDirty);
        assertNull(app.mDBHelper.findItem(2));
    }

    @Test
    public void aFailedSyncLeavesTheRowsDirtyAndSaysSo() throws Exception {
        proUserSignedIn();
        Bills.add(1, 1, 100, Bills.day(1));
        // A summary entry for bill 77 with no bill document behind it; with it in place, the pull
        // below fails.
        editRemoteBillSummary("77", 5L, false);
        MainActivity main = startMain();
        long before = lastSync();

        pullToRefresh(main);
        // The failure shows only through the snackbar, since no last-sync time is written.
        waitFor(() -> snackbarText(main) != null);

        assertTrue(snackbarText(main).startsWith("Unexpected error occurred. Please try again later."));
        // Nothing was pushed: the rows stay dirty, the server has no bill 1, the last-sync time is
        // unchanged and the refresh indicator is off.
        assertTrue(app.mDBHelper.findItem(1).mDirty);
        assertTrue(app.mDBHelper.getItemCategory(1, false).mDirty);
        assertNull(remoteBill(1));
        assertEquals(before, lastSync());
        assertFalse(((CardsView) main.findViewById(R.id.cardsview)).getSwipeRefreshLayout().isRefreshing());
    }

    @Test
    public void theTimeoutOfAnEndedSyncLeavesALaterSyncRunning() throws Exception {
        proUserSignedIn();
        MainActivity main = startMain();
        syncByPull(main);
        // Moves the clock 30 seconds past the finished first sync, running anything it left
        // scheduled.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        List<Runnable> held = new ArrayList<>();
        // From here AsyncTask work is put in the list instead of being run, so the next sync
        // cannot finish on its own.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        long before = lastSync();

        pullToRefresh(main);
        // After another 30 seconds the clock is a minute past the first sync while the second is
        // still held; no error may be reported.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertNull(snackbarText(main));
        // The first held runnable is released on its own thread, and the second sync must still
        // finish and write a new time.
        new Thread(held.get(0)).start();
        waitFor(() -> lastSync() != before);
    }

    @Test
    public void aParentBillChangedByDeletingItsChildIsPushedNotOverwritten() throws Exception {
        proUserSignedIn();
        // Bill 1, due 20 days ago, repeats every month; bill 2, due in 10 days, is linked to it
        // through mRepeatParentID.
        Item parent = Bills.add(1, 1, 100, Bills.day(-20));
        parent.mRepeatType = ApplicationEx.REPETITION_EVERY_MONTH;
        app.mDBHelper.updateItem(parent, false, true, true);
        Item child = Bills.add(2, 1, 100, Bills.day(10));
        child.mRepeatParentID = 1;
        app.mDBHelper.updateItem(child, false, true, true);
        MainActivity main = startMain();
        syncByPull(main);

        deleteThroughViewItem(2);
        // Deleting the child changes the parent on the device: it no longer repeats.
        assertEquals(ApplicationEx.REPETITION_NEVER, app.mDBHelper.findItem(1).mRepeatType);
        syncByPull(main);

        // The second pull keeps that change on the device rather than taking the server's earlier
        // copy, and pushes it to the server.
        assertEquals(ApplicationEx.REPETITION_NEVER, app.mDBHelper.findItem(1).mRepeatType);
        assertEquals(ApplicationEx.REPETITION_NEVER, remoteBill(1).mRepeatType);
    }
}
