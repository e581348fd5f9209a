/*
 * Drives one BLE data logger from a screen by sending request bundles to a background service and
 * reacting to the typed reply bundles that parseRecvMessage receives. Each reply triggers the next
 * request, so reading the logger's state runs as a chain (stop online logging, state, special
 * state, Messreihen name, battery, calibration when the logger type needs it, limits). Starting
 * the logger runs as a second chain (limits, Messreihen name, Betriebsmodus, start command). The
 * model holds the working device and all read or edited values and is kept across recreation. The
 * fields mode and isSendingStatusInformationRequestAllowed pick which branches run, and the view
 * shows progress and alert dialogs as each step arrives.
 */
package app.cytelin.com.bluedanble;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import app.cytelin.com.bluedanble.Utilities.TimeUtils;
import app.cytelin.com.bluedanble.datatypes.DeviceExtras;
import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;
import app.cytelin.com.bluedanble.datatypes.LimitsHolder;
import app.cytelin.com.bluedanble.datatypes.SpecialStatusInformation;
import app.cytelin.com.bluedanble.datatypes.StatusInformation;
import app.cytelin.com.bluedanble.models.DataLoggerControllerModel;
import app.cytelin.com.bluedanble.remote_service.MessageGenerator;
import app.cytelin.com.bluedanble.remote_service.MessageKey;
import app.cytelin.com.bluedanble.remote_service.MessageType;
import app.cytelin.com.bluedanble.views.DataLoggerControllerView;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * Online logging is stopped once registration with the service succeeds and is requested again in
 * onPause, so it stays off while this screen is in front.
 */
public class DataLoggerControllerActivity extends BaseServiceCommunicatorActivity {
    private static final String TAG = "DataLoggerControllerActivity";

    /**
     * Key under which onSaveInstanceState stores the parcelable model; onCreate checks for it to
     * choose between restoring and starting fresh.
     */
    private static final String SAVE_BUNDLE_KEY_MODEL = "SaveBundleKeyModel";

    private DataLoggerControllerView view;

    private DataLoggerControllerModel model;
    /**
     * In USER mode the replies to set limits, change name and change Betriebsmodus each move the
     * start chain to its next step. In DEVELOPER mode the same replies end there with a delayed
     * state query or a success alert.
     */
    private Mode mode;

    /**
     * Holds the confirmation dialog most recently built; each confirmation replaces it.
     */
    private AlertDialog dialog;

    /**
     * When false, sendRequestForStateInformation sends nothing and only redraws the view from the
     * model. It starts true on a fresh screen and false after a restore, and becomes true again
     * when a logger start or a readout finishes.
     */
    private boolean isSendingStatusInformationRequestAllowed;

    private enum Mode {
        USER,
        DEVELOPER
    }

    /**
     * Simple edits from the view only update the model, while start and readout go through a
     * confirmation dialog before any request is sent.
     */
    private DataLoggerControllerView.ViewListener viewListener = new DataLoggerControllerView.ViewListener() {
        @Override
        public void onSettings() {
            Intent launchSettingsActivity = new Intent(DataLoggerControllerActivity.this, SettingsActivity.class);
            startActivity(launchSettingsActivity);
        }

        @Override
        public void onLoggerAuslesen() {
            showDialogReallyStopAndReadLogger();
        }

        @Override
        public void onGrenzwertNutzenChanged(boolean isChecked) {
            model.setGrenzwertNutzen(isChecked);
        }

        @Override
        public void onStartLogger(ArrayList<String> limitsStrings, final String messreihenName) {
            showDialogReallyStartLogger(limitsStrings, messreihenName);
        }

        @Override
        public void onChangeMessPeriode(int wertInText, int index, int correctValueInSeconds) {
            model.setMessPeriode(wertInText, index, correctValueInSeconds);
        }

        @Override
        public void onChannelCheckBoxSet(int which, boolean isChecked) {
            model.setLoggingChannel(which, isChecked);
        }

        @Override
        public void onUsingDelayedStartTimeChanged(boolean isChecked) {
            model.setUsingDelayedStart(isChecked);
        }

        @Override
        public void onChangedStartTimeSettings(DateTime newDateTimeFromPicker) {
            model.updateChangedStartTime(newDateTimeFromPicker);
        }

        @Override
        public void onShowLoggings() {
            gotoLogfileListActivity();

        }

        @Override
        public void onUserCancelsReconnectTries() {
            // The flag is set before the disconnect request, so the BLE_DEVICE_DISCONNECTED reply
            // closes the screen directly instead of showing the disconnected message box.
            model.setUserRequestedDisconnectWhileReconnecting(true);
            requestDisconnect();
        }

        @Override
        public void onUserConfirmedDisconnect() {
            finish();
        }

        @Override
        public void onUserChangedLimits(ArrayList<String> limits) {
            // These edited limits stay in the model until the logger reports that it started,
            // where they are reset to null.
            model.setUserChangedLimits(limits);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored model already holds the values read earlier, so the device query is skipped
        // for this instance.
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVE_BUNDLE_KEY_MODEL)) {
            model = savedInstanceState.getParcelable(SAVE_BUNDLE_KEY_MODEL);
            isSendingStatusInformationRequestAllowed = false;  // StatusInformation Request nicht starten, da sie ja schon gesendet wurden
        } else {
            model = new DataLoggerControllerModel();
            isSendingStatusInformationRequestAllowed = true; // beim ersten mal normal starten
        }


        view = (DataLoggerControllerView) View.inflate(this, R.layout.activity_data_logger_controller, null);

        // The listener and model are handed to the view before it is shown, so view callbacks can
        // reach the model from the first input.
        view.setViewListener(viewListener);
        view.setModel(model);

        setContentView(view);

        // Mode is not saved with the model, so every created instance starts in USER mode,
        // restored or not.
        mode = Mode.USER;


        Intent passedIntent = getIntent();
        // When a device extra is missing, the screen cannot send anything, because every request
        // is addressed by the working device's MAC address. So it reports the error and closes;
        // without any extras it just closes.
        if (passedIntent.getExtras() != null) {
            // The device comes from the launching Intent's extras under
            // EXTRAS_INFO_CONNECTED_BLE_DEVICE and is stored in the model, which builds every
            // request's MAC address from it.
            GUIBLEDevice connectedDevice = passedIntent.getExtras().getParcelable(BlueDANBLEApplication.EXTRAS_INFO_CONNECTED_BLE_DEVICE);
            if (connectedDevice != null) {
                Log.e(TAG, "WorkingDevice = " + connectedDevice.getName() + " " + connectedDevice.getSerialNumber());
                model.setWorkingDevice(connectedDevice);
            } else {
                Log.w(TAG, "WorkingDevice is empty");
                Toast toast = Toast.makeText(this, R.string.internal_error_no_device_received, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                finish();
            }

        } else {
            finish();
        }

    }


    /**
     * Unlike the device requests below, the disconnect request carries no MAC address.
     */
    private void requestDisconnect() {
        Bundle request = MessageGenerator.createDisconnectRequestMessage();
        sendMessageToService(request);
    }

    /**
     * Asks before a full readout. On OK the progress bar gets one step per expected packet,
     * nextFreeEEPROMAddress / 8; for example, an address of 800 gives 100 steps, and
     * AF_COUNT_CHANGED replies move the bar forward.
     */
    private void showDialogReallyStopAndReadLogger() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Set the dialog title
        builder.setTitle(R.string.data_logger_controller_question_stop_logger_really);

        // The warning that the logger will be stopped appears only when the model reports it
        // running.
        if (model.isLoggerRunning()) {
            builder.setMessage(R.string.data_logger_controller_question_logger_will_be_stopped);
        } else {
            builder.setMessage("");
        }

        // Add the buttons
        builder.setPositiveButton(R.string.default_OK, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                view.showProgressDialog(R.string.data_logger_activity_progressbar_title_readout_logger_complete
                        , R.string.data_logger_activity_progressbar_text_readout_logger_complete, model.getNextFreeEEPROMAddress() / 8);
                // This sets the readout flag before sending, so later reconnect and reply handling
                // know a readout is pending.
                sendRequestLoggerAuslesen();

            }
        });
        builder.setNegativeButton(R.string.default_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        // Create the AlertDialog

        dialog = builder.create();
        dialog.show();
        view.applyTextSizes(dialog);


    }

    /**
     * Asks before starting the logger. OK switches to USER mode so the set-limits reply continues
     * the start chain, then shows a four-step bar and writes the limits first.
     */
    private void showDialogReallyStartLogger(ArrayList<String> limitsStrings, final String messreihenName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Set the dialog title
        builder.setTitle(R.string.data_logger_controller_question_start_logger_really);
        builder.setMessage(R.string.data_logger_controller_question_memory_of_logger_will_be_erased);
        // Add the buttons
        builder.setPositiveButton(R.string.default_OK, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                mode = Mode.USER;
                // The name is kept in the model because it is sent only later, when
                // REQUEST_SET_LIMITS_COMPLETE arrives.
                model.setCurrentMessreihenName(messreihenName);
                view.showProgressDialog(R.string.data_logger_activity_progressbar_title_start_datalogger_single_button
                        , R.string.data_logger_activity_progressbar_text_start_datalogger_write_limits, 4);
                sendRequestChangeLimits(limitsStrings);

            }
        });
        builder.setNegativeButton(R.string.default_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        // Create the AlertDialog

        dialog = builder.create();
        dialog.show();
        view.applyTextSizes(dialog);


    }

    /**
     * The list screen's result comes back in onActivityResult under the request code
     * LOG_FILES_LIST_ACTIVITY.
     */
    private void gotoLogfileListActivity() {

        Intent launchLogfileListActivity = new Intent(this, LogFilesListActivity.class);
        startActivityForResult(launchLogfileListActivity, ActivityRequestCodes.LOG_FILES_LIST_ACTIVITY);

    }

    /**
     * Bundles without a MESSAGE_TYPE key are ignored, and unlisted types do nothing. Success
     * replies send the next request of the running chain. Most denial replies close the progress
     * dialog and show an alert, which ends that chain.
     */
    @Override
    public void parseRecvMessage(Bundle messageBundle) {
        if (messageBundle.containsKey(MessageKey.MESSAGE_TYPE.toString()))
        {
            MessageType messageType = MessageType.fromInt(messageBundle.getInt(MessageKey.MESSAGE_TYPE.toString()));
            Log.v(TAG, "got MessageType:" + messageType.getID() + " " + messageType.toString());
            switch (messageType) {
                // Once registration with the service succeeds, online logging is stopped first;
                // the acceptance of that stop then opens the state query chain.
                case REGISTRATION_SUCCESS:
                    sendStopOnlineLoggingRequest();
                    break;

                case BLE_ONLINE_LOGGING_STOP_REQUEST_ACCEPTED:
                    sendRequestForStateInformation();
                    break;

                // A denied state request only closes the progress dialog, without an alert.
                case STATE_INFORMATION_REQUEST_DENIED:
                    view.cancelProgressDialog();
                    break;

                // This is step 1 of the state chain: the status is stored, then the special state
                // is requested.
                case STATE_INFORMATION_DATA:
                    model.updateStatusInformation((StatusInformation) messageBundle.getParcelable(MessageKey.BLE_STATUS_INFORMATION.toString()));
                    sendRequestSpecialStateInfo();
                    break;

                case SPECIAL_STATE_INFORMATION_DATA:
                    model.updateSpecialInfo((SpecialStatusInformation) messageBundle.getParcelable(MessageKey.BLE_SPECIAL_STATUS_INFORMATION.toString()));
                    // A Handler built without a Looper posts to the current thread, so the name
                    // request is sent after this reply has been fully handled.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            sendRequestMessreihenName();
                        }
                    });
                    break;

                // A denied name request does not stop the chain: the view shows the name already
                // in the model and the battery request follows.
                case CLIENT_REQUEST_MESSREIHEN_NAME_DENIED:
                    view.updateMessreihenNameView();
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            sendRequestBatteryState();
                        }
                    });
                    break;

                case LOGGER_MESSREIHEN_NAME:
                    model.setCurrentMessreihenName(messageBundle.getString(MessageKey.MESSREIHEN_NAME.toString()));
                    view.updateMessreihenNameView();
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            sendRequestBatteryState();
                        }
                    });
                    break;

                // This ends the start chain: the bar goes to 4 of 4, the button text changes, and
                // the edited limits are cleared. The gate is opened so the state query runs again
                // and reads the logger after the start.
                case DATA_LOGGER_STARTED:
                    Log.v(TAG, "logger started");
                    isSendingStatusInformationRequestAllowed = true; // Nachdem der Logger auf Run umgestellt wurde, darf jetzt gefragt werden ob der Logger läuft
                    view.updateProgressDialog(4, getString(R.string.data_logger_activity_progressbar_text_start_datalogger_start_logger_command_done));
                    view.setStartButtonTextTo(R.string.data_logger_activity_restart_button_text);

                    model.setUserChangedLimits(null);
                    sendRequestForStateInformation();
                    break;

                case REQUEST_CHANGE_BETRIEBSMODUS_DENIED:
                    view.cancelProgressDialog();
                    view.showDefaultAlertDialog(R.string.data_logger_activity_alter_title_change_betriebsmodus_failed
                            , R.string.data_logger_alert_title_change_text_betriebsmodus_failed);
                    break;


                // In USER mode this is step 3 of the start chain, with the start command sent 1 s
                // later. In DEVELOPER mode the state is queried after 2 s and the progress dialog
                // is closed at that moment.
                case CHANGED_BETRIEBSMODUS:
                    if(mode==Mode.DEVELOPER) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendRequestForStateInformation();
                                view.cancelProgressDialog();
                            }
                        }, 2000);
                    }
                    else {
                        view.updateProgressDialog(3, getString(R.string.data_logger_activity_progressbar_text_start_datalogger_start_logger_command));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendRequestStartDataLogger();
                            }
                        }, 1000);
                    }

                    break;

                // The readout flag is set again here and the start button text is reset to the
                // plain start label.
                case REQUEST_READOUT_LOGGER_COMPLETE_ACCEPTED:
                    model.setReadoutInProgress(true);
                    view.setStartButtonTextTo(R.string.data_logger_controller_start_messung);
                    break;

                // The failure alert is posted, so it is built after this reply returns; the
                // readout flag is cleared at that point too.
                case REQUEST_READOUT_LOGGER_COMPLETE_DENIED:
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            model.setReadoutInProgress(false);
                            view.cancelProgressDialog();
                            view.showDefaultAlertDialog(R.string.data_logger_activity_alter_title_readout_logger_failed
                                    , R.string.data_logger_alert_title_text_readout_logger_failed);
                        }
                    });
                    break;

                // A readout that finds no values still reopens the gate and queries the state
                // again, after telling the user the logger held no data.
                case DATA_LOGGER_REDOUT_COMPLETE_WITH_NO_VALUES:
                    view.cancelProgressDialog();
                    model.setReadoutInProgress(false);
                    view.showDefaultAlertDialog(R.string.data_logger_activity_alter_title_readout_logger_success
                            , R.string.data_logger_alert_title_text_readout_logger_factory_state_no_data);
                    isSendingStatusInformationRequestAllowed = true;
                    sendRequestForStateInformation();
                    break;

                // The count is copied into a final local so the posted runnable can read it later.
                // A count above 0 picks the plain success text, and 0 or less picks the no-data
                // text. The state query below starts right away, before the posted alert is shown.
                case REQUEST_READOUT_LOGGER_COMPLETED:
                    view.cancelProgressDialog();
                    isSendingStatusInformationRequestAllowed = true;
                    model.setReadoutInProgress(false);
                    final int countOfData = messageBundle.getInt(MessageKey.MAX_COUNT_OF_VALUES.toString());
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {

                            if (countOfData > 0) {
                                view.showDefaultAlertDialog(R.string.data_logger_activity_alter_title_readout_logger_success
                                        , R.string.data_logger_alert_title_text_readout_logger_success);
                            } else {
                                view.showDefaultAlertDialog(R.string.data_logger_activity_alter_title_readout_logger_success
                                        , R.string.data_logger_alert_title_text_readout_logger_success_with_no_data);
                            }
                        }
                    });
                    sendRequestForStateInformation();
                    break;

                // The second number is the larger of the received count and nextFreeEEPROMAddress
                // / 8, so it never falls below the count. With address 800 and 120 packets
                // received it shows 120 and 120, not 120 and 100.
                case AF_COUNT_CHANGED:
                    int aktuellerZaehlerstand = messageBundle.getInt(MessageKey.AF_COUNT.toString());
                    view.updateProgressDialog(aktuellerZaehlerstand
                            , String.format(getString(R.string.data_logger_receive_packages), aktuellerZaehlerstand, Math.max(aktuellerZaehlerstand, model.getNextFreeEEPROMAddress() / 8)));
                    break;

                // After the last packet the bar is set to the final count and the text switches to
                // parsing.
                case LAST_AF_PACKET_RECEIVED:
                    view.updateProgressDialog(messageBundle.getInt(MessageKey.AF_COUNT.toString())
                            , getString(R.string.data_logger_parse_received_packages));
                    break;

                // The -1 default catches a missing key, and any negative value leaves the model's
                // battery value unchanged. Step 4 then depends on the logger type: calibration
                // data first, whose reply goes on to request the limits, or the limits directly.
                case BATTERY_STATE_INFO:
                    if (messageBundle.getInt(MessageKey.BATTERY_STATE.toString(), -1) >= 0) {
                        model.updateBatteryInfo(messageBundle.getInt(MessageKey.BATTERY_STATE.toString()));
                    }
                    if (model.getWorkingDevice().getLoggerType().needsCalibrationData())
                        sendRequestForCalibrationData();
                    else
                        sendRequestForLimits();
                    break;

                case REQUEST_FOR_BATTERY_STATE_DENIED:
                    view.cancelProgressDialog();
                    view.showDefaultAlertDialog(R.string.data_logger_activity_alert_title_battery_status_failed
                            , R.string.data_logger_activity_alert_text_battery_status_failed);
                    break;

                // In USER mode this is step 2 of the start chain, writing the Betriebsmodus 1 s
                // later. In DEVELOPER mode the progress dialog closes and a success alert is
                // posted.
                case REQUEST_CHANGE_MESSREIHEN_NAME_COMPLETED:
                    if(mode==Mode.DEVELOPER) {
                        view.cancelProgressDialog();
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                view.showDefaultAlertDialog(R.string.data_logger_activity_alert_title_changed_messreihenname_success
                                        , R.string.data_logger_alert_title_text_changed_messreihenname_success);
                            }
                        });
                    }
                    else {
                        view.updateProgressDialog(2, getString(R.string.data_logger_activity_progressbar_text_start_datalogger_write_betriebsmodus));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendRequestChangeBetriebsmodus();
                            }
                        }, 1000);
                    }

                    break;

                case REQUEST_CHANGE_OF_MESSREIHEN_NAME_DENIED:
                    view.cancelProgressDialog();
                    view.showDefaultAlertDialog(R.string.data_logger_activity_alert_title_change_messreihenname_failed
                            , R.string.data_logger_activity_alert_text_change_messreihenname_failed);
                    break;

                case REQUEST_GET_LIMITS_DENIED:
                    view.cancelProgressDialog();
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            view.showDefaultAlertDialog(R.string.data_logger_activity_alert_title_get_limits_failed
                                    , R.string.data_logger_alert_text_get_limits_failed);
                        }
                    });
                    break;

                // This is step 5 of 5 and ends the state chain. Limits are stored only when the
                // key is present, and the bar stays at 5 for 200 ms before it closes.
                case REQUEST_GET_LIMITS_COMPLETE:
                    view.updateProgressDialog(5, getString(R.string.data_logger_progressbar_text_for_state_done));
                    if (messageBundle.containsKey(MessageKey.LIMITS.toString()))
                        model.updateLimits((LimitsHolder) messageBundle.getParcelable(MessageKey.LIMITS.toString()));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.cancelProgressDialog();
                        }
                    }, 200);
                    break;

                case REQUEST_SET_LIMITS_DENIED:
                    view.cancelProgressDialog();
                    view.showDefaultAlertDialog(R.string.data_logger_activity_alert_title_set_limits_failed
                            , R.string.data_logger_activity_alert_text_set_limits_failed);
                    break;

                // In USER mode this is step 1 of the start chain, sending the Messreihen name
                // stored at confirmation 1 s later. In DEVELOPER mode only a state query follows,
                // after 2 s.
                case REQUEST_SET_LIMITS_COMPLETE:
                    if(mode==Mode.DEVELOPER) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendRequestForStateInformation();
                            }
                        }, 2000);
                    }
                    else {
                        view.updateProgressDialog(1, getString(R.string.data_logger_activity_progressbar_text_start_datalogger_write_messreihen_name));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendRequestChangeMessreihenName(model.getCurrentMessreihenName());
                            }
                        }, 1000);

                    }
                    break;

                case CLIENT_REQUEST_FOR_CALIBRATION_DATA_DENIED:
                    view.cancelProgressDialog();
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            view.showDefaultAlertDialog(R.string.data_logger_activity_alert_title_get_calibration_failed
                                    , R.string.data_logger_alert_text_get_calibration_failed);
                        }
                    });
                    break;

                // The delayed close is posted first but runs 200 ms later. By then
                // sendRequestForLimits has already set the bar back to step 4, and the limits
                // reply finishes at 5.
                case CLIENT_REQUEST_READ_CALIBRATION_DATA_DONE:
                    view.updateProgressDialog(5, getString(R.string.data_logger_progressbar_text_for_read_calibration_done));
                    if (messageBundle.containsKey(MessageKey.CALIBRATION.toString()))
                        model.updateCalibrationData((DeviceExtras) messageBundle.getParcelable(MessageKey.CALIBRATION.toString()));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.cancelProgressDialog();
                        }
                    }, 200);
                    sendRequestForLimits();
                    break;

                // This shows an alert but leaves any progress dialog open.
                case UNANSWERED_REQUEST_MESSAGE_INFO:
                    view.showDefaultAlertDialog(R.string.data_logger_activity_alert_title_problem_unanswered_ble_message
                            , R.string.data_logger_activity_alert_text_unannswered_ble_message);
                    break;

                // Retry counts come from the service. A count of 1 or less marks a new reconnect
                // cycle, so a cancel from an earlier cycle is cleared. Open dialogs are closed
                // before the reconnect box is shown.
                case BLE_DEVICE_DISCONNECTED_INFO_RECONNECT:
                    final int aktuellerVersuch = messageBundle.getInt(MessageKey.RECONNECT_RETRY_COUNT.toString());
                    final int maximaleVersuche = messageBundle.getInt(MessageKey.RECONNECT_MAX_RETRY_COUNT.toString());
                    if(aktuellerVersuch <=1) {
                        model.setUserRequestedDisconnectWhileReconnecting(false); // wenn es der erste Versuch war zurücksetzen
                    }
                    view.cancelAlertDialog();
                    view.cancelProgressDialog();
                    view.showReconnectMessageBox(aktuellerVersuch, maximaleVersuche);
                    break;

                // The flag is cleared because the link came back on its own, so a cancel pressed
                // during the retries no longer applies.
                case BLE_RECONNECT_SUCCESS:
                    Log.v(TAG, "Got BLE_RECONNECT_SUCCESS");
                    view.cancelAlertDialog();
                    view.cancelProgressDialog();
                    model.setUserRequestedDisconnectWhileReconnecting(false); // Wenn der User ein Reconnect Dialog angezeigt bekommen hat, und es sich zwischendurch klärt

                    // A link loss during a readout leaves the readout incomplete, so the user gets
                    // a failure alert instead of the success toast; that readout is then over.
                    if(!model.isReadoutInProgress()) {
                        Toast toast = Toast.makeText(this, R.string.data_logger_activity_reconnect_successful_info, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                    else {
                        view.showDefaultAlertDialog(R.string.data_logger_activity_alert_title_readout_logger_failed_disconnect
                            , R.string.data_logger_activity_alert_message_readout_logger_failed_disconnect);
                        model.setReadoutInProgress(false);
                    }

                    // After any reconnect the state is read again, subject to the gate.
                    sendRequestForStateInformation();
                    break;

                // The result is set before the branch, so both the message box path and the direct
                // finish report the failed reconnect to the caller.
                case BLE_DEVICE_DISCONNECTED:

                    view.cancelProgressDialog();

                    setDisconnectedActivityResult();

                    if(!model.hasUserDisconnectRequestedWhileReconnecting())
                        view.showDisconnectedMessageBox();
                    else
                        finish();
                    break;

                default:
                    break;
            }
        }
    }


    /**
     * This is step 4 of the state chain for logger types that need calibration data; its reply
     * requests the limits.
     */
    private void sendRequestForCalibrationData() {

        view.updateProgressDialog(4, getString(R.string.data_logger_progress_bar_wait_for_calibration));

        Bundle request = MessageGenerator.createCalibrationRequest(model.getWorkingDevice().getMacAddress());

        // und weiterhin auf diesem Thread senden
        sendMessageToService(request);
    }

    /**
     * This is step 2 of the state chain; both the name reply and its denial lead on to the battery
     * request.
     */
    private void sendRequestMessreihenName() {

        view.updateProgressDialog(2, getString(R.string.data_logger_progressbar_text_wait_for_messreihe));

        Bundle request = MessageGenerator.createMessreihenNameRequest(model.getWorkingDevice().getMacAddress());

        // und weiterhin auf diesem Thread senden
        sendMessageToService(request);
    }

    /**
     * The launching Intent is reused as the result data, with the finish reason added, and
     * returned with RESULT_OK.
     */
    private void setDisconnectedActivityResult() {
        Intent result = getIntent();
        result.putExtra(BlueDANBLEApplication.FINISH_REASON_FOR_ACTIVITY, BlueDANBLEApplication.FINISH_REASON_DISCONNECTED_WITH_FAILED_RECONNECT);
        setResult(Activity.RESULT_OK, result);
    }

    private void sendStopOnlineLoggingRequest() {
        Bundle request = MessageGenerator.createStopOnlineLoggingRequest();
        sendMessageToService(request);
    }

    /**
     * Bus registration here is paired with unregistering in onStop. The device details are redrawn
     * from the model on every start.
     */
    @Override
    public void onStart() {
        super.onStart();

        view.registerBusEvents();
        view.updateWorkingDeviceInfos(model.getWorkingDevice());

    }


    /**
     * The whole model is saved; on restore, onCreate also closes the state query gate.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save UI state changes to the savedInstanceState.

        savedInstanceState.putParcelable(SAVE_BUNDLE_KEY_MODEL, model);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause asks for online logging again; registration success on the next connection
        // stops it.
        sendRequestToStartOnlineLogging();


    }

    /**
     * Both dialogs are closed and bus events unregistered, matching the registration in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(view!=null) {
            view.cancelAlertDialog();
            view.cancelProgressDialog();
        }

        if(view!=null)
            view.unRegisterFromBusEvents();
    }

    /**
     * This shows a five-step bar and sends the state request 1 s later; the replies of the chain
     * move the bar to 5. The MAC address is read when the delayed runnable runs.
     */
    private void sendRequestForStateInformation() {
        if (isSendingStatusInformationRequestAllowed) {
            view.showProgressDialog(R.string.data_logger_progressbar_title_wait_for_state_infos
                    , R.string.data_logger_progressbar_text_wait_for_state_infos, 5);

            new Handler().postDelayed(new Runnable() {
                public void run() {

                    Bundle request = MessageGenerator.createRequestStateInformation(model.getWorkingDevice().getMacAddress());

                    sendMessageToService(request);
                }

            }, 1000);

        } else {
            // With the gate closed, nothing reaches the device and the view is redrawn from the
            // values the model already holds.
            Log.e(TAG, "Model hat folgende Daten:" + model.toString());
            view.updateAllStatusInfos();
        }

    }

    /**
     * This is step 1 of the state chain, sent right away from the state reply handler.
     */
    private void sendRequestSpecialStateInfo() {

        view.updateProgressDialog(1, getString(R.string.data_logger_progressbar_text_wait_for_special_state_infos));

        Bundle specialStateRequest = MessageGenerator.createRequestSpecialStateInformation(model.getWorkingDevice().getMacAddress());

        // und weiterhin auf diesem Thread senden
        sendMessageToService(specialStateRequest);
    }

    /**
     * This is step 3 of the state chain; the battery reply decides between calibration data and
     * limits.
     */
    private void sendRequestBatteryState() {

        view.updateProgressDialog(3, getString(R.string.data_logger_progressbar_text_wait_for_battery_state));

        Bundle request = MessageGenerator.createRequestBatteryState(model.getWorkingDevice().getMacAddress());
        sendMessageToService(request);
    }


    /**
     * This is step 4 of the state chain, or its continuation after calibration data; the reply
     * brings the bar to 5.
     */
    private void sendRequestForLimits() {
        view.updateProgressDialog(4, getString(R.string.data_logger_progressbar_text_wait_for_limits_state));
        Bundle request = MessageGenerator.createRequestLimits(model.getWorkingDevice().getMacAddress());
        sendMessageToService(request);
    }


    /**
     * The start time is taken once and stored in the model. When delayed start is on, the delay in
     * seconds is computed against that same instant; otherwise 0 is sent, together with the
     * model's Abtastrate.
     */
    private void sendRequestStartDataLogger() {

        DateTime startTime = DateTime.now();
        model.setStartDate(startTime);
        Log.e(TAG, "Send LoggerRequest: StartZeit:" + TimeUtils.convertToGermanFormat(startTime.getMillis())
                + " VStartzeit:" + model.getDelayedStartTime() + " Verzögerungszeit in Sec: " + model.calcVerzoegerungszeitInSeconds(startTime));

        Bundle request = MessageGenerator.createRequestStartLogger(startTime
                , (model.isUsingDelayedStart() ? model.calcVerzoegerungszeitInSeconds(startTime) : 0)
                , model.getAbtastrate()
                , model.getWorkingDevice().getMacAddress());
        sendMessageToService(request);
    }

    private void sendRequestLoggerAuslesen() {

        Bundle auslesenMessage = MessageGenerator.createRequestReadoutAll(model.getWorkingDevice().getMacAddress());

        // The flag is set before sending, so a reconnect reported while the request is pending is
        // treated as a failed readout.
        model.setReadoutInProgress(true);
        sendMessageToService(auslesenMessage);

    }


    /**
     * The Betriebsmodus is built from the model's two channel flags and its Grenzwert flag as they
     * stand when step 2 runs.
     */
    private void sendRequestChangeBetriebsmodus() {

        Bundle request = MessageGenerator.createRequestChangeBetriebsmodus(
                model.getWorkingDevice().getMacAddress()
                , model.isChannel1On()
                , model.isChannel2On()
                , model.isGrenzwertNutzenOn());

        sendMessageToService(request);
    }


    private void sendRequestChangeMessreihenName(String messreihenName) {

        Bundle request = MessageGenerator.createRequestChangeMessreihenName(model.getWorkingDevice().getMacAddress(), messreihenName);
        sendMessageToService(request);
    }


    /**
     * The limit strings from the view are sent unchanged; the model's copy of edited limits is not
     * used here.
     */
    private void sendRequestChangeLimits(ArrayList<String> limitsStrings) {
        Bundle request = MessageGenerator.createRequestChangeLimits(model.getWorkingDevice().getMacAddress(), limitsStrings);
        sendMessageToService(request);
    }

    private void sendRequestToStartOnlineLogging() {

        // This is skipped when the model has no device or no MAC address, since the request must
        // be addressed to a device.
        if (model != null && model.getWorkingDevice() != null) {
            String mac = model.getWorkingDevice().getMacAddress();
            if (mac != null) {
                Bundle onlineRequest = MessageGenerator.createStartOnlineLoggingRequestMessageBundle(mac);
                sendMessageToService(onlineRequest);
            }
        }
    }

    /**
     * Only a result from the log file list carrying the failed-reconnect reason is acted on: the
     * reason is copied into this screen's result and the screen closes. Null data, other request
     * codes or other reasons only reach the base call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(data!=null) {
            if (requestCode == ActivityRequestCodes.LOG_FILES_LIST_ACTIVITY) {
                String finishReason = data.getStringExtra(BlueDANBLEApplication.FINISH_REASON_FOR_ACTIVITY);
                if(finishReason!=null)
                    if (finishReason.equals(BlueDANBLEApplication.FINISH_REASON_DISCONNECTED_WITH_FAILED_RECONNECT)) {
                    Intent result = getIntent();
                    result.putExtra(BlueDANBLEApplication.FINISH_REASON_FOR_ACTIVITY, BlueDANBLEApplication.FINISH_REASON_DISCONNECTED_WITH_FAILED_RECONNECT);
                    setResult(Activity.RESULT_OK, result);
                    finish();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);


   }
}
