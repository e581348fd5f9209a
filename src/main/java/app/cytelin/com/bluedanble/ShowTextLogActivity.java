/*
 * Builds its model from either saved state or the OnlineLogFile extra of the start intent, then
 * attaches it to the inflated ShowTextLogView. Each resume registers the view on the bus and shows
 * a progress bar. The message handlers close that bar: kept text is announced again, the two
 * log-file-info errors open an alert, and a PHYSICAL_LOG_FILE_CREATED reply is read from its path
 * into both the model and the view. A final disconnect sets the activity result, and a
 * reconnection restarts online logging for the device.
 */
package app.cytelin.com.bluedanble;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.cytelin.com.bluedanble.Utilities.FileUtils;
import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;
import app.cytelin.com.bluedanble.events.EventShowTextLogFileChanged;
import app.cytelin.com.bluedanble.models.ShowTextLogModel;
import app.cytelin.com.bluedanble.remote_service.MessageGenerator;
import app.cytelin.com.bluedanble.remote_service.MessageKey;
import app.cytelin.com.bluedanble.remote_service.MessageType;
import app.cytelin.com.bluedanble.views.ShowTextLogView;

/**
 * Shows a log file as text; the service writes the file and this activity reads it. The saved
 * state keeps only the log file, so the text is asked for again after recreation.
 */
public class ShowTextLogActivity extends BaseServiceCommunicatorActivity {

    private static final String TAG = ShowTextLogActivity.class.getSimpleName();
    private ShowTextLogModel model;
    private ShowTextLogView view;

    /**
     * The Bundle key under which onSaveInstanceState stores the reduced model and onCreate looks
     * for it.
     */
    private static final String SAVE_BUNDLE_KEY_MODEL = "SavedModel";

    /**
     * Opens the settings screen when the view reports a settings request.
     */
    private ShowTextLogView.ViewListener viewListener = new ShowTextLogView.ViewListener() {
        @Override
        public void onSettings() {
            Intent intent = new Intent(ShowTextLogActivity.this, SettingsActivity.class);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved model already holds the log file, so the start intent is read only on a fresh
        // start.
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVE_BUNDLE_KEY_MODEL)) {
        model = savedInstanceState.getParcelable(SAVE_BUNDLE_KEY_MODEL);
        } else {
            model = new ShowTextLogModel();

            Intent startIntent = getIntent();
            if (startIntent != null && startIntent.getExtras() != null && startIntent.getExtras().getParcelable("ExtraOnlineLogFileInfo") != null) {
                OnlineLogFile onlineLogFile = startIntent.getExtras().getParcelable("ExtraOnlineLogFileInfo");
                model.setOnlineLogFile(onlineLogFile);
            } else {
                Toast.makeText(this, R.string.logfile_managment_missing_online_log_file_info, Toast.LENGTH_LONG).show();
            }
        }

        // The layout root must be a ShowTextLogView; the model is attached only after one of the
        // two branches above has created it.
        view = (ShowTextLogView) View.inflate(this, R.layout.activity_show_text_log, null);
        view.setViewListener(viewListener);
        setContentView(view);
        view.setModel(model);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (view != null) {
            view.registerBusEvents();
            // Every resume shows the progress bar; it is closed by the message handlers below or
            // in onStop.
            view.showProgressBar(R.string.show_text_log_activity_progress_bar_title,
                                         R.string.show_text_log_activity_load_data_please_wait);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (view != null) {
            // Both dialogs are closed and the bus subscription made in onResume is dropped
            // whenever the screen stops.
            view.cancelAlertDialog();
            view.cancelProgressBar();
            view.unRegisterFromBusEvents();
        }
    }

    @Override
    public void parseRecvMessage(Bundle msgFromService) {

        Log.v(TAG, "parseRecvMessage");
        if (msgFromService.containsKey(MessageKey.MESSAGE_TYPE.toString())) {
            MessageType type = MessageType.fromInt(msgFromService.getInt(MessageKey.MESSAGE_TYPE.toString()));
            Log.v(TAG, "got MessageType:" + type.getID() + " " + type.toString());

            switch (type) {
                case REGISTRATION_SUCCESS:
                    Log.d(TAG, "got Registration Success message");
                    // Without text, the service is asked to write the log file; text still held by
                    // the model is shown again by posting a change event instead of a new request.
                    if (!model.hasLogFileData()) {
                        // ShowTextLogActivity was started
                        Handler uiHandler = new Handler();
                        // Posting through a handler on the calling thread's looper delays the
                        // request until the current message has been handled.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // ask service for the log file text
                                sendRequestForLogFileText(0);
                            }
                        });
                    } else {
                        // log file text is still in the model
                        view.cancelProgressBar();
                        // The progress bar is closed first, because this branch sends no request
                        // and so no service reply will close it.
                        BlueDANBLEApplication.getBus().post(new EventShowTextLogFileChanged());
                    }
                    break;
                // Both log-file-info errors end loading: the progress bar is closed and an alert
                // names the problem.
                case LOG_FILE_INFO_MISSING:
                    view.cancelProgressBar();
                    view.showAlertDialog(R.string.logfile_managment_internal_error_title,
                                                R.string.logfile_managment_internal_error_missing_log_file_info);
                    break;
                case LOG_FILE_INFO_INVALID:
                    view.cancelProgressBar();
                    view.showAlertDialog(R.string.logfile_managment_internal_error_title,
                                                R.string.logfile_managment_internal_error_invalid_logfile_info);
                    break;
                case BLE_DEVICE_DISCONNECTED_INFO_RECONNECT:
                    Toast.makeText(this, R.string.toast_lost_connection_trying_to_reconnect, Toast.LENGTH_SHORT).show();
                    break;
                case BLE_DEVICE_DISCONNECTED:
                    view.showAlertDialog(R.string.dialog_confirm_disconnect_request_to_user_title,
                                                R.string.dialog_confirm_disconnect_request_to_user_message);
                    Intent exitIntent = getIntent();
                    exitIntent.putExtra(BlueDANBLEApplication.FINISH_REASON_FOR_ACTIVITY, BlueDANBLEApplication.FINISH_REASON_DISCONNECTED_WITH_FAILED_RECONNECT);
                    setResult(RESULT_OK, exitIntent);
                    break;
                case PHYSICAL_LOG_FILE_CREATED:
                    // The service sends the path of the written file; a null path is ignored, and
                    // the progress bar then stays open.
                    final String logFilePath = msgFromService.getString(MessageKey.TEMP_LOG_FILE_PATH.toString());

                    if (logFilePath != null) {
                        // read log file
                        Handler uiHandler = new Handler();
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // read logFile and add text to the TextViews
                                String logFileAsText = FileUtils.readTextFile(logFilePath);
                                // An empty read stores nothing in the model, and the view shows
                                // the no-values message instead.
                                if(logFileAsText.length() > 0 ) {

                                    model.setLogFileText(logFileAsText);
                                    view.setLogFileText(logFileAsText);
                                    view.cancelProgressBar();
                                } else {
                                    view.setLogFileText(getString(R.string.log_file_managment_no_values));
                                    view.cancelProgressBar();
                                }
                            }
                        });
                    }
                    break;
                case BLE_RECONNECT_SUCCESS:
                    Toast.makeText(this, R.string.choose_work_screen_activity_reconnect_successful_info, Toast.LENGTH_SHORT).show();
                    // After a reconnection, the service is asked to restart online logging for the
                    // address carried in the message; a missing address sends nothing.
                    sendRequestToStartOnlineLogging(msgFromService.getString(MessageKey.BLE_DEVICE_ADDRESS.toString()));
                    break;
                default:
                    break;
            }
        }
    }

    private void sendRequestToStartOnlineLogging(String deviceAddress) {
        if(deviceAddress != null) {
            Bundle message = MessageGenerator.createStartOnlineLoggingRequestMessageBundle(deviceAddress);
            sendMessageToService(message);
        }
    }

    private void sendRequestForLogFileText(int online_log_file_number) {
        // Asks the service to write the text of the model's log file to a file; the
        // PHYSICAL_LOG_FILE_CREATED handler reads that file.
        Bundle message = MessageGenerator.createRequestLogFileTextAsFileFromService(model.getOnlineLogFile());
        sendMessageToService(message);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the log file is saved: a long text would not fit through the binder that carries
        // the saved state, so it is asked for again after recreation.
        ShowTextLogModel savedModel = new ShowTextLogModel();
        savedModel.setOnlineLogFile(model.getOnlineLogFile());
        // The fresh model carries only the log file, so onCreate restores it without any text, and
        // hasLogFileData then decides at registration whether to request the text.
        outState.putParcelable(SAVE_BUNDLE_KEY_MODEL, savedModel);
    }
}
