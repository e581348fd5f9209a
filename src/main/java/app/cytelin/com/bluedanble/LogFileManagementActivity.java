/*
 * Shows one measurement passed in the intent extra "ExtraOnlineLogFileInfo" and routes the user's
 * buttons either to child screens or to the background service. The chart and text screens get the
 * same extra and are started for a result, so a disconnect that closes them can be passed upward
 * through onActivityResult. E-mailing is a two-step exchange: onSendEmail shows a progress bar and
 * asks the service for a temporary file, and the service's answer in parseRecvMessage closes the
 * bar and hands the file path to sendEmail. An upload is a single request, and the only
 * confirmation is a toast.
 */
package app.cytelin.com.bluedanble;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;
import app.cytelin.com.bluedanble.remote_service.MessageGenerator;
import app.cytelin.com.bluedanble.remote_service.MessageKey;
import app.cytelin.com.bluedanble.remote_service.MessageType;
import app.cytelin.com.bluedanble.views.LogFileManagementView;

import java.io.File;

/**
 * Shows one stored measurement and opens it as a chart or as text, e-mails it as CSV or uploads
 * it.
 */
public class LogFileManagementActivity extends BaseServiceCommunicatorActivity implements LogFileManagementView.ViewListener {

    private static final String TAG = LogFileManagementActivity.class.getSimpleName();
    private LogFileManagementView view;
    /**
     * Set once in onCreate from the intent and stays null if the extra is missing; the chart,
     * text, e-mail and upload actions pass it on unchanged, null included.
     */
    private OnlineLogFile onlineLogFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view is inflated with no parent, so the cast fails at start-up if the layout's root
        // is not a LogFileManagementView.
        view = (LogFileManagementView) View.inflate(this, R.layout.activity_log_file_management, null);
        view.setViewListener(this);
        setContentView(view);

        onlineLogFile = getIntent().getParcelableExtra("ExtraOnlineLogFileInfo");
        if (onlineLogFile != null) {
            view.updateViews(onlineLogFile);
            // A measurement with zero values has nothing to plot or list, so the chart and list
            // buttons are disabled.
            if (onlineLogFile.getValuesCount() == 0) {
                view.disableGraphAndListButton();
            }
        } else {
            // Without the extra the screen still opens and only warns the user; onlineLogFile
            // stays null for any later action.
            Toast.makeText(this, R.string.logfile_managment_missing_online_log_file_info, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes any progress bar and alert dialog when the screen leaves the foreground, so
        // neither is left open over the next screen.
        view.cancelProgressBar();
        view.cancelAlertDialog();
    }

    // --------------------------------------
    // ViewListener
    // --------------------------------------

    @Override
    public void onShowGraphClicked() {
        Intent showGraphActivity = new Intent(this, ShowGraphActivity.class);
        showGraphActivity.putExtra("ExtraOnlineLogFileInfo", onlineLogFile);
        // The request code lets onActivityResult recognise a chart screen that closed because of a
        // disconnect.
        startActivityForResult(showGraphActivity, ActivityRequestCodes.SHOW_GRAPH_VIEW_ACTIVITY);
    }

    @Override
    public void onShowTextClicked() {
        Intent showTextLogActivity = new Intent(this, ShowTextLogActivity.class);
        showTextLogActivity.putExtra("ExtraOnlineLogFileInfo", onlineLogFile);
        startActivityForResult(showTextLogActivity, ActivityRequestCodes.SHOW_TEXT_VIEW_ACTIVITY);
    }

    @Override
    public void onSendEmail() {
        // The bar stays up until the service answers with EMAIL_TEMP_LOG_FILE_CREATED_INFO,
        // LOG_FILE_INFO_MISSING or LOG_FILE_INFO_INVALID, and each of these cases cancels it.
        view.showProgressBar(R.string.logfile_management_activity_title, R.string.live_logging_progress_dialog_message_please_wait);
        sendMessageToService(MessageGenerator.createRequestTempFileForEmailSending(onlineLogFile));
    }

    @Override
    public void onUpload() {
        // No progress bar is shown here; the only feedback is the toast for
        // CLIENT_REQUEST_UPLOAD_OF_MEASUREMENT_SCHEDULED.
        sendMessageToService(MessageGenerator.createRequestUploadMeasurement(onlineLogFile));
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
        // A bundle without a message type is ignored; otherwise the number is mapped back to a
        // MessageType, and any type not listed below falls to the default case and does nothing.
        if (msgFromService.containsKey(MessageKey.MESSAGE_TYPE.toString())) {
            MessageType type = MessageType.fromInt(msgFromService.getInt(MessageKey.MESSAGE_TYPE.toString()));
            Log.v(TAG, "got MessageType:" + type.getID() + " " + type.toString());

            switch (type) {
                case EMAIL_TEMP_LOG_FILE_CREATED_INFO:
                    view.cancelProgressBar();
                    // The service's answer carries the path of the temporary CSV file under
                    // TEMP_LOG_FILE_PATH.
                    sendEmail(msgFromService.getString(MessageKey.TEMP_LOG_FILE_PATH.toString()));
                    break;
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
                case CLIENT_REQUEST_UPLOAD_OF_MEASUREMENT_SCHEDULED:
                    Toast.makeText(this, R.string.logfile_management_upload_scheduled, Toast.LENGTH_SHORT).show();
                    break;
                case BLE_DEVICE_DISCONNECTED_INFO_RECONNECT:
                    Toast.makeText(this, R.string.toast_lost_connection_trying_to_reconnect, Toast.LENGTH_SHORT).show();
                    break;
                case BLE_DEVICE_DISCONNECTED:
                    view.showAlertDialog(R.string.dialog_confirm_disconnect_request_to_user_title,
                                                R.string.dialog_confirm_disconnect_request_to_user_message);
                    // Only the result is set here; the activity stays open until the user leaves.
                    Intent exitIntent = getIntent();
                    // The result reuses the intent this screen was started with and adds the
                    // finish reason, which LogFilesListActivity checks in its onActivityResult.
                    exitIntent.putExtra(BlueDANBLEApplication.FINISH_REASON_FOR_ACTIVITY, BlueDANBLEApplication.FINISH_REASON_DISCONNECTED_WITH_FAILED_RECONNECT);
                    setResult(RESULT_OK, exitIntent);
                    break;
                case BLE_RECONNECT_SUCCESS:
                    Toast.makeText(this, R.string.choose_work_screen_activity_reconnect_successful_info, Toast.LENGTH_SHORT).show();
                    // After a reconnect, the service is asked to restart online logging on the
                    // address it reported; if no address is present, nothing is sent.
                    sendRequestToStartOnlineLogging(msgFromService.getString(MessageKey.BLE_DEVICE_ADDRESS.toString()));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Hands the CSV file to an e-mail app, addressed to the fixed address from the settings if
     * one is set.
     */
    private void sendEmail(String tempLogFilePath) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/csv");
        // The file is attached as a file URI built from the path the service returned.
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(tempLogFilePath)));

        // The setting defaults to the empty string, and in that case no recipient is filled in.
        String fixedEmailAddress = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(SettingsActivity.KEY_FIXED_EMAIL_ADDRESS, "");
        if (fixedEmailAddress != null && fixedEmailAddress.length() > 0) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{fixedEmailAddress});
        }

        // A chooser with no title lets the user pick the e-mail app each time.
        startActivity(Intent.createChooser(emailIntent, null));
    }

    private void sendRequestToStartOnlineLogging(String deviceAddress) {
        if (deviceAddress != null) {
            Bundle message = MessageGenerator.createStartOnlineLoggingRequestMessageBundle(deviceAddress);
            sendMessageToService(message);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results without data are only passed to super.
        if (data != null) {
            // If the chart or the text screen closed because the connection was lost, the same
            // reason is passed on to this screen's caller and this screen closes too.
            if (requestCode == ActivityRequestCodes.SHOW_GRAPH_VIEW_ACTIVITY || requestCode == ActivityRequestCodes.SHOW_TEXT_VIEW_ACTIVITY) {
                String finishReason = data.getStringExtra(BlueDANBLEApplication.FINISH_REASON_FOR_ACTIVITY);
                if (finishReason != null && finishReason.equals(BlueDANBLEApplication.FINISH_REASON_DISCONNECTED_WITH_FAILED_RECONNECT)) {
                    // Reusing the incoming intent keeps its extras, the measurement info included,
                    // alongside the added finish reason.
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
