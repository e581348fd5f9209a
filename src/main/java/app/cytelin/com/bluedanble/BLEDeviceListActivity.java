/*
 * Lists nearby BLE devices and drives connecting to one through the background service. A model
 * holds the device list and connection state, and a view renders it and reports user actions
 * through a listener. After a registration reply, the screen requests a scan, and scan replies and
 * single device messages fill the model. Tapping a device sends a connect request; an in-progress
 * reply starts a one-second ticker on the bus, and a success reply stops it and after 500 ms opens
 * the work-screen chooser or the Sona logger. Disconnects reset the target, may show a message box
 * and restart scanning; pausing stops scanning and destroying the activity stops the service.
 */
package app.cytelin.com.bluedanble;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import app.cytelin.com.bluedanble.datatypes.BLEDeviceInfoHolder;
import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;
import app.cytelin.com.bluedanble.events.ConnectTimerChangedEvent;
import app.cytelin.com.bluedanble.events.EventConnectingToDevice;
import app.cytelin.com.bluedanble.models.BLEDeviceListModel;
import app.cytelin.com.bluedanble.remote_service.BlueDANService;
import app.cytelin.com.bluedanble.remote_service.MessageGenerator;
import app.cytelin.com.bluedanble.remote_service.MessageKey;
import app.cytelin.com.bluedanble.remote_service.MessageType;
import app.cytelin.com.bluedanble.views.BLEDeviceListView;

import java.util.ArrayList;

/**
 * Replies arrive in parseRecvMessage, since this activity is the ServiceMessageListener handed to
 * the base class's communicator; every outgoing request is a Bundle built by MessageGenerator and
 * sent with sendMessageToService.
 */
public class BLEDeviceListActivity extends BaseServiceCommunicatorActivity {

    private static final String TAG = BLEDeviceListActivity.class.getSimpleName();
    private BLEDeviceListModel model;
    private BLEDeviceListView view;
    /**
     * Handler and runnable are non-null only while the connect ticker runs;
     * removeConnectingCounter nulls both.
     */
    private Handler connectingCounterHandler;
    private Runnable connectingCounterRunnable;
    /**
     * Seconds counted since the last connect-in-progress reply.
     */
    private int connectTicker;
    /**
     * True after the user stops connecting or cancels reconnect tries; while set, a disconnect
     * reply shows no message box. Cleared on a (re)connect success or when the service reports its
     * first reconnect retry.
     */
    private boolean userDisconnectRequestWhileReconnecting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.model = new BLEDeviceListModel();
        // Inflated with no parent, then given its model and listener before it becomes the content
        // view.
        this.view = (BLEDeviceListView) View.inflate(this, R.layout.activity_ble_device_list, null);
        this.view.setModel(this.model);
        this.view.setViewListener(viewListener);
        setContentView(this.view);
        // With readAgain false, defaults from the settings XML are written only once, leaving
        // values the user changed untouched.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
    }

    /**
     * The outcome comes back as CLIENT_REQUEST_CHANGE_ALIAS_NAME_SUCCESSFUL or
     * CLIENT_REQUEST_CHANGE_ALIAS_NAME_DENIED.
     */
    private void sendRequestToChangeAliasName(String bleDeviceSerialNumber, String newAliasName) {
        Bundle msgB = MessageGenerator.createChangeAliasNameRequestMessage(bleDeviceSerialNumber, newAliasName);
        sendMessageToService(msgB);
    }

    /**
     * Turns view actions into navigation or service requests; both stop actions mark the
     * disconnect as user-requested before asking the service to disconnect.
     */
    private BLEDeviceListView.ViewListener viewListener = new BLEDeviceListView.ViewListener() {
        @Override
        public void onBLEDeviceClicked(int adapterPosition) {
            BLEDeviceListActivity.this.onBLEDeviceClicked(adapterPosition);
        }

        @Override
        public void onSettings() {
            Intent settingsActivity = new Intent(BLEDeviceListActivity.this, SettingsActivity.class);
            startActivity(settingsActivity);
        }

        @Override
        public void onShowLogFiles() {
            Intent showLogFilesActivity = new Intent(BLEDeviceListActivity.this, LogFilesListActivity.class);
            startActivity(showLogFilesActivity);
        }

        @Override
        public void onStopConnectingToDevice() {
            // Set before the request so that a BLE_DEVICE_DISCONNECTED reply that follows skips
            // the disconnected message box.
            userDisconnectRequestWhileReconnecting = true;
            requestDisconnect();
        }

        @Override
        public void onUserCancelsReconnectTries() {
            userDisconnectRequestWhileReconnecting = true;
            requestDisconnect();
        }

        @Override
        public void onUserPressedChangeAliasName(int adapterPosition) {
            // The chosen device is kept in the model so onChangeAliasName, called later from the
            // dialog, knows whose serial number to rename; a null entry opens no dialog.
            GUIBLEDevice deviceToChangeAliasName = (GUIBLEDevice) model.getBLEDeviceInfo(adapterPosition);
            if (deviceToChangeAliasName != null) {
                model.setDeviceToChangeAliasName(deviceToChangeAliasName);
                view.showEditAliasNameDialog(model.getDeviceToChangeAliasName());
            }
        }

        @Override
        public void onChangeAliasName(String aliasName) {
            // Nothing is sent when no device is selected, as after onCancelChangeAliasName has
            // cleared it.
            BLEDeviceInfoHolder device = model.getDeviceToChangeAliasName();
            if (device != null) {
                sendRequestToChangeAliasName(device.getSerialNumber(), aliasName);
            }
        }

        @Override
        public void onCancelChangeAliasName() {
            model.setDeviceToChangeAliasName(null);
        }

        @Override
        public void gotoLocationServiceSettings() {
            // Reached from the dialog onResume shows when location is off.
            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }
    };

    private void requestDisconnect() {
        Bundle msgB = MessageGenerator.createDisconnectRequestMessage();
        sendMessageToService(msgB);
    }

    /**
     * Only updates the UI and asks the service to connect; the device is marked as connecting in
     * the model once BLE_DEVICE_CONNECT_IN_PROGRESS arrives.
     */
    private void onBLEDeviceClicked(int adapterClickedItemPos) {
        GUIBLEDevice bleDevice = (GUIBLEDevice) model.getBLEDeviceInfo(adapterClickedItemPos);
        if (bleDevice != null) {
            String statusMessage = String.format(getString(R.string.activity_ble_device_list_status_connecting_with), bleDevice.getAliasName());
            this.view.setStatusMessage(statusMessage);
            this.view.showConnectProgressbar();
            SendConnectRequestToService(bleDevice.getMacAddress());
            // Posted after the connect request is sent, so bus subscribers get the chosen device.
            BlueDANBLEApplication.getBus().post(new EventConnectingToDevice(bleDevice));
        }
    }

    private void SendConnectRequestToService(String macId) {
        Bundle msgB = MessageGenerator.createConnectRequestToServiceMessageBundle(macId);
        sendMessageToService(msgB);
    }

    /**
     * Dispatches one reply by its MESSAGE_TYPE int; bundles without that key are ignored, and
     * types without a case pass through the switch with no effect.
     */
    @Override
    public void parseRecvMessage(Bundle b) {
        if (b.containsKey(MessageKey.MESSAGE_TYPE.toString())) {
            MessageType messageType = MessageType.fromInt(b.getInt(MessageKey.MESSAGE_TYPE.toString()));
            Log.d(TAG, "got MessageType:" + messageType.toString() + "(" + messageType.getID() + ")");
            switch (messageType) {
                case REGISTRATION_SUCCESS:
                    // Scanning is requested as soon as the service has accepted the registration.
                    requestStartScanning();
                    break;
                case START_SCANNING_REQUEST_OK:
                    // Setting the flag makes further requestStartScanning calls send nothing until
                    // scanning stops; devices the service already knew are merged into the model.
                    model.setServiceIsScanning(true);
                    view.setStatusMessage(R.string.activity_ble_device_list_scanning_info);
                    ArrayList<GUIBLEDevice> blueDANDevices = b.getParcelableArrayList(MessageKey.SCANNED_BLE_DEVICES_LIST.toString());
                    if (blueDANDevices != null) {
                        for (GUIBLEDevice device : blueDANDevices) {
                            model.includeBLEDeviceInfo(device);
                        }
                        Log.v(TAG, "got " + blueDANDevices.size() + " old devices");
                    } else {
                        Log.v(TAG, "got null from old known devices");
                    }
                    break;
                case START_SCANNING_REQUEST_DENIED:
                    // A denied scan request is retried after one second, and again after every
                    // further denial.
                    sendStartScanRequestDelayed();
                    break;
                case BLE_DEVICE_INFO:
                    GUIBLEDevice bleDevice = b.getParcelable(MessageKey.SCANNED_BLE_DEVICE.toString());
                    Log.v(TAG, "Got device Info:" + ((bleDevice != null) ? bleDevice.getName() : "null"));
                    model.includeBLEDeviceInfo(bleDevice);
                    break;
                case BLE_DEVICE_CONNECT_IN_PROGRESS:
                    String serialNumber = b.getString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString());
                    Log.v(TAG, "Got Message: BLE_DEVICE_CONNECT_IN_PROGRESS" + ((serialNumber != null) ? serialNumber : "null"));
                    model.setDeviceStateConnecting(serialNumber);
                    // Each in-progress reply restarts the ticker from zero.
                    startConnectingCounterHandler();
                    break;
                case BLE_CONNECTED_TO_DEVICE_SUCCESSFUL:
                case BLE_RECONNECT_SUCCESS:
                    // The target is read from the model before the delayed task runs, because
                    // onResume and disconnect handling reset it. When they already have, the
                    // listed device with the serial number the service reports is taken.
                    String bleDeviceSerialNumber = b.getString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString());
                    final GUIBLEDevice modelToConnectTo = (GUIBLEDevice) (model.getDeviceWhichWeWantToConnectTo() != null
                            ? model.getDeviceWhichWeWantToConnectTo() : model.getBLEDeviceInfos().findDevice(bleDeviceSerialNumber));
                    // Stopping the ticker and clearing the user flag means a later unrequested
                    // disconnect shows the message box again.
                    removeConnectingCounter();
                    userDisconnectRequestWhileReconnecting = false;
                    Log.v(TAG, "Got (Re)Connect Success for:" + ((bleDeviceSerialNumber != null) ? bleDeviceSerialNumber : "null"));
                    model.setDeviceStateConnected(bleDeviceSerialNumber);
                    // The task runs on a Handler bound to the calling thread's Looper;
                    // modelToConnectTo is captured as final, so the task keeps the device even if
                    // the model resets its target within the 500 ms.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String worksheetShortcutId = PreferenceManager.getDefaultSharedPreferences(BLEDeviceListActivity.this).getString(SettingsActivity.KEY_WORK_SCREEN_SHORT_CUT, getString(R.string.default_settings_workscreen_shortcut));
                            // A stored shortcut id of "3" goes straight to the Sona logger; any
                            // other value opens the chooser, whose result returns in
                            // onActivityResult under CHOOSE_WORKING_ACTIVITY.
                            if (worksheetShortcutId.equals("3")) {
                                gotoSonaLoggerActivity(modelToConnectTo);
                            } else {
                                Intent chooseActivityIntent = new Intent(BLEDeviceListActivity.this, ChooseWorkScreenActivity.class);
                                chooseActivityIntent.putExtra(BlueDANBLEApplication.EXTRAS_INFO_CONNECTED_BLE_DEVICE, modelToConnectTo);
                                BLEDeviceListActivity.this.startActivityForResult(chooseActivityIntent, ActivityRequestCodes.CHOOSE_WORKING_ACTIVITY);
                            }
                        }
                    }, 500);

                    // Calibration data is requested only for logger types that need it and only
                    // while the device carries no extras yet.
                    if (modelToConnectTo.getLoggerType().needsCalibrationData() && modelToConnectTo.getDeviceExtras() == null) {
                        sendRequestForCalibrationData(modelToConnectTo.getMacAddress());
                    }

                    view.hideProgressDialog();
                    view.dismissOpenDialogs();
                    break;
                case BLE_DEVICE_DISCONNECTED:
                    Log.v(TAG, "Got Disconnect ");
                    removeConnectingCounter();
                    // The working target is cleared before scanning resumes; the box appears only
                    // when the user did not ask for the disconnect.
                    model.resetWorkingDeviceForConnecting();
                    if (!userDisconnectRequestWhileReconnecting) {
                        view.showDisconnectedMessageBox();
                    }
                    // Deferred so the scan request goes out after this message has been handled.
                    asyncCallStartScanning();
                    break;
                case BLE_DEVICE_DISCONNECTED_INFO_RECONNECT:
                    int currentRetryCount = b.getInt(MessageKey.RECONNECT_RETRY_COUNT.toString());
                    int maxRetryCount = b.getInt(MessageKey.RECONNECT_MAX_RETRY_COUNT.toString());
                    // Bundle.getInt gives 0 for a missing key, so a missing count also counts as
                    // the first retry.
                    if (currentRetryCount <= 1) {
                        // thats our first retry but user has previously
                        // perhaps stopped the last reconnect tries, so we set to false
                        userDisconnectRequestWhileReconnecting = false;
                    }
                    view.showReconnectMessageBox(currentRetryCount, maxRetryCount);
                    break;
                case BLE_DEVICE_CONNECT_REQUEST_DENIED_INVALID_TARGET:
                    Log.v(TAG, "Got Connect Request denied ");
                    break;
                case BLE_DEVICE_CONNECT_REQUEST_DENIED_BLOCKED:
                    Log.v(TAG, "Got Connect Request blocke ");
                    view.setStatusMessage(R.string.ble_device_list_status_info_stop_running_connection_before_connecting_to_other_device);
                    break;
                case INFO_SCANNING_FOR_DEVICES_STOPPED:
                    // Clearing the flag lets the next requestStartScanning call send a request
                    // again.
                    model.setServiceIsScanning(false);
                    break;
                case CLIENT_REQUEST_CHANGE_ALIAS_NAME_SUCCESSFUL:
                    // Open dialogs are closed first, then the model shows the new alias for that
                    // serial number.
                    view.dismissOpenDialogs();
                    String serialNumber2 = b.getString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString());
                    String newAliasName = b.getString(MessageKey.NEW_ALIAS_NAME.toString());
                    model.updateAliasName(serialNumber2, newAliasName);
                    break;
                case CLIENT_REQUEST_CHANGE_ALIAS_NAME_DENIED:
                    Log.e(TAG, "Request to Change alias name denied. Reason: " + b.getString(MessageKey.CHANGE_ALIAS_NAME_ERROR.toString()));
                    break;
            }
        }
    }

    /**
     * The 10 ms post moves the scan request out of the current message handling to a later pass of
     * the looper.
     */
    private void asyncCallStartScanning() {
        // start scanning deferred, not within this call
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestStartScanning();
            }
        }, 10);
    }

    /**
     * Each second connectTicker is incremented and posted as ConnectTimerChangedEvent; it
     * reschedules while the count is at most 30, so ticks 1 through 31 are posted and the 31st,
     * about 31 s in, is the last.
     */
    private void startConnectingCounterHandler() {
        // Removing first keeps a single ticker running when in-progress replies repeat.
        removeConnectingCounter();
        connectTicker = 0;
        connectingCounterHandler = new Handler();
        connectingCounterRunnable = new Runnable() {
            @Override
            public void run() {
                connectTicker++;
                BlueDANBLEApplication.getBus().post(new ConnectTimerChangedEvent(connectTicker));
                if (connectTicker <= 30) {
                    // continue
                    connectingCounterHandler.postDelayed(connectingCounterRunnable, 1000L);
                } else {
                    // TODO give up, maybe show an "give up connect screen",
                    // You can click dis-connect return to scanning view
                    // Here we also have to post a "give up connecting message
                    Log.e(TAG, "Connecting time out! TODO Reconnect, stop connect etc. Sicherstellen, dass der Service das auch so...");
                }
            }
        };
        connectingCounterHandler.postDelayed(connectingCounterRunnable, 1000L);
    }

    /**
     * Does nothing when no ticker runs; nulling both fields marks the ticker as stopped, which the
     * null check tests.
     */
    private void removeConnectingCounter() {
        if (connectingCounterHandler != null) {
            connectingCounterHandler.removeCallbacks(connectingCounterRunnable);
            connectingCounterRunnable = null;
            connectingCounterHandler = null;
        }
    }

    /**
     * Retry used after a denied scan request.
     */
    private void sendStartScanRequestDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestStartScanning();
            }
        }, 1000);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered after super.onStart, which has started or bound the service.
        this.view.registerBusEvents();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "Is Location Service enabled:" + isLocationEnabled(this));
        if (!isLocationEnabled(this)) {
            view.showLocationServiceOffDialog();
        }
        // Clears any connect target left from an earlier connection when the screen returns to the
        // front.
        model.resetWorkingDeviceForConnecting();
    }

    /**
     * @return true if location is enabled by user, false otherwise
     */
    public static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= 19) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Sends a start request only while the model does not mark scanning as running, so the
     * registration, retry and disconnect paths do not send a second request while one is active.
     */
    private void requestStartScanning() {
        if (this.model != null) {
            if (!this.model.isServiceIsScanning()) {
                Bundle b = MessageGenerator.createRequestStartScanningForBLEDevices();
                sendMessageToService(b);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag is cleared before the stop request, so the next requestStartScanning sends a
        // fresh start request.
        if (this.model != null) {
            if (this.model.isServiceIsScanning()) {
                this.model.setServiceIsScanning(false);
                Bundle b = MessageGenerator.createRequestStopScanningForBLEDevices();
                sendMessageToService(b);
                this.view.setStatusMessage(R.string.ble_device_list_status_stopped_scanning);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the ticker so it posts no events while the screen is hidden; super.onStop has
        // already unbound from the service.
        removeConnectingCounter();
        if (this.view != null) {
            this.view.unRegisterFromBusEvents();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The base class also starts the service with startService, so unbinding alone does not
        // end it; it is stopped here when this screen is destroyed.
        stopService(new Intent(this, BlueDANService.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a chooser result with RESULT_OK and the disconnect finish reason acts; other codes
        // and results are ignored.
        if (requestCode == ActivityRequestCodes.CHOOSE_WORKING_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String reason = data.getStringExtra(ChooseWorkScreenActivity.FINISH_REASON);
                    if (reason != null && reason.equals(ChooseWorkScreenActivity.REASON_DISCONNECT)) {
                        asyncInformModelAboutDisconnect();
                    }
                }
            }
        }
    }

    /**
     * Clears the model's working target 100 ms later, outside onActivityResult.
     */
    private void asyncInformModelAboutDisconnect() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                model.resetWorkingDeviceForConnecting();
            }
        }, 100);
    }

    /**
     * The reply is not handled by any case in parseRecvMessage.
     */
    private void sendRequestForCalibrationData(String macAddress) {
        Bundle calDataRequestMessage = MessageGenerator.createCalibrationRequest(macAddress);
        sendMessageToService(calDataRequestMessage);
    }

    /**
     * Passes the device, a false online-recording flag and this screen as caller; the result comes
     * back under SONA_LOGGING_ACTIVITY.
     */
    private void gotoSonaLoggerActivity(GUIBLEDevice modelToConnectTo) {
        Intent intentSonaActivity = new Intent(this, SonaLoggerActivity.class);
        intentSonaActivity.putExtra(BlueDANBLEApplication.EXTRAS_INFO_CONNECTED_BLE_DEVICE, modelToConnectTo);
        intentSonaActivity.putExtra(MessageKey.ONLINE_RECORDING_IS_RUNNING.toString(), false);
        intentSonaActivity.putExtra(MessageKey.CALLING_ACTIVITY.toString(), SonaLoggerActivity.TransitionTarget.BLE_DEVICE_LIST_ACTIVITY.toString());
        startActivityForResult(intentSonaActivity, ActivityRequestCodes.SONA_LOGGING_ACTIVITY);
    }
}
