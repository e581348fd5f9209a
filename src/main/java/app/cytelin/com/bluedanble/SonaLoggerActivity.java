/*
 * Shows live readings from a connected sonar logger and lets the user change the bucket's maximum
 * height, talking to a background service only through message bundles. After registration
 * succeeds, parseRecvMessage asks for the height stored on the device and then starts online
 * logging. Each logging value message updates the view with a distance and a temperature. A height
 * change runs as a sequence: stop online logging, wait one logging interval, send the change
 * request, and restart logging once the service reports completion or denial. currentState,
 * bucketHeightInCM and requestedBucketHeight carry this sequence across messages, are saved and
 * restored with the instance state, and the confirmed height goes back to the caller through
 * setResult.
 */
package app.cytelin.com.bluedanble;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;
import app.cytelin.com.bluedanble.datatypes.ParsedOnlineValue;
import app.cytelin.com.bluedanble.remote_service.MessageGenerator;
import app.cytelin.com.bluedanble.remote_service.MessageKey;
import app.cytelin.com.bluedanble.remote_service.MessageType;
import app.cytelin.com.bluedanble.views.SonaLoggerView;

import java.util.ArrayList;
import java.util.Random;

import org.joda.time.DateTime;

/**
 * Receives service messages in the parseRecvMessage override and sends requests with
 * sendMessageToService, both tied to BaseServiceCommunicatorActivity.
 */
public class SonaLoggerActivity extends BaseServiceCommunicatorActivity {
    private SonaLoggerView view;
    /**
     * Comes from the caller or from saved state, and onCreate finishes the activity when it is
     * null. Every request that needs a MAC address or serial number reads it from this field.
     */
    private GUIBLEDevice workingDevice;

    private Handler heightSimHandler;
    private Runnable heightSimRunnable;
    private final Random random = new Random();
    private static final String TAG = "SonaLoggerActivity";
    /**
     * Height the device has confirmed, in centimetres; it is shown in the view, passed to
     * updateValues with each reading and written into the result intent for the caller.
     */
    private int bucketHeightInCM;
    /**
     * Height the user asked for but the device has not yet confirmed; it moves into
     * bucketHeightInCM on CLIENT_REQUEST_CHANGE_MAX_BUCKET_HEIGHT_COMPLETED, or when a
     * CHANGE_MAX_HEIGHT state is restored.
     */
    private int requestedBucketHeight;

    /**
     * Keys for the instance-state bundle written in onSaveInstanceState and read back in onCreate;
     * each key must match on both sides.
     */
    private static final String SAVED_WORKING_DEVICE = "SavedWorkingDevice";
    private static final String SAVED_CURRENT_STATE = "SavedCurrentstate";
    private static final String SAVED_REQUESTED_BUCKET_HEIGHT_IN_CM = "SavedRequestedBucketHeightInCm";
    private static final String SAVED_BUCKET_HEIGHT_IN_CM = "SavedBucketHeightInCm";
    private static final String SAVED_USER_DISCONNECTED_REQUEST_WHILE_RECONNECTING = "SavedUserDisconnectedRequestReconnect";
    private static final String SAVED_CALLING_ACTIVITY = "SavedCallingActivity";


    /**
     * Set when the user cancels the reconnect attempts, so a following BLE_DEVICE_DISCONNECTED
     * finishes the activity directly instead of showing the disconnected message box. It is
     * cleared when a new reconnect cycle starts or a reconnect succeeds.
     */
    private boolean userDisconnectRequestWhileReconnecting = false;
    /**
     * Decides what back does: only BLE_DEVICE_LIST_ACTIVITY makes onBackPressed ask whether to
     * disconnect.
     */
    private TransitionTarget transitionTarget;

    /**
     * Phases of the logging and height-change sequence. The state is saved by ordinal, so
     * reordering or inserting constants changes which constant a saved number restores to.
     */
    enum States {
        DEFAULT,
        STOP_ONLINE_LOGGING,
        START_ONLINE_LOGGING,
        CHANGE_MAX_HEIGHT
    };

    private States currentState;


    /**
     * Filled from string extras with valueOf, so the caller's string must match a constant name
     * exactly, or valueOf throws IllegalArgumentException.
     */
    public enum TransitionTarget{
        NONE,
        BLE_DEVICE_LIST_ACTIVITY,
        CHOOSE_WORK_SCREEN_ACTIVITY
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout's root view must be a SonaLoggerView, or this cast fails.
        view = (SonaLoggerView)View.inflate(this,R.layout.activity_sonalogger_view,null);

        view.setViewListener(this.viewListener);
        this.setContentView(view);
        // Default when the intent carries no extras; the intent and then the saved state may
        // overwrite it below.
        transitionTarget = TransitionTarget.NONE;
        Intent callingIntent = this.getIntent();
        if( callingIntent.getExtras()!=null) {
            workingDevice = callingIntent.getExtras().getParcelable(BlueDANBLEApplication.EXTRAS_INFO_CONNECTED_BLE_DEVICE);
            // Bundle.getInt yields 0 when the extra is absent.
            bucketHeightInCM = callingIntent.getExtras().getInt(MessageKey.SONA_LOGGER_BUCKET_HEIGHT.toString());
            transitionTarget = TransitionTarget.valueOf(callingIntent.getExtras().getString(MessageKey.CALLING_ACTIVITY.toString()));

                  Log.e(TAG, "onCreate: IntentLoad:CURRENT_STATE is unset " + bucketHeightInCM + " " + requestedBucketHeight + " " + userDisconnectRequestWhileReconnecting+" "+transitionTarget);
        }

        // Saved values override those read from the intent, because the intent still holds the
        // values from the first launch.
        if ( null != savedInstanceState) {

            if(savedInstanceState.containsKey(SAVED_BUCKET_HEIGHT_IN_CM)) {
                bucketHeightInCM = savedInstanceState.getInt(SAVED_BUCKET_HEIGHT_IN_CM);
            }
            if(savedInstanceState.containsKey(SAVED_REQUESTED_BUCKET_HEIGHT_IN_CM)){
                requestedBucketHeight =savedInstanceState.getInt((SAVED_REQUESTED_BUCKET_HEIGHT_IN_CM));
            }
            if(savedInstanceState.containsKey(SAVED_USER_DISCONNECTED_REQUEST_WHILE_RECONNECTING)){
                userDisconnectRequestWhileReconnecting =savedInstanceState.getBoolean((SAVED_USER_DISCONNECTED_REQUEST_WHILE_RECONNECTING));
            }

            if( savedInstanceState.containsKey(SAVED_WORKING_DEVICE) ) {
                workingDevice = savedInstanceState.getParcelable(SAVED_WORKING_DEVICE);
            }
            if( savedInstanceState.containsKey(SAVED_CURRENT_STATE )){
                // Turns the ordinal written by onSaveInstanceState back into its constant by
                // indexing values().
                currentState = States.values()[(savedInstanceState.getInt(SAVED_CURRENT_STATE))];
                // A height change still in flight when the activity was torn down is taken as
                // applied. For example, bucketHeightInCM 100 with requestedBucketHeight 120
                // restores as 120.
                if (currentState == States.CHANGE_MAX_HEIGHT) {
                    if (requestedBucketHeight != bucketHeightInCM) {
                        bucketHeightInCM = requestedBucketHeight;
                        Log.v(TAG, "Wrote Result intent");
                    }
                }
                Log.e(TAG, "Changed BucketHeight to requestedBucketHeightValue"+bucketHeightInCM+"<-"+requestedBucketHeight);
                // The result is written whenever a state was saved, not only after a height
                // change, so the caller always gets the restored height.
                Intent resultIntent = this.getIntent();
                resultIntent.putExtra(MessageKey.SONA_LOGGER_BUCKET_HEIGHT.toString(),bucketHeightInCM);
                this.setResult(RESULT_OK,resultIntent);
            }
            if(savedInstanceState.containsKey(SAVED_CALLING_ACTIVITY)){
                transitionTarget =(  TransitionTarget.valueOf(savedInstanceState.getString(SAVED_CALLING_ACTIVITY))
                );
            }
         Log.e(TAG, "onCreate: SaveLoad:" + currentState.toString() + " " + bucketHeightInCM + " " + requestedBucketHeight + " " + userDisconnectRequestWhileReconnecting+" "+transitionTarget);
        }else{
            currentState = States.DEFAULT;
            userDisconnectRequestWhileReconnecting = false;
           Log.e(TAG, "onCreate NoSaveLoad: " + currentState.toString() + " " + bucketHeightInCM + " " + requestedBucketHeight + " " + userDisconnectRequestWhileReconnecting+" "+transitionTarget);
        }

        // No request can be built without a device, so the activity shows an error and finishes.
        if (workingDevice != null) {
            view.updateDeviceValues(workingDevice);
        }
        else{
            Log.w(TAG,"WorkingDevice is empty");
            Toast disconnectCausedByConnectingError = Toast.makeText(this,R.string.internal_error_no_device_received, Toast.LENGTH_LONG);
            disconnectCausedByConnectingError.setGravity(Gravity.CENTER,0,0);
            disconnectCausedByConnectingError.show();
            this.finish();
        }
        Log.e(TAG,"buckeHeight:"+bucketHeightInCM);
        view.updateBucketHeight(bucketHeightInCM);
        // The change button stays disabled until the device reports its stored height in
        // CLIENT_REQUEST_READ_MAX_BUCKET_HEIGHT_DONE.
        view.disableChangeBucketHeightButton();

        BlueDANBLEApplication.getBus().register(this);
    }

    /**
     * Callbacks from SonaLoggerView; each one feeds a user action into the message sequence or
     * opens another screen.
     */
    private SonaLoggerView.ViewListener viewListener = new SonaLoggerView.ViewListener() {
        @Override
        public void onApplyBucketMaxHeight(int newBucketmaxHeight) {
            currentState = States.CHANGE_MAX_HEIGHT;
            view.showProgressDialog(R.string.activity_sona_logger_progress_info_change_max_height, newBucketmaxHeight);
            sendStopOnlineLoggingRequest();
            // Stored here and read later by the delayed change request and the completion handler
            // in parseRecvMessage.
            requestedBucketHeight =newBucketmaxHeight;

        }
        @Override
        public void onUserCancelsReconnectTries() {
            // The flag is set before the disconnect request, so a BLE_DEVICE_DISCONNECTED message
            // that follows finishes the activity instead of showing a message box.
            userDisconnectRequestWhileReconnecting = true;
            SonaLoggerActivity.this.requestDisconnect();
        }
        @Override
        public void onUserConfirmedDisconnectedMessageBox(){
            SonaLoggerActivity.this.finishDelayedWithReasonDisconnect();
        }
        @Override
        public void onSettings() {
            // The result arrives in onActivityResult, whose switch has no case for
            // SETTINGS_ACTIVITY.
            Intent settingsIntent = new Intent(SonaLoggerActivity.this, SettingsActivity.class);
            SonaLoggerActivity.this.startActivityForResult(settingsIntent, ActivityRequestCodes.SETTINGS_ACTIVITY);
        }

        @Override
        public void userWantsToDisconnect() {
            // Disconnect chosen from the back-press dialog: the disconnect request is sent and the
            // activity finishes at once.
            SonaLoggerActivity.this.handleBackPressWithoutOnlineRecordingRunning();
        }
        @Override
        public void onChangeMaxHeightOfBucket(){
            view.showChangeMaxHeightDialog(bucketHeightInCM);
        }

        @Override
        public void userChangesBucketHeight(int newHeight){
            // Takes the same path as applying a height from the dialog, including the stop-logging
            // step.
            onApplyBucketMaxHeight(newHeight);
        }


        @Override
        public void onShowLogFiles() {
            SonaLoggerActivity.this.gotoLogfileListActivity();
        }
    };

    private void gotoLogfileListActivity() {
        // The log file screen's result is checked in onActivityResult for a failed-reconnect
        // finish reason.
        Intent logfilesIntent = new Intent(this,LogFilesListActivity.class);
        startActivityForResult(logfilesIntent,ActivityRequestCodes.LOG_FILES_LIST_ACTIVITY);
    }

    /*

                HELPER SECTION

     */
    private void requestDisconnect(){
        Bundle disconnectRequest = MessageGenerator.createDisconnectRequestMessage();
        this.sendMessageToService(disconnectRequest);
    }
    private void sendStopOnlineLoggingRequest(){
        Bundle stopOnlineLoggingBundle = MessageGenerator.createStopOnlineLoggingRequest();
        this.sendMessageToService(stopOnlineLoggingBundle);
    }
    /**
     * Identifies the device by serial number, unlike the logging and height-read requests, which
     * use the MAC address.
     */
    private void sendRequestToChangeMaxHeight(int newHeight){
        Bundle changeRequestForMaxBucketHeightMessage =
                MessageGenerator.createRequestChangeMaxBucketHeight(workingDevice.getSerialNumber(),newHeight);
        this.sendMessageToService(changeRequestForMaxBucketHeightMessage);
    }

    private void sendRequestToStartOnlineLogging(){
        String MAC = workingDevice.getMacAddress();
        // Without a MAC address no start request is sent, and the state the caller set stays
        // unchanged.
        if( MAC!=null) {
            Bundle messageRequestOnlineLogging = MessageGenerator.createStartOnlineLoggingRequestMessageBundle(MAC);
            this.sendMessageToService(messageRequestOnlineLogging);
        }
    }



    @Override
    public void parseRecvMessage(Bundle message) {
        if (message.containsKey(MessageKey.MESSAGE_TYPE.toString())) {
            MessageType type = MessageType.fromInt(message.getInt(MessageKey.MESSAGE_TYPE.toString()));
            Log.v(TAG, "got MessageType:" + type.getID() + " " + type.toString());
            switch (type) {
                case REGISTRATION_SUCCESS:
                    // First step after registration: read the bucket height stored on the device
                    // before logging starts.
                    this.sendRequestForMaxBucketHeight(workingDevice.getMacAddress());
                    break;
                case CLIENT_REQUEST_READ_MAX_BUCKET_HEIGHT_DONE:
                    // Falls back to the application maximum when the reply carries no height.
                    bucketHeightInCM = BlueDANBLEApplication.MAX_SONA_LOG_BUCKET_HEIGHT_CM;
                    if (message.containsKey(MessageKey.SONA_LOGGER_BUCKET_HEIGHT.toString())) {
                        bucketHeightInCM = message.getInt(MessageKey.SONA_LOGGER_BUCKET_HEIGHT.toString());
                    }
                    Log.e(TAG,"new maxBucketHeight = "+bucketHeightInCM);
                    view.updateBucketHeight(bucketHeightInCM);
                    view.enableChangeBucketHeightButton();

                    // pass the height back to the caller
                    Intent resultIntent = this.getIntent();
                    resultIntent.putExtra(MessageKey.SONA_LOGGER_BUCKET_HEIGHT.toString(),bucketHeightInCM);
                    this.setResult(RESULT_OK,resultIntent);

                    // Logging starts only once the height is known. The START_ONLINE_LOGGING state
                    // lets the first BLE_ONLINE_LOGGING_VALUE hide the progress dialog and return
                    // to DEFAULT.
                    currentState = States.START_ONLINE_LOGGING;
                    sendRequestToStartOnlineLogging();
                    break;
                case CLIENT_REQUEST_CHANGE_MAX_BUCKET_HEIGHT_COMPLETED:
                    Log.v(TAG,"MaxBucket Change request done");
                    currentState = States.START_ONLINE_LOGGING;
                    // Only here does the pending height become the confirmed one. It is handed to
                    // the caller before logging restarts.
                    bucketHeightInCM = requestedBucketHeight;
                    view.updateBucketHeight(bucketHeightInCM);
                    view.enableChangeBucketHeightButton();

                    // pass the height back to the caller
                    Intent resultIntent1 = this.getIntent();
                    resultIntent1.putExtra(MessageKey.SONA_LOGGER_BUCKET_HEIGHT.toString(),bucketHeightInCM);
                    this.setResult(RESULT_OK,resultIntent1);
                    Log.v(TAG,"Wrote Result intent");
                    sendRequestToStartOnlineLogging();
                    break;
                case CLIENT_REQUEST_CHANGE_MAX_BUCKET_HEIGHT_ACCEPTED:
                    Log.v(TAG,"MaxBucket Change request accepted");
                    break;
                // On denial the old height stays, logging restarts and the progress dialog closes.
                case CLIENT_REQUEST_CHANGE_MAX_BUCKET_HEIGHT_DENIED:
                    Log.e(TAG,"MaxBucket Change request denied");
                    currentState = States.START_ONLINE_LOGGING;
                    sendRequestToStartOnlineLogging();
                    view.hideProgressDialog();
                    break;
                case BLE_ONLINE_LOGGING_STOP_REQUEST_ACCEPTED:
                    // Logging has stopped. The delay is the logger type's default online logging
                    // interval, which postDelayed treats as milliseconds.
                    currentState = States.CHANGE_MAX_HEIGHT;
                    // wait one logging interval before sending the change request
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendRequestToChangeMaxHeight(requestedBucketHeight);
                        }
                    }, this.workingDevice.getLoggerType().getDefaultOnlineLoggingInterval());
                    break;
                case BLE_ONLINE_LOGGING_REQUEST_DENIED:
                    // A denied start leaves logging off in state DEFAULT. The user sees a toast,
                    // and the error text goes only to the log.
                    currentState = States.DEFAULT;
                    view.hideProgressDialog();
                    Log.i(TAG,"Online Logging Request denied. ErrorCode"+message.getString(MessageKey.BLE_ONLINE_LOGGING_ERROR.toString()));
                    Toast disconnectCausedByConnectingError = Toast.makeText(this, R.string.online_logging_request_denied_error, Toast.LENGTH_LONG);
                    disconnectCausedByConnectingError.setGravity(Gravity.CENTER,0,0);
                    disconnectCausedByConnectingError.show();
                    String errorMsg = message.getString(MessageKey.BLE_ONLINE_LOGGING_ERROR.toString());
                    if( errorMsg ==null){
                        errorMsg = " Unbekannter Grund.";
                    }
                    Log.v(TAG, "Online Logging nicht möglich wegen:"+errorMsg);
                    break;
                case BLE_ONLINE_LOGGING_VALUE:

                    // The first value after a start request ends the START_ONLINE_LOGGING phase.
                    if(currentState == States.START_ONLINE_LOGGING) {
                        view.hideProgressDialog();
                        currentState = States.DEFAULT;
                    }
                     ArrayList<ParsedOnlineValue> pOV =  message.getParcelableArrayList(MessageKey.BLE_ONLINE_LOGGING_VALUE.toString());
                    if(pOV!=null) {
                       final long eventTimeStamp = message.getLong(MessageKey.EVENT_TIME_STAMP.toString());
                        // Builds a debug log line from the event timestamp followed by the value,
                        // unit and type of each entry.
                        String logLineString = new DateTime(eventTimeStamp) + " ";
                            for (ParsedOnlineValue pv : pOV) {
                                logLineString = logLineString + " " + pv.getValue() + pv.getUnit() + " " + pv.getType().toString();
                            }
                            Log.e(TAG, "B7:" + logLineString);
                        // the last two values carry distance and temperature
                        if (pOV.size() > 1) {
                            int i =pOV.size() - 2;
                            // NaN marks a missing temperature, so zero and negative readings count.
                            double temp = Double.NaN;
                            // -1 marks a missing distance, so a reading of 0 cm is still accepted.
                            int distance = -1;
                            for (; i < pOV.size(); i++) {
                                ParsedOnlineValue value = pOV.get(i);
                                switch (value.getType()) {
                                    case SONA:
                                        distance = (int) (value.getValue());
                                        break;
                                    case TEMP:
                                        temp = value.getValue();
                                        break;
                                }
                            }
                            // The view updates only when both a SONA entry and a TEMP entry were
                            // among the last two.
                            if (!Double.isNaN(temp) && distance > -1) {
                                view.updateValues(distance, temp, bucketHeightInCM);
                            }

                        }
                    }
                break;
                case BLE_DEVICE_DISCONNECTED_INFO_RECONNECT:
                        // Both counts come from the service. A count of 1 or less marks a new
                        // reconnect cycle, so a cancel flag left over from an earlier cycle is
                        // cleared.
                        int reconnectCount       = message.getInt(MessageKey.RECONNECT_RETRY_COUNT.toString());
                        int reconnectRetries = message.getInt(MessageKey.RECONNECT_MAX_RETRY_COUNT.toString());
                         if( reconnectCount <=1){
                            this.userDisconnectRequestWhileReconnecting=false;
                        }
                    view.showReconnectMessageBox(reconnectCount,reconnectRetries);
                    break;

                case BLE_RECONNECT_SUCCESS:
                    Log.v(TAG,"Got BLE_RECONNECT_SUCCESS");
                    view.hideProgressDialog();
                    view.dismissOpenDialogs();
                    Toast reconnectionSuccessToast = Toast.makeText(this,R.string.sona_logger_activity_reconnect_successful_info, Toast.LENGTH_LONG);
                    reconnectionSuccessToast.setGravity(Gravity.CENTER,0,0);
                    reconnectionSuccessToast.show();

                    // request starting online logging
                    this.sendRequestToStartOnlineLogging();
                    // Cleared after a successful reconnect, so a later disconnect shows the
                    // message box again.
                    this.userDisconnectRequestWhileReconnecting=false;
                    break;
                case BLE_DEVICE_DISCONNECTED:
                    view.hideProgressDialog();
                    // A user who cancelled reconnecting gets no message box. Otherwise, confirming
                    // the box leads to the same delayed finish.
                    if( ! userDisconnectRequestWhileReconnecting){
                       view.showDisconnectedMessageBox();
                    }
                    else{
                       SonaLoggerActivity.this.finishDelayedWithReasonDisconnect();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void sendRequestForMaxBucketHeight(String MAC){
        Bundle messageRequestMaxBucketHeight = MessageGenerator.createBucketHeightRequest(MAC);
        this.sendMessageToService(messageRequestMaxBucketHeight);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    private void startRandomHeightGenerator() {
        heightSimHandler = new Handler();
        heightSimRunnable =
                new Runnable() {
                    @Override
                    public void run() {
                        int randomHeightValue = 0;
                        while (randomHeightValue == 0) {
                            randomHeightValue = random.nextInt(500);
                            view.updateValues(randomHeightValue, 20.0, bucketHeightInCM);
                        }
                        heightSimHandler.postDelayed(heightSimRunnable,2000);
                    }
                };
        heightSimHandler.postDelayed(heightSimRunnable,2000);
    }

    @Override
    public void onStop() {
        super.onStop();
        stopRandomHeightGenerator();
    }
    @Override
    protected void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);

        saveState.putParcelable(SAVED_WORKING_DEVICE,workingDevice);

        saveState.putInt(SAVED_CURRENT_STATE,currentState.ordinal());
        saveState.putInt(SAVED_BUCKET_HEIGHT_IN_CM,bucketHeightInCM);
        saveState.putInt(SAVED_REQUESTED_BUCKET_HEIGHT_IN_CM,requestedBucketHeight);
        saveState.putBoolean(SAVED_USER_DISCONNECTED_REQUEST_WHILE_RECONNECTING,userDisconnectRequestWhileReconnecting);
        saveState.putString(SAVED_CALLING_ACTIVITY,transitionTarget.toString());
        Log.e(TAG, "OnSaveInstanceState:" + currentState.toString() + " " + bucketHeightInCM + " " + requestedBucketHeight + " " + userDisconnectRequestWhileReconnecting);
    }

    /**
     * Nulling the handler makes a second call do nothing, and the call does nothing when no
     * simulation was started.
     */
    private void stopRandomHeightGenerator() {
        if(heightSimHandler != null) {
            heightSimHandler.removeCallbacks(heightSimRunnable);
            heightSimHandler = null;
        }
    }

    /**
     * Posts the finish 10 ms later instead of finishing inside the current call. The result
     * carries FINISH_REASON_DISCONNECTED_WITH_FAILED_RECONNECT, so a caller that checks the reason
     * can close as well.
     */
    private void finishDelayedWithReasonDisconnect() {
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reuses the launching intent as the result, so its extras, including any bucket
                // height written earlier, go back with the finish reason.
                Intent connectionLossIntent = getIntent();
                connectionLossIntent.putExtra(BlueDANBLEApplication.FINISH_REASON_FOR_ACTIVITY, BlueDANBLEApplication.FINISH_REASON_DISCONNECTED_WITH_FAILED_RECONNECT);
                SonaLoggerActivity.this.setResult(RESULT_OK, connectionLossIntent);
                SonaLoggerActivity.this.finish();
            }
        }, 10);
    }

    @Override
    public void onBackPressed(){
        // Only when opened from the device list does back ask before disconnecting; from any other
        // caller, back closes this screen.
        if(this.transitionTarget==TransitionTarget.BLE_DEVICE_LIST_ACTIVITY) {
            view.showDialogDoYouWantToDisconnect();
        }
        else{
            super.onBackPressed();
        }
    }


    private void handleBackPressWithoutOnlineRecordingRunning() {
        this.requestDisconnect();
        this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "onActivityResult");
        if( data != null) {
            switch (requestCode) {
                case ActivityRequestCodes.LOG_FILES_LIST_ACTIVITY:
                case ActivityRequestCodes.ONLINE_LOGGING_ACTIVITY:
                case ActivityRequestCodes.DATA_LOGGER_ACTIVITY:
                case ActivityRequestCodes.SONA_LOGGING_ACTIVITY:
                    String disconnectReason = data.getStringExtra(BlueDANBLEApplication.FINISH_REASON_FOR_ACTIVITY);
                    if (disconnectReason != null) {
                        if (disconnectReason.equals(BlueDANBLEApplication.FINISH_REASON_DISCONNECTED_WITH_FAILED_RECONNECT)) {
                            /* finish current activity */
                            SonaLoggerActivity.this.finish();

                        }
                    }
                // The listed cases fall through into default, which only breaks.
                default:
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

}
