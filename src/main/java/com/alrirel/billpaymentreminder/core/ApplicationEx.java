/*
 * Application subclass that sets up process-wide state at start and exposes it through static
 * helpers reached via getInstance(). onCreate rotates and redirects the log file, builds the
 * billing client and checks the pro purchase, and fills the reminder and repetition label maps. It
 * then starts the daily alarm, purges deleted rows, and stores default preferences and device IDs.
 * An item with a specified-time reminder gets its own exact alarm when it is due no later than the
 * next daily alarm, and a change to the alarm-time preference reschedules both. The pro flag lives
 * in shared preferences and is written here by the purchase query and by the purchase listener.
 * upgradeToPro only launches the purchase flow; the outcome arrives later in onPurchasesUpdated.
 */
package com.alrirel.billpaymentreminder.core;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.alrirel.billpaymentreminder.R;
import com.alrirel.billpaymentreminder.data.Item;
import com.alrirel.billpaymentreminder.util.GlobalDefs;
import com.alrirel.billpaymentreminder.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as the process entry point and also as the listener for preference changes and for Play
 * Billing purchase updates, so both kinds of callback land in this class.
 */
@SuppressWarnings("UnusedDeclaration")
public class ApplicationEx extends Application implements SharedPreferences.OnSharedPreferenceChangeListener, PurchasesUpdatedListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationEx.class);
    public static final Pattern VALID_EMAIL_ADDRESS_REGEX = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
    /**
     * Reminder codes are keys of reminderTypes, and REMINDER_ON_SPECIFIED_TIME is matched against
     * the item table's reminder_type column. The numbers do not follow lead time:
     * ON_SPECIFIED_TIME is 7 and 5_DAYS_BEFORE is 8.
     */
    public static final int REMINDER_NONE = 1;
    public static final int REMINDER_ON_DUE_DATE = 2;
    public static final int REMINDER_ON_SPECIFIED_TIME = 7;
    public static final int REMINDER_1_DAY_BEFORE_DUE = 3;
    public static final int REMINDER_2_DAYS_BEFORE_DUE = 4;
    public static final int REMINDER_3_DAYS_BEFORE_DUE = 5;
    public static final int REMINDER_4_DAYS_BEFORE_DUE = 6;
    public static final int REMINDER_5_DAYS_BEFORE_DUE = 8;
    public static final int REMINDER_1_WEEK_BEFORE_DUE = 9;
    public static final int REMINDER_2_WEEKS_BEFORE_DUE = 10;

    /**
     * Repetition codes are not in period order either (monthly is 4, fortnightly 6).
     * repetitionTypes lists them in the insertion order of populateRepetitionTypes instead.
     */
    public static final int REPETITION_NEVER = 1;
    public static final int REPETITION_EVERY_DAY = 2;
    public static final int REPETITION_EVERY_WEEK = 3;
    public static final int REPETITION_EVERY_FORTNIGHT = 6;
    public static final int REPETITION_EVERY_FOUR_WEEKS = 7;
    public static final int REPETITION_EVERY_MONTH = 4;
    public static final int REPETITION_EVERY_TWO_MONTHS = 8;
    public static final int REPETITION_EVERY_QUARTER = 9;
    public static final int REPETITION_EVERY_SIX_MONTHS = 10;
    public static final int REPETITION_EVERY_YEAR = 5;

    /**
     * Assigned as the first step of onCreate; getInstance() returns null before that.
     */
    private static ApplicationEx mInstance = null;
    /**
     * Created in onCreate after the billing check; setReminderAlarms queries items through it.
     */
    public DatabaseHelper mDBHelper;
    private AlarmReceiver mAlarm;
    /**
     * Both maps are filled from string resources in onCreate and shared by all callers.
     * reminderTypes is a plain HashMap, so its labels come back in no set order, while
     * repetitionTypes is a LinkedHashMap and keeps insertion order.
     */
    public static HashMap<Integer, String> reminderTypes = new HashMap<>();
    public static HashMap<Integer, String> repetitionTypes = new LinkedHashMap<>();
    /**
     * Built in onCreate with this object as purchase listener. connectBillingClientAndExecute
     * connects it on demand before each billing request.
     */
    private BillingClient billingClient;
    private FirebaseAuth firebaseAuth;

    /**
     * Fixed-size list from Arrays.asList: get and set work, but add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<String> categoryIcons = Arrays.asList(
            "accomodation", "childcare", "cinema", "clothing", "credit_card",
            "education", "electricity", "food", "gift", "hobbies",
            "household", "insurance", "internet", "investment", "loan",
            "mobile_phone", "other", "personal", "pets", "rent",
            "sports", "tax", "telephone", "television", "transport",
            "utilities", "water_bill", "fuel", "room", "healthcare",
            "security", "lightbulb", "motorcycle", "key", "work",
            "sofa", "photo", "bike", "car", "plane",
            "train", "bar", "flower", "shopping", "truck",
            "taxi", "city"
    );

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("ApplicationEx", "ApplicationEx.onCreate() called");
        // Must come before anything that reaches getInstance(), such as checkProSubscription
        // below.
        mInstance = this;
        // Runs before the first LOGGER call so that every later message goes to the redirected
        // file appender.
        initializeLog();

        try {
            // A failure here is logged and startup continues with firebaseAuth left unassigned.
            firebaseAuth = FirebaseAuth.getInstance();
        } catch (Exception exception) {
            LOGGER.warn("Failed to create firebase auth. {}", exception.getLocalizedMessage(), exception);
        }

        AlarmReceiver.createNotificationChannel(this);

        // Initialize Google BillingClient
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // Needs billingClient to be assigned above, because it goes through
        // getInstance().billingClient. The result arrives asynchronously and only updates the
        // stored pro flag.
        checkProSubscription();

        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Sets the framework's cached permanent-menu-key flag to false through reflection, so
            // the device is treated as having no hardware menu key. Any failure, including a
            // missing field, is caught as Throwable and only logged.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Throwable exception) {
            LOGGER.warn("Exception occurred when hiding menu. {}", exception.getLocalizedMessage(), exception);
        }

        // Labels are read from resources once, so they follow the locale that is active when the
        // process starts.
        populateReminderTypes();
        populateRepetitionTypes();

        mAlarm = new AlarmReceiver();
        // Schedules the daily alarm. resetAlarm later cancels and re-sets it through this same
        // instance.
        mAlarm.setAlarm();

        mDBHelper = new DatabaseHelper(getApplicationContext());
        try {
            // Removes only rows that are flagged deleted and have dirty = 0, so deleted rows still
            // marked dirty remain. Any exception, for example while opening the database, is
            // logged and startup continues.
            mDBHelper.getWritableDatabase().execSQL("delete from item where deleted != 0 and dirty = 0;");
            mDBHelper.getWritableDatabase().execSQL("delete from category where deleted != 0 and dirty = 0;");
        } catch (Exception exception) {
            LOGGER.warn("Failed to open database. {}", exception.getLocalizedMessage(), exception);
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // "not_set" is a sentinel for a missing preference. The locale's currency is stored once;
        // USD is stored when Currency.getInstance throws, for example for a locale without a
        // country.
        if (sharedPreferences.getString(getResources().getString(R.string.settings_key_currency_code), "not_set").compareTo("not_set") == 0) {
            String currencyCode;
            try {
                currencyCode = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
            } catch (Exception exception) {
                currencyCode = "USD";
                LOGGER.warn("Failed to fetch currency code. Using USD. {}", exception.getLocalizedMessage(), exception);
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(getResources().getString(R.string.settings_key_currency_code), currencyCode);
            editor.apply();
        }

        // Stores "08:00" as the daily alarm time on first run; getAlarmTime falls back to the same
        // value if the key is absent.
        if (sharedPreferences.getString(getResources().getString(R.string.settings_key_alarm_time), "not_set").compareTo("not_set") == 0) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(getResources().getString(R.string.settings_key_alarm_time), "08:00");
            editor.apply();
        }

        // Readable fallback ID derived from the current time
        String readableIdKey = getString(R.string.pref_key_readable_device_id);
        String readableId = sharedPreferences.getString(readableIdKey, null);
        if (readableId == null || readableId.isEmpty()) {
            // Epoch seconds with the first digit dropped, stored once and reused afterwards. For
            // example, 1234567890 seconds becomes "234567890".
            readableId = Long.toString(System.currentTimeMillis() / 1000).substring(1);
            sharedPreferences.edit().putString(readableIdKey, readableId).apply();
        }

        // Primary device ID from Android SSAID
        String deviceIdKey = getString(R.string.pref_key_device_id);
        String deviceId = sharedPreferences.getString(deviceIdKey, null);
        if (deviceId == null || deviceId.isEmpty()) {
            // Prefers the platform's SSAID and falls back to the readable ID when that is null or
            // empty. Either way the value is stored, so later starts reuse it unchanged.
            String ssaid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            deviceId = (ssaid == null || ssaid.isEmpty()) ? readableId : ssaid;
            sharedPreferences.edit().putString(deviceIdKey, deviceId).apply();
        }

        // Registered after the defaults above are written. From here on, a change to the
        // alarm-time key reschedules alarms through onSharedPreferenceChanged.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the alarm-time key is acted on. The daily alarm is cancelled and set again, then
        // every specified-time item is checked against the new time, with elapsed due times
        // skipped.
        if (key.compareTo(getResources().getString(R.string.settings_key_alarm_time)) == 0) {
            resetAlarm();
            setReminderAlarms(true);
        }
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Receives the outcome of flows started by upgradeToPro, whose own BillingResult only
        // reports that the flow launched.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (purchases != null && !purchases.isEmpty()) {
                LOGGER.info("onPurchasesUpdated - Purchase list found. {}", purchases);
                for (Purchase purchase : purchases) {
                    // Only PURCHASED entries turn pro on, so a pending purchase is skipped.
                    // Nothing in this method turns pro off; that happens only in
                    // checkProSubscription.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        LOGGER.info("onPurchasesUpdated - Purchase completed. Setting pro to true.");
                        setPro(true);
                        // Google Play refunds in-app purchases that stay unacknowledged, so each
                        // new purchase is acknowledged here. The outcome is only logged, and pro
                        // stays set either way.
                        if (!purchase.isAcknowledged()) {
                            LOGGER.info("onPurchasesUpdated - acknowledging purchase");
                            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeResult -> {
                                if (acknowledgeResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    LOGGER.info("onPurchasesUpdated - Purchase acknowledged successfully");
                                } else {
                                    LOGGER.warn("onPurchasesUpdated - Failed to acknowledge purchase: {}", acknowledgeResult.getDebugMessage());
                                }
                            });
                        } else {
                            LOGGER.info("onPurchasesUpdated - purchase already acknowledged");
                        }
                    }
                }
            } else {
                LOGGER.warn("onPurchasesUpdated - Purchase list is null or empty. {}", purchases);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            LOGGER.info("onPurchasesUpdated - Purchase canceled by user");
        } else {
            LOGGER.warn("onPurchasesUpdated - Purchase failed: {}", billingResult.getDebugMessage());
        }
    }

    /**
     * The order of these puts has no effect on iteration order, because reminderTypes is a
     * HashMap.
     */
    private void populateReminderTypes() {
        reminderTypes.put(REMINDER_NONE, getString(R.string.reminder_no_reminder));
        reminderTypes.put(REMINDER_ON_DUE_DATE, getString(R.string.reminder_on_due_date));
        reminderTypes.put(REMINDER_ON_SPECIFIED_TIME, getString(R.string.reminder_on_given_time));
        reminderTypes.put(REMINDER_1_DAY_BEFORE_DUE, getString(R.string.reminder_1_day_before_due));
        reminderTypes.put(REMINDER_2_DAYS_BEFORE_DUE, getString(R.string.reminder_2_days_before_due));
        reminderTypes.put(REMINDER_3_DAYS_BEFORE_DUE, getString(R.string.reminder_3_days_before_due));
        reminderTypes.put(REMINDER_4_DAYS_BEFORE_DUE, getString(R.string.reminder_4_days_before_due));
        reminderTypes.put(REMINDER_5_DAYS_BEFORE_DUE, getString(R.string.reminder_5_days_before_due));
        reminderTypes.put(REMINDER_1_WEEK_BEFORE_DUE, getString(R.string.reminder_1_week_before_due));
        reminderTypes.put(REMINDER_2_WEEKS_BEFORE_DUE, getString(R.string.reminder_2_weeks_before_due));
    }

    /**
     * This insertion order, from never to every year, is the order getRepetitionTypeTexts returns,
     * regardless of the numeric codes.
     */
    private void populateRepetitionTypes() {
        repetitionTypes.put(REPETITION_NEVER, getString(R.string.repetition_never));
        repetitionTypes.put(REPETITION_EVERY_DAY, getString(R.string.repetition_every_day));
        repetitionTypes.put(REPETITION_EVERY_WEEK, getString(R.string.repetition_every_week));
        repetitionTypes.put(REPETITION_EVERY_FORTNIGHT, getString(R.string.repetition_every_fortnight));
        repetitionTypes.put(REPETITION_EVERY_FOUR_WEEKS, getString(R.string.repetition_every_four_weeks));
        repetitionTypes.put(REPETITION_EVERY_MONTH, getString(R.string.repetition_every_month));
        repetitionTypes.put(REPETITION_EVERY_TWO_MONTHS, getString(R.string.repetition_every_two_months));
        repetitionTypes.put(REPETITION_EVERY_QUARTER, getString(R.string.repetition_every_quarter));
        repetitionTypes.put(REPETITION_EVERY_SIX_MONTHS, getString(R.string.repetition_every_six_months));
        repetitionTypes.put(REPETITION_EVERY_YEAR, getString(R.string.repetition_every_year));
    }

    /**
     * Rotates the log before logback writes to it. The file is renamed to the backup name once it
     * is older than a week or larger than 100 MB.
     */
    private void initializeLog() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        long fileCreatedTime = sharedPreferences.getLong(GlobalDefs.LOG_FILE_CREATED_TIME, -1);
        // -1 marks that no creation time is stored yet. The first start records the current time,
        // so rotation by age can only happen a week later.
        if (fileCreatedTime == -1) {
            fileCreatedTime = System.currentTimeMillis();
            sharedPreferences.edit().putLong(GlobalDefs.LOG_FILE_CREATED_TIME, fileCreatedTime).apply();
        }
        // 7 * 24 * 60 * 60 * 1000 = 604,800,000 is computed in int arithmetic and stays within int
        // range.
        boolean isLogTimeExceeded = (System.currentTimeMillis() - fileCreatedTime) > (7 * 24 * 60 * 60 * 1000); // 1 week
        File currentLog = new File(getExternalFilesDir(null), GlobalDefs.LOG_FILE_NAME);
        // A missing file counts as size 0, so in that case only age can trigger a rotation.
        long logSize = !currentLog.exists() ? 0 : currentLog.length();
        boolean isLogSizeExceeded = logSize > 100 * 1024 * 1024; // 100MB
        boolean isLogFileSwitched = false;
        if (isLogTimeExceeded || isLogSizeExceeded) {
            try {
                File logBackup = new File(getExternalFilesDir(null), GlobalDefs.LOG_FILE_BACKUP_NAME);
                // Only one backup is kept: the old backup is deleted before the current log takes
                // its name.
                if (logBackup.exists()) {
                    Log.i("ApplicationEx", "Log file backup delete successful: " + logBackup.delete());
                }
                currentLog = new File(getExternalFilesDir(null), GlobalDefs.LOG_FILE_NAME);
                // The creation time is reset only when the rename succeeds. Otherwise the old
                // timestamp stays and rotation is attempted again on the next start.
                if (currentLog.renameTo(logBackup)) {
                    isLogFileSwitched = true;
                    sharedPreferences.edit().putLong(GlobalDefs.LOG_FILE_CREATED_TIME, System.currentTimeMillis()).apply();
                } else {
                    Log.w("ApplicationEx", "Failed to switch log file");
                }
            } catch (Exception exception) {
                Log.w("ApplicationEx", "Failed to switch log file. " + exception.getLocalizedMessage(), exception);
            }
        }
        try {
            // Points every logback FileAppender on every logger at the log file in the app's
            // external files directory, and restarts it so the new path takes effect. The cast
            // requires slf4j to be bound to logback; any failure is logged to both loggers.
            LoggerContext loggerContext = (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
            for (ch.qos.logback.classic.Logger logger : loggerContext.getLoggerList()) {
                for (Iterator<Appender<ILoggingEvent>> iterator = logger.iteratorForAppenders(); iterator.hasNext(); ) {
                    Appender<ILoggingEvent> appender = iterator.next();
                    if (appender instanceof FileAppender) {
                        ((FileAppender<?>) appender).setFile(new File(getExternalFilesDir(null), GlobalDefs.LOG_FILE_NAME).getAbsolutePath());
                        appender.start();
                    }
                }
            }
        } catch (Exception exception) {
            LOGGER.warn("Failed to set file appender path. " + exception.getLocalizedMessage(), exception);
            Log.w("ApplicationEx", "Failed to set file appender path. " + exception.getLocalizedMessage(), exception);
        }
        // fileCreatedTime here is the value read before any rotation, so it reports the creation
        // time of the previous log.
        LOGGER.info("ApplicationEx.onCreate() called. pid: {}, App version: {}. previous log file switched: {}, previous log file size exceeded: {}, previous log creation time: {}",
                android.os.Process.myPid(), getAppVersion(), isLogFileSwitched, isLogSizeExceeded, fileCreatedTime);
    }

    /**
     * Returns the object stored by onCreate; synchronized only guards this single read.
     */
    public static synchronized ApplicationEx getInstance() {
        return mInstance;
    }

    /**
     * Returns the stored currency preference. The locale currency, or USD when it cannot be found,
     * is used only if the key is missing, which onCreate normally prevents.
     */
    public String getCurrencyCode() {
        String currencyCode;
        try {
            currencyCode = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
        } catch (Exception exception) {
            currencyCode = "USD";
            LOGGER.warn("Failed to fetch currency code. Using USD. {}", exception.getLocalizedMessage(), exception);
        }
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
                getString(getResources().getString(R.string.settings_key_currency_code), currencyCode);
    }

    /**
     * Falls back to "08:00" when unset. setReminderAlarmIfDueBeforeNextDefaultAlarm parses the
     * value with the pattern "H:m".
     */
    public String getAlarmTime() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
                getString(getResources().getString(R.string.settings_key_alarm_time), "08:00");
    }

    public void resetAlarm() {
        mAlarm.cancelAlarm();
        mAlarm.setAlarm();
    }

    /**
     * Returns null for a code that has no entry.
     */
    public String getReminderTypeText(int type) {
        return reminderTypes.get(type);
    }

    /**
     * Reverse lookup by exact label, using a linear scan; returns -1 when no label matches. If two
     * labels were equal, the first one in HashMap iteration order would win.
     */
    public int getReminderType(String text) {
        for (Map.Entry<Integer, String> entry : reminderTypes.entrySet()) {
            if (entry.getValue().equals(text)) {
                return entry.getKey();
            }
        }
        return -1;
    }

    /**
     * Returns a live view of the map's values in HashMap order, not in code or insertion order.
     */
    public Collection<String> getReminderTypeTexts() {
        return reminderTypes.values();
    }

    public String getRepetitionTypeText(int type) {
        return repetitionTypes.get(type);
    }

    /**
     * Same reverse scan over repetitionTypes; -1 means no label matched.
     */
    public int getRepetitionType(String text) {
        for (Map.Entry<Integer, String> entry : repetitionTypes.entrySet()) {
            if (entry.getValue().equals(text)) {
                return entry.getKey();
            }
        }
        return -1;
    }

    /**
     * Returns a live view in insertion order, from never to every year.
     */
    public Collection<String> getRepetitionTypeTexts() {
        return repetitionTypes.values();
    }

    /**
     * Selects items that are not deleted, are unpaid (paid_date NULL or empty) and remind at a
     * specified time, and passes each one to the scheduler. ignoreElapsed is handed through, so
     * due times that have already passed can be skipped.
     */
    public void setReminderAlarms(boolean ignoreElapsed) {
        Cursor cursor = getInstance().mDBHelper.getReadableDatabase().rawQuery("" +
                "select * from item where deleted = 0 " +
                "and (paid_date is NULL or paid_date = '') " +
                "and reminder_type = " + REMINDER_ON_SPECIFIED_TIME + ";", null);
        // On an empty result, isAfterLast is already true after moveToFirst, so the loop body
        // never runs; the cursor is closed after the loop.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Item item = getInstance().mDBHelper.unpackItem(cursor);
            // Rows for which unpackItem returns null are skipped without scheduling.
            if (item != null) {
                setReminderAlarmIfDueBeforeNextDefaultAlarm(item, ignoreElapsed);
            }
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Sets an exact alarm only when the item is due no later than the next daily alarm, meaning
     * the first occurrence of the alarm time after now plus one second. Example: at 09:30 with
     * alarm time 08:00, the next daily alarm is tomorrow at 08:00. An item due today at 15:00 gets
     * its own alarm; one due the day after tomorrow does not.
     */
    public void setReminderAlarmIfDueBeforeNextDefaultAlarm(Item item, boolean ignoreElapsed) {
        try {
            LOGGER.info("setReminderAlarmIfDueBeforeDefaultAlarm. ID: {}", item.mID);
            // Parsing yields a date on the epoch day with only hour and minute set, which is why
            // year and day of year are copied from now below.
            SimpleDateFormat format = new SimpleDateFormat("H:m");
            Date configuredAlarmTime = format.parse(getInstance().getAlarmTime());
            Calendar nowCalendar = Calendar.getInstance();
            // The one-second margin makes a due time up to one second ahead of the present count
            // as elapsed.
            nowCalendar.add(Calendar.SECOND, 1);

            Calendar configuredAlarmTimeCalendar = Calendar.getInstance();
            configuredAlarmTimeCalendar.setTime(configuredAlarmTime);

            configuredAlarmTimeCalendar.set(Calendar.YEAR, nowCalendar.get(Calendar.YEAR));
            configuredAlarmTimeCalendar.set(Calendar.DAY_OF_YEAR, nowCalendar.get(Calendar.DAY_OF_YEAR));

            // Set the item alarm to next day if current alarm has passed
            if (configuredAlarmTimeCalendar.before(nowCalendar)) {
                configuredAlarmTimeCalendar.add(Calendar.DAY_OF_YEAR, 1);
            }

            Calendar itemDueTimeCalendar = item.getDueTimeCalendar(this);
            // With ignoreElapsed, past due times are dropped. Without it, they fall into the next
            // branch and are scheduled, since a past time is never after the next daily alarm.
            if (ignoreElapsed && !itemDueTimeCalendar.after(nowCalendar)) {
                LOGGER.info("setReminderAlarmIfDueBeforeDefaultAlarm: Ignoring elapsed alarm.");
            } else if (!itemDueTimeCalendar.after(configuredAlarmTimeCalendar)) {
                LOGGER.info("Setting item reminder alarm.");
                getInstance().setItemReminderAlarm(item.mID, itemDueTimeCalendar, this);
            } else {
                LOGGER.info("Item alarm is not due before next daily alarm. Not setting alarm");
            }
        } catch (Exception exception) {
            LOGGER.warn("Exception occurred in setReminderAlarmIfDueBeforeDefaultAlarm. {}", exception.getLocalizedMessage(), exception);
        }
    }

    /**
     * From Android S (API 31), if exact alarms are not allowed, the user is directed to the system
     * setting and the method returns without scheduling, so this item gets no alarm on this call.
     */
    public void setItemReminderAlarm(int itemId, Calendar calendar, Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Check permission before attempting to schedule exact alarms
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            Runnable openSettingsAction = () -> {
                Toast.makeText(context, "Please allow exact alarms in the next screen to enable reminders, and restart the app", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                intent.setData(android.net.Uri.parse("package:" + context.getPackageName()));
                // Starting an activity from a context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK.
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            };

            // Without an Activity no dialog can be shown, so the settings screen opens
            // immediately. With an Activity, it opens only after the user confirms the dialog.
            if (!(context instanceof Activity)) {
                Toast.makeText(context, "Please allow exact alarms in app settings.", Toast.LENGTH_LONG).show();
                openSettingsAction.run();
            } else {
                new AlertDialog.Builder(context)
                        .setTitle("Enable Reminders")
                        .setMessage("To ensure reminders work reliably, please allow this app to schedule exact alarms on the next screen, and restart the app.")
                        .setPositiveButton("Open Settings", (dialog, which) -> openSettingsAction.run())
                        .setNegativeButton("Cancel", null)
                        .show();
            }
            return;
        }

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("ITEM_ID", itemId);
        // The item ID serves as the request code, so each item has its own PendingIntent, and
        // scheduling the same item again replaces its earlier alarm. From API 31 a mutability flag
        // is required, so FLAG_IMMUTABLE is passed there.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, itemId, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);

        try {
            LOGGER.info("Item alarm set to {}. Item ID: {}", calendar.getTime(), itemId);
            // RTC_WAKEUP with setExactAndAllowWhileIdle fires at the wall-clock time even in Doze.
            // A SecurityException, such as permission revoked after the check above, is only
            // logged.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } catch (SecurityException e) {
            LOGGER.error("SecurityException while setting exact alarm. Permission may be missing. {}", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Fills the spinner with 13 month labels formatted by template, starting at next month and
     * going back to twelve months ago, then selects index 1, the current month. In May, for
     * example, the list starts June, May, April.
     */
    public static void setMonthPeriods(Context context, Spinner spinner, String template) {
        String[] periods = new String[13];
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat(template);
        calendar.add(Calendar.MONTH, 1);
        for (int i = 0; i < 13; ++i) {
            periods[i] = format.format(calendar.getTime());
            calendar.add(Calendar.MONTH, -1);
        }
        ArrayAdapter<String> monthsAdapter = new ArrayAdapter<>(context, R.layout.spinner_dropdown_item, periods);
        spinner.setAdapter(monthsAdapter);
        spinner.setSelection(1);
    }

    /**
     * Works like setMonthPeriods for years: ten labels from next year back to eight years before
     * the current one, with index 1, the current year, selected.
     */
    public static void setYearPeriods(Context context, Spinner spinner, String pattern) {
        String[] period = new String[10];
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        calendar.add(Calendar.YEAR, 1);
        for (int i = 0; i < 10; ++i) {
            period[i] = format.format(calendar.getTime());
            calendar.add(Calendar.YEAR, -1);
        }
        ArrayAdapter<String> yearsAdapter = new ArrayAdapter<>(context, R.layout.spinner_dropdown_item, period);
        spinner.setAdapter(yearsAdapter);
        spinner.setSelection(1);
    }

    /**
     * Uses the default locale's grouping and separators with exactly two decimals, so 1234.5
     * becomes "1,234.50" in an English locale. Rounding follows NumberFormat's HALF_EVEN default.
     */
    @SuppressWarnings("SameParameterValue")
    public static String formatPrice(double amount) {
        NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumFractionDigits(2);
        return formatter.format(amount);
    }

    /**
     * Parses with the default locale's separators, reading from the start of the string.
     * "1,234.50" gives 1234.5 and "12abc" gives 12; text that does not start with a number gives 0
     * through the ParseException branch.
     */
    public static double parseDouble(String value) {
        try {
            return new DecimalFormat("###,###.00").parse(value).doubleValue();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Reads only the stored flag, which defaults to false and is refreshed asynchronously by
     * checkProSubscription and onPurchasesUpdated.
     */
    public static boolean isPro() {
        return PreferenceManager.getDefaultSharedPreferences(getInstance().getApplicationContext()).
                getBoolean(getInstance().getResources().getString(R.string.pref_key_is_pro), false);
    }

    /**
     * apply() writes to disk asynchronously, but isPro sees the new value at once because the
     * in-memory preferences are updated first.
     */
    public static void setPro(boolean value) {
        PreferenceManager.getDefaultSharedPreferences(getInstance().getApplicationContext())
                .edit().putBoolean(getInstance().getResources().getString(R.string.pref_key_is_pro), value).apply();
    }

    /**
     * Returns local time as yyyy/MM/dd HH:mm:ss on a 24-hour clock.
     */
    public static String getCurrentTime() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        return dateFormat.format(cal.getTime());
    }

    /**
     * Computes epoch seconds minus a fixed offset, so later calls give larger values and two calls
     * in the same second return the same ID. For example, 500 seconds past the offset yields 500.
     * -1 is returned only when the difference falls outside int range.
     */
    public static int getNextId() {
        long unixTime = System.currentTimeMillis() / 1000;
        long id = unixTime - 1456121119;

        if (id < Integer.MIN_VALUE || id > Integer.MAX_VALUE) {
            return -1;
        } else {
            return (int) id;
        }
    }

    /**
     * Although find() is used, the pattern's ^ and $ anchors still require the entire address to
     * match.
     */
    public static boolean isEmailValid(String emailAddress) {
        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(emailAddress);
        return matcher.find();
    }

    /**
     * Returns null when no user is signed in; the display-name, email and client-ID helpers below
     * then all return null.
     */
    public static FirebaseUser getUser() {
        return getInstance().firebaseAuth.getCurrentUser();
    }

    public static String getUserDisplayName() {
        FirebaseUser user = getUser();
        if (user == null) return null;
        return user.getDisplayName();
    }

    public static String getUserEmail() {
        FirebaseUser user = getUser();
        if (user == null) return null;
        return user.getEmail();
    }

    public static String getClientId() {
        FirebaseUser user = getUser();
        if (user == null) return null;
        return user.getUid();
    }

    /**
     * If the client is already ready, the callback runs at once with (true, null). Otherwise a
     * connection is started and the callback runs when setup finishes, with (response code == OK,
     * debug message). A later disconnect is only logged, so the next call goes through
     * startConnection again.
     */
    private static void connectBillingClientAndExecute(@Nullable BiConsumer<Boolean, String> callback) {
        if (getInstance().billingClient.isReady()) {
            LOGGER.info("Billing client is already connected.");
            if (callback != null) {
                callback.accept(true, null);
            }
        } else {
            LOGGER.info("Starting billing client connection");
            getInstance().billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    LOGGER.info("Billing client connection finished. code: {}. message: {}", billingResult.getResponseCode(), billingResult.getDebugMessage());
                    if (callback != null) {
                        callback.accept(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK , billingResult.getDebugMessage());
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    LOGGER.warn("Billing service disconnected");
                }
            });
        }
    }

    /**
     * Restores the pro flag from Play Billing: connects, queries in-app purchases, sets pro from
     * the purchase state, and clears it when there are no purchases. A failed connection or query
     * leaves the stored flag unchanged.
     */
    public static void checkProSubscription() {
        connectBillingClientAndExecute((success, message) -> {
            if (!success) {
                LOGGER.warn("checkProSubscription failed. Failed to connect billing client. {}", message);
                return;
            }
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            getInstance().billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, purchases) -> {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    LOGGER.warn("queryPurchasesAsync failed. code: {}, reason: {}", billingResult.getResponseCode(), billingResult.getDebugMessage());
                    return;
                }
                if (purchases.isEmpty()) {
                    LOGGER.info("checkProSubscription - purchases empty. Setting  pro to false.");
                    setPro(false);
                } else {
                    // Only the state of the first purchase in the list is examined.
                    int purchaseState = purchases.get(0).getPurchaseState();
                    LOGGER.info("Purchases found. State: {}, purchases: {}", purchaseState, purchases);
                    setPro(purchaseState == Purchase.PurchaseState.PURCHASED);
                }
            });
        });
    }

    /**
     * Looks up the product "pro_inapp" and launches its purchase flow. The callback gets false and
     * the debug message if connecting or the lookup fails; otherwise it gets the launch result.
     * The purchase itself completes later in onPurchasesUpdated.
     */
    public static void upgradeToPro(Activity activity, @NonNull BiConsumer<Boolean, String> callback) {
        LOGGER.info("Upgrading to pro");
        connectBillingClientAndExecute((success, message) -> {
            if (!success) {
                LOGGER.warn("Failed to connect billing client. {}", message);
                callback.accept(false, message);
                return;
            }
            LOGGER.info("Billing client connected. Fetching product details.");
            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(
                        Collections.singletonList(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId("pro_inapp")
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build())
                        )
                    .build();
            getInstance().billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    LOGGER.warn("Failed to fetch product details. code: {}, error: {}", billingResult.getResponseCode(), billingResult.getDebugMessage());
                    callback.accept(false, billingResult.getDebugMessage());
                    return;
                }
                LOGGER.info("Product details fetched. Creating product details params.");
                // Built from the first entry of the returned product details list.
                BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetailsList.get(0))
                        .build();
                LOGGER.info("Product details params created. Creating billing flow params.");
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(
                                Collections.singletonList(productDetailsParams)
                        )
                        .build();

                LOGGER.info("Billing flow params created. Launching purchase flow.");
                BillingResult result = getInstance().billingClient.launchBillingFlow(activity, billingFlowParams);
                LOGGER.info("Purchase flow launched. code: {}, message: {}", result.getResponseCode(), result.getDebugMessage());
                callback.accept(result.getResponseCode() == BillingClient.BillingResponseCode.OK, result.getDebugMessage());
            });
        });
    }

    /**
     * Returns the versionName from the package manager, or "not_found" if that lookup throws.
     */
    public static String getAppVersion() {
        try {
            return getInstance().getPackageManager()
                    .getPackageInfo(getInstance().getPackageName(), 0)
                    .versionName;
        } catch (Exception exception) {
            LOGGER.warn("Exception occurred when retrieving app version. {}", exception.getLocalizedMessage(), exception);
            return "not_found";
        }
    }

    /**
     * Emails the log. When a backup log exists, it is joined with the current log into
     * log_file.log, separated by a marker line, and that file is attached; otherwise only the
     * current log is attached. Failures after the folder check are logged without notifying the
     * user.
     */
    public static void shareLog(Activity activity) {
        @SuppressWarnings("deprecation") String exportFolder = Utils.getSdCardDirectoryPath();

        // If no export folder is found, a toast reports it and nothing is sent.
        if (TextUtils.isEmpty(exportFolder)) {
            Toast.makeText(activity, "Unable to find log path", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            String email = getUserEmail();
            String logFileLocation = exportFolder + "/" + GlobalDefs.LOG_FILE_NAME;
            String logBakFileLocation = exportFolder + "/" + GlobalDefs.LOG_FILE_BACKUP_NAME;
            // ACTION_SENDTO with a mailto URI limits the chooser to email apps.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "logs@support.example", null));
            intent.putExtra(Intent.EXTRA_SUBJECT, "SpicePOS Log - " + (email == null ? "no-user" : email));
            intent.putExtra(Intent.EXTRA_TEXT, "SpicePOS Log");
            File logBakFile = new File(logBakFileLocation);
            File logFile = new File(logFileLocation);
            if (logBakFile.exists()) {
                @SuppressWarnings("SpellCheckingInspection") File emailLogFile = new File(exportFolder + "/log_file.log");
                // A leftover joined file is deleted first; if deletion fails, the FileOutputStream
                // below truncates it anyway.
                if (emailLogFile.exists() && !emailLogFile.delete()) {
                    LOGGER.warn("Failed to delete existing email log");
                }
                try (FileOutputStream outputStream = new FileOutputStream(emailLogFile)) {
                    // The backup is written first and the current log second, so the joined file
                    // reads from oldest to newest.
                    Utils.writeToFile(logBakFile, outputStream);
                    outputStream.write("\n----------------- log joined -----------------\n".getBytes());
                    Utils.writeToFile(logFile, outputStream);
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(emailLogFile));
                }
            } else {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logFile));
            }
            activity.startActivity(Intent.createChooser(intent, "Send Log"));
        } catch (Exception exception) {
            LOGGER.warn("Failed to launch send log email. " + exception.getLocalizedMessage(), exception);
        }
    }
}
