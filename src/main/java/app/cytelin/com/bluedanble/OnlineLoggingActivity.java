/*
 * Drives an online recording screen. Button presses and service replies become LoggingStates
 * transitions, each posted as a single pending Runnable on a Handler. That Runnable checks the
 * state it came from before it sends start or stop requests to the service or changes
 * currentState. Bundles from the service arrive in parseRecvMessage, which feeds live and recent
 * values into the view and triggers transitions when a request is accepted or denied. onCreate
 * must run first: it builds the model and view, takes the working device and the running flag from
 * the intent, and finishes the screen when no device is known. Leaving the screen puts the
 * recording flag or a finish reason into the result intent.
 */
package app.cytelin.com.bluedanble;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;
import app.cytelin.com.bluedanble.datatypes.ParsedOnlineValue;
import app.cytelin.com.bluedanble.datatypes.TimedOnlineValue;
import app.cytelin.com.bluedanble.models.OnlineLoggingModel;
import app.cytelin.com.bluedanble.remote_service.MessageGenerator;
import app.cytelin.com.bluedanble.remote_service.MessageKey;
import app.cytelin.com.bluedanble.remote_service.MessageType;
import app.cytelin.com.bluedanble.views.OnlineLoggingView;

import java.util.ArrayList;
import java.util.Iterator;

import org.joda.time.DateTime;

/**
 * This Activity is responsible to handle click actions in an online logger session.
 * This activity communicates with the service by extending {@link BaseServiceCommunicatorActivity}.
 * If click actions occur, this activity posts the appropriate actions
 * with the help of the Android handler to achieve a transition from an actual state
 * to a next state of a finite state machine. Each transition checks its preconditions
 * (the state it comes from) before it acts.
 * Depending on the receive results or current states, the finite state machine
 * does switch to the appropriate next state.
 *
 * </p> <p> Additionally this activity oversees requesting, receiving and
 * displaying of values on the display.
 */
public class OnlineLoggingActivity extends BaseServiceCommunicatorActivity {
    /** TAG used for traces */
    private static final String TAG = OnlineLoggingActivity.class.getSimpleName();

    /** is true if user pressed back button */
    private boolean onBackPressed = false;

    /** key to save the actual LoggingState i.e. currentState */
    private static final String SAVE_LOGGING_STATE = "SaveLoggingState";

    /** FINISH_REASON is used to tell other View that the finish reason was the REASON_DISCONNECT */
    public static final String FINISH_REASON = "FinishReason";

    /** REASON_DISCONNECT is used to tell other View that the finish reason was a disconnect */
    public static final String REASON_DISCONNECT = "Disconnect";

    /** model holds all model data of this activity */
    private OnlineLoggingModel model;

    /** view is the attached view of this activity */
    private OnlineLoggingView view;

    /** Handler for state transitions  */
    private Handler stateTransitionHandler;

    /** Runnable for state transitions  */
    private Runnable stateTransitionRunnable;

    /** The actual state of the device (view) */
    private LoggingStates currentState;

    /** The viewListener which are called from the views interaction */
    private OnlineLoggingView.ViewListener viewListener = new OnlineLoggingView.ViewListener() {
        // Chooses the target from currentState alone. NONE or STOPPED start a recording, and every
        // other state asks to stop. The transition runs later on the Handler, with the
        // currentState of this moment as its from-state.
        @Override
        public void onStartStopLogging() {
            // here toggle between states start_recording and stop_recording
            // depending on actual currentState
            LoggingStates toState;
            switch(currentState) {
                case NONE:
                case STOPPED:
                    toState = LoggingStates.START_RECORDING;
                    break;
                case RECORDING:
                case STOP_RECORDING:
                    toState = LoggingStates.STOP_RECORDING;
                    break;
                // Reached for START_RECORDING, LEAVE_ACTIVITY and
                // STOP_RECORDING_AND_TRANSITION_TO_DATALOGGER. A press while a start request is
                // pending therefore takes the STOP_RECORDING branch for START_RECORDING, which
                // goes on to LEAVE_ACTIVITY.
                default:
                    toState = LoggingStates.STOP_RECORDING;
                    break;
            }
            callStateTransition(currentState, toState);
        }

        @Override
        public void onShowLoggings() {
            // Both paths end in gotoLogfileListActivity, because the RECORDING helper only calls
            // it. Each sets currentState to NONE and sends no request to the service.
            if(currentState == LoggingStates.RECORDING) {
                stopRecordingAndLoggingAndGotoFileListActivity();
            } else {
                gotoLogfileListActivity();
            }
        }

        @Override
        public void onSettings() {
            Intent settingsIntent = new Intent(OnlineLoggingActivity.this, SettingsActivity.class);
            startActivity(settingsIntent);
        }

        // Finishing here returns whatever result was last set, such as the
        // FINISH_REASON_DISCONNECTED_WITH_FAILED_RECONNECT extra written when the device
        // disconnected.
        @Override
        public void onUserConfirmedDisconnect() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout root must be an OnlineLoggingView, or the cast throws. The listener is
        // attached before the view becomes the content, so every click reaches viewListener.
        view = (OnlineLoggingView) View.inflate(OnlineLoggingActivity.this, R.layout.activity_online_logging, null);
        view.setViewListener(viewListener);
        //READ DISPLAY SIZE TO CALCULATE CANVAS AND DRAW LOGGING LINE CORRECT
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        if (view != null) {
            view.setDisplayMetrics(displayMetrics);
            view.setRotation(getWindowManager().getDefaultDisplay().getRotation());
            view.setNaturalOrientation(getResources().getConfiguration().orientation);
        }

        setContentView(view);
        view.setupRealTimeDataTimeContinuousAxisAndLinearAxis();

        // Each creation starts with a fresh model and the NONE state. The intent extras and then
        // the saved state below may override currentState, and the saved state is applied last, so
        // it wins.
        model = new OnlineLoggingModel();
        currentState = LoggingStates.NONE;

        Intent intent = getIntent();
        // Without extras the working device is never set, and the screen closes at the end of
        // onCreate.
        if (intent.getExtras() != null) {
            // normal flow
            GUIBLEDevice workingDevice = intent.getExtras().getParcelable(BlueDANBLEApplication.EXTRAS_INFO_CONNECTED_BLE_DEVICE);
            if (workingDevice != null) {
                Log.e(TAG, "WorkingDevice = " + workingDevice.getName() + " " + workingDevice.getSerialNumber());
                model.setWorkingDevice(workingDevice);
            } else {
                Log.w(TAG, "WorkingDevice is empty");

                Toast toast = Toast.makeText(OnlineLoggingActivity.this, R.string.internal_error_no_device_received, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                // finish() does not return, so the code below still runs up to the check of the
                // working device at the end of onCreate.
                finish();
            }

            // The caller's running flag sets both the model and the starting state. True gives
            // RECORDING with a stop button, and false keeps NONE with a start button.
            model.setOnlineRecordingRunning(intent.getBooleanExtra(MessageKey.ONLINE_RECORDING_IS_RUNNING.toString(), false));
            if(intent.getBooleanExtra(MessageKey.ONLINE_RECORDING_IS_RUNNING.toString(), false)) {
                currentState = LoggingStates.RECORDING;
                view.showStopButton();
            } else {
                view.showStartButton();
            }
        }

        // restore the saved logging state, if there is one
        if((savedInstanceState!=null) && (savedInstanceState.getString(SAVE_LOGGING_STATE)) != null) {
            // valueOf throws IllegalArgumentException for a name that is not a LoggingStates
            // constant, but names written by onSaveInstanceState always match. RECORDING and
            // START_RECORDING show the stop button, and every other state shows the start button.
            currentState = LoggingStates.valueOf(savedInstanceState.getString(SAVE_LOGGING_STATE));
            if(currentState.equals(LoggingStates.RECORDING) ||
                    currentState.equals(LoggingStates.START_RECORDING)){
                view.showStopButton();
            } else {
                view.showStartButton();
            }
        }
        Log.e(TAG, "OnCreate: " + currentState);
        view.setDevInfoText("OnCreate::" + currentState.toString());
        // This covers both missing extras and a null device. Returning here keeps getAliasName
        // from being called on null and leaves this activity unregistered from the bus.
        if (this.model.getWorkingDevice() == null) {
            finish();
            return;
        }
        view.updateDeviceAliasView(this.model.getWorkingDevice().getAliasName());

        // Registers this activity with the application's event bus only after setup has succeeded.
        BlueDANBLEApplication.getBus().register(this);

    }

    private void showDialogDoYouWantToSaveYourRecording() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.online_logging_activity_save_recording);
        builder.setMessage(R.string.online_logging_activity_save_or_lose_data);
        builder.setPositiveButton(R.string.default_save_online_recording, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Save: stopRecording reads this flag when it builds the stop request. The
                // combined stop-and-switch transition then runs from the current state.
                model.setShallSaveRecordingOnStop(true);
                callStateTransition(currentState, LoggingStates.STOP_RECORDING_AND_TRANSITION_TO_DATALOGGER);
            }
        });

        builder.setNegativeButton(R.string.default_cancel, new DialogInterface.OnClickListener() {
            // Cancel leaves both the state and the model untouched.
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        builder.setNeutralButton(R.string.default_continue_without_save, new DialogInterface.OnClickListener() {
            // Continue without saving: if a recording runs, the stop request carries false for
            // saving, and then the DataLogger screen opens.
            public void onClick(DialogInterface dialog, int whichButton) {
                view.showStartButton();
                model.setShallSaveRecordingOnStop(false);
                switchToDataLoggerActivity();
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();

        // The message view and the buttons exist only after show() has built the dialog, which is
        // why these lookups come after it and are null-checked.
        TextView tv = (TextView) dialog.findViewById(android.R.id.message);
        if(tv!= null) {
            // getDimension returns pixels, and dividing by density gives a value that setTextSize
            // reads as sp. For example, 36 px at density 2.0 gives 18.
            tv.setTextSize(getResources().getDimension(R.dimen.global_text_size_medium) / getResources().getDisplayMetrics().density);
        }

        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if(positiveButton!= null) {
            positiveButton.setTextSize(getResources().getDimension(R.dimen.global_text_size_medium) / getResources().getDisplayMetrics().density);
        }

        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if(negativeButton!= null) {
            negativeButton.setTextSize(getResources().getDimension(R.dimen.global_text_size_medium) / getResources().getDisplayMetrics().density);
        }
    }

    private void switchToDataLoggerActivity() {
        // From RECORDING, a stop request goes out first using the model's save flag. The state
        // that stopRecording sets is then overwritten with NONE, and gotoDataLoggerActivity sets
        // NONE again.
        if (currentState == LoggingStates.RECORDING) {
            // Disable online recording before switching to DataLogger
            stopRecording(LoggingStates.STOPPED);
            currentState = LoggingStates.NONE;
        }
        gotoDataLoggerActivity();
    }

    private void gotoDataLoggerActivity() {
        currentState = LoggingStates.NONE;
        // The working device is passed on to DataLoggerControllerActivity. Its result comes back
        // through onActivityResult under DATA_LOGGER_ACTIVITY.
        Intent devicesIntent = new Intent(this, DataLoggerControllerActivity.class);
        devicesIntent.putExtra(BlueDANBLEApplication.EXTRAS_INFO_CONNECTED_BLE_DEVICE, model.getWorkingDevice());
        startActivityForResult(devicesIntent, ActivityRequestCodes.DATA_LOGGER_ACTIVITY);
    }

    /**
     *  This implementation uses a Handler and a Runnable to achieve states in a finite state machine.
     *  The transition is posted to the Handler, so it runs outside the calling listener;
     *  a transition that is still pending is removed first.
     *
     *  Each target state checks the state it comes from before it acts.
     *
     * @param fromState is from state of transition matrix
     * @param toState to state of transition matrix
     */
    private void callStateTransition(final LoggingStates fromState, final LoggingStates toState) {
        // Only one transition is pending at a time. Posting a new one cancels any runnable that
        // has not yet run, so after two quick taps only the last transition takes effect.
        removeStateTransitionHandler();

        view.setDevInfoText(fromState + " -> " + toState);
        Log.d(TAG, fromState + " -> " + toState);

        // new Handler() binds to the Looper of the calling thread, and the runnable runs there
        // after the current call returns.
        stateTransitionHandler = new Handler();
        stateTransitionRunnable = new Runnable() {
            @Override
            public void run() {
                // fromState is captured when the runnable is posted, so currentState may have
                // changed by the time it runs. Every branch tests the captured value, except
                // LEAVE_ACTIVITY, which reads currentState.
                switch (toState) {
                    case STOP_RECORDING_AND_TRANSITION_TO_DATALOGGER:
                        // From NONE or START_RECORDING nothing is stopped and the screen switches
                        // at once. From RECORDING a stop request goes out and the state waits in
                        // STOP_RECORDING_AND_TRANSITION_TO_DATALOGGER until the STOPPED branch
                        // switches. Any other from-state does nothing.
                        if(fromState == LoggingStates.NONE ||
                                fromState == LoggingStates.START_RECORDING) {
                            view.showStartButton();
                            switchToDataLoggerActivity();
                        } else if (fromState == LoggingStates.RECORDING) {
                            view.showStartButton();
                            stopRecording(LoggingStates.STOP_RECORDING_AND_TRANSITION_TO_DATALOGGER);
                        }
                        break;
                    case NONE:
                        currentState = LoggingStates.NONE;
                        view.setDevInfoText("callStateTransitionRunnable::" + currentState.toString());
                        view.setDummyInfoText("Tue nichts");
                        break;
                    case START_RECORDING:
                        // Only NONE or STOPPED may start a recording. Without a MAC address no
                        // request is sent and the state stays as it was, yet the stop button is
                        // still shown.
                        if(fromState == LoggingStates.NONE ||
                                fromState == LoggingStates.STOPPED) {
                            String macAddress = getMacAddressOfWorkingDevice();
                            if(macAddress != null) {
                                Bundle messageBundle = MessageGenerator.createStartOnlineRecordingMessage(macAddress);
                                sendMessageToService(messageBundle);
                                view.setDummyInfoText(getString(R.string.online_logging_activity_request_online_data));
                                // START_RECORDING lasts until the service accepts, which leads to
                                // RECORDING, or denies, which leads to STOP_RECORDING.
                                currentState = LoggingStates.START_RECORDING;
                                Log.d(TAG, "callStateTransitionRunnable::" + currentState.toString());
                            }
                            view.showStopButton();
                        }
                        break;
                    case RECORDING:
                        // Only a pending start becomes RECORDING. An accept that arrives in any
                        // other state is ignored.
                        if(fromState == LoggingStates.START_RECORDING) {
                            doRecording();
                        }
                        break;
                    case STOP_RECORDING:
                        // From NONE this only resets the button. From START_RECORDING, as after a
                        // denied start, the screen is left through LEAVE_ACTIVITY with the running
                        // flag false. From RECORDING a stop request is sent with saving on, and
                        // the state waits in STOP_RECORDING until the service confirms with
                        // STOPPED.
                        if(fromState == LoggingStates.NONE) {
                            currentState = LoggingStates.NONE;
                            view.showStartButton();
                        } else if (fromState == LoggingStates.START_RECORDING) {
                            currentState = LoggingStates.STOP_RECORDING;
                            model.setOnlineRecordingRunning(false);
                            callStateTransition(currentState, LoggingStates.LEAVE_ACTIVITY);
                        } else if (fromState == LoggingStates.STOP_RECORDING_AND_TRANSITION_TO_DATALOGGER) {
                            // A second stop while a stop-and-switch is pending goes straight to
                            // the DataLogger screen.
                            switchToDataLoggerActivity();
                        } else if (fromState == LoggingStates.RECORDING) {
                            model.setOnlineRecordingRunning(false);
                            model.setShallSaveRecordingOnStop(true);
                            stopRecording(LoggingStates.STOP_RECORDING);

                            view.showStartButton();
                        }
                        break;
                    case STOPPED:
                        // STOPPED is set whatever the from-state. Only a pending stop-and-switch
                        // continues to the DataLogger screen, where switchToDataLoggerActivity
                        // skips its stop because the state is no longer RECORDING.
                        currentState = LoggingStates.STOPPED;
                        if(fromState == LoggingStates.STOP_RECORDING_AND_TRANSITION_TO_DATALOGGER) {
                            switchToDataLoggerActivity();
                        }
                        break;
                    case LEAVE_ACTIVITY:
                        // Both cases finish the screen. The default also records LEAVE_ACTIVITY,
                        // so a repeated request skips the state change.
                        switch (currentState) {
                            case LEAVE_ACTIVITY:
                                finishDelayedWithReasonDisconnect();
                                break;
                            default:
                                currentState = LoggingStates.LEAVE_ACTIVITY;
                                finishDelayedWithReasonDisconnect();

                                view.setDevInfoText("callStateTransitionRunnable::" + currentState.toString());
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        stateTransitionHandler.post(stateTransitionRunnable);
    }

    private void requestDisconnect() {
        Bundle messageBundle = MessageGenerator.createDisconnectRequestMessage();
        sendMessageToService(messageBundle);
    }


    private String getMacAddressOfWorkingDevice() {
        // Returns null while no model exists. The START_RECORDING branch treats null as a reason
        // to send nothing.
        if (model != null) {
            return model.getMacAddressWorkingDevice();
        }
        return null;
    }

    private void removeStateTransitionHandler() {
        // Cancels only the runnable stored here. Nulling both fields makes a second call do
        // nothing.
        if (stateTransitionHandler != null) {
            stateTransitionHandler.removeCallbacks(stateTransitionRunnable);
            stateTransitionRunnable = null;
            stateTransitionHandler = null;
        }
    }

    private void stopRecording(LoggingStates toState) {
        // currentState is set to the caller's waiting state before the request goes out. The save
        // flag sent is whatever was last set on the model.
        currentState = toState;
        Bundle messageBundle = MessageGenerator.createStopOnlineRecordingRequest(model.shallSaveRecordingOnStop());
        sendMessageToService(messageBundle);
        model.setOnlineRecordingRunning(false);
    }

    private void doRecording() {
        // Reached only through the RECORDING transition with START_RECORDING as its from-state.
        currentState = LoggingStates.RECORDING;
        model.setOnlineRecordingRunning(true);
    }

    private void gotoLogfileListActivity() {
        // Resetting to NONE lets onStartStopLogging start a new recording after the user returns.
        // The list screen's result comes back under LOG_FILES_LIST_ACTIVITY.
        currentState = LoggingStates.NONE;
        view.setDevInfoText("gotoLogFileListActivity::" + currentState.toString());
        Intent devicesIntent = new Intent(this, LogFilesListActivity.class);
        startActivityForResult(devicesIntent, ActivityRequestCodes.LOG_FILES_LIST_ACTIVITY);
    }

    private void stopRecordingAndLoggingAndGotoFileListActivity() {
        gotoLogfileListActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reset so that only a pause caused by the back button skips the transition in onPause.
        onBackPressed = false;

        //READ DISPLAY SIZE TO CALCULATE CANVAS AND DRAW LOGGING LINE CORRECT
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        if (view != null) {
            view.setDisplayMetrics(displayMetrics);
            view.setRotation(getWindowManager().getDefaultDisplay().getRotation());
            view.setNaturalOrientation(getResources().getConfiguration().orientation);
        }
        // The progress animation that view.onPause stopped runs again while a recording goes on.
        if (currentState == LoggingStates.RECORDING || currentState == LoggingStates.START_RECORDING) {
            view.showStopButton();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The view pauses on every pause, before the transition check below.
        view.onPause();
        // only stop when the activity is not left via the back button; a recording that runs or
        // is being started goes on in the service, so its state is kept
        if (!onBackPressed && currentState != LoggingStates.RECORDING && currentState != LoggingStates.START_RECORDING) {
            // From any other state, such as NONE, the STOPPED transition sets currentState to
            // STOPPED when it runs. A pending stop-and-switch would go on to the DataLogger
            // screen.
            callStateTransition(currentState, LoggingStates.STOPPED);
        }
        // Cleared so the flag applies to one pause only.
        onBackPressed = false;

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


        // Stored as the constant's name so that onCreate can turn it back with
        // LoggingStates.valueOf.
        outState.putString(SAVE_LOGGING_STATE, currentState.toString());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (view != null) {
            // Dismisses a progress dialog that may still be open, for example one shown for
            // BLE_DISCONNECT_REQUEST_RECEIVED.
            view.hideProgressDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // Set before the transition so that the onPause following finish skips the STOPPED
        // transition. super.onBackPressed is not called, so leaving goes only through
        // LEAVE_ACTIVITY and its result intent.
        onBackPressed = true;
        callStateTransition(currentState, LoggingStates.LEAVE_ACTIVITY);
    }

    /**
     * Receiver method for incoming bundles.
     *
     * @param data Bundle incoming from parent service.
     */
    @Override
    public void parseRecvMessage(final Bundle data) {
        Log.v(TAG, "parseRecvMessage");
        // A bundle without a message type key is ignored entirely.
        if (data.containsKey(MessageKey.MESSAGE_TYPE.toString())) {
            int iType = data.getInt(MessageKey.MESSAGE_TYPE.toString());
            MessageType mType = MessageType.fromInt(iType);
            Log.v(TAG, "got MessageType:" + mType.getID() + " " + mType.toString());
            switch (mType) {

                case BLE_DEVICE_DISCONNECTED_INFO_RECONNECT:
                    Toast.makeText(OnlineLoggingActivity.this, R.string.toast_lost_connection_trying_to_reconnect, Toast.LENGTH_SHORT).show();
                    break;

                case BLE_RECONNECT_SUCCESS:
                    Toast.makeText(OnlineLoggingActivity.this, R.string.choose_work_screen_activity_reconnect_successful_info, Toast.LENGTH_SHORT).show();
                    Handler handler = new Handler();
                    Runnable r = new Runnable() {
                        public void run() {
                            // After a reconnect, the start-logging request is sent again from a
                            // posted runnable. A null MAC address sends nothing.
                            sendRequestToStartOnlineLogging(model.getMacAddressWorkingDevice());
                        }
                    };

                    handler.post(r);
                    break;

                case BLE_DEVICE_DISCONNECTED:
                    view.hideProgressDialog();
                    view.showAlertDialog(R.string.dialog_confirm_disconnect_request_to_user_title,
                            R.string.dialog_confirm_disconnect_request_to_user_message);

                    // The reason is stored on this activity's own intent, and
                    // finishDelayedWithReasonDisconnect reuses that same intent. Whichever way the
                    // screen closes later, the caller therefore still sees
                    // FINISH_REASON_DISCONNECTED_WITH_FAILED_RECONNECT.
                    Intent intent = getIntent();
                    intent.putExtra(BlueDANBLEApplication.FINISH_REASON_FOR_ACTIVITY,
                            BlueDANBLEApplication.FINISH_REASON_DISCONNECTED_WITH_FAILED_RECONNECT) ;
                    setResult(RESULT_OK, intent);
                    break;

                case CLIENT_REQUEST_READ_CALIBRATION_DATA_DONE:
                    break;

                case CLIENT_REQUEST_START_ONLINE_RECORDING_ACCEPTED:
                    // Toggle from StartRecording to Recording (just change currentState.
                    callStateTransition(currentState, LoggingStates.RECORDING);
                    break;

                case CLIENT_REQUEST_STOP_ONLINE_RECORDING_ACCEPTED:
                    // Toggle to STOPPED
                    callStateTransition(currentState, LoggingStates.STOPPED);
                    
                    break;

                case BLE_DISCONNECT_REQUEST_RECEIVED:
                    // The progress dialog appears only when the model reports a connection-related
                    // state. The running flag is cleared either way.
                    if(model.IsWorkingDeviceInConnectionRelatedState()) {
                        view.showProgressDialog(REASON_DISCONNECT);
                    }
                    model.setOnlineRecordingRunning(false);
                    break;
                case BLE_ONLINE_LOGGING_VALUE:
                    // Each bundle carries values for one timestamp. The first loop builds only the
                    // debug text, and the second feeds each value with that timestamp to the
                    // chart. A missing list skips both loops, but the running flag is still read,
                    // and it is false when the key is absent.
                    ArrayList onlineValues = data.getParcelableArrayList(MessageKey.BLE_ONLINE_LOGGING_VALUE.toString());
                    if(onlineValues != null) {
                        long eventTimeStamp = data.getLong(MessageKey.EVENT_TIME_STAMP.toString());
                        String logFileString = new DateTime(eventTimeStamp) + " ";
                        for(Iterator<ParsedOnlineValue> itOnlineValues = onlineValues.iterator(); itOnlineValues.hasNext();) {
                            ParsedOnlineValue value = itOnlineValues.next();
                            logFileString += " " + value.getValue() + value.getUnit() + " " + value.getType().toString();
                        }

                        Log.e(TAG, "B7:" + logFileString);
                        view.setDummyInfoText(logFileString);

                        for (Iterator<ParsedOnlineValue> itOnlineValues = onlineValues.iterator(); itOnlineValues.hasNext(); ) {
                            ParsedOnlineValue value = itOnlineValues.next();
                            view.addNewOnlineValue(value, eventTimeStamp);
                        }
                    }
                    model.setOnlineRecordingRunning(data.getBoolean(MessageKey.ONLINE_RECORDING_IS_RUNNING.toString()));
                    break;

                case LIST_OF_LAST_ONLINE_DATA:
                    // The working device is non-null here because onCreate finishes otherwise. A
                    // unit comes from the device extras only for logger types that need
                    // calibration data, and it stays empty for all others.
                    GUIBLEDevice workingDevice = model.getWorkingDevice();
                    String unit = "";
                    if (workingDevice.getLoggerType().needsCalibrationData() &&
                            (workingDevice.getDeviceExtras() != null)) {
                        unit = workingDevice.getDeviceExtras().getUnit();
                    }

                    // The chart is cleared first, so this list replaces whatever was shown.
                    view.clearOldValues();
                    ArrayList last5MinutesOfValues = data.getParcelableArrayList(MessageKey.LOG_FILE_DATA.toString());
                    if(last5MinutesOfValues != null) {
                        for(Iterator<TimedOnlineValue> itOnlineValues = last5MinutesOfValues.iterator(); itOnlineValues.hasNext();) {
                            TimedOnlineValue value = itOnlineValues.next();
                            // Each TimedOnlineValue is wrapped as a ParsedOnlineValue that carries
                            // its own UTC time instead of the bundle's timestamp.
                            view.addNewOnlineValue(new ParsedOnlineValue(value.getValue(), unit, value.getSensorType()), value.getUtcTime());
                        }
                    }

                    break;

                case BLE_ONLINE_LOGGING_REQUEST_DENIED:
                    Log.i(TAG, "Online Logging Request denied. ErrorCode" + data.getString(MessageKey.BLE_ONLINE_LOGGING_ERROR.toString()));

                    Toast toast = Toast.makeText(OnlineLoggingActivity.this, R.string.online_logging_request_denied_error, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    String errorString = data.getString(MessageKey.BLE_ONLINE_LOGGING_ERROR.toString());
                    view.setDummyInfoText("Online Logging nicht möglich wegen:" + (errorString != null ? errorString : " Unbekannter Grund."));
                    // the recording could not be started -> switch to STOP_RECORDING
                    callStateTransition(currentState, LoggingStates.STOP_RECORDING);
                    break;

                case BLE_ONLINE_LOGGING_REQUEST_ACCEPTED:
                    // Handled the same way as CLIENT_REQUEST_START_ONLINE_RECORDING_ACCEPTED.
                    callStateTransition(currentState, LoggingStates.RECORDING);
                    break;

                case BLE_ONLINE_LOGGING_STOP_REQUEST_ACCEPTED:
                    callStateTransition(currentState, LoggingStates.STOPPED);
                    break;

                case REGISTRATION_SUCCESS:

                    // Once the service registration succeeds, the request for recent data is
                    // posted rather than sent from inside this receiver.
                    Handler handlerRegisterConnection = new Handler();
                    Runnable requestOnlineValuesRunnable = new Runnable() {
                        @Override
                        public void run() {
                            sendRequestForOnlineDataOfTheLast5Minutes();
                        }
                    };
                    handlerRegisterConnection.post(requestOnlineValuesRunnable);
                    break;

                case UPDATE_SERVICE_LOG:
                    break;

                default:
                    Log.w(TAG, "Got unknown message type=" + mType);
                    break;
            }
        }
    }

    private void sendRequestToStartOnlineLogging(String mMacAddress) {
        // A null address, as when the model has no working device, sends nothing.
        if (mMacAddress != null) {
            Bundle messageBundle = MessageGenerator.createStartOnlineLoggingRequestMessageBundle(mMacAddress);
            sendMessageToService(messageBundle);
        }
    }

    private void sendRequestForOnlineDataOfTheLast5Minutes() {
        // Sent once for each REGISTRATION_SUCCESS, using the working device's MAC address.
        Bundle messageBundle = MessageGenerator.createGetLast5MinsOnlineDataRequest(model.getMacAddressWorkingDevice(), 5);
        sendMessageToService(messageBundle);
    }

    private void finishDelayedWithReasonDisconnect() {
        // Finishes right after putting the model's running flag into the result, so the caller can
        // tell whether a recording still runs in the service.
        Intent intent = getIntent();
        intent.putExtra(MessageKey.ONLINE_RECORDING_IS_RUNNING.toString(), model.isOnlineRecordingRunning());
        setResult(RESULT_OK, intent);
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When a child screen ended because reconnecting failed, this screen passes the reason up
        // and closes as well. Other results, or a null data intent, change nothing here.
        if(data != null) {
            if((requestCode == ActivityRequestCodes.LOG_FILES_LIST_ACTIVITY) ||
            (requestCode == ActivityRequestCodes.DATA_LOGGER_ACTIVITY)) {
                String finishReasonForActivity = data.getStringExtra(BlueDANBLEApplication.FINISH_REASON_FOR_ACTIVITY);
                if((finishReasonForActivity != null) &&
                  (finishReasonForActivity.equals(BlueDANBLEApplication.FINISH_REASON_DISCONNECTED_WITH_FAILED_RECONNECT))){
                    Intent intent = getIntent();
                    intent.putExtra(BlueDANBLEApplication.FINISH_REASON_FOR_ACTIVITY, BlueDANBLEApplication.FINISH_REASON_DISCONNECTED_WITH_FAILED_RECONNECT);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The constant names are saved as strings across recreation, so renaming one stops an earlier
     * saved state from being restored.
     */
    public enum LoggingStates {
        NONE,
        START_RECORDING,
        RECORDING,
        STOP_RECORDING,
        LEAVE_ACTIVITY,
        STOPPED,
        STOP_RECORDING_AND_TRANSITION_TO_DATALOGGER
    }

}
