/*
 * Shows the settings screen by placing a preference fragment whose items export the database,
 * restore it from a file, or share the log. Restoring first asks for confirmation, then opens the
 * system file picker; the fragment's onActivityResult opens the chosen file and passes the stream
 * to the database helper, reporting the outcome in a toast. Export and log-sharing failures are
 * caught and shown as toasts, so a click never ends the screen. Leaving by the back or up button
 * always sets RESULT_OK with no data.
 */
package com.alrirel.billpaymentreminder.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.alrirel.billpaymentreminder.R;
import com.alrirel.billpaymentreminder.core.ApplicationEx;
import com.alrirel.billpaymentreminder.core.DatabaseHelper;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsActivity extends BaseActivity {
    /**
     * Matches the file-picker request with its result in the fragment's onActivityResult.
     */
    private static final int ACTIVITY_REQUEST_CODE_IMPORT = 1;
    private static final Logger LOGGER = LoggerFactory.getLogger(SettingsActivity.class);

    public static class GeneralFragment extends PreferenceFragment {
        /**
         * Kept public and empty because the framework recreates fragments through a no-argument
         * constructor.
         */
        public GeneralFragment() { }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences);


            // Each preference is found by a key read from string resources, so the key has to
            // match the one in the preferences XML.
            Preference export = findPreference(getResources().getString(R.string.action_export_key));
            export.setOnPreferenceClickListener(preference -> {
                try {
                    DatabaseHelper.exportDatabase(getActivity());
                } catch (Exception e) {
                    LOGGER.info("Failed to export. {}", e.getLocalizedMessage());
                    Toast.makeText(getActivity(), R.string.error_occurred_while_exporting,
                            Toast.LENGTH_LONG).show();
                }
                // Returning true marks the click as handled.
                return true;
            });

            final Preference importDatabase = findPreference(getResources().getString(R.string.action_import_key));
            importDatabase.setOnPreferenceClickListener(preference -> {
                new AlertDialog.Builder(getActivity())
                        .setIcon(R.drawable.ic_warning_black_24dp)
                        .setTitle(R.string.caution)
                        .setMessage(R.string.restore_confirmation)
                        .setPositiveButton(R.string.yes, (dialog, which) -> {

                            // Asks for any openable file of any MIME type; whether it holds a
                            // valid backup is only known when the import runs.
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("*/*");
                            // Started from the fragment, so the result is delivered to the
                            // fragment's onActivityResult below.
                            startActivityForResult(intent, ACTIVITY_REQUEST_CODE_IMPORT);
                        })
                        .setNegativeButton(R.string.no, null).show();

                return true;
            });

            final Preference shareLog = findPreference(getResources().getString(R.string.action_share_log_key));
            shareLog.setOnPreferenceClickListener(preference -> {
                try {
                    ApplicationEx.shareLog(getActivity());
                } catch (Exception e) {
                    LOGGER.info("Failed to share the log. {}", e.getLocalizedMessage());
                    Toast.makeText(getActivity(), "Failed to share the log", Toast.LENGTH_LONG).show();
                }
                return true;
            });
        }

        @Override
        public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // Results from a cancelled picker or from any other request code are ignored.
            if (requestCode == ACTIVITY_REQUEST_CODE_IMPORT && resultCode == Activity.RESULT_OK) {
                InputStream stream;
                try {
                    stream = getActivity().getContentResolver().openInputStream(data.getData());
                } catch (FileNotFoundException e) {
                    // The exception's message is appended to the localized error text.
                    Toast.makeText(getActivity(), getString(R.string.restore_failed_file_cannot_be_opened) +
                            e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    return;
                }

                // The helper returns false when the restore fails, and that is reported as a
                // corrupted file.
                if (ApplicationEx.getInstance().mDBHelper.importDatabase(stream)) {
                    Toast.makeText(getActivity(), R.string.bills_restored, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), R.string.restore_failed_file_corrupted, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    @Override
    protected int getSelfNavDrawerItem() {
        return NAVDRAWER_ITEM_SETTINGS_VIEW;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Places a new GeneralFragment in the layout's placeholder.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.settingsPlaceholder, new GeneralFragment())
                .commit();

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up navigation sets RESULT_OK and finishes, the same as the back button.
        if(item.getItemId() == android.R.id.home) {
            this.setResult(Activity.RESULT_OK, null);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        this.setResult(Activity.RESULT_OK, null);
        finish();
    }
}
