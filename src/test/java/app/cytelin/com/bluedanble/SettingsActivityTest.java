/*
 * Drives SettingsActivity and SetupBluetoothActivity through Robolectric's activity lifecycle. The
 * first test sets three preferences through their Preference objects and checks the summaries
 * built from format strings. It then destroys the activity and reads the values back, both from
 * the default SharedPreferences and from a newly built SettingsActivity, so it covers storing and
 * reloading as well as display. The second test checks only that the Bluetooth setup screen put at
 * least one view into its content frame.
 */
package app.cytelin.com.bluedanble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The settings job: the shortcut, the fixed e-mail address and the upload address are stored and
 * shown, the version is shown; and the Bluetooth setup screen shows its layout.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void settingsPersistAndSummariesShowThem() {
        // setup() runs create, start and resume, so the preference screen exists and its summaries
        // are filled before the first lookups.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();

        assertEquals(BuildConfig.VERSION_NAME, activity.findPreference(SettingsActivity.KEY_VERSION_INFO).getSummary().toString());
        // With no address stored yet, the fixed e-mail summary must be the no-address string, not
        // the formatted one.
        assertEquals(activity.getString(R.string.settings_key_fixed_email_address_summary_no_address),
                activity.findPreference(SettingsActivity.KEY_FIXED_EMAIL_ADDRESS).getSummary().toString());

        ListPreference shortcut = (ListPreference) activity.findPreference(SettingsActivity.KEY_WORK_SCREEN_SHORT_CUT);
        shortcut.setValue("2");
        EditTextPreference email = (EditTextPreference) activity.findPreference(SettingsActivity.KEY_FIXED_EMAIL_ADDRESS);
        email.setText("messung@example.org");
        ((EditTextPreference) activity.findPreference("settings_key_upload_url")).setText("http://127.0.0.1:8080/upload");

        // The shortcut summary embeds the display entry chosen for value "2", not the stored value
        // itself.
        assertEquals(String.format(activity.getString(R.string.settings_activity_summary_choose_work_screen_short_cut), shortcut.getEntry()),
                shortcut.getSummary().toString());
        assertEquals(String.format(activity.getString(R.string.settings_key_fixed_email_address_summary_address), "messung@example.org"),
                email.getSummary().toString());
        controller.pause().stop().destroy();

        // This is read after destroy, so the values must already be in the default
        // SharedPreferences; the empty default makes a missing key fail the comparison.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("2", preferences.getString(SettingsActivity.KEY_WORK_SCREEN_SHORT_CUT, ""));
        assertEquals("messung@example.org", preferences.getString(SettingsActivity.KEY_FIXED_EMAIL_ADDRESS, ""));
        assertEquals("http://127.0.0.1:8080/upload", preferences.getString("settings_key_upload_url", ""));

        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("2", ((ListPreference) reopened.findPreference(SettingsActivity.KEY_WORK_SCREEN_SHORT_CUT)).getValue());
        // The reopened screen must rebuild the same summary from the stored address alone.
        assertEquals(email.getSummary().toString(), reopened.findPreference(SettingsActivity.KEY_FIXED_EMAIL_ADDRESS).getSummary().toString());
    }

    @Test
    public void setupBluetoothShowsItsLayout() {
        SetupBluetoothActivity activity = Robolectric.buildActivity(SetupBluetoothActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertNotNull(content);
        assertTrue(content.getChildCount() > 0);
    }
}
