/*
 * Drives MainActivity through each of its start-up branches. Each test sets the Bluetooth LE
 * feature and the adapter state before the activity is built, then drains the main looper so that
 * dialogs posted during start-up are showing. It then finds the latest AlertDialog by its title
 * resource, clicks one of its buttons and drains again. Finally it checks whether the activity is
 * finishing, and which screen it started with which request code. RefusingBluetoothAdapter
 * replaces the adapter shadow in one test only, through @Config.
 */
package app.cytelin.com.bluedanble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start screen: the Bluetooth LE check, switching Bluetooth on, the start button and the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** A phone on which switching Bluetooth on fails. */
    @Implements(BluetoothAdapter.class)
    public static class RefusingBluetoothAdapter extends ShadowBluetoothAdapter {
        /**
         * Does not call the base shadow, so the adapter stays off and the activity sees its
         * switch-on request fail.
         */
        @Implementation
        protected boolean enable() {
            return false;
        }
    }

    /**
     * The feature flag and the adapter state must be set before buildActivity, so they are in
     * place when setup() drives the activity through create, start and resume.
     */
    private MainActivity launch(boolean hasBLE, boolean bluetoothOn) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, hasBLE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Work the activity posted to the main looper, such as a dialog, happens only here.
        ScreenFixture.idle();
        return activity;
    }

    /**
     * If no dialog was shown, getLatestAlertDialog yields null and isShowing throws a
     * NullPointerException, which also fails the test. The title is compared as text, with the
     * resource resolved through the application.
     */
    private static AlertDialog shownDialog(int titleId) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(titleId),
                shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling makes the work the button's listener posted happen before the caller asserts.
        ScreenFixture.idle();
    }

    private static void assertStarted(MainActivity activity, Class<?> screen, int requestCode) {
        // Each call takes the next entry from the shadow's queue of starts for result, so
        // consecutive calls check consecutive starts in order.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
    }

    @Test
    public void withoutBluetoothLETheAppSaysSoAndEnds() {
        MainActivity activity = launch(false, true);
        click(shownDialog(R.string.dialog_no_ble_feature_title), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothOffRefusedStaysOnTheStartScreen() {
        MainActivity activity = launch(true, false);
        click(shownDialog(R.string.dialog_ask_user_enabling_ble_title), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Declining leaves the adapter off, unlike the positive button in the next test.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());

        // the start button asks again
        activity.findViewById(R.id.main_activity_button_start).performClick();
        shownDialog(R.string.dialog_ask_user_enabling_ble_title);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void bluetoothOffAllowedSwitchesItOnAndOpensTheDeviceList() {
        MainActivity activity = launch(true, false);
        click(shownDialog(R.string.dialog_ask_user_enabling_ble_title), DialogInterface.BUTTON_POSITIVE);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertStarted(activity, BLEDeviceListActivity.class, ActivityRequestCodes.MAIN_ACTIVITY_STOP_AUTO_START);
    }

    @Test
    @Config(shadows = RefusingBluetoothAdapter.class)
    public void bluetoothThatCannotBeSwitchedOnIsReported() {
        MainActivity activity = launch(true, false);
        click(shownDialog(R.string.dialog_ask_user_enabling_ble_title), DialogInterface.BUTTON_POSITIVE);
        // With enable() returning false, the positive button leads to the error dialog instead of
        // the device list.
        click(shownDialog(R.string.dialog_error_info_title), DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void startOpensTheDeviceListAndTheMenuTheLogFilesAndTheSettings() {
        MainActivity activity = launch(true, true);
        // With LE present and Bluetooth already on, no dialog is shown at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.findViewById(R.id.main_activity_button_start).performClick();
        assertStarted(activity, BLEDeviceListActivity.class, ActivityRequestCodes.MAIN_ACTIVITY_STOP_AUTO_START);

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.main_activity_toolbar);
        // performIdentifierAction returns true only when the menu item was handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_show_logfiles, 0));
        assertStarted(activity, LogFilesListActivity.class, ActivityRequestCodes.LOG_FILES_LIST_ACTIVITY);

        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0));
        // Settings is checked by its class only; no request code is asserted for it.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
    }
}
