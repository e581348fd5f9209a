/*
 * Keeps the summaries on the settings screen in step with the stored preference values. onCreate
 * inflates the preference hierarchy from an XML resource, keeps the backing SharedPreferences, and
 * looks up the email, work-screen shortcut and version entries by key. While the activity is
 * resumed, it listens for preference changes and rewrites the matching summary. onResume also
 * refreshes all three summaries at once, which covers any edits made while the listener was
 * unregistered.
 */
package app.cytelin.com.bluedanble;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String KEY_USER_DB_EXPORT = "settings_key_export";

    /**
     * These public keys must match the keys in R.xml.settings; otherwise findPreference yields
     * null and the matching update method skips that entry.
     */
    public static final String KEY_VERSION_INFO = "settings_key_about_info";
    public static final String KEY_FIXED_EMAIL_ADDRESS = "settings_key_fixed_email_address";
    public static final String KEY_WORK_SCREEN_SHORT_CUT = "settings_key_work_screen_short_cut";

    private Preference versionInfoPreference;
    private EditTextPreference emailAddressPreference;
    private Preference dbExportPreference;
    private ListPreference chooseWorkScreenShortcutPreference;

    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);
        // The same preferences instance is used both to read values and to register the change
        // listener, so both work on the store behind this screen.
        sharedPreferences = getPreferenceScreen().getSharedPreferences();

        emailAddressPreference = (EditTextPreference) findPreference(KEY_FIXED_EMAIL_ADDRESS);
        chooseWorkScreenShortcutPreference = (ListPreference) findPreference(KEY_WORK_SCREEN_SHORT_CUT);
        versionInfoPreference = findPreference(KEY_VERSION_INFO);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Other keys, including the version entry, are ignored, because the version summary does
        // not depend on stored values.
        switch (key) {
            case KEY_FIXED_EMAIL_ADDRESS:
                updateEmailPreference(sharedPreferences);
                break;
            case KEY_WORK_SCREEN_SHORT_CUT:
                updateWorkScreenShortcut();
                break;
        }
    }

    /**
     * Shows the readable list entry rather than the raw stored value. getEntry returns null when
     * the stored value matches no entry, so the raw value, or the default resource string when
     * nothing is stored, is used instead. An empty name falls back to the generic summary.
     */
    private void updateWorkScreenShortcut() {
        if (chooseWorkScreenShortcutPreference != null) {
            String chosenName = sharedPreferences.getString(KEY_WORK_SCREEN_SHORT_CUT,
                    getString(R.string.default_settings_workscreen_shortcut));
            if (chooseWorkScreenShortcutPreference.getEntry() != null) {
                chosenName = chooseWorkScreenShortcutPreference.getEntry().toString();
            }

            if (!chosenName.isEmpty()) {
                chooseWorkScreenShortcutPreference.setSummary(String.format(getString(R.string.settings_activity_summary_choose_work_screen_short_cut), chosenName));
            } else {
                chooseWorkScreenShortcutPreference.setSummary(getString(R.string.settings_activity_summary_choose_work_screen_short_cut_default));
            }
        }
    }

    private void updateEmailPreference(SharedPreferences sharedPreferences) {
        if (emailAddressPreference != null) {
            // A missing key yields the default resource value; an empty string, whether stored or
            // default, selects the no-address summary.
            String email = sharedPreferences.getString(KEY_FIXED_EMAIL_ADDRESS, getResources().getString(R.string.default_value_for_settings_key_fixed_email_address));

            if (email.equals("")) {
                emailAddressPreference.setSummary(R.string.settings_key_fixed_email_address_summary_no_address);
            } else {
                emailAddressPreference.setSummary(String.format(getString(R.string.settings_key_fixed_email_address_summary_address), email));
            }
        }
    }

    private void updateAboutInfo() {
        if (versionInfoPreference != null) {
            String infoText = "";
            // Set version of app
            try {
                // Flags 0 asks only for basic package info, which is enough for versionName; if
                // the lookup fails, the catch supplies the unknown-version text.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                infoText = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                infoText = getString(R.string.version_unknown_string);
            }

            versionInfoPreference.setSummary(infoText);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no summary is rewritten while the screen is
        // not in front.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        // These refreshes pick up values changed while the listener was unregistered.
        updateEmailPreference(sharedPreferences);
        updateWorkScreenShortcut();
        updateAboutInfo();
    }
}
