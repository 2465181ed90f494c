/*
 * Checks what a fresh install has before any user action, using the Application that Robolectric
 * creates from the manifest. The database holds 27 default categories with Rent first, preferences
 * hold an 08:00 alarm time and a currency code, pro mode is off, at least one alarm is scheduled
 * and one notification channel exists. It then starts MainActivity and checks its three tabs and
 * the zero total.
 */
package com.alrirel.billpaymentreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.alrirel.billpaymentreminder.core.ApplicationEx;
import com.alrirel.billpaymentreminder.ui.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartupTest {

    @Test
    public void freshInstallStartsWithDefaultsAndShowsTheTabs() {
        // The Application's startup has already run when the test body starts.
        ApplicationEx app = (ApplicationEx) RuntimeEnvironment.getApplication();

        assertEquals(27, app.mDBHelper.getItemCategoriesInOrder().size());
        assertEquals("Rent", app.mDBHelper.getItemCategoriesInOrder().get(0).mName);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("08:00", preferences.getString(app.getString(R.string.settings_key_alarm_time), null));
        assertNotNull(preferences.getString(app.getString(R.string.settings_key_currency_code), null));
        assertFalse(ApplicationEx.isPro());
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Startup schedules at least one alarm before any bill exists.
        assertFalse(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        assertEquals(1, notificationManager.getNotificationChannels().size());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Pending", tabs.getTabAt(0).getText().toString());
        assertEquals("Paid", tabs.getTabAt(1).getText().toString());
        assertEquals("Overdue", tabs.getTabAt(2).getText().toString());
        TextView total = activity.findViewById(R.id.totalAmountLabel);
        // The total puts the amount first and the code after it, the reverse of the wizard's
        // amount label.
        assertEquals("0.00 " + app.getCurrencyCode(), total.getText().toString());
    }
}
