/*
 * Loads the values of an online log file from the background service in fixed-size packets and
 * draws them as a chart. The OnlineLogFile arrives as an intent extra and is stored in the model,
 * which the inflated ShowGraphView reads. Once the service reports registration success, requests
 * start at offset zero. Each ONLINE_LOG_FILE_VALUES reply advances the model's packet counter and
 * appends the values, then either requests the next packet or draws the chart and posts a change
 * event on the application bus. onResume feeds display geometry into the model and rebuilds the
 * graph; onStop clears the chart and the series data.
 */
package app.cytelin.com.bluedanble;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;
import app.cytelin.com.bluedanble.events.GUIEventOnlineLogFileChanged;
import app.cytelin.com.bluedanble.models.ShowGraphModel;
import app.cytelin.com.bluedanble.remote_service.MessageGenerator;
import app.cytelin.com.bluedanble.remote_service.MessageKey;
import app.cytelin.com.bluedanble.remote_service.MessageType;
import app.cytelin.com.bluedanble.views.ShowGraphView;

import java.util.ArrayList;

public class ShowGraphActivity extends BaseServiceCommunicatorActivity {
    private static final String TAG = ShowGraphActivity.class.getSimpleName();
    private ShowGraphModel model;
    private ShowGraphView view;
    /**
     * Set in onStop. Once true, a later registration success does not start loading again, so only
     * the first registration after creation begins the packet download.
     */
    boolean viewWasPausedAtLeastOnce = false;

    /**
     * Opens the settings screen when the view reports a settings request.
     */
    private ShowGraphView.ViewListener viewListener = new ShowGraphView.ViewListener() {
        @Override
        public void onSettings() {
            Intent intent = new Intent(ShowGraphActivity.this, SettingsActivity.class);
            startActivity(intent);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        model = new ShowGraphModel();

        // The layout root must be a ShowGraphView, because the inflated view is cast to it.
        view = (ShowGraphView) View.inflate(this, R.layout.activity_show_graph, null);
        view.setViewListener(viewListener);
        setContentView(view);
        view.setModel(model);

        Intent startIntent = getIntent();
        // Without the OnlineLogFile extra, the model gets no log file and only a toast is shown;
        // the activity stays open.
        if (startIntent != null && startIntent.getExtras() != null && startIntent.getExtras().getParcelable("ExtraOnlineLogFileInfo") != null) {
            OnlineLogFile onlineLogFile = startIntent.getExtras().getParcelable("ExtraOnlineLogFileInfo");
            model.setOnlineLogFile(onlineLogFile);
        } else {
            Toast.makeText(this, R.string.logfile_managment_missing_online_log_file_info, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void parseRecvMessage(Bundle msgFromService) {
        Log.v(TAG, "parseRecvMessage");

        if (msgFromService.containsKey(MessageKey.MESSAGE_TYPE.toString())) {
            // The message type arrives as an int and is mapped back to the enum through
            // MessageType.fromInt.
            MessageType type = MessageType.fromInt(msgFromService.getInt(MessageKey.MESSAGE_TYPE.toString()));
            Log.v(TAG, "got MessageType:" + type.getID() + " " + type.toString());

            switch (type) {
                case REGISTRATION_SUCCESS:
                    Log.d(TAG, "got Registration Success message");
                    if (!viewWasPausedAtLeastOnce) {
                        // new Handler() binds to the looper of the thread running
                        // parseRecvMessage, so the dialog and the first request run after the
                        // current message has been handled.
                        Handler uiHandler = new Handler();
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The last argument, 3, matches the highest step later passed to
                                // updateProgressDialog.
                                view.showProgressDialog(R.string.activity_show_graph_progress_loading_title,
                                                         R.string.activity_show_graph_progress_loading_initial_message,
                                                        3);

                                if (model != null) {
                                    // ask service for the first 3200 values
                                    sendRequestForOnlineLogFile(0);
                                }
                            }
                        });
                    }
                    break;
                case ONLINE_LOG_FILE_VALUES:
                    Log.d(TAG, "got Online log file values");
                    if (model != null) {

                        final ArrayList timedOnlineValues = msgFromService.getParcelableArrayList(MessageKey.LOG_FILE_DATA.toString());
                        final long maxCountOfValues = msgFromService.getLong(MessageKey.MAX_COUNT_OF_VALUES.toString());
                        // The first packet number echoed by the service is the base for the next
                        // request, so the request offset follows each reply rather than the
                        // model's counter.
                        final int packetNummerOfRequestedMessage = msgFromService.getInt(MessageKey.ONLINE_LOG_VALUES_REQUEST_FIRST_PAKET_NUMBER.toString());
                        int currentOnlineValuesPaketCount = model.getCurrentPaketNummer();

                        // The text shows the count reached after this packet, capped at the total.
                        // For example, with a packet size of 100 and 250 values, the three replies
                        // show 100, 200 and then min(300, 250) = 250 of 250.
                        view.updateProgressDialog(1,
                                String.format(getString(R.string.activity_show_graph_retrieve_data_packages),
                                        Math.min(currentOnlineValuesPaketCount + BlueDANBLEApplication.MAX_VALUE_PAKET_SIZE, maxCountOfValues),
                                        maxCountOfValues));

                        // save current packet number ( = current values count)
                        model.setCurrentPaketNummer(currentOnlineValuesPaketCount + BlueDANBLEApplication.MAX_VALUE_PAKET_SIZE);

                        // The counter is advanced before this runnable is posted, so the check
                        // inside it compares the total with the count after this packet. With 250
                        // values and packets of 100, the third reply leaves 300; 250 > 300 fails,
                        // so the chart is drawn.
                        Handler uiHandler = new Handler();
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Values are appended on the posted runnable, and the overall
                                // total is passed along with every packet.
                                model.addTimedOnlineValues(timedOnlineValues, maxCountOfValues);
                                model.updateOurOnlineLogFile();

                                // ask service for the next 3200 values or stop
                                if (maxCountOfValues > model.getCurrentPaketNummer()) {
                                    // The next offset is the echoed first packet number plus one
                                    // packet size, for example 100 and then 200 with packets of
                                    // 100.
                                    sendRequestForOnlineLogFile(packetNummerOfRequestedMessage + BlueDANBLEApplication.MAX_VALUE_PAKET_SIZE);

                                } else {
                                    view.updateProgressDialog(2, getString(R.string.activity_show_graph_draw_chart));
                                    // all values received -> update the view and stop the progress dialog
                                    view.showOnlineLogViewChart(model.getOnlineLogFile());
                                    // Bus subscribers are told that the log file changed only
                                    // after the last packet has been stored and drawn.
                                    BlueDANBLEApplication.getBus().post(new GUIEventOnlineLogFileChanged());

                                    Handler uiHandler = new Handler();
                                    // The final step and the dismissal run 400 ms later, so the
                                    // drawing step stays on screen briefly.
                                    uiHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            view.updateProgressDialog(3, getString(R.string.activity_show_graph_done));
                                            view.cancelProgressBar();
                                        }
                                    }, 400L);
                                }
                            }
                        });

                        OnlineLogFile onlineLogFile = msgFromService.getParcelable(MessageKey.FILE_INFO.toString());
                        // FILE_INFO is read only for this log line; -1 marks a reply without it.
                        Log.i(TAG, "got: " + ((timedOnlineValues != null) ? timedOnlineValues.size() : 0) + " values. This is Paketnummer:" + ((onlineLogFile != null) ? onlineLogFile.getPacketNumber() : -1) + " There are overall: " + maxCountOfValues + " values to retrieve");

                    } else {
                        Log.w(TAG, "ShowGraphModel is null!");
                        // Without a model no values can be stored, so loading ends by closing the
                        // progress dialog.
                        view.cancelProgressBar();
                    }
                    break;
                case BLE_DEVICE_DISCONNECTED_INFO_RECONNECT:
                    Toast.makeText(this, R.string.toast_lost_connection_trying_to_reconnect, Toast.LENGTH_SHORT).show();
                    break;
                case BLE_DEVICE_DISCONNECTED:
                    view.showAlertDialog(R.string.dialog_confirm_disconnect_request_to_user_title,
                                        R.string.dialog_confirm_disconnect_request_to_user_message);
                    // The start intent is reused as the result intent, tagged with the disconnect
                    // reason; setResult alone does not close the activity.
                    Intent exitIntent = getIntent();
                    exitIntent.putExtra(BlueDANBLEApplication.FINISH_REASON_FOR_ACTIVITY, BlueDANBLEApplication.FINISH_REASON_DISCONNECTED_WITH_FAILED_RECONNECT);
                    setResult(RESULT_OK, exitIntent);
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


    private void sendRequestForOnlineLogFile(int first_online_value_paket) {
        // Builds a request for the model's log file, starting at the given packet offset, and
        // hands it to the service.
        Bundle requestMessage = MessageGenerator.createRequestForOnlineLogFileDataFromService(
                model.getOnlineLogFile(),
                first_online_value_paket);

        sendMessageToService(requestMessage);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (view != null) {
            view.registerBusEvents();
        }

        if (model != null) {
            // Display metrics, rotation and orientation are read again on every resume, before the
            // graph is rebuilt from the model.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            model.setDisplayMetrics(displayMetrics);
            model.setRotation(getWindowManager().getDefaultDisplay().getRotation());
            model.setNaturalOrientation(getResources().getConfiguration().orientation);
        }

        if (view != null) {
            view.recreateGraph();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The chart, bus subscription and dialog are released whenever the activity stops;
        // onResume registers again and recreates the graph.
        if (view != null) {
            view.clearChart();
            view.unRegisterFromBusEvents();
            view.cancelProgressBar();
        }

        if (model != null) {
            model.clearSeriesData();
            viewWasPausedAtLeastOnce = true;
        }
    }


    private boolean graphNotShown(int currentDataSize) {
        return currentDataSize == -1;
    }
}
