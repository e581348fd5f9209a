/*
 * Runs without the service connection as a plain AppCompatActivity, driven by a MainView whose
 * callbacks are collected in one anonymous listener. On creation it loads the settings defaults
 * and checks the hardware. With no Bluetooth LE, a notice is shown whose confirmation closes the
 * app; with Bluetooth off, the user is asked to let the app switch it on. Pressing start repeats
 * the Bluetooth check, so the device list opens only when the adapter is on or enable() has
 * accepted the request.
 */
package app.cytelin.com.bluedanble;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import app.cytelin.com.bluedanble.views.MainView;

/**
 * Start screen. It checks for Bluetooth LE and offers to switch Bluetooth on; its start button
 * opens the device list, its menu the stored measurements and the settings. It needs no service
 * messages.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getSimpleName();
    private MainView view;

    private MainView.ViewListener viewListener = new MainView.ViewListener() {
        @Override
        public void onSettings() {
            Intent settingsActivity = new Intent(MainActivity.this, SettingsActivity.class);
            startActivity(settingsActivity);
        }

        @Override
        public void onStart() {
            if (isBluetoothOn()) {
                gotoBLEDeviceListActivity();
            } else {
                view.showAskUserToLetUsEnableBLE();
            }
        }

        @Override
        public void onShowLogFiles() {
            Intent logFilesListActivity = new Intent(MainActivity.this, LogFilesListActivity.class);
            // The stored measurements open without any Bluetooth check, so they stay reachable
            // while Bluetooth is off.
            startActivityForResult(logFilesListActivity, ActivityRequestCodes.LOG_FILES_LIST_ACTIVITY);
        }

        @Override
        public void onNoBLEFeatureDialogConfirmed() {
            finish();
        }

        @Override
        public void onUserFinishsApp() {
            finish();
        }

        @Override
        public void onUserAllowsUsToActivateBLE() {
            // enable() only starts switching on; the device list waits for the adapter itself.
            if (BluetoothAdapter.getDefaultAdapter().enable()) {
                gotoBLEDeviceListActivity();
            } else {
                // enable() returned false, so Bluetooth stays off and the user is told instead.
                view.showBLECouldNotBeEnabledInfo();
            }
        }

        @Override
        public void onUserWantsToContinueWithoutBLEActivated() {
            // stay on the start screen; only the stored measurements and the settings work
            Log.d(TAG, "continue without Bluetooth");
        }

        @Override
        public void onBLECouldNotBeEnabledInfoConfirmed() {
            Log.d(TAG, "Bluetooth could not be enabled");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        view = (MainView) View.inflate(this, R.layout.activity_main, null);
        view.setViewListener(viewListener);
        setContentView(view);
        // With readAgain set to false, the defaults from R.xml.settings are applied only once, so
        // values the user has changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);

        // A device without Bluetooth LE gets only this notice; the on/off check is skipped.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            view.showNoBLEFeatureOnDeviceInfo();
        } else if (!isBluetoothOn()) {
            view.showAskUserToLetUsEnableBLE();
        }
    }

    @Override
    protected void onDestroy() {
        // Dialogs are closed before the activity is torn down so that no dialog window outlives
        // it.
        view.dismissOpenDialogs();
        super.onDestroy();
    }

    private boolean isBluetoothOn() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no Bluetooth adapter counts as off.
        return (bluetoothAdapter != null) && bluetoothAdapter.isEnabled();
    }

    private void gotoBLEDeviceListActivity() {
        Intent bleDeviceListActivity = new Intent(this, BLEDeviceListActivity.class);
        startActivityForResult(bleDeviceListActivity, ActivityRequestCodes.MAIN_ACTIVITY_STOP_AUTO_START);
    }
}
