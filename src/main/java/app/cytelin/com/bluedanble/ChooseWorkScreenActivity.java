/*
 * Shows the work-screen choices for one connected BLE device, which it receives in the starting
 * intent, and talks to a background service through message bundles that arrive in
 * parseRecvMessage. When the service reports REGISTRATION_SUCCESS, the screen first fetches
 * calibration data or the Sona maximum bucket height if the logger type needs it. It then asks the
 * service to start online logging and may jump straight to a screen chosen by the shortcut
 * preference. A back press, or a move to the data logger while an online recording runs, opens a
 * save dialog; the stored transitionTarget is acted on only when the service accepts the stop
 * request. Reconnect and disconnect messages drive dialogs, and child screens return recording
 * state, bucket height and finish reasons through onActivityResult.
 */
package app.cytelin.com.bluedanble;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import app.cytelin.com.bluedanble.datatypes.DeviceExtras;
import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;
import app.cytelin.com.bluedanble.datatypes.LoggerType;
import app.cytelin.com.bluedanble.remote_service.MessageGenerator;
import app.cytelin.com.bluedanble.remote_service.MessageKey;
import app.cytelin.com.bluedanble.remote_service.MessageType;
import app.cytelin.com.bluedanble.views.ChooseWorkScreenView;

public class ChooseWorkScreenActivity extends BaseServiceCommunicatorActivity {

    private static final String TAG = "ChooseWorkScreenActivity";
    /**
     * Extra key and value that finishDelayedWithReasonDisconnect puts into the result intent, so
     * the calling screen can tell that this one closed because of a disconnect.
     */
    public final static String FINISH_REASON = "FinishReason";
    public final static String REASON_DISCONNECT = "Disconnect";

    /**
     * Bundle key under which maxBucketHeight survives recreation of the activity.
     */
    private static final String SAVED_MAX_BUCKET_HEIGHT = "SavedMaxBucketHeight";
    private GUIBLEDevice workingDevice;
    private ChooseWorkScreenView view;
    /**
     * Stays 0 until it is set from saved state, a service reply or a SonaLoggerActivity result; it
     * is passed on whenever the Sona screen is opened.
     */
    private int maxBucketHeight;

    /**
     * Set to true by the disconnect dialog's OK button just before
     * handleBackPressWithoutOnlineRecordingRunning runs, so that call finishes at once instead of
     * waiting for a second press.
     */
    private boolean onBackPressed = false;
    private AlertDialog dialog;
    private boolean ignoreShortcutPreference = false; //Zum überprüfen ob nach back von aktivity nicht erneut eine aktivity aufgemacht wird.

    private enum TransitionTarget {
        NONE,
        BLE_DEVICE_LIST_ACTIVITY,
        DATA_LOGGER_ACTIVITY,
    }

    /**
     * Records where the user wanted to go when the save dialog was shown;
     * CLIENT_REQUEST_STOP_ONLINE_RECORDING_ACCEPTED reads it to decide whether to disconnect and
     * close, open the data logger, or do nothing.
     */
    private TransitionTarget transitionTarget;

    /**
     * Updated from BLE_ONLINE_LOGGING_VALUE messages and from the online logging screen's result;
     * while true, going back or opening the data logger first asks whether to save.
     */
    private boolean isOnlineRecordingRunning = false;

    /**
     * Set when the user cancels the reconnect attempts; a later BLE_DEVICE_DISCONNECTED then
     * closes the screen silently instead of showing the disconnected message box.
     */
    private boolean userDisconnectRequestWhileReconnecting = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated without a parent so the custom view can be used directly as the content view
        // and can be given the listener before it is shown.
        view = (ChooseWorkScreenView) View.inflate(this, R.layout.activity_choose_work_screen, null);
        view.setViewListener(viewListener);
        setContentView(view);

        Intent intent = getIntent();
        // Without extras workingDevice stays null, which later messages such as
        // REGISTRATION_SUCCESS dereference, so the screen closes then as well.
        if (intent.getExtras() != null) {
            // The device comes from the extra that every child screen started here also receives,
            // so all screens work on the same device data.
            workingDevice = intent.getExtras().getParcelable(BlueDANBLEApplication.EXTRAS_INFO_CONNECTED_BLE_DEVICE);

            if (workingDevice != null) {
                view.updateDeviceValues(workingDevice);
            } else {
                Log.w(TAG, "WorkingDevice is empty");
                Toast toast = Toast.makeText(this, R.string.internal_error_no_device_received, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                // finish() does not end onCreate, so the saved state is still read and bus
                // registration below still runs.
                finish();
            }
        } else {
            finish();
        }
        // Restores a bucket height read before recreation; without this the Sona screen would open
        // with 0 until the device is queried again.
        if(savedInstanceState != null && savedInstanceState.containsKey(SAVED_MAX_BUCKET_HEIGHT)) {
            maxBucketHeight = savedInstanceState.getInt(SAVED_MAX_BUCKET_HEIGHT);
            Log.e(TAG, "Load SaveInstanceState MaxBucketHeight:"+maxBucketHeight);
        }

        BlueDANBLEApplication.getBus().register(this);
        // Starting at NONE means a stop acceptance that arrives before any dialog choice triggers
        // no navigation.
        transitionTarget = TransitionTarget.NONE;

    }

    private void sendRequestForCalibrationData(String macAddress) {
        sendMessageToService(MessageGenerator.createCalibrationRequest(macAddress));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(SAVED_MAX_BUCKET_HEIGHT, maxBucketHeight);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // With a recording running, the target is set before the dialog opens so the later stop
        // acceptance knows to disconnect and close; otherwise only the disconnect confirmation is
        // shown.
        if (isOnlineRecordingRunning) {
            //Zwischenfrage ob der Nutzer die Daten speichern möchte.
            transitionTarget = TransitionTarget.BLE_DEVICE_LIST_ACTIVITY;
            showDialogDoYouWantToSaveYourRecording(R.string.choose_work_screen_activity_save_or_lose_data);
        } else {
            transitionTarget = TransitionTarget.NONE;
            showDialogDoYouWanToDisconnect();
        }
    }

    /**
     * Sends the disconnect request first, then closes; if the flag is still false, only the flag
     * is set, so a second call would close the screen.
     */
    private void handleBackPressWithoutOnlineRecordingRunning() {
        requestDisconnect();
        if (onBackPressed) {
            finish();
        } else {
            onBackPressed = true;
        }
    }

    @Override
    public void parseRecvMessage(final Bundle bundle) {
        // Bundles without a message type key are ignored completely.
        if (bundle.containsKey(MessageKey.MESSAGE_TYPE.toString())) {
            MessageType messageType = MessageType.fromInt(bundle.getInt(MessageKey.MESSAGE_TYPE.toString()));
            Log.v(TAG, "got MessageType:" + messageType.getID() + " " + messageType.toString());
            //based on MessageType
            switch (messageType) {
                case REGISTRATION_SUCCESS:
                    // Order matters: a logger that needs calibration and has no extras yet gets a
                    // calibration request; only then are Sona loggers asked for the bucket height;
                    // every other case starts logging at once. Each reply handler below later
                    // calls initiateOnlineLoggingInTheBackground.
                    if (workingDevice.getLoggerType().needsCalibrationData() && workingDevice.getDeviceExtras() == null) {
                        sendRequestForCalibrationData(workingDevice.getMacAddress());
                    } else if (workingDevice.getLoggerType().getType() == LoggerType.Type.SONA) {
                        sendRequestForMaxBucketHeight(workingDevice.getMacAddress());
                    } else {
                        initiateOnlineLoggingInTheBackground();
                    }
                    break;
                case UPDATE_SERVICE_LOG:
                    break;
                case BLE_DISCONNECT_REQUEST_RECEIVED:
                    // The progress dialog is shown only while the device is in a
                    // connection-related state, and never when workingDevice is null.
                    if (isDeviceInAConnectionRelatedState()) {
                        view.showProgressDialog("Disconnect");
                    }
                    break;
                case BLE_DEVICE_DISCONNECTED_INFO_RECONNECT:
                    int numberOfRetries = bundle.getInt(MessageKey.RECONNECT_RETRY_COUNT.toString());
                    int maxNumberOfRetries = bundle.getInt(MessageKey.RECONNECT_MAX_RETRY_COUNT.toString());
                    // A retry count of 0 or 1 marks a new reconnect round, so an earlier cancel no
                    // longer applies; for example, retry 1 of 3 clears the flag and retry 2 of 3
                    // keeps it.
                    if (numberOfRetries <= 1) {
                        userDisconnectRequestWhileReconnecting = false;
                    }
                    view.showReconnectMessageBox(numberOfRetries, maxNumberOfRetries);
                    break;
                case BLE_RECONNECT_SUCCESS:
                    Log.v(TAG, "Got BLE_RECONNECT_SUCCESS");
                    view.hideProgressDialog();
                    view.dismissOpenDialogs();

                    Toast toast = Toast.makeText(this, R.string.choose_work_screen_activity_reconnect_successful_info, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    // After a reconnect, logging is restarted directly, without the shortcut
                    // check, so the user stays on the current screen.
                    sendRequestToStartOnlineLogging();
                    userDisconnectRequestWhileReconnecting = false;
                    break;
                case BLE_DEVICE_DISCONNECTED:
                    view.hideProgressDialog();

                    //zeigt Meldung an, dass man getrennt wurde.
                    if (!userDisconnectRequestWhileReconnecting) {
                        view.showDisconnectedMessageBox();
                    } else {
                        finishDelayedWithReasonDisconnect();
                    }


                    break;
                case BLE_ONLINE_LOGGING_VALUE:
                    // The service reports the current recording state; a missing key reads as
                    // false.
                    isOnlineRecordingRunning = bundle.getBoolean(MessageKey.ONLINE_RECORDING_IS_RUNNING.toString());
                    break;
                case BLE_ONLINE_LOGGING_REQUEST_DENIED:
                    Log.i(TAG, "Online Logging Request denied. ErrorCode" + bundle.getString(MessageKey.BLE_ONLINE_LOGGING_ERROR.toString()));

                    Toast noToast = Toast.makeText(this, R.string.online_logging_request_denied_error, Toast.LENGTH_LONG);
                    noToast.setGravity(Gravity.CENTER, 0, 0);
                    noToast.show();

                    // Falls back to a fixed text when the service sent no error string, so the log
                    // line always has a reason.
                    String errorMessage = bundle.getString(MessageKey.BLE_ONLINE_LOGGING_ERROR.toString());
                    if (errorMessage == null) errorMessage = " Unbekannter Grund.";
                    Log.e(TAG, "Online Logging nicht möglich wegen:" + errorMessage);
                    break;
                case CLIENT_REQUEST_STOP_ONLINE_RECORDING_ACCEPTED:
                    // Only the stop acceptance carries out the navigation the user picked in the
                    // save dialog, which keeps the recording from being cut off before the service
                    // confirms.
                    switch (transitionTarget) {
                        case NONE:
                            break;
                        case BLE_DEVICE_LIST_ACTIVITY:
                            requestDisconnect();
                            finish();
                            break;
                        case DATA_LOGGER_ACTIVITY:
                            startDataLoggerActivity();
                            break;
                    }
                    break;
                case CLIENT_REQUEST_READ_CALIBRATION_DATA_DONE:
                    // Calibration data is stored only if the reply contains it; logging starts
                    // only for logger types that need calibration, so any other type stays here
                    // without starting logging.
                    if (bundle.containsKey(MessageKey.CALIBRATION.toString())) {
                        workingDevice.setDeviceExtras((DeviceExtras) bundle.getParcelable(MessageKey.CALIBRATION.toString()));
                    }

                    if (workingDevice.getLoggerType().needsCalibrationData()) {
                        initiateOnlineLoggingInTheBackground();
                    }
                    break;
                case CLIENT_REQUEST_READ_MAX_BUCKET_HEIGHT_DONE:
                    // maxBucketHeight is updated before logging is started below, so a shortcut of
                    // "3" opens the Sona screen with the height just read.
                    if (bundle.containsKey(MessageKey.SONA_LOGGER_BUCKET_HEIGHT.toString())) {
                        maxBucketHeight = bundle.getInt(MessageKey.SONA_LOGGER_BUCKET_HEIGHT.toString());
                    } else {
                        // Without a height in the reply, the application-wide Sona maximum is
                        // used.
                        maxBucketHeight = BlueDANBLEApplication.MAX_SONA_LOG_BUCKET_HEIGHT_CM;
                    }
                    Log.e(TAG, "new maxBucketHeight = " + maxBucketHeight);

                    initiateOnlineLoggingInTheBackground();
                    break;
                case CLIENT_REQUEST_READ_MAX_BUCKET_HEIGHT_DENIED:
                    // A denied height request still starts logging, using whatever maxBucketHeight
                    // already holds.
                    initiateOnlineLoggingInTheBackground();
                    break;
                case CLIENT_REQUEST_CHANGE_MAX_BUCKET_HEIGHT_ACCEPTED:
                    break;
                default:
                    Log.w(TAG, "Got unknown message type=" + messageType);
                    break;
            }
        }
    }

    private void sendRequestForMaxBucketHeight(String macAddress) {
        sendMessageToService(MessageGenerator.createBucketHeightRequest(macAddress));
    }

    /**
     * Always sends the start-logging request, then may open a screen based on the shortcut
     * setting: "1" opens online logging, "2" the data logger and "3" the Sona screen. Any other
     * value keeps the user here.
     */
    private void initiateOnlineLoggingInTheBackground() {
        sendRequestToStartOnlineLogging();//Sendet Befehl an Service, dass es Online Logging starten soll

        // After a child screen returns, the shortcut is skipped once and the flag is reset, so the
        // next call uses the preference again.
        if (!ignoreShortcutPreference) {
            String key = PreferenceManager.getDefaultSharedPreferences(this).getString(SettingsActivity.KEY_WORK_SCREEN_SHORT_CUT, getString(R.string.default_settings_workscreen_shortcut));

            if (key.equals("1")) {
                startOnlineLoggingActivity();
            } else if (key.equals("2")) {
                startDataLoggerActivity();
            } else if (key.equals("3")) {
                gotoSonaLoggerActivity(maxBucketHeight);
            }
        } else {
            ignoreShortcutPreference = false;
        }
    }

    private void sendRequestToStartOnlineLogging() {
        String macAddress = workingDevice.getMacAddress();
        // Without a MAC address, no start request is sent and nothing is reported.
        if (macAddress != null) {
            sendMessageToService(MessageGenerator.createStartOnlineLoggingRequestMessageBundle(macAddress));
        }
    }


    /**
     * Returns false when no device was received, so callers never touch a null device.
     */
    public boolean isDeviceInAConnectionRelatedState() {
        if (workingDevice != null) {
            return workingDevice.isInConnectionRelatedState();
        }
        return false;
    }

    private void finishDelayedWithReasonDisconnect() {
        // The Handler is tied to the creating thread's looper and runs the task after 10 ms; the
        // result is set before finish so the caller receives FINISH_REASON.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent returnIntent = new Intent();
                returnIntent.putExtra(FINISH_REASON, REASON_DISCONNECT);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        }, 10);
    }


    /**
     * Saving sends a stop request with true and clears the running flag. Continuing without saving
     * sends a stop request with false, but only when a transition target is set. Cancel changes
     * nothing. Navigation waits for the service to accept the stop.
     */
    private void showDialogDoYouWantToSaveYourRecording(int resId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.online_logging_activity_save_recording);
        builder.setMessage(resId);
        builder.setPositiveButton(R.string.default_save_online_recording, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Bundle bundle = MessageGenerator.createStopOnlineRecordingRequest(true);
                sendMessageToService(bundle);
                isOnlineRecordingRunning = false;
            }
        });
        builder.setNegativeButton(R.string.default_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Do Nothing
            }
        });
        builder.setNeutralButton(R.string.default_continue_without_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Bundle bundle = MessageGenerator.createStopOnlineRecordingRequest(false);
                switch (transitionTarget) {
                    case NONE:
                        break;
                    case BLE_DEVICE_LIST_ACTIVITY:
                        sendMessageToService(bundle);
                        break;
                    case DATA_LOGGER_ACTIVITY:
                        sendMessageToService(bundle);
                        break;
                }
            }
        });
        // The dialog field keeps the most recently shown dialog, whether it is the save dialog or
        // the disconnect dialog.
        dialog = builder.create();
        dialog.show();

        //Größe der Popups ändern
        view.applyTextSizes(dialog);
    }

    private void showDialogDoYouWanToDisconnect() {
        //Dialog zum Nachfragen ob Verbindung getrennt werden soll
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.choose_work_screen_activity_title_question_disconnect);
        builder.setMessage(R.string.choose_work_screen_activity_security_disconnect_from_device);

        builder.setPositiveButton(R.string.default_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Setting the flag first makes the handler below disconnect and finish in a single
                // step.
                onBackPressed = true;
                handleBackPressWithoutOnlineRecordingRunning();
            }
        });
        builder.setNegativeButton(R.string.default_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Do Nothing
            }
        });
        dialog = builder.create();
        dialog.show();
        //Größe der Popups ändern
        view.applyTextSizes(dialog);
    }


    private void startOnlineLoggingActivity() {
        Intent intent = new Intent(this, OnlineLoggingActivity.class);
        intent.putExtra(BlueDANBLEApplication.EXTRAS_INFO_CONNECTED_BLE_DEVICE, workingDevice);
        // Passes the current recording state so the online logging screen starts in step with the
        // service.
        intent.putExtra(MessageKey.ONLINE_RECORDING_IS_RUNNING.toString(), isOnlineRecordingRunning);

        startActivityForResult(intent, ActivityRequestCodes.ONLINE_LOGGING_ACTIVITY);
    }

    private void gotoSonaLoggerActivity(int maxBucketHeight) {
        Intent intent = new Intent(this, SonaLoggerActivity.class);
        intent.putExtra(BlueDANBLEApplication.EXTRAS_INFO_CONNECTED_BLE_DEVICE, workingDevice);
        intent.putExtra(MessageKey.ONLINE_RECORDING_IS_RUNNING.toString(), isOnlineRecordingRunning);
        intent.putExtra(MessageKey.SONA_LOGGER_BUCKET_HEIGHT.toString(), maxBucketHeight);
        // Tells the Sona screen which screen called it, which it can use to decide how to return.
        intent.putExtra(MessageKey.CALLING_ACTIVITY.toString(), SonaLoggerActivity.TransitionTarget.CHOOSE_WORK_SCREEN_ACTIVITY.toString());

        startActivityForResult(intent, ActivityRequestCodes.SONA_LOGGING_ACTIVITY);
    }

    private void gotoDataLoggerActivity() {
        // Same rule as the back press: a running recording needs the save dialog first, and the
        // target is applied on the stop acceptance; otherwise the data logger opens directly.
        if (isOnlineRecordingRunning) {
            //Zwischenfrage ob der Nutzer die Daten speichern möchte.
            transitionTarget = TransitionTarget.DATA_LOGGER_ACTIVITY;
            showDialogDoYouWantToSaveYourRecording(R.string.choose_work_screen_activity_save_or_lose_data_goto_logger);
        } else {
            transitionTarget = TransitionTarget.NONE;
            startDataLoggerActivity();
        }
    }

    private void startDataLoggerActivity() {
        Intent intent = new Intent(this, DataLoggerControllerActivity.class);
        intent.putExtra(BlueDANBLEApplication.EXTRAS_INFO_CONNECTED_BLE_DEVICE, workingDevice);
        startActivityForResult(intent, ActivityRequestCodes.DATA_LOGGER_ACTIVITY);
    }

    private void requestDisconnect() {
        sendMessageToService(MessageGenerator.createDisconnectRequestMessage());//Sends disconnect Request to Service
    }


    /**
     * Connects the buttons and dialogs of the view to navigation and service requests in this
     * activity.
     */
    private ChooseWorkScreenView.ViewListener viewListener = new ChooseWorkScreenView.ViewListener() {
        @Override
        public void onSettings() {
            final Intent intent = new Intent(ChooseWorkScreenActivity.this, SettingsActivity.class);
            startActivityForResult(intent, ActivityRequestCodes.SETTINGS_ACTIVITY);
        }

        @Override
        public void onGotoOnlineLogging() {
            startOnlineLoggingActivity();
        }

        @Override
        public void onShowLogFiles() {
            gotoLogfileListActivity();
        }

        @Override
        public void onUserConfirmedDisconnectedMessageBox() {
            // Closes the screen with the disconnect reason once the user has acknowledged the
            // disconnected message.
            finishDelayedWithReasonDisconnect();
        }


        @Override
        public void onUserCancelsReconnectTries() {
            // The flag is set before the disconnect request, so the BLE_DEVICE_DISCONNECTED that
            // follows closes the screen without another message box.
            userDisconnectRequestWhileReconnecting = true;
            requestDisconnect();
        }

        @Override
        public void onGotoSonaDistanceView() {
            gotoSonaLoggerActivity(maxBucketHeight);
        }

        @Override
        public void onGotoDataLogger() {
            gotoDataLoggerActivity();
        }
    };

    private void gotoLogfileListActivity() {
        Intent intent = new Intent(this, LogFilesListActivity.class);
        startActivityForResult(intent, ActivityRequestCodes.LOG_FILES_LIST_ACTIVITY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        Log.e(TAG, "onActivityResult");
        // Any return from a child screen, with or without data, makes the next start of logging
        // skip the shortcut, so the user is not sent straight back into a screen they just left.
        ignoreShortcutPreference = true;

        if (data != null) {
            if (requestCode == ActivityRequestCodes.ONLINE_LOGGING_ACTIVITY) {
                if (data.hasExtra(MessageKey.ONLINE_RECORDING_IS_RUNNING.toString())) {
                    isOnlineRecordingRunning = data.getBooleanExtra(MessageKey.ONLINE_RECORDING_IS_RUNNING.toString(), false);
                }
            }
            if (requestCode == ActivityRequestCodes.SONA_LOGGING_ACTIVITY) {
                if (data.hasExtra(MessageKey.SONA_LOGGER_BUCKET_HEIGHT.toString())) {
                    // If the extra is missing, the current value is used as the default and stays
                    // unchanged.
                    maxBucketHeight = data.getIntExtra(MessageKey.SONA_LOGGER_BUCKET_HEIGHT.toString(), maxBucketHeight);
                    Log.e(TAG, "gotMaxBucketHeight from SonaLoggerActivity:" + maxBucketHeight);
                }
            }

            if (requestCode == ActivityRequestCodes.LOG_FILES_LIST_ACTIVITY || requestCode == ActivityRequestCodes.ONLINE_LOGGING_ACTIVITY
                    || requestCode == ActivityRequestCodes.DATA_LOGGER_ACTIVITY || requestCode == ActivityRequestCodes.SONA_LOGGING_ACTIVITY) {

                String reasonFinish = data.getStringExtra(BlueDANBLEApplication.FINISH_REASON_FOR_ACTIVITY);

                // A child that closed after a failed reconnect closes this screen too, so the user
                // returns to the screen before it; no result is set on this finish.
                if (reasonFinish != null && reasonFinish.equals(BlueDANBLEApplication.FINISH_REASON_DISCONNECTED_WITH_FAILED_RECONNECT)) {
                    finish(); //Stoppe den workscreen
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
