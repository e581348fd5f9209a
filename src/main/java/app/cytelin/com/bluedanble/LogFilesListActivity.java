/*
 * Holds the stored measurements in a LogFilesListModel that is shared with the view, and fills it
 * only from service answers. Once the service confirms registration, the list is requested, and
 * the ONLINE_LOG_FILES answer replaces the model's contents. Deleting one item is a
 * confirm-then-request flow: the view's row index is resolved to a measurement, the user confirms,
 * the request goes to the service, and only a successful done answer removes the item from the
 * model. The view listens to bus events only between onStart and onStop.
 */
package app.cytelin.com.bluedanble;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;
import app.cytelin.com.bluedanble.models.LogFilesListModel;
import app.cytelin.com.bluedanble.remote_service.MessageGenerator;
import app.cytelin.com.bluedanble.remote_service.MessageKey;
import app.cytelin.com.bluedanble.remote_service.MessageType;
import app.cytelin.com.bluedanble.views.LogFilesListView;

/**
 * Lists the stored measurements (online recordings and logger read-outs) that the service finds
 * in the database. A tap opens one, a long press or the delete button deletes one, the menu deletes
 * all.
 */
public class LogFilesListActivity extends BaseServiceCommunicatorActivity implements LogFilesListView.ViewListener {

    private static final String TAG = LogFilesListActivity.class.getSimpleName();
    /**
     * Handed to the view in onCreate; its contents change only in the service-message cases of
     * parseRecvMessage.
     */
    private LogFilesListModel model;
    private LogFilesListView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        model = new LogFilesListModel();

        view = (LogFilesListView) View.inflate(this, R.layout.activity_log_files_list, null);
        view.setModel(model);
        view.setViewListener(this);
        setContentView(view);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister call in onStop, so the view gets bus events only while the
        // screen is started.
        view.registerBusEvents();
    }

    @Override
    public void onStop() {
        super.onStop();
        view.unRegisterFromBusEvents();
    }

    // --------------------------------------
    // ViewListener
    // --------------------------------------

    @Override
    public void onLogfileClicked(OnlineLogFile logfile) {
        Intent logFileManagementActivity = new Intent(this, LogFileManagementActivity.class);
        logFileManagementActivity.putExtra("ExtraOnlineLogFileInfo", logfile);
        // Started for a result so that a disconnect in the opened measurement can close this list
        // too.
        startActivityForResult(logFileManagementActivity, ActivityRequestCodes.LOG_FILE_MANAGEMENT_ACTIVITY);
    }

    @Override
    public void onDeleteLogFileRequestByUser(int rowNumberOfItemToDelete) {
        // If the model returns null for the row, no confirmation dialog is shown.
        OnlineLogFile logFile = model.getLogFileOnPosition(rowNumberOfItemToDelete);
        if (logFile != null) {
            view.showConfirmDeletionDialog(logFile);
        }
    }

    @Override
    public void onDeleteLogFile(OnlineLogFile logfile) {
        // This only sends the request; the list changes when REQUEST_DELETE_MESSREIHE_DONE comes
        // back with a true result.
        sendMessageToService(MessageGenerator.createRequestDeleteLogFile(logfile));
    }

    @Override
    public void onDeleteAllLogFiles() {
        // The list is not cleared here; REQUEST_DELETE_ALLE_MESSREIHEN_DONE triggers a fresh fetch
        // instead.
        sendMessageToService(MessageGenerator.createRequestDeletaAllLogFiles());
    }

    @Override
    public void onSettings() {
        Intent settingsActivity = new Intent(this, SettingsActivity.class);
        startActivity(settingsActivity);
    }

    // --------------------------------------
    // Service messages
    // --------------------------------------

    @Override
    public void parseRecvMessage(Bundle msgFromService) {
        if (msgFromService.containsKey(MessageKey.MESSAGE_TYPE.toString())) {
            MessageType type = MessageType.fromInt(msgFromService.getInt(MessageKey.MESSAGE_TYPE.toString()));
            Log.v(TAG, "got MessageType:" + type.getID() + " " + type.toString());

            switch (type) {
                case REGISTRATION_SUCCESS:
                    // The list is requested only after a confirmed registration, so each
                    // successful registration fetches it again.
                    sendRequestForLogFiles();
                    break;
                case ONLINE_LOG_FILES:
                    // Replaces the model's list with the one the service sent under
                    // FILE_INFO_LIST.
                    model.setOnlineLogFiles(msgFromService.<OnlineLogFile>getParcelableArrayList(MessageKey.FILE_INFO_LIST.toString()));
                    break;
                case REQUEST_DELETE_MESSREIHE_DONE:
                    if (msgFromService.getBoolean(MessageKey.MESSREIHE_DELETION_RESULT.toString())) {
                        // The service sends back the deleted measurement, and the model removes
                        // that entry; a false result leaves the list untouched and shows no
                        // message.
                        model.removeLogFile((OnlineLogFile) msgFromService.getParcelable(MessageKey.LOG_FILE_DATA.toString()));
                    }
                    break;
                case REQUEST_DELETE_MESSREIHE_DENIED:
                    // The denial text comes from the service and is shown as received.
                    Toast.makeText(this, msgFromService.getString(MessageKey.MESSREIHE_DELETION_ERROR.toString()), Toast.LENGTH_LONG).show();
                    break;
                case REQUEST_DELETE_ALLE_MESSREIHEN_DONE:
                    // The model's removeAllLogFiles swaps its list while the adapter keeps the old
                    // one, so the list is fetched again and a new adapter is built.
                    sendRequestForLogFiles();
                    break;
                case BLE_DEVICE_DISCONNECTED_INFO_RECONNECT:
                    Toast.makeText(this, R.string.toast_lost_connection_trying_to_reconnect, Toast.LENGTH_SHORT).show();
                    break;
                case BLE_DEVICE_DISCONNECTED:
                    view.showConfirmDisconnectDialog();
                    // Only the result is set here; the activity stays open until the user leaves.
                    Intent exitIntent = getIntent();
                    // Reuses the start intent as the result, so the caller sees the finish reason
                    // once the user leaves this screen.
                    exitIntent.putExtra(BlueDANBLEApplication.FINISH_REASON_FOR_ACTIVITY, BlueDANBLEApplication.FINISH_REASON_DISCONNECTED_WITH_FAILED_RECONNECT);
                    setResult(RESULT_OK, exitIntent);
                    break;
                case BLE_RECONNECT_SUCCESS:
                    Toast.makeText(this, R.string.choose_work_screen_activity_reconnect_successful_info, Toast.LENGTH_SHORT).show();
                    // This is the same restart request as in LogFileManagementActivity; if the
                    // address is null, nothing is sent.
                    sendRequestToStartOnlineLogging(msgFromService.getString(MessageKey.BLE_DEVICE_ADDRESS.toString()));
                    break;
                default:
                    break;
            }
        }
    }

    private void sendRequestForLogFiles() {
        // The list it asks for is applied in the ONLINE_LOG_FILES case of parseRecvMessage.
        sendMessageToService(MessageGenerator.createRequestLogFilesInfosFromService());
    }

    private void sendRequestToStartOnlineLogging(String deviceAddress) {
        if (deviceAddress != null) {
            Bundle message = MessageGenerator.createStartOnlineLoggingRequestMessageBundle(deviceAddress);
            sendMessageToService(message);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            // If the opened measurement closed because the connection was lost, the same reason is
            // passed on to this screen's caller and this screen closes too.
            if (requestCode == ActivityRequestCodes.LOG_FILE_MANAGEMENT_ACTIVITY) {
                String finishReason = data.getStringExtra(BlueDANBLEApplication.FINISH_REASON_FOR_ACTIVITY);
                // Only this reason closes the list; any other result from the opened measurement
                // keeps it open.
                if (finishReason != null && finishReason.equals(BlueDANBLEApplication.FINISH_REASON_DISCONNECTED_WITH_FAILED_RECONNECT)) {
                    Intent result = getIntent();
                    result.putExtra(BlueDANBLEApplication.FINISH_REASON_FOR_ACTIVITY, BlueDANBLEApplication.FINISH_REASON_DISCONNECTED_WITH_FAILED_RECONNECT);
                    setResult(Activity.RESULT_OK, result);
                    finish();
                }
            }
        }
        // super runs for every result, after any forwarding above.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
