/*
 * Runs the app's Bluetooth LE side as a state machine over State. An LE scan, filtered by service
 * UUID and device-name prefix, posts the devices it finds. A connect request binds RFduinoService,
 * and the service's registration reply leads on to the real connect. The process…Request methods
 * check the requested device against the connected one, build a command through MessageGenerator
 * and keep it as the pending FutureMessage; sendNextMessageToRFDuinoServiceIfPossible sends it
 * once no answer is awaited or once it has aged past one logging interval. Answers arrive as
 * broadcast chunks that are joined in lastReceivedData, checked for completeness against
 * currentBlueDANCommand, parsed per command and turned into model updates and bus events; the
 * awaited command is then released and the pending message tried. Online logging sends B7 requests
 * from a self-rescheduling Handler, and hardware disconnects count reconnect attempts in
 * reconnectProcessInfo.
 */
package app.cytelin.com.bluedanble.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import app.cytelin.com.bluedanble.BlueDANBLEApplication;
import app.cytelin.com.bluedanble.R;
import app.cytelin.com.bluedanble.Utilities.ByteManipulator;
import app.cytelin.com.bluedanble.Utilities.TimeUtils;
import app.cytelin.com.bluedanble.datatypes.BLELoggingError;
import app.cytelin.com.bluedanble.datatypes.DeviceExtras;
import app.cytelin.com.bluedanble.datatypes.LastReceivedData;
import app.cytelin.com.bluedanble.datatypes.LoggerType;
import app.cytelin.com.bluedanble.datatypes.OnlineRawValue;
import app.cytelin.com.bluedanble.datatypes.ReconnectProcessInfo;
import app.cytelin.com.bluedanble.events.AFPacketCountChangedEvent;
import app.cytelin.com.bluedanble.events.AFPacketLastReceivedEvent;
import app.cytelin.com.bluedanble.events.EventBackendConnectedToDevice;
import app.cytelin.com.bluedanble.events.EventBackendDisconnectedFromDevice;
import app.cytelin.com.bluedanble.events.EventBackendReconnectedToDevice;
import app.cytelin.com.bluedanble.events.EventBackendStartConnectingToDevice;
import app.cytelin.com.bluedanble.events.EventBatteryStateComplete;
import app.cytelin.com.bluedanble.events.EventBatteryStateRequestAccepted;
import app.cytelin.com.bluedanble.events.EventBatteryStateRequestDenied;
import app.cytelin.com.bluedanble.events.EventBleDeviceDisconnectedStartReconnecting;
import app.cytelin.com.bluedanble.events.EventChangeBetriebsmodusRequestDenied;
import app.cytelin.com.bluedanble.events.EventChangeMaxBucketHeightRequestAccepted;
import app.cytelin.com.bluedanble.events.EventChangeMaxBucketHeightRequestDenied;
import app.cytelin.com.bluedanble.events.EventChangeMessreihenNameAccepted;
import app.cytelin.com.bluedanble.events.EventChangeMessreihenNameRequestDenied;
import app.cytelin.com.bluedanble.events.EventChangedBetriebsmodus;
import app.cytelin.com.bluedanble.events.EventConnectRequestBlocked;
import app.cytelin.com.bluedanble.events.EventConnectRequestWithInvalidTargetDenied;
import app.cytelin.com.bluedanble.events.EventDataLoggerReadComplete;
import app.cytelin.com.bluedanble.events.EventDataLoggerReadCompleteNoValues;
import app.cytelin.com.bluedanble.events.EventDataLoggerStarted;
import app.cytelin.com.bluedanble.events.EventDisconnectRequestReceived;
import app.cytelin.com.bluedanble.events.EventGetLimitsAccepted;
import app.cytelin.com.bluedanble.events.EventGetLimitsRequestDenied;
import app.cytelin.com.bluedanble.events.EventLimitsReadout;
import app.cytelin.com.bluedanble.events.EventMessageWillNotBeAnsweredByRFDuino;
import app.cytelin.com.bluedanble.events.EventMessreihenNameRequestAccepted;
import app.cytelin.com.bluedanble.events.EventMessreihenNameRequestDenied;
import app.cytelin.com.bluedanble.events.EventOnlineLoggingDataAvailable;
import app.cytelin.com.bluedanble.events.EventOnlineLoggingRequestAccepted;
import app.cytelin.com.bluedanble.events.EventOnlineLoggingRequestDenied;
import app.cytelin.com.bluedanble.events.EventReadCalibrationDone;
import app.cytelin.com.bluedanble.events.EventReadMaxBucketHeight;
import app.cytelin.com.bluedanble.events.EventReadMaxBucketHeightRequestAccepted;
import app.cytelin.com.bluedanble.events.EventReadMaxBucketHeightRequestDenied;
import app.cytelin.com.bluedanble.events.EventReadMessreihenname;
import app.cytelin.com.bluedanble.events.EventReadoutLoggerCompleteRequestAccepted;
import app.cytelin.com.bluedanble.events.EventReadoutLoggerCompleteRequestDenied;
import app.cytelin.com.bluedanble.events.EventRequestCalibrationDataAccepted;
import app.cytelin.com.bluedanble.events.EventRequestCalibrationDataDenied;
import app.cytelin.com.bluedanble.events.EventRequestChangeBetriebsmodusAccepted;
import app.cytelin.com.bluedanble.events.EventScannedDevice;
import app.cytelin.com.bluedanble.events.EventScanningForDevicesStopped;
import app.cytelin.com.bluedanble.events.EventSetLimitsAccepted;
import app.cytelin.com.bluedanble.events.EventSetLimitsComplete;
import app.cytelin.com.bluedanble.events.EventSetLimitsRequestDenied;
import app.cytelin.com.bluedanble.events.EventSetMaxBucketHeightComplete;
import app.cytelin.com.bluedanble.events.EventSetMessreihenNameComplete;
import app.cytelin.com.bluedanble.events.EventSpecialStatusInformationAvailable;
import app.cytelin.com.bluedanble.events.EventSpecialStatusInformationRequestAccepted;
import app.cytelin.com.bluedanble.events.EventSpecialStatusInformationRequestDenied;
import app.cytelin.com.bluedanble.events.EventStartLoggerRequestAccepted;
import app.cytelin.com.bluedanble.events.EventStartLoggerRequestDenied;
import app.cytelin.com.bluedanble.events.EventStartOnlineRecordingAccepted;
import app.cytelin.com.bluedanble.events.EventStatusInformationAvailable;
import app.cytelin.com.bluedanble.events.EventStatusInformationRequestAccepted;
import app.cytelin.com.bluedanble.events.EventStatusInformationRequestDenied;
import app.cytelin.com.bluedanble.events.EventStopOnlineLoggingRequestAccepted;
import app.cytelin.com.bluedanble.events.EventStopOnlineRecordingAccepted;
import app.cytelin.com.bluedanble.models.BackendModel;
import app.cytelin.com.bluedanble.remote_service.BlueDANService;
import app.cytelin.com.bluedanble.remote_service.MessageGenerator;
import app.cytelin.com.bluedanble.remote_service.MessageKey;
import app.cytelin.com.bluedanble.remote_service.MessageType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * <p>
 * Class to control the bluetooth activity of blueDAN.
 * <p>
 * It determines if something should be started or stopped, does analyzes of incoming data,
 * posts events to the eventbus or sends messages via bluetooth to the ble device.
 */
public class BLEWorkflowProcessor {
    private static final String TAG = BLEWorkflowProcessor.class.getSimpleName();
    /**
     * Merge window in milliseconds for incoming chunks. A chunk that arrives sooner than this
     * after the previous one is appended to the buffered answer. A chunk that arrives later starts
     * a new buffer, and the older partial data is dropped.
     */
    private static final long MAX_ALLOWED_TIME_INTERVAL_BETWEEN_TWO_DATA_PACKAGES = 1000L;


    /**
     * States of the connection machine. changeStateTo decides, per current state, which targets it
     * accepts and which side effects run. isIdle and isScanning read NONE and SCAN from outside.
     */
    public enum State {
        NONE, SCAN, CONNECTING,  CONNECTED, DISCONNECTING, ONLINE_LOGGING, HANDLE_HARDWARE_DISCONNECT
    }


    private BackendModel model;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Changed only inside changeStateTo. The broadcast receiver, the service answer handler and
     * the request methods reach it through that method.
     */
    private State currentState;
    /**
     * Three Runnable and Handler pairs act as timers: the repeating online B7 request, the resend
     * check for a command that got no answer, and the delayed retry of a message that could not be
     * sent yet. Each remove method cancels its pair's callback and nulls both fields together.
     */
    private Runnable onlineLoggingRunnable;
    private Runnable checkWhetherWeGotAnAnswerRunnable;
    private Runnable futureMessageCallRetryRunnable;
    private Handler onlineLoggingHandler;
    private Handler checkWhetherWeGotAnAnswerHandler;
    private Handler futureMessageCallRetryHandler;
    /**
     * Set when startRFduinoService registers rfduinoReceiver. cleanUp tests it, so
     * unregisterReceiver runs only for a receiver that was registered, and cleanUp resets it
     * afterwards.
     */
    private boolean registeredToRFduinoReceiver = false;
    private Context context;
    /**
     * MAC address accepted by processConnectRequest. Nearly every request method compares the
     * address in its bundle with this value and answers with a denied event when they differ or
     * either is null.
     */
    private String targetDeviceAddress;
    /**
     * Resolved from the model when the machine moves from CONNECTING to CONNECTED. It is passed to
     * every MessageGenerator call and selects the logger type used by the parsers.
     */
    private String targetDeviceSerialNumber;
    private String classNameOfPackage;
    /**
     * Counts resends for the command that awaits an answer. It is reset to zero on each fresh send
     * and again after giving up. Being static, it is shared by every instance of the class.
     */
    private static int retryCountOfBlueDANCommands;

    /**
     * Reassembly buffer for the current answer, with the time of its last chunk. It is null when
     * no partial answer is held, and each parse outcome sets it back to null.
     */
    private LastReceivedData lastReceivedData;
    /**
     * The one pending outgoing command. Each accepted request overwrites it, so an unsent earlier
     * request is replaced. It is set to null right after a send attempt.
     */
    private FutureMessage currentFutureMessage = null;

    /**
     * The command whose answer is expected. NONE means the channel is free. The broadcast receiver
     * uses it to pick the completeness check and the parser for incoming bytes.
     */
    private BlueDANCommand currentBlueDANCommand;
    /**
     * These tell the AD and BE parsing branches what the answer holds, for example a name, limits,
     * calibration or bucket height. They are copied from the FutureMessage when it is sent and
     * reset to NONE in cleanUp.
     */
    private ADParser.InfoToParseFor currentADParseInfo;
    private B012EParser.InfoToParseFor currentBEParseInfo;
    /**
     * Number of chunks received while AF is the awaited command.
     * processRequestReadoutLoggerComplete sets it back to zero, and the AF branch posts it when
     * the readout completes.
     */
    private int aFPacketCount;

    /**
     * Non-null while a reconnect after a hardware disconnect is under way. Whether it is null
     * decides how a connect broadcast is reported and whether a GATT-closed answer starts a new
     * CONNECTING step or ends in NONE.
     */
    private ReconnectProcessInfo reconnectProcessInfo;

    /**
     * Set to true before bindService is called. doUnbindFromRFDuinoService tests it, so
     * unbindService is called only after a bind was started.
     */
    private boolean isRFduinoServiceBound = false;
    /**
     * Send side toward RFduinoService. It is filled in onServiceConnected and nulled in
     * onServiceDisconnected. disconnectFromDevice checks it to choose between asking the service
     * and finishing the disconnect locally.
     */
    private Messenger rfduinoServiceConnectionMessenger;

    /**
     * On binding, the binder is wrapped in a Messenger and the registration request is sent at
     * once, carrying mMessenger as reply address. The service's REGISTRATION_SUCCESS answer in
     * parseRecvMessage is what continues the connect.
     */
    private final ServiceConnection rfduinoServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            rfduinoServiceConnectionMessenger = new Messenger(service);
            try {
                sendRegistrationRequest();
                Log.e(TAG, "message send successfully");
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException:" + e.toString());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Once the messenger is null, a later disconnectFromDevice no longer asks the service.
            // It posts the disconnected event and switches to NONE directly.
            rfduinoServiceConnectionMessenger = null;
            Log.i(TAG, "RFDuinoServiceConnection:: disconnected ");
        }
    };

    /*
     * Handler of incoming messages from RFDuino service
     */
    static class ServiceCommunicatorMessageHandler extends Handler {
        /**
         * Held weakly, so this static handler, reachable through mMessenger, does not keep the
         * processor alive. When the referent is gone, incoming answers are dropped.
         */
        private final WeakReference<BLEWorkflowProcessor> workflowProcessorWeakReference;

        ServiceCommunicatorMessageHandler(BLEWorkflowProcessor workflowProcessor) {
            workflowProcessorWeakReference = new WeakReference<>(workflowProcessor);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle messageData = msg.getData();
            if (messageData != null) {
                // The class loader is set before any value is read, so custom Parcelable values in
                // the bundle can be unmarshalled with this app's classes.
                messageData.setClassLoader(getClass().getClassLoader());
                Log.v(TAG, "messagedata=" + messageData.toString());
                parseMessageType(msg, messageData);
            } else {
                Log.w(TAG, "Handle Message: message data is null");
            }
        }

        /**
         * A message is treated as a service answer when arg1 is -1. Among those, a MESSAGE_TYPE
         * entry other than NONE goes to parseRecvMessage, and other answers are logged. Messages
         * with any other arg1 are dropped without a log line.
         */
        private void parseMessageType(Message msg, Bundle messageData) {
            if (msg.arg1 == -1) {
                if (messageData.containsKey(MessageKey.MESSAGE_TYPE.toString())
                        && messageData.getInt(MessageKey.MESSAGE_TYPE.toString()) != MessageType.NONE.getID()) {
                    Log.v(TAG, "Received Message of Type:" + messageData.getInt(MessageKey.MESSAGE_TYPE.toString()) +
                            "(" + MessageKey.fromInt(messageData.getInt(MessageKey.MESSAGE_TYPE.toString())) + ")");
                    BLEWorkflowProcessor workflowProcessor = workflowProcessorWeakReference.get();
                    if (workflowProcessor != null) {
                        workflowProcessor.parseRecvMessage(messageData);
                    }
                } else {
                    Log.d(TAG, "Received unknown/test message from Service :" + msg.arg1);
                }
            }
        }
    }

    /**
     * Reply channel given to RFduinoService in the register and unregister messages. Answers sent
     * to it reach ServiceCommunicatorMessageHandler on the thread whose looper that handler was
     * created on.
     */
    final Messenger mMessenger = new Messenger(new ServiceCommunicatorMessageHandler(this));

    /**
     * Pairs an outgoing message with its creation time, the command whose answer it expects and,
     * for AD or BE commands, which kind of content that answer carries. The parser info that does
     * not apply stays NONE.
     */
    private class FutureMessage {
        private Message message;
        /**
         * Creation time in milliseconds. sendNextMessageToRFDuinoServiceIfPossible sends the
         * message even while another command is awaited once one online-logging interval has
         * passed since this time.
         */
        private long timeOfSetup;
        private BlueDANCommand command;
        private ADParser.InfoToParseFor ADParserInfo;
        private B012EParser.InfoToParseFor BEParserInfo;

        private FutureMessage(Message message, long timeOfSetup, BlueDANCommand command) {

            this.message = message;
            this.timeOfSetup = timeOfSetup;
            this.command = command;
            this.ADParserInfo = ADParser.InfoToParseFor.NONE;
            this.BEParserInfo = B012EParser.InfoToParseFor.NONE;
        }

        public FutureMessage(Message message, long timeOfSetup, BlueDANCommand command, ADParser.InfoToParseFor parserInfo) {
            this.message = message;
            this.timeOfSetup = timeOfSetup;
            this.command = command;
            this.ADParserInfo = parserInfo;
            this.BEParserInfo = B012EParser.InfoToParseFor.NONE;
        }

        public FutureMessage(Message message, long timeOfSetup, BlueDANCommand command, B012EParser.InfoToParseFor parserInfo) {
            this.message = message;
            this.timeOfSetup = timeOfSetup;
            this.command = command;
            this.ADParserInfo = ADParser.InfoToParseFor.NONE;
            this.BEParserInfo = parserInfo;
        }

        public Message getMessage() {
            return message;
        }

        public long getTimeOfSetup() {
            return timeOfSetup;
        }

        public BlueDANCommand getCommand() {
            return command;
        }

        public ADParser.InfoToParseFor getADParserInfo() {
            return ADParserInfo;
        }

        public B012EParser.InfoToParseFor getBEParserInfo() {
            return BEParserInfo;
        }
    }

    /*
     * Intents
     * ACTION_CONNECTED: connected to a remote device
     * ACTION_DISCONNECTED: disconnected from a remote device
     * ACTION_DATA_AVAILABLE: received data from the device. This can be a result of read
     * or notification operations
     * EXTRA DATA: the data returned from the device.
     */
    private final BroadcastReceiver rfduinoReceiver = new BroadcastReceiver() {

        // Receives the broadcasts matched by RFduinoService.getIntentFilter while registered by
        // startRFduinoService, and dispatches on the action string.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // String.valueOf turns a null action into the text "null", which reaches the default
            // case; switching on a null String would throw a NullPointerException.
            switch (String.valueOf(action)) {
                case "com.rfduino.ACTION_CONNECTED":
                    Log.i(TAG, "RFDUINO Connected ");
                    // The state is changed before the serial number is read. Coming from
                    // CONNECTING, that step fills targetDeviceSerialNumber, which every later
                    // command message and parser needs.
                    changeStateTo(State.CONNECTED);
                    String serialNumberForMacAddress = model.getSerialNumberForMacAddress(targetDeviceAddress);
                    // A held reconnect record marks this connect as a reconnect. The event then
                    // carries the attempt count, and the record is cleared so the next disconnect
                    // starts counting from zero. A plain connect instead resets the online series
                    // name to the temporary default.
                    if (connectWasAReconnect()) {
                        Log.e(TAG, "connect was a reconnect");
                        BlueDANService.getBus().post(new EventBackendReconnectedToDevice(serialNumberForMacAddress,
                                targetDeviceAddress, reconnectProcessInfo.getRetryCount(), BlueDANBLEApplication.MAX_RECONNECT_COUNT));
                        reconnectProcessInfo = null;
                        Log.e(TAG, "IsOnlineLoggingRunning:" + isOnlineLoggingRecordingRunning());
                    } else {
                        Log.e(TAG, "connected normally");
                        model.setOnlineMessreihenName(BlueDANBLEApplication.DEFAULT_ONLINE_TEMPORARY_VALUES_MESSREIHEN_NAME);
                        BlueDANService.getBus().post(new EventBackendConnectedToDevice(serialNumberForMacAddress));
                    }
                    break;
                case "com.rfduino.ACTION_DISCONNECTED":
                    Log.i(TAG, "RFDUINO Disconnected ");
                    // What happens depends on the table in changeStateTo. From CONNECTING,
                    // CONNECTED or ONLINE_LOGGING the reconnect counting starts. From
                    // DISCONNECTING or NONE the state stays as it is.
                    changeStateTo(State.HANDLE_HARDWARE_DISCONNECT);
                    break;
                case "com.rfduino.ACTION_DATA_AVAILABLE":
                    // One BLE chunk of answer bytes. A broadcast without this extra is ignored.
                    final byte[] data = intent.getByteArrayExtra("com.rfduino.EXTRA_DATA");
                    if (data != null) {
                        Log.v(TAG, "Got bytes: " + Arrays.toString(data) + " for:" + currentBlueDANCommand.toString());
                        // Any incoming chunk counts as an answer, so the resend timer of the
                        // pending command is cancelled before the bytes are looked at.
                        removeCheckWhetherWeGotAnAnswerHandler();
                        boolean mergedReceivedData = false;
                        // Counts chunks during an AF readout. Once the count passes 100, each
                        // further chunk posts the running count; for example, chunk 101 posts 101
                        // and chunk 102 posts 102.
                        if (currentBlueDANCommand == BlueDANCommand.AF) {
                            aFPacketCount++;
                            if (aFPacketCount > 100) {
                                BlueDANService.getBus().post(new AFPacketCountChangedEvent(aFPacketCount));
                            }
                        }
                        if (lastReceivedData != null) {
                            // While a buffer is held, a chunk within the allowed interval of the
                            // last one is appended to it; an older buffer is dropped. This
                            // reassembles an answer split over several BLE packets until isComplete
                            // accepts it. Success or failure paths null the buffer.
                            if (DateTime.now().getMillis() - lastReceivedData.getTimeOfLastDataPackage() < MAX_ALLOWED_TIME_INTERVAL_BETWEEN_TWO_DATA_PACKAGES) {
                                lastReceivedData.append(data, DateTime.now().getMillis());
                                mergedReceivedData = true;
                            }
                        }
                        // There was no buffer, or the buffer was older than the merge window, so
                        // this chunk starts a new one with the current time.
                        if (!mergedReceivedData) {
                            lastReceivedData = new LastReceivedData(data, DateTime.now().getMillis());
                        }

                        // Only a buffer the checker accepts as complete for the awaited command is
                        // parsed. An incomplete buffer waits for more chunks, apart from the
                        // mismatch check in the else branch below.
                        if (ReceivedDataCompleteChecker.isComplete(lastReceivedData.getData(), currentBlueDANCommand)) {
                            // Each branch parses with the logger type of the connected serial
                            // number. On success the follow-up runs in a posted Runnable: it
                            // releases the command, tries the pending message, posts the event and
                            // clears the buffer. On failure the errors are logged and the buffer
                            // is cleared, and AF also releases the command.
                            switch (currentBlueDANCommand) {
                                case B7:
                                    final BlueDANCommand_B7_ParserResult result = BlueDANDeviceResultParser.parseB7(model.getLoggerType(targetDeviceSerialNumber),
                                            lastReceivedData.getData());

                                    if (result.wasParsingSuccessful()) {
                                        Log.v(TAG, "parsing successful");

                                        // A Handler created without arguments binds to the current
                                        // thread's looper; for a receiver registered without a
                                        // scheduler that is the main thread. The work therefore
                                        // runs after onReceive has returned.
                                        new Handler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                EventOnlineLoggingDataAvailable event = new EventOnlineLoggingDataAvailable(result.parsedValues(),
                                                        model.isOnlineRecordingRunning());
                                                // The buffer is read again when the Runnable runs,
                                                // not when it was posted, so it is null-checked. The
                                                // raw row is stored only if the buffer still exists
                                                // at that moment.
                                                if (lastReceivedData != null) {
                                                    model.addNewEntriesToDB(new OnlineRawValue(targetDeviceAddress,
                                                            targetDeviceSerialNumber, event.getTimeStamp().getMillis(), lastReceivedData.getData(),model.getOnlineMessreihenName()),
                                                            result.parsedValues());
                                                }
                                                // The command is released before the pending message
                                                // is tried, because a command other than NONE holds
                                                // that message back until it has aged past one
                                                // logging interval.
                                                setCurrentBlueDANCommand(BlueDANCommand.NONE);
                                                sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);
                                                BlueDANService.getBus().post(event);
                                                lastReceivedData = null;

                                            }
                                        });

                                    } else {
                                        logParsingErrors(result.getErrors());
                                        lastReceivedData = null;
                                    }
                                    break;
                                case B0:
                                    final BlueDANCommandGenericParserResult resultB0 = BlueDANDeviceResultParser.parseGeneric(BlueDANCommand.B0,
                                            model.getLoggerType(targetDeviceSerialNumber), lastReceivedData.getData());

                                    if (resultB0.wasParsingSuccessful()) {
                                        Log.v(TAG, "parsing successful");
                                        new Handler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                EventDataLoggerStarted event = new EventDataLoggerStarted();
                                                setCurrentBlueDANCommand(BlueDANCommand.NONE);
                                                sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);
                                                BlueDANService.getBus().post(event);
                                                lastReceivedData = null;
                                            }
                                        });

                                    } else {
                                        logParsingErrors(resultB0.getErrors());
                                        lastReceivedData = null;
                                    }
                                    break;
                                case B1:
                                    final BlueDANCommandGenericParserResult resultB1 = BlueDANDeviceResultParser.parseGeneric(BlueDANCommand.B1,
                                            model.getLoggerType(targetDeviceSerialNumber), lastReceivedData.getData());

                                    if (resultB1.wasParsingSuccessful()) {
                                        Log.v(TAG, "parsing successful");
                                        new Handler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                EventSetMessreihenNameComplete event = new EventSetMessreihenNameComplete();
                                                setCurrentBlueDANCommand(BlueDANCommand.NONE);
                                                sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);
                                                BlueDANService.getBus().post(event);
                                                lastReceivedData = null;
                                            }
                                        });

                                    } else {
                                        logParsingErrors(resultB1.getErrors());
                                        lastReceivedData = null;
                                    }
                                    break;
                                case BE:
                                    final BlueDANCommandGenericParserResult resultBE = BlueDANDeviceResultParser.parseGeneric(BlueDANCommand.BE,
                                            model.getLoggerType(targetDeviceSerialNumber), lastReceivedData.getData());
                                    // The BE parse info is captured now because the Runnable sends
                                    // the next message first, and that send overwrites
                                    // currentBEParseInfo before the switch below reads it.
                                    final B012EParser.InfoToParseFor beParseInfo = currentBEParseInfo;

                                    if (resultBE.wasParsingSuccessful()) {
                                        Log.v(TAG, "parsing successful");
                                        new Handler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setCurrentBlueDANCommand(BlueDANCommand.NONE);
                                                sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);
                                                // Only SET_LIMITS and SET_MAX_BUCKET_HEIGHT produce
                                                // a completion event. Any other parse info finishes
                                                // without an event.
                                                switch (beParseInfo){
                                                    case SET_LIMITS:
                                                        BlueDANService.getBus().post(new EventSetLimitsComplete());
                                                        break;
                                                    case SET_MAX_BUCKET_HEIGHT:
                                                        BlueDANService.getBus().post(new EventSetMaxBucketHeightComplete());
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                lastReceivedData = null;
                                            }
                                        });

                                    } else {
                                        logParsingErrors(resultBE.getErrors());
                                        lastReceivedData = null;
                                    }
                                    break;
                                case B2:
                                    final BlueDANCommandGenericParserResult resultB2 = BlueDANDeviceResultParser.parseGeneric(BlueDANCommand.B2,
                                            model.getLoggerType(targetDeviceSerialNumber), lastReceivedData.getData());

                                    if (resultB2.wasParsingSuccessful()) {
                                        Log.v(TAG, "parsing successful");
                                        new Handler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                EventChangedBetriebsmodus event = new EventChangedBetriebsmodus();
                                                setCurrentBlueDANCommand(BlueDANCommand.NONE);
                                                sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);
                                                BlueDANService.getBus().post(event);
                                                lastReceivedData = null;
                                            }
                                        });

                                    } else {
                                        logParsingErrors(resultB2.getErrors());
                                        lastReceivedData = null;
                                    }
                                    break;
                                case B6:
                                    final BlueDANCommandGenericParserResult resultB6 = BlueDANDeviceResultParser.parseGeneric(BlueDANCommand.B6,
                                            model.getLoggerType(targetDeviceSerialNumber), lastReceivedData.getData());

                                    if (resultB6.wasParsingSuccessful()) {
                                        Log.v(TAG, "parsing successful");
                                        new Handler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                EventBatteryStateComplete event = new EventBatteryStateComplete(resultB6.getBatteryState());
                                                setCurrentBlueDANCommand(BlueDANCommand.NONE);
                                                sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);
                                                BlueDANService.getBus().post(event);
                                                lastReceivedData = null;
                                            }
                                        });

                                    } else {
                                        logParsingErrors(resultB6.getErrors());
                                        lastReceivedData = null;
                                    }
                                    break;
                                case A3:
                                    final BlueDANCommandGenericParserResult resultA3 = BlueDANDeviceResultParser.parseGeneric(BlueDANCommand.A3,
                                            model.getLoggerType(targetDeviceSerialNumber), lastReceivedData.getData());
                                    if (resultA3.wasParsingSuccessful()) {
                                        Log.v(TAG, "parsing successful");
                                        new Handler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                EventStatusInformationAvailable event = new EventStatusInformationAvailable(resultA3.getStatusInformations());
                                                // The status is stored in the model before the event
                                                // is posted, so listeners reacting to the event can
                                                // read it from the model.
                                                model.setCurrentStatusInformation(resultA3.getStatusInformations());
                                                setCurrentBlueDANCommand(BlueDANCommand.NONE);
                                                sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);
                                                BlueDANService.getBus().post(event);
                                                lastReceivedData = null;

                                            }
                                        });
                                    } else {
                                        logParsingErrors(resultA3.getErrors());
                                        lastReceivedData = null;
                                    }
                                    break;
                                case AA55AAA2:
                                    final BlueDANCommandGenericParserResult resultAA = BlueDANDeviceResultParser.parseGeneric(BlueDANCommand.AA55AAA2,
                                            model.getLoggerType(targetDeviceSerialNumber), lastReceivedData.getData());
                                    if (resultAA.wasParsingSuccessful()) {
                                        Log.v(TAG, "parsing successful");
                                        new Handler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                EventSpecialStatusInformationAvailable event = new EventSpecialStatusInformationAvailable(resultAA.getSpecialStatusInformations());
                                                model.setSpecialStatusInformation(resultAA.getSpecialStatusInformations());
                                                setCurrentBlueDANCommand(BlueDANCommand.NONE);
                                                sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);
                                                BlueDANService.getBus().post(event);
                                                lastReceivedData = null;

                                            }
                                        });
                                    } else {
                                        logParsingErrors(resultAA.getErrors());
                                        lastReceivedData = null;
                                    }
                                    break;
                                case AD:
                                    Log.e(TAG, "Parsing AD");
                                    // Captured for the same reason as beParseInfo: sending the
                                    // next message inside the Runnable replaces
                                    // currentADParseInfo, while the switch there must still see
                                    // the info of this answer.
                                    final ADParser.InfoToParseFor adParseInfo = currentADParseInfo;
                                    final BlueDANCommandGenericParserResult resultAD = BlueDANDeviceResultParser.parseAD(model.getLoggerType(targetDeviceSerialNumber),
                                            lastReceivedData.getData(), currentADParseInfo, model.getCalibration(targetDeviceAddress));

                                    if (resultAD.wasParsingSuccessful()) {
                                        Log.v(TAG, "parsing successful");
                                        new Handler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                setCurrentBlueDANCommand(BlueDANCommand.NONE);
                                                sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);
                                                switch (adParseInfo) {
                                                    case MESSREIHEN_NAME:
                                                        BlueDANService.getBus().post(new EventReadMessreihenname(resultAD.getMessreihenName()));
                                                        break;
                                                    case LIMITS:
                                                        BlueDANService.getBus().post(new EventLimitsReadout(resultAD.getLimits()));
                                                        break;
                                                    case CALIBRATION:
                                                        // The calibration is saved under the serial number
                                                        // taken from the answer, not under
                                                        // targetDeviceSerialNumber.
                                                        model.setCalibrationData(resultAD.getCalibration(), resultAD.getSerialNumber());
                                                        BlueDANService.getBus().post(new EventReadCalibrationDone(resultAD.getDeviceExtras()));
                                                        break;
                                                    case MAX_HEIGHT_BUCKET:
                                                        BlueDANService.getBus().post(new EventReadMaxBucketHeight(resultAD.getExtraSpaceIntegerValue()));
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                lastReceivedData = null;

                                            }
                                        });
                                    } else {
                                        logParsingErrors(resultAD.getErrors());
                                        lastReceivedData = null;
                                    }
                                    break;
                                case AF:
                                    Log.v(TAG, "Werte aus AF auswerten... Size=" + lastReceivedData.getData().length);
                                    // The final chunk count is posted before parsing, so the
                                    // client sees it whether parsing then succeeds or fails.
                                    BlueDANService.getBus().post(new AFPacketLastReceivedEvent(aFPacketCount));

                                    final BlueDANCommandGenericParserResult resultAF;
                                    // Logger types that need calibration parse AF with the
                                    // decimal-place value of the stored calibration for this
                                    // serial number. When no calibration is stored, the literal 1
                                    // is passed instead. Other logger types use the parser without
                                    // that argument.
                                    if (model.getLoggerType(targetDeviceSerialNumber).needsCalibrationData()) {
                                        DeviceExtras deviceExtras = model.getCalibrationForSerialNumber(targetDeviceSerialNumber);
                                        if(deviceExtras != null) {
                                            resultAF = BlueDANDeviceResultParser.parseGeneric(BlueDANCommand.AF,
                                                    model.getLoggerType(targetDeviceSerialNumber), lastReceivedData.getData(), deviceExtras.getNachkommaStellen());
                                        }else{
                                            resultAF = BlueDANDeviceResultParser.parseGeneric(BlueDANCommand.AF,
                                                    model.getLoggerType(targetDeviceSerialNumber), lastReceivedData.getData(), 1);
                                        }
                                    } else {
                                        resultAF = BlueDANDeviceResultParser.parseGeneric(BlueDANCommand.AF,
                                                model.getLoggerType(targetDeviceSerialNumber), lastReceivedData.getData());
                                    }
                                    if (resultAF.wasParsingSuccessful()) {
                                        Log.v(TAG, "parsing successful");
                                        new Handler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                EventDataLoggerReadComplete event = new EventDataLoggerReadComplete(resultAF.getCompleteDataLoggerReadout());
                                                model.addMessreiheToDB(targetDeviceAddress, targetDeviceSerialNumber,
                                                        event.getTimeStamp(), lastReceivedData.getData(), resultAF);
                                                setCurrentBlueDANCommand(BlueDANCommand.NONE);
                                                sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);
                                                BlueDANService.getBus().post(event);
                                                lastReceivedData = null;

                                            }
                                        });
                                    } else {
                                        // Unlike the other failure paths, AF releases the command
                                        // and tries the pending message. A no-values event is
                                        // posted only when the parser returned a readout whose
                                        // content values are null; other failures post nothing.
                                        EventDataLoggerReadCompleteNoValues event = null;
                                        Log.v(TAG, "AF parsing failed");
                                        logParsingErrors(resultAF.getErrors());
                                        if (resultAF.getCompleteDataLoggerReadout() != null && resultAF.getCompleteDataLoggerReadout().getContentValues() == null) {
                                            event = new EventDataLoggerReadCompleteNoValues();
                                        }
                                        setCurrentBlueDANCommand(BlueDANCommand.NONE);
                                        sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);
                                        if (event != null) {
                                            BlueDANService.getBus().post(event);
                                        }
                                        lastReceivedData = null;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else if (currentBlueDANCommand != BlueDANCommand.AF) {
                            // When an incomplete buffer for a command other than AF already forms
                            // a complete answer of a different command, it is dropped as
                            // unexpected. If no command is recognised, or the same one, the buffer
                            // is kept for more chunks. When nothing is awaited, the resend timer
                            // is cancelled.
                            BlueDANCommand detectedBlueDANCommand = detectCommandOfData(lastReceivedData);
                            if (detectedBlueDANCommand != BlueDANCommand.NONE &&
                                    detectedBlueDANCommand != currentBlueDANCommand) {
                                Log.w(TAG, "got unexpected Data of Command:" + detectedBlueDANCommand.toString() + "\n ignoring it.");
                                lastReceivedData = null;
                            } else if (currentBlueDANCommand == BlueDANCommand.NONE) {
                                removeCheckWhetherWeGotAnAnswerHandler();
                            }
                        }
                    }
                    break;
                default:
                    Log.v(TAG, "RFDUINO receiver got + " + action);
                    break;
            }
        }
    };

    /**
     * Posts a scanned-device event for each advertisement whose device name starts with one of the
     * logger names in the app resources. The first matching name is used. Devices without a name,
     * or a missing context or resources, produce nothing.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.v(TAG, "ONLESCAN: ");
            if ((device != null) && (device.getName() != null)) {
                Context appContext = BlueDANBLEApplication.getContext();
                if (appContext != null) {
                    Resources resources = appContext.getResources();
                    if (resources != null) {
                        String[] visibleDevices = resources.getStringArray(R.array.list_of_visible_logger_types);
                        for (String deviceName : visibleDevices) {
                            // indexOf equal to 0 means the name begins with the entry. For
                            // example, a listed entry "AB" matches a device named "AB-17" but not
                            // "X-AB".
                            if (device.getName().indexOf(deviceName) == 0) {
                                EsysBluetoothDevice esysBluetoothDevice = new EsysBluetoothDevice(device, rssi, scanRecord, classNameOfPackage);
                                BlueDANService.getBus().post(new EventScannedDevice(esysBluetoothDevice));
                                break;
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Starts in NONE with no awaited command. getDefaultAdapter returns null on hardware without
     * Bluetooth, which the adapter query and enable methods check for.
     */
    public BLEWorkflowProcessor(BackendModel model, Context context, String classNameOfPackage) {
        this.model = model;
        this.currentState = State.NONE;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.context = context;
        this.currentBlueDANCommand = BlueDANCommand.NONE;
        this.classNameOfPackage = classNameOfPackage;
    }

    public boolean isIdle() {
        return (this.currentState == State.NONE);
    }

    public boolean isBluetoothAdapterEnabled() {
        return (this.bluetoothAdapter != null) && (this.bluetoothAdapter.isEnabled());
    }

    /**
     * enable only asks the system to switch the adapter on and returns at once; the adapter is not
     * yet enabled when this call returns.
     */
    public void enableBluetoothAdapter() {
        if (this.bluetoothAdapter != null) {
            this.bluetoothAdapter.enable();
        }
    }

    /**
     * Does nothing when the adapter is missing or off. changeStateTo starts scanning only when the
     * current state is NONE.
     */
    public void scan() {
        if (this.isBluetoothAdapterEnabled()) {
            this.changeStateTo(State.SCAN);
        }
    }

    /**
     * Transition table keyed by the current state. Some branches store any target before acting;
     * others store only the targets they accept and log or ignore the rest. The state is stored
     * before side effects, because disconnectFromDevice can call back into this method with NONE.
     */
    private void changeStateTo(State e) {
        Log.i(TAG, "changeState From: " + this.currentState + " to: " + e);
        switch (this.currentState) {
            // From NONE only SCAN is accepted. A connect request therefore reaches CONNECTING only
            // while scanning or after a hardware disconnect.
            case NONE:
                if (e == State.SCAN) {
                    this.currentState = State.SCAN;
                    startScanning();
                }
                break;
            // Any target is stored. Moving to CONNECTING stops the scan and binds the service.
            // DISCONNECTING stops it and disconnects, and NONE only stops the scan.
            case SCAN:
                this.currentState = e;
                if (e == State.SCAN) {
                    return;
                } else if (e == State.CONNECTING) {
                    stopScanning();
                    startRFduinoService();
                } else if (e == State.DISCONNECTING) {
                    stopScanning();
                    disconnectFromDevice();
                } else if (e == State.NONE) {
                    stopScanning();
                }
                break;
            // Any target is stored. CONNECTED resolves the serial number of the target address,
            // and a hardware disconnect starts the reconnect counting.
            case CONNECTING:
                this.currentState = e;
                if (e == State.CONNECTED) {
                    targetDeviceSerialNumber = model.getSerialNumberForMacAddress(targetDeviceAddress);
                } else if (e == State.CONNECTING) {
                    return;
                } else if (e == State.DISCONNECTING) {
                    disconnectFromDevice();
                } else if (e == State.HANDLE_HARDWARE_DISCONNECT) {
                    handleHardwareDisconnect();
                }
                break;
            // NONE is refused here. ONLINE_LOGGING starts the B7 ticker. The two disconnect
            // targets either ask for a disconnect or start reconnect handling.
            case CONNECTED:
                if (e == State.NONE) {
                    Log.w(TAG, "Switching from CONNECTED-State to NONE not allowed");
                } else if (e == State.ONLINE_LOGGING) {
                    this.currentState = e;
                    startOnlineLogging();
                } else if (e == State.DISCONNECTING) {
                    this.currentState = e;
                    disconnectFromDevice();
                } else if (e == State.HANDLE_HARDWARE_DISCONNECT) {
                    this.currentState = e;
                    handleHardwareDisconnect();
                }
                break;
            // Every accepted exit first stops the B7 ticker. Moving to CONNECTED stops nothing
            // else, while the disconnect targets continue as they do from CONNECTED.
            case ONLINE_LOGGING:
                if (e == State.NONE) {
                    Log.w(TAG, "Switching from ONLINE_LOGGING-State to NONE not allowed");
                } else if (e == State.CONNECTED) {
                    this.currentState = e;
                    stopOnlineLogging();
                } else if (e == State.DISCONNECTING) {
                    this.currentState = e;
                    stopOnlineLogging();
                    disconnectFromDevice();
                } else if (e == State.HANDLE_HARDWARE_DISCONNECT) {
                    this.currentState = e;
                    stopOnlineLogging();
                    handleHardwareDisconnect();
                }
                break;
            // Only NONE is accepted. A hardware disconnect reported while disconnecting leaves the
            // state unchanged.
            case DISCONNECTING:
                if (e == State.NONE) {
                    this.currentState = State.NONE;
                } else if (e == State.HANDLE_HARDWARE_DISCONNECT) {

                }
                break;
            // Any target is stored. CONNECTING binds the service again for the next reconnect
            // attempt.
            case HANDLE_HARDWARE_DISCONNECT:
                this.currentState = e;
                if (e == State.CONNECTING) {
                    startRFduinoService();
                }
            default:
                break;
        }
    }

    /**
     * The first call of a sequence creates the record and notes whether recording was running;
     * each call counts one attempt. While the count is within MAX_RECONNECT_COUNT a reconnecting
     * event is posted. Past it, the record is dropped, so the next GATT close ends in NONE. For
     * example, with a limit of 3 the fourth call drops it.
     */
    private void handleHardwareDisconnect() {
        if (reconnectProcessInfo == null) {
            reconnectProcessInfo = new ReconnectProcessInfo(isOnlineLoggingRecordingRunning());
        }
        reconnectProcessInfo.increaseCount();
        disconnectFromDevice();
        if (reconnectProcessInfo.getRetryCount() <= BlueDANBLEApplication.MAX_RECONNECT_COUNT) {
            Log.e(TAG, "Reconnect Try:" + reconnectProcessInfo.getRetryCount());
            BlueDANService.getBus().post(new EventBleDeviceDisconnectedStartReconnecting(reconnectProcessInfo.getRetryCount(),
                    BlueDANBLEApplication.MAX_RECONNECT_COUNT));
        } else {
            reconnectProcessInfo = null;
        }
    }

    /**
     * With a bound service, the disconnect is requested there and the close comes back later as
     * RFDUINO_INFO_GATT_CLOSED. Without one, the disconnected event is posted and the state moves
     * to NONE straight away.
     */
    private void disconnectFromDevice() {
        if (this.rfduinoServiceConnectionMessenger != null) {
            try {
                Message msg = MessageGenerator.createRFDuinoMessageDisconnectRequest();
                this.rfduinoServiceConnectionMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, "send message failed" + Arrays.toString(e.getStackTrace()));
            }
        } else {
            BlueDANService.getBus().post(new EventBackendDisconnectedFromDevice());
            changeStateTo(State.NONE);
        }
    }

    private void stopOnlineLogging() {
        removeOnlineLoggingHandler();
    }

    /**
     * The old ticker is removed first, so two B7 loops never run side by side.
     */
    private void startOnlineLogging() {
        removeOnlineLoggingHandler();
        createOnlineLoggingTicker();
    }

    /**
     * Frees the command slot and resets the series name unless recording is running. It then posts
     * the first tick at once; each tick schedules the next.
     */
    private void createOnlineLoggingTicker() {
        Log.w(TAG, "createOnlineLoggingTicker");
        setCurrentBlueDANCommand(BlueDANCommand.NONE);
        if (!model.isOnlineRecordingRunning()) {
            model.setOnlineMessreihenName(BlueDANBLEApplication.DEFAULT_ONLINE_TEMPORARY_VALUES_MESSREIHEN_NAME);
        }
        onlineLoggingHandler = new Handler();
        onlineLoggingRunnable = new Runnable() {
            public void run() {
                onlineLogTick();
            }
        };
        onlineLoggingHandler.post(onlineLoggingRunnable);
    }

    private void setCurrentBlueDANCommand(BlueDANCommand command) {
        Log.i(TAG, "SetCurrentBlueDANCommand to: " + command);
        this.currentBlueDANCommand = command;
    }

    public void setCurrentADParseInfo(ADParser.InfoToParseFor info) {
        Log.i(TAG, "Set CurrentADParseInfo to:" + info.toString());
        this.currentADParseInfo = info;
    }

    public void setCurrentBEParseInfo(B012EParser.InfoToParseFor info) {
        Log.i(TAG, "Set CurrentBEParseInfo to:" + info.toString());
        this.currentBEParseInfo = info;
    }


    /**
     * Sends B7 directly, without the FutureMessage slot or the resend timer, and marks B7 as the
     * awaited command. The next tick is scheduled only while onlineLoggingHandler exists, which is
     * how removeOnlineLoggingHandler ends the loop.
     */
    private void onlineLogTick() {
        Message msg = MessageGenerator.createOnlineDataRequest_B7(targetDeviceSerialNumber);
        setCurrentBlueDANCommand(BlueDANCommand.B7);
        Log.v(TAG, "onlineLogTick");
        if (this.rfduinoServiceConnectionMessenger != null) {
            try {
                this.rfduinoServiceConnectionMessenger.send(msg);
            } catch (RemoteException e) {
                Log.w(TAG, "send message failed " + Arrays.toString(e.getStackTrace()));
            }
        }

        long intervalInMillis = getOnlineLoggingIntervalInMillis();

        if (this.onlineLoggingHandler != null) {
            onlineLoggingHandler.postDelayed(this.onlineLoggingRunnable, intervalInMillis);
        }
    }

    /**
     * Uses ONLINE_LOGGING_INTERVAL_ONE_SECOND when the serial number maps to no logger type. The
     * same interval also sets the age limit and retry delay in
     * sendNextMessageToRFDuinoServiceIfPossible.
     */
    private long getOnlineLoggingIntervalInMillis() {
        long intervalInMillis = BlueDANBLEApplication.ONLINE_LOGGING_INTERVAL_ONE_SECOND;
        LoggerType loggerType = model.getLoggerType(targetDeviceSerialNumber);
        if (loggerType != null) {
            intervalInMillis = loggerType.getDefaultOnlineLoggingInterval();
        }
        return intervalInMillis;
    }

    /**
     * Cancels a pending tick and nulls the handler, so a tick that is already running sees no
     * handler and does not reschedule.
     */
    private void removeOnlineLoggingHandler() {
        if (this.onlineLoggingHandler != null) {
            this.onlineLoggingHandler.removeCallbacks(onlineLoggingRunnable);
        }
        this.onlineLoggingRunnable = null;
        this.onlineLoggingHandler = null;
    }

    /**
     * Requires a target address and a context. The receiver is registered before bindService, so
     * the connect and data broadcasts that follow the bind are caught. Both flags are set before
     * bind, for cleanUp and for unbinding.
     */
    private void startRFduinoService() {
        Log.v(TAG, "startRFduinoService");
        Log.v(TAG, targetDeviceAddress);
        Log.v(TAG, context.getPackageName());
        if (targetDeviceAddress != null) {
            if (context != null) {
                context.registerReceiver(rfduinoReceiver, RFduinoService.getIntentFilter());
                registeredToRFduinoReceiver = true;
                isRFduinoServiceBound = true;
                Intent rfduinoIntent = new Intent(context, RFduinoService.class);
                context.bindService(rfduinoIntent, rfduinoServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void sendRegistrationRequest() throws RemoteException {
        Message msg = createRegistrationMessage();
        this.rfduinoServiceConnectionMessenger.send(msg);
    }

    /**
     * The reply address is mMessenger, so the service's answers, including REGISTRATION_SUCCESS,
     * reach ServiceCommunicatorMessageHandler and then parseRecvMessage.
     */
    public Message createRegistrationMessage() {
        Message msg = Message.obtain(null, RFDuinoServiceMessageHandler.MSG_REGISTER_CLIENT);
        msg.replyTo = mMessenger;
        return msg;
    }

    /**
     * Handles the two service answers below. Any other message type is ignored here.
     */
    private void parseRecvMessage(Bundle messageData) {
        Log.w(TAG, "parseRecvMessage");
        if (messageData.containsKey(MessageKey.MESSAGE_TYPE.toString())) {
            MessageType messageType = MessageType.fromInt(messageData.getInt(MessageKey.MESSAGE_TYPE.toString()));
            switch (messageType) {
                case REGISTRATION_SUCCESS:
                    Log.e(TAG, "registering on RFDuinoService successful");
                    // Only in CONNECTING does a registration continue to a connect request for the
                    // target address. The result then arrives as the ACTION_CONNECTED broadcast.
                    if (this.currentState == State.CONNECTING) {
                        String serialNumberForMacAddress = model.getSerialNumberForMacAddress(targetDeviceAddress);
                        BlueDANService.getBus().post(new EventBackendStartConnectingToDevice(serialNumberForMacAddress));
                        Message msg = MessageGenerator.createRFDuinoMessageRequestConnect(targetDeviceAddress);
                        try {
                            this.rfduinoServiceConnectionMessenger.send(msg);
                        } catch (RemoteException e) {
                            Log.e(TAG, "send message failed" + Arrays.toString(e.getStackTrace()));
                        }
                        break;
                    } else {
                        Log.i(TAG, "Registration Success in unhandled state=" + this.currentState.toString());
                    }
                    // a registration in any other state is handled like a closed connection
                case RFDUINO_INFO_GATT_CLOSED:
                    // cleanUp unbinds the service and unregisters the receiver. A reconnect
                    // therefore rebinds from scratch through changeStateTo with CONNECTING, which
                    // from HANDLE_HARDWARE_DISCONNECT calls startRFduinoService.
                    cleanUp();
                    if (isReconnectRunning()) {
                        changeStateTo(State.CONNECTING);
                    } else {
                        changeStateTo(State.NONE);
                        BlueDANService.getBus().post(new EventBackendDisconnectedFromDevice());
                    }
                    break;
            }
        }
    }

    /**
     * True while a reconnect record exists. parseRecvMessage uses it to choose between a new
     * connect attempt and ending in NONE.
     */
    private boolean isReconnectRunning() {
        return (reconnectProcessInfo != null);
    }

    private boolean connectWasAReconnect() {
        return (reconnectProcessInfo != null);
    }

    /**
     * The order matters: B7 and AF are recognised by the completeness check alone, while the other
     * commands also need byte index 3 to match. AA55AAA2 additionally needs exactly 9 bytes. A
     * buffer of fewer than four bytes that fails the B7 test is not recognised.
     */
    private BlueDANCommand detectCommandOfData(LastReceivedData lastReceivedData) {
        BlueDANCommand blueDANCommand = BlueDANCommand.NONE;
        if (ReceivedDataCompleteChecker.isComplete(lastReceivedData.getData(), BlueDANCommand.B7)) {
            blueDANCommand = BlueDANCommand.B7;
        } else if (lastReceivedData.getData().length < 4) {
            // This short-buffer exit keeps the later reads of index 3 inside the array. For
            // example, a 3-byte buffer that is not a complete B7 answer returns NONE here.
            blueDANCommand = BlueDANCommand.NONE;
        } else if (lastReceivedData.getData()[3] == (byte) 0xC3 && ReceivedDataCompleteChecker.isComplete(lastReceivedData.getData(),
                BlueDANCommand.A3)) {
            blueDANCommand = BlueDANCommand.A3;
        } else if (lastReceivedData.getData().length == 9 && ReceivedDataCompleteChecker.isComplete(lastReceivedData.getData(),
                BlueDANCommand.AA55AAA2)) {
            blueDANCommand = BlueDANCommand.AA55AAA2;
        } else if (lastReceivedData.getData()[3] == (byte) 0xCD && ReceivedDataCompleteChecker.isComplete(lastReceivedData.getData(),
                BlueDANCommand.AD)) {
            blueDANCommand = BlueDANCommand.AD;
        } else if (ReceivedDataCompleteChecker.isComplete(lastReceivedData.getData(), BlueDANCommand.AF)) {
            blueDANCommand = BlueDANCommand.AF;
        } else if (lastReceivedData.getData()[3] == (byte) 0xC0 && ReceivedDataCompleteChecker.isComplete(lastReceivedData.getData(),
                BlueDANCommand.B0)) {
            blueDANCommand = BlueDANCommand.B0;
        } else if (lastReceivedData.getData()[3] == (byte) 0xC1 && ReceivedDataCompleteChecker.isComplete(lastReceivedData.getData(),
                BlueDANCommand.B1)) {
            blueDANCommand = BlueDANCommand.B1;
        } else if (lastReceivedData.getData()[3] == (byte) 0xC2 && ReceivedDataCompleteChecker.isComplete(lastReceivedData.getData(),
                BlueDANCommand.B2)) {
            blueDANCommand = BlueDANCommand.B2;
        } else if (lastReceivedData.getData()[3] == (byte) 0xC6 && ReceivedDataCompleteChecker.isComplete(lastReceivedData.getData(),
                BlueDANCommand.B6)) {
            blueDANCommand = BlueDANCommand.B6;
        } else if (lastReceivedData.getData()[3] == (byte) 0xCE && ReceivedDataCompleteChecker.isComplete(lastReceivedData.getData(),
                BlueDANCommand.BE)) {
            blueDANCommand = BlueDANCommand.BE;
        }
        Log.d(TAG, "detectCommandOfData=" + blueDANCommand);
        return blueDANCommand;
    }

    /**
     * Each parser error is written to the info log on its own line. Nothing is posted to the bus,
     * so the client is not told about the failure.
     */
    private void logParsingErrors(ArrayList<String> errors) {
        Log.v(TAG, "parsing errors");
        for (String line : errors) {
            Log.i(TAG, line);
        }
    }

    /**
     * The scan-stopped event is posted on every call, including when leaving SCAN for CONNECTING
     * or DISCONNECTING.
     */
    private void stopScanning() {
        this.bluetoothAdapter.stopLeScan(leScanCallback);
        BlueDANService.getBus().post(new EventScanningForDevicesStopped());
    }

    /**
     * The scan only reports advertisements that carry RFduinoService.UUID_SERVICE. The name-prefix
     * filter follows in leScanCallback.
     */
    private void startScanning() {
        this.bluetoothAdapter.startLeScan(new UUID[]{RFduinoService.UUID_SERVICE}, leScanCallback);
    }

    /**
     * While CONNECTING, a request for another address gets a blocked event, and a request for the
     * same address is ignored. Otherwise a known address becomes the target, and an unknown or
     * missing one is denied. The denial carries the current targetDeviceAddress, not the requested
     * address.
     */
    public void processConnectRequest(Bundle messageData) {
        boolean targetDataIsValid = isTargetDeviceDataValid(messageData);
        if (currentState == State.CONNECTING) {
            String requestedAddress = messageData.getString(MessageKey.BLE_DEVICE_ADDRESS.toString());
            if ((requestedAddress != null && targetDeviceAddress != null) && (!requestedAddress.equals(targetDeviceAddress))) {
                BlueDANService.getBus().post(new EventConnectRequestBlocked(targetDeviceAddress));
            }
        } else if (targetDataIsValid) {
            // The address is stored even when changeStateTo then ignores the move, for example
            // from NONE or CONNECTED.
            targetDeviceAddress = messageData.getString(MessageKey.BLE_DEVICE_ADDRESS.toString());
            changeStateTo(State.CONNECTING);
        } else {
            BlueDANService.getBus().post((new EventConnectRequestWithInvalidTargetDenied(targetDeviceAddress)));
        }
    }

    /**
     * Valid means the bundle exists, holds an address, and the model knows that address.
     */
    private boolean isTargetDeviceDataValid(Bundle messageData) {
        if (messageData != null) {
            String deviceMacAdress = messageData.getString(MessageKey.BLE_DEVICE_ADDRESS.toString());
            if (deviceMacAdress != null) {
                return (model.isKnownDeviceAddress(deviceMacAdress));
            }
        }
        return false;
    }

    /**
     * Accepted only for the connected address. Old temporary values are deleted before the state
     * change starts the B7 ticker. A missing address gives MISSING_DEVICE; any other mismatch,
     * including having no connected device, gives WRONG_DEVICE.
     */
    public void processStartOnlineLoggingRequest(Bundle messageData) {
        String targetAddress = getTargetDeviceAddressFromMessage(messageData);
        if (targetAddress != null && targetDeviceAddress != null && targetDeviceAddress.equals(targetAddress)) {
            BlueDANService.getBus().post(new EventOnlineLoggingRequestAccepted(model.isOnlineRecordingRunning()));
            model.deleteAllOldTemporaryOnlineValues(BlueDANBLEApplication.DEFAULT_ONLINE_TEMPORARY_VALUES_MAX_AGE);
            changeStateTo(State.ONLINE_LOGGING);
        } else {
            BLELoggingError errorCode;
            if (targetAddress == null) {
                Log.w(TAG, "Request for online logging misses target device.");
                errorCode = BLELoggingError.MISSING_DEVICE;
            } else {
                Log.w(TAG, "Request for online logging with other device than anticipated. Expected:" + targetDeviceAddress + " But was: " + targetAddress);
                errorCode = BLELoggingError.WRONG_DEVICE;
            }
            BlueDANService.getBus().post(new EventOnlineLoggingRequestDenied(errorCode));
        }
    }

    /**
     * Has no conditions. From ONLINE_LOGGING, the move to CONNECTED stops the ticker. In other
     * states the changeStateTo table decides, but the cleanup and the accepted event always
     * follow.
     */
    public void processStopOnlineLoggingRequest() {
        changeStateTo(State.CONNECTED);
        model.deleteAllOldTemporaryOnlineValues(BlueDANBLEApplication.DEFAULT_ONLINE_TEMPORARY_VALUES_MAX_AGE);
        BlueDANService.getBus().post(new EventStopOnlineLoggingRequestAccepted());
    }

    /**
     * The reconnect record is cleared first, so the GATT-closed answer to this disconnect ends in
     * NONE and does not start a new connect attempt.
     */
    public void processDisconnectFromDeviceRequest() {
        reconnectProcessInfo = null;
        changeStateTo(State.DISCONNECTING);
        model.setOnlineMessreihenName(BlueDANBLEApplication.DEFAULT_ONLINE_TEMPORARY_VALUES_MESSREIHEN_NAME);
        model.deleteAllOldTemporaryOnlineValues(BlueDANBLEApplication.DEFAULT_ONLINE_TEMPORARY_VALUES_MAX_AGE);
        BlueDANService.getBus().post(new EventDisconnectRequestReceived(DateTime.now()));
    }

    /**
     * Switches the online series name to the recording name. Later B7 rows are stored under
     * whatever name the model returns at that time.
     */
    public void processStartOnlineRecordingRequest() {
        model.setOnlineMessreihenName(BlueDANBLEApplication.DEFAULT_ONLINE_RECORDING_MESSREIHEN_NAME);
        BlueDANService.getBus().post(new EventStartOnlineRecordingAccepted());
        model.deleteAllOldTemporaryOnlineValues(BlueDANBLEApplication.DEFAULT_ONLINE_TEMPORARY_VALUES_MAX_AGE);
    }

    /**
     * A missing save flag reads as false, so recorded values are discarded unless the client
     * explicitly asks to keep them. Either way the series name returns to the temporary default
     * first.
     */
    public void processStopOnlineRecordingRequest(Bundle messageData) {
        model.setOnlineMessreihenName(BlueDANBLEApplication.DEFAULT_ONLINE_TEMPORARY_VALUES_MESSREIHEN_NAME);
        boolean saveState = messageData.getBoolean(MessageKey.SAVE_ONLINE_MESSREIHE.toString(), false);
        if (saveState) {
            model.saveOnlineMessreihe(targetDeviceSerialNumber);
        } else {
            model.discardLastRecordedOnlineValues(targetDeviceSerialNumber);
        }
        model.deleteAllOldTemporaryOnlineValues(BlueDANBLEApplication.DEFAULT_ONLINE_TEMPORARY_VALUES_MAX_AGE);
        BlueDANService.getBus().post(new EventStopOnlineRecordingAccepted());
    }

    /**
     * This and the similar request methods below check the requested address against the connected
     * one and post an accepted event. They then build the command, make it the pending
     * FutureMessage and try to send it at once. The answer comes back through rfduinoReceiver.
     */
    public void processRequestForStateInformation(Bundle messageData) {
        String targetAddress = getTargetDeviceAddressFromMessage(messageData);
        if (targetAddress != null && targetDeviceAddress != null && targetAddress.equals(targetDeviceAddress)) {
            BlueDANService.getBus().post(new EventStatusInformationRequestAccepted());
            Message msgOfMessageGenerator = MessageGenerator.createStatusInfoRequest_A3(targetDeviceSerialNumber);
            currentFutureMessage = new FutureMessage(msgOfMessageGenerator, DateTime.now().getMillis(), BlueDANCommand.A3);
            sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);
        } else {
            BlueDANService.getBus().post(new EventStatusInformationRequestDenied(BLELoggingError.WRONG_DEVICE));
        }
    }

    public void processRequestForSpecialStateInformation(Bundle messageData) {
        String targetAddress = getTargetDeviceAddressFromMessage(messageData);
        if (targetAddress != null && targetDeviceAddress != null && targetAddress.equals(targetDeviceAddress)) {
            BlueDANService.getBus().post(new EventSpecialStatusInformationRequestAccepted());
            Message msgOfMessageGenerator = MessageGenerator.createSpecialStatusInfoRequest_AA55AAA2(targetDeviceSerialNumber);
            currentFutureMessage = new FutureMessage(msgOfMessageGenerator, DateTime.now().getMillis(), BlueDANCommand.AA55AAA2);
            sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);
        } else {
            BlueDANService.getBus().post(new EventSpecialStatusInformationRequestDenied(BLELoggingError.WRONG_DEVICE));
        }
    }

    /**
     * Reads from the EEPROM address stored under ExtraSpaceForLoggerSpecifics, split into two
     * bytes by ByteManipulator. The AD answer is then decoded as MAX_HEIGHT_BUCKET. A logger
     * without an EEPROM map is denied with MISSING_DEVICE.
     */
    public void processRequestReadMaxBucketHeight(Bundle messageData) {
        String targetAddress = getTargetDeviceAddressFromMessage(messageData);
        if (targetAddress != null && targetDeviceAddress != null && targetAddress.equals(targetDeviceAddress)) {
            Map<String, Integer> eepromMap = model.getEEPROMMap(targetDeviceSerialNumber);
            if (eepromMap != null) {
                BlueDANService.getBus().post(new EventReadMaxBucketHeightRequestAccepted());
                int extraSpaceAddress = eepromMap.get("ExtraSpaceForLoggerSpecifics");
                byte[] bytes = ByteManipulator.convertIntTo2Bytes(extraSpaceAddress);
                byte byte0 = bytes[0];
                byte byte1 = bytes[1];
                Message msgOfMessageGenerator = MessageGenerator.createReadMaxBucketHeight_AD(targetDeviceSerialNumber, byte0, byte1);
                currentFutureMessage = new FutureMessage(msgOfMessageGenerator, DateTime.now().getMillis(), BlueDANCommand.AD,
                        ADParser.InfoToParseFor.MAX_HEIGHT_BUCKET);
                sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);
            } else {
                BlueDANService.getBus().post(new EventReadMaxBucketHeightRequestDenied(BLELoggingError.MISSING_DEVICE));
            }
        } else {
            BlueDANService.getBus().post(new EventReadMaxBucketHeightRequestDenied(BLELoggingError.WRONG_DEVICE));
        }
    }

    /**
     * For logger types that need calibration and already have it stored, the stored data is posted
     * and no device request is made. Otherwise the block starting at CalibrationDatenBeginnAddress
     * is read with AD and parsed as CALIBRATION.
     */
    public void processRequestReadCalibrationData(Bundle messageData) {
        String targetAddress = getTargetDeviceAddressFromMessage(messageData);
        if (targetAddress != null && targetDeviceAddress != null && targetAddress.equals(targetDeviceAddress)) {
            String serialNumber = model.getSerialNumberForMacAddress(targetDeviceAddress);

            if (model.getLoggerType(serialNumber).needsCalibrationData()) {
                DeviceExtras deviceExtras = model.getCalibration(targetDeviceAddress);
                if (deviceExtras != null) {
                    BlueDANService.getBus().post(new EventReadCalibrationDone(deviceExtras));
                    return;
                }
            }
            Map<String, Integer> eepromMap = model.getEEPROMMap(targetDeviceSerialNumber);
            if (eepromMap != null) {
                BlueDANService.getBus().post(new EventRequestCalibrationDataAccepted());
                int calibrationDatenBeginnAddress = eepromMap.get("CalibrationDatenBeginnAddress");
                byte[] bytes = ByteManipulator.convertIntTo2Bytes(calibrationDatenBeginnAddress);
                byte byte0 = bytes[0];
                byte byte1 = bytes[1];
                Message msgOfMessageGenerator = MessageGenerator.createRequestMessreihe_AD(targetDeviceSerialNumber, byte0, byte1);
                currentFutureMessage = new FutureMessage(msgOfMessageGenerator, DateTime.now().getMillis(), BlueDANCommand.AD,
                        ADParser.InfoToParseFor.CALIBRATION);
                sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);
            } else {
                BlueDANService.getBus().post(new EventRequestCalibrationDataDenied(BLELoggingError.MISSING_DEVICE));
            }
        } else {
            BlueDANService.getBus().post(new EventRequestCalibrationDataDenied(BLELoggingError.WRONG_DEVICE));
        }
    }

    /**
     * Here the accepted event is posted before the EEPROM map is checked, so a logger without a
     * map receives an accepted event followed by a denied one. Get limits and set limits follow
     * the same order.
     */
    public void processRequestReadMessreihenName(Bundle messageData) {
        String targetAddress = getTargetDeviceAddressFromMessage(messageData);
        if (targetAddress != null && targetDeviceAddress != null && targetAddress.equals(targetDeviceAddress)) {
            BlueDANService.getBus().post(new EventMessreihenNameRequestAccepted());
            Map<String, Integer> eepromMap = model.getEEPROMMap(targetDeviceSerialNumber);
            if (eepromMap != null) {
                int messreihennameAddress = eepromMap.get("MessreihennameAddress");
                byte[] bytes = ByteManipulator.convertIntTo2Bytes(messreihennameAddress);
                byte byte0 = bytes[0];
                byte byte1 = bytes[1];

                Message msgOfMessageGenerator = MessageGenerator.createRequestMessreihe_AD(targetDeviceSerialNumber, byte0, byte1);
                currentFutureMessage = new FutureMessage(msgOfMessageGenerator, DateTime.now().getMillis(), BlueDANCommand.AD,
                        ADParser.InfoToParseFor.MESSREIHEN_NAME);
                sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);
            } else {
                BlueDANService.getBus().post(new EventMessreihenNameRequestDenied(BLELoggingError.MISSING_DEVICE));
            }
        } else {
            BlueDANService.getBus().post(new EventMessreihenNameRequestDenied(BLELoggingError.WRONG_DEVICE));
        }
    }

    /**
     * B6 needs no EEPROM address. The battery state comes back through the B6 branch of the
     * receiver.
     */
    public void processRequestForBatteryState(Bundle messageData) {
        String targetAddress = getTargetDeviceAddressFromMessage(messageData);
        if (targetAddress != null && targetDeviceAddress != null && targetAddress.equals(targetDeviceAddress)) {
            BlueDANService.getBus().post(new EventBatteryStateRequestAccepted());
            Message msgOfMessageGenerator = MessageGenerator.createRequestBatteryState_B6(targetDeviceSerialNumber);
            currentFutureMessage = new FutureMessage(msgOfMessageGenerator, DateTime.now().getMillis(), BlueDANCommand.B6);
            sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);
        } else {
            BlueDANService.getBus().post(new EventBatteryStateRequestDenied(BLELoggingError.WRONG_DEVICE));
        }
    }

    /**
     * Reads the limit block at GrenzwerteAddress with AD. The answer is parsed as LIMITS and
     * posted as a limits readout.
     */
    public void processRequestGetLimits(Bundle messageData) {
        String targetAddress = getTargetDeviceAddressFromMessage(messageData);
        if (targetAddress != null && targetDeviceAddress != null && targetAddress.equals(targetDeviceAddress)) {
            BlueDANService.getBus().post(new EventGetLimitsAccepted());
            Map<String, Integer> eepromMap = model.getEEPROMMap(targetDeviceSerialNumber);
            if (eepromMap != null) {
                int grenzwerteAddress = eepromMap.get("GrenzwerteAddress");
                byte[] bytes = ByteManipulator.convertIntTo2Bytes(grenzwerteAddress);
                byte byte0 = bytes[0];
                byte byte1 = bytes[1];
                Message msgOfMessageGenerator = MessageGenerator.createGetLimitsState_AD(targetDeviceSerialNumber, byte0, byte1);
                currentFutureMessage = new FutureMessage(msgOfMessageGenerator, DateTime.now().getMillis(), BlueDANCommand.AD,
                        ADParser.InfoToParseFor.LIMITS);
                sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);
            } else {
                BlueDANService.getBus().post(new EventGetLimitsRequestDenied(BLELoggingError.MISSING_DEVICE));
            }
        } else {
            BlueDANService.getBus().post(new EventGetLimitsRequestDenied(BLELoggingError.WRONG_DEVICE));
        }
    }

    /**
     * Writes four two-byte limits with BE to GrenzwerteAddress. A map without that key, or without
     * the divider entry, fails while the value is unboxed. Each value is scaled, truncated toward
     * zero and written as its magnitude; for negative values 0x40 is ORed into the first byte.
     */
    public void processRequestSetLimits(Bundle messageData) {
        String targetAddress = getTargetDeviceAddressFromMessage(messageData);
        if (targetAddress != null && targetDeviceAddress != null && targetAddress.equals(targetDeviceAddress)) {
            BlueDANService.getBus().post(new EventSetLimitsAccepted());
            Map<String, Integer> eepromMap = model.getEEPROMMap(targetDeviceSerialNumber);
            ArrayList<String> limitsList = messageData.getStringArrayList(MessageKey.LIMITS_LIST.toString());
            if (eepromMap != null && limitsList != null && limitsList.size() > 0) {
                int grenzwerteAddress = eepromMap.get("GrenzwerteAddress");
                byte[] bytes = ByteManipulator.convertIntTo2Bytes(grenzwerteAddress);
                byte byte0 = bytes[0];
                byte byte1 = bytes[1];
                // The divider comes from NachkommastellenDividend in the map. For logger types
                // that need calibration and have it stored, the calibration's divider replaces it.
                int divider = eepromMap.get("NachkommastellenDividend");
                if (model.getLoggerType(targetDeviceSerialNumber).needsCalibrationData()) {
                    DeviceExtras deviceExtras = model.getCalibration(targetDeviceAddress);
                    if (deviceExtras != null) {
                        divider = deviceExtras.getDivider();
                    }
                }
                // Every slot starts as 0xFF 0xFF and keeps that value when its sensor type is
                // missing from the map.
                byte byteGrenzwert1Byte0 = (byte) 0xFF;
                byte byteGrenzwert1Byte1 = (byte) 0xFF;
                byte byteGrenzwert2Byte0 = (byte) 0xFF;
                byte byteGrenzwert2Byte1 = (byte) 0xFF;
                byte byteGrenzwert3Byte0 = (byte) 0xFF;
                byte byteGrenzwert3Byte1 = (byte) 0xFF;
                byte byteGrenzwert4Byte0 = (byte) 0xFF;
                byte byteGrenzwert4Byte1 = (byte) 0xFF;
                // Sensor type 1 uses list entries 0 and 1, and sensor type 2 uses entries 2 and 3.
                // The list must therefore hold as many entries as the present types need, and each
                // entry must parse as a double.
                if (eepromMap.containsKey("GrenzwertSensorTyp1")) {
                    double grenzwert1 = Double.parseDouble(limitsList.get(0));
                    // Worked example with divider 10 and the entry "-2.55": the product -25.5 is
                    // cast to -25, the magnitude 25 is converted to two bytes, and because -25 is
                    // negative, 0x40 is ORed into byte 0.
                    int grenzwert1int = (int) (grenzwert1 * divider);
                    byte[] bytesForGrenzwert1 = ByteManipulator.convertIntTo2Bytes(Math.abs(grenzwert1int));
                    if (grenzwert1int < 0) {
                        byteGrenzwert1Byte0 = (byte) (bytesForGrenzwert1[0] | (byte) 0x40);
                    } else {
                        byteGrenzwert1Byte0 = bytesForGrenzwert1[0];
                    }
                    byteGrenzwert1Byte1 = bytesForGrenzwert1[1];
                    double grenzwert2 = Double.parseDouble(limitsList.get(1));
                    int grenzwert2int = (int) (grenzwert2 * divider);
                    byte[] bytesForGrenzwert2 = ByteManipulator.convertIntTo2Bytes(Math.abs(grenzwert2int));
                    if (grenzwert2int < 0) {
                        byteGrenzwert2Byte0 = (byte) (bytesForGrenzwert2[0] | (byte) 0x40);
                    } else {
                        byteGrenzwert2Byte0 = bytesForGrenzwert2[0];
                    }
                    byteGrenzwert2Byte1 = bytesForGrenzwert2[1];
                }
                if (eepromMap.containsKey("GrenzwertSensorTyp2")) {
                    double grenzwert3 = Double.parseDouble(limitsList.get(2));
                    int grenzwert3int = (int) (grenzwert3 * divider);
                    byte[] bytesForGrenzwert3 = ByteManipulator.convertIntTo2Bytes(Math.abs(grenzwert3int));
                    if (grenzwert3int < 0) {
                        byteGrenzwert3Byte0 = (byte) (bytesForGrenzwert3[0] | (byte) 0x40);
                    } else {
                        byteGrenzwert3Byte0 = bytesForGrenzwert3[0];
                    }
                    byteGrenzwert3Byte1 = bytesForGrenzwert3[1];
                    double grenzwert4 = Double.parseDouble(limitsList.get(3));
                    int grenzwert4int = (int) (grenzwert4 * divider);
                    byte[] bytesForGrenzwert4 = ByteManipulator.convertIntTo2Bytes(Math.abs(grenzwert4int));
                    if (grenzwert4int < 0) {
                        byteGrenzwert4Byte0 = (byte) (bytesForGrenzwert4[0] | (byte) 0x40);
                    } else {
                        byteGrenzwert4Byte0 = bytesForGrenzwert4[0];
                    }
                    byteGrenzwert4Byte1 = bytesForGrenzwert4[1];
                }
                byte[] grenzWertBytes = new byte[] {byteGrenzwert1Byte0, byteGrenzwert1Byte1, byteGrenzwert2Byte0, byteGrenzwert2Byte1,
                                            byteGrenzwert3Byte0, byteGrenzwert3Byte1, byteGrenzwert4Byte0, byteGrenzwert4Byte1 };
                Message msgOfMessageGenerator = MessageGenerator.createSetLimitsState_BE(targetDeviceSerialNumber, byte0, byte1, grenzWertBytes);
                currentFutureMessage = new FutureMessage(msgOfMessageGenerator, DateTime.now().getMillis(), BlueDANCommand.BE,
                        B012EParser.InfoToParseFor.SET_LIMITS);
                sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);
            } else if (eepromMap == null) {
                BlueDANService.getBus().post(new EventSetLimitsRequestDenied(BLELoggingError.MISSING_EEPROMMAP_FOR_LOGGER));
            } else if (limitsList == null || limitsList.size() == 0) {
                BlueDANService.getBus().post(new EventSetLimitsRequestDenied(BLELoggingError.MISSING_LIMITS));
            }
        } else {
            BlueDANService.getBus().post(new EventSetLimitsRequestDenied(BLELoggingError.WRONG_DEVICE));
        }
    }

    /**
     * B1 carries the new name read from MESSREIHEN_NAME. The receiver's B1 branch posts the
     * completion event once the logger confirms.
     */
    public void processRequestChangeMessreihenName(Bundle messageData) {
        String targetAddress = getTargetDeviceAddressFromMessage(messageData);
        if (targetAddress != null && targetDeviceAddress != null && targetAddress.equals(targetDeviceAddress)) {
            BlueDANService.getBus().post(new EventChangeMessreihenNameAccepted());
            String newMessreihenName = messageData.getString(MessageKey.MESSREIHEN_NAME.toString());
            Message msgOfMessageGenerator = MessageGenerator.createRequestChangeMessreihenName_B1(targetDeviceSerialNumber, newMessreihenName);
            currentFutureMessage = new FutureMessage(msgOfMessageGenerator, DateTime.now().getMillis(), BlueDANCommand.B1);
            sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);
        } else {
            BlueDANService.getBus().post(new EventChangeMessreihenNameRequestDenied(BLELoggingError.WRONG_DEVICE));
        }
    }

    /**
     * Matched by serial number, not by MAC address. The new height's magnitude fills the first two
     * of eight bytes, the rest stay zero, and BE writes them to ExtraSpaceForLoggerSpecifics,
     * parsed as SET_MAX_BUCKET_HEIGHT.
     */
    public void processRequestChangeMaxBucketHeight(Bundle messageData) {
        Log.e(TAG, "got RequestTo Change BucketHeight");
        String targetSerialNumber = null;
        if(messageData != null){
            targetSerialNumber = messageData.getString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString());
        }
        if ((targetSerialNumber != null && targetDeviceSerialNumber != null) && (targetSerialNumber.equals(targetDeviceSerialNumber))) {
            BlueDANService.getBus().post(new EventChangeMaxBucketHeightRequestAccepted());
            byte[] bucketHeightBytes = new byte[] {(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,
                                (byte) 0x00,(byte) 0x00};
            Map<String, Integer> eepromMap = model.getEEPROMMap(targetDeviceSerialNumber);
            // Bundle.getInt returns 0 for a missing key, so a request without a height writes
            // zero.
            int newMaxBucketHeight = messageData.getInt(MessageKey.SONA_LOGGER_NEW_MAX_BUCKET_HEIGHT.toString());
            if (eepromMap != null) {
                int extraSpaceAddress = eepromMap.get("ExtraSpaceForLoggerSpecifics");
                byte[] bytes = ByteManipulator.convertIntTo2Bytes(extraSpaceAddress);
                byte byte0 = bytes[0];
                byte byte1 = bytes[1];
                byte[] bytesBucketHeight = ByteManipulator.convertIntTo2Bytes(Math.abs(newMaxBucketHeight));
                bucketHeightBytes[0] = bytesBucketHeight[0];
                bucketHeightBytes[1] = bytesBucketHeight[1];

                Message msgOfMessageGenerator = MessageGenerator.createChangeMaxBucketHeight(targetDeviceSerialNumber, byte0, byte1, bucketHeightBytes);
                currentFutureMessage = new FutureMessage(msgOfMessageGenerator, DateTime.now().getMillis(), BlueDANCommand.BE,
                        B012EParser.InfoToParseFor.SET_MAX_BUCKET_HEIGHT);
                sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);
            } else {
                BlueDANService.getBus().post(new EventChangeMaxBucketHeightRequestDenied(BLELoggingError.MISSING_EEPROMMAP_FOR_LOGGER));
            }
        } else {
            BlueDANService.getBus().post(new EventChangeMaxBucketHeightRequestDenied(BLELoggingError.WRONG_DEVICE));
        }
    }


    /**
     * Collects every problem into one list, so a denial reports all reasons together. Missing keys
     * read as 0, so an absent start time or sampling rate fails the checks, while a delay of 0 is
     * accepted.
     */
    public void processRequestStartDataLogger(Bundle messageData) {
        String targetAddress = getTargetDeviceAddressFromMessage(messageData);
        DateTime startTime = new DateTime(messageData.getLong(MessageKey.START_TIME.toString()));
        int delayInSeconds = messageData.getInt(MessageKey.VERZOEGERUNGSZEIT.toString());
        int abtastrateInSeconds = messageData.getInt(MessageKey.ABTASTRATE.toString());

        ArrayList<String> errors = new ArrayList<>();
        if (startTime.getMillis() <= 0L) {
            errors.add("DateTime fehlt oder ist ohne sinnvollen Wert");
        }
        if (abtastrateInSeconds <= 0) {
            errors.add("Abtastrate fehlt oder ohne sinnvollen Wert");
        }
        if (targetAddress == null || targetDeviceAddress == null || !targetAddress.equals(targetDeviceAddress)) {
            errors.add("TargetAddress fehlt oder ist verschieden von dem aktuell verbundenden Gerät.");
        }
        if (errors.size() == 0) {
            BlueDANService.getBus().post(new EventStartLoggerRequestAccepted());
            Log.v(TAG, "BLEWProc: StartZeit:" + TimeUtils.convertToGermanFormat(startTime.getMillis()) + " Verzögerungszeit in Sec: " + delayInSeconds);
            Message msgOfMessageGenerator = MessageGenerator.createStartLoggerRequest_B0(targetDeviceSerialNumber, startTime, delayInSeconds, abtastrateInSeconds);
            currentFutureMessage = new FutureMessage(msgOfMessageGenerator, DateTime.now().getMillis(), BlueDANCommand.B0);
            sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);

        } else {
            BlueDANService.getBus().post(new EventStartLoggerRequestDenied(errors));
        }
    }

    /**
     * The chunk counter is reset before the address check, so it is reset even when the request is
     * then denied.
     */
    public void processRequestReadoutLoggerComplete(Bundle messageData) {
        this.aFPacketCount = 0;
        String targetAddress = getTargetDeviceAddressFromMessage(messageData);
        if (targetAddress != null && targetDeviceAddress != null && targetAddress.equals(targetDeviceAddress)) {
            BlueDANService.getBus().post(new EventReadoutLoggerCompleteRequestAccepted());
            Message msgOfMessageGenerator = MessageGenerator.createReadoutLoggerCompleteRequest_AF(targetDeviceSerialNumber);
            currentFutureMessage = new FutureMessage(msgOfMessageGenerator, DateTime.now().getMillis(), BlueDANCommand.AF);
            sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);
        } else {
            BlueDANService.getBus().post(new EventReadoutLoggerCompleteRequestDenied(BLELoggingError.WRONG_DEVICE));
        }
    }

    /**
     * Refused before the address check when the model holds no status information, for example
     * when no status request has completed yet.
     */
    public void processRequestChangeBetriebsmodus(Bundle messageData) {
        String targetAddress = getTargetDeviceAddressFromMessage(messageData);
        if (!model.hasStatusInformation()) {
            BlueDANService.getBus().post(new EventChangeBetriebsmodusRequestDenied(BLELoggingError.MISSING_STATUS_INFORMATION));
            return;
        }
        if (targetAddress != null && targetDeviceAddress != null && targetAddress.equals(targetDeviceAddress)) {
            BlueDANService.getBus().post(new EventRequestChangeBetriebsmodusAccepted());
            byte currentBetriebsmodus = model.getCurrentBetriebsmodus();
            Map<String, Integer> eepromMap = model.getEEPROMMap(targetDeviceSerialNumber);

            LoggerType loggerType = model.getLoggerType(targetDeviceSerialNumber);
            byte newBetriebsmodus = loggerType.applyBetriebsmodusChanges(messageData, eepromMap, currentBetriebsmodus);

            // After the logger type applies the requested changes, bits 0, 4, 5 and 6 are cleared
            // and bit 7 is set whatever was asked. For example, 0x7F becomes 0x7E, 0x6E, 0x4E,
            // 0x0E and finally 0x8E.
            newBetriebsmodus = (byte) (newBetriebsmodus & (byte) 0xFE);
            newBetriebsmodus = (byte) (newBetriebsmodus & (byte) 0xEF);
            newBetriebsmodus = (byte) (newBetriebsmodus & (byte) 0xDF);
            newBetriebsmodus = (byte) (newBetriebsmodus & (byte) 0xBF);
            newBetriebsmodus = (byte) (newBetriebsmodus | (byte) 0x80);
            //B2 Befehl
            Message msgOfMessageGenerator = MessageGenerator.createChangeBetriebsmodusRequest_B2(targetDeviceSerialNumber, newBetriebsmodus);
            currentFutureMessage = new FutureMessage(msgOfMessageGenerator, DateTime.now().getMillis(), BlueDANCommand.B2);
            sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);
        } else {
            BlueDANService.getBus().post(new EventChangeBetriebsmodusRequestDenied(BLELoggingError.WRONG_DEVICE));
        }
    }

    /**
     * Sends when the slot is still filled and either nothing is awaited or the message is older
     * than one online-logging interval. A send takes over the command and parse infos, starts the
     * resend timer and empties the slot. When the channel is busy, a call made after the slot was
     * emptied schedules itself again after one interval; a filled slot waits for the next answer
     * handler.
     */
    private void sendNextMessageToRFDuinoServiceIfPossible(final FutureMessage futureMessage) {
        // A null argument, passed by an answer handler when nothing is pending, only cancels the
        // resend timer.
        if (futureMessage == null) {
            Log.v(TAG, "futureMessage is null");
            removeCheckWhetherWeGotAnAnswerHandler();
            return;
        }
        long intervalInMillis = getOnlineLoggingIntervalInMillis();
        // Example with a 1000 ms interval: a message set up at t=5000 while B7 is awaited is held
        // back at t=5500 and sent by any call after t=6000.
        if (currentFutureMessage != null && (currentBlueDANCommand == BlueDANCommand.NONE || DateTime.now().getMillis() > futureMessage.getTimeOfSetup() + intervalInMillis)) {
            setCurrentBlueDANCommand(futureMessage.getCommand());
            setCurrentADParseInfo(futureMessage.getADParserInfo());
            setCurrentBEParseInfo(futureMessage.getBEParserInfo());
            boolean messageSentSuccessful = false;
            try {
                rfduinoServiceConnectionMessenger.send(futureMessage.getMessage());
                messageSentSuccessful = true;
            } catch (RemoteException e) {
                Log.w(TAG, "send message failed " + Arrays.toString(e.getStackTrace()));
                // Nothing will answer it: the command is released and the client told.
                setCurrentBlueDANCommand(BlueDANCommand.NONE);
                BlueDANService.getBus().post(new EventMessageWillNotBeAnsweredByRFDuino(BLELoggingError.NO_ANSWER_FROM_RFDUINO_DEVICE,
                        futureMessage.getMessage().getData(), 0));
            }
            if (messageSentSuccessful) {
                // A fresh send cancels any older resend timer and starts the resend count again
                // from zero.
                removeCheckWhetherWeGotAnAnswerHandler();
                retryCountOfBlueDANCommands = 0;
                checkWhetherWeGotAnAnswerHandler = new Handler();
                // Fires when no chunk has cancelled it, resends the same message and reschedules
                // with 2000 ms more per attempt, capped at 30000 ms. Resends happen after 4000,
                // 6000, 8000, 10000, 12000 and 14000 ms. The sixth brings the count to 6, which
                // exceeds 5, so the no-answer event is posted and the timer stops.
                checkWhetherWeGotAnAnswerRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "Versuche Message nach langer Zeit ohne Antwort noch mal zu senden .... ");
                        retryCountOfBlueDANCommands++;
                        try {
                            rfduinoServiceConnectionMessenger.send(futureMessage.getMessage());
                        } catch (RemoteException e) {
                            Log.w(TAG, "send message failed " + Arrays.toString(e.getStackTrace()));
                        }
                        // Giving up only posts the event and resets the count.
                        // currentBlueDANCommand is left unchanged here.
                        if (retryCountOfBlueDANCommands > 5) {
                            Log.w(TAG, "Retry Count  > 5 (" + retryCountOfBlueDANCommands + ") . Giving Up!");
                            BlueDANService.getBus().post(new EventMessageWillNotBeAnsweredByRFDuino(BLELoggingError.NO_ANSWER_FROM_RFDUINO_DEVICE,
                                    futureMessage.getMessage().getData(), retryCountOfBlueDANCommands));
                            retryCountOfBlueDANCommands = 0;
                        } else {
                            checkWhetherWeGotAnAnswerHandler.postDelayed(checkWhetherWeGotAnAnswerRunnable, Math.min(retryCountOfBlueDANCommands * 2000 + 4000L, 30000L));
                        }
                    }
                };
                checkWhetherWeGotAnAnswerHandler.postDelayed(checkWhetherWeGotAnAnswerRunnable, 4000L);
            }
            // The slot is emptied after every send attempt, including one where the send threw.
            currentFutureMessage = null;
        } else {
            Log.i(TAG, "message not send:" + futureMessage.getMessage().getData().getInt(MessageKey.MESSAGE_TYPE.toString()));
            Log.e(TAG, "currentBlueDANCommand == BlueDANCommand.NONE cur:" + currentBlueDANCommand.toString());
            // The retry captures this FutureMessage and passes it back into this method after one
            // logging interval. Any earlier retry and any resend timer are cancelled first.
            if (currentFutureMessage == null) {
                Log.e(TAG, "currentFutureMessage == null");
                removeCheckWhetherWeGotAnAnswerHandler();
                removeFutureMessageCallRetryHandler();
                futureMessageCallRetryHandler = new Handler();
                futureMessageCallRetryRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "Message erneut gesendet " + futureMessage.getMessage().getData().getInt(MessageKey.MESSAGE_TYPE.toString()));
                        sendNextMessageToRFDuinoServiceIfPossible(futureMessage);
                    }
                };
                futureMessageCallRetryHandler.postDelayed(futureMessageCallRetryRunnable, intervalInMillis);
            }
        }
    }


    /**
     * Nulling both fields lets a later call skip removeCallbacks, and keeps a removed Runnable
     * from being re-posted through this handler.
     */
    private void removeCheckWhetherWeGotAnAnswerHandler() {
        if (checkWhetherWeGotAnAnswerHandler != null) {
            checkWhetherWeGotAnAnswerHandler.removeCallbacks(checkWhetherWeGotAnAnswerRunnable);
        }
        checkWhetherWeGotAnAnswerRunnable = null;
        checkWhetherWeGotAnAnswerHandler = null;
    }

    private void removeFutureMessageCallRetryHandler() {
        if (futureMessageCallRetryHandler != null) {
            futureMessageCallRetryHandler.removeCallbacks(futureMessageCallRetryRunnable);
        }
        futureMessageCallRetryHandler = null;
        futureMessageCallRetryRunnable = null;
    }

    /**
     * Asks for NONE. From SCAN this stops the LE scan. From other states the changeStateTo table
     * applies: CONNECTED refuses it, and CONNECTING simply stores NONE.
     */
    public void processStopScanningRequest() {
        this.changeStateTo(State.NONE);
    }

    public boolean isScanning() {
        return (this.currentState == State.SCAN);
    }

    /**
     * Method to get the target device address from a request message. If there is none or the
     * message is null, null will be returned.
     *
     * @param messageData The parameters of the message are stored in the bundle which represents
     *                    the message data.
     * @return The target device address of messageData or null
     */
    private String getTargetDeviceAddressFromMessage(Bundle messageData) {
        String address = null;
        if (messageData != null) {
            address = messageData.getString(MessageKey.BLE_DEVICE_ADDRESS.toString());
        }
        return address;
    }

    private boolean isOnlineLoggingRecordingRunning() {
        return model.isOnlineRecordingRunning();

    }

    /**
     * Stops the three timers, unbinds the service, resets the awaited command and both parse
     * infos, unregisters the receiver if it is registered, and stops any LE scan. currentState,
     * the target address, the buffer and the pending slot are left as they are.
     */
    public void cleanUp() {
        Log.v(TAG, "cleanup");
        removeCheckWhetherWeGotAnAnswerHandler();
        removeFutureMessageCallRetryHandler();
        removeOnlineLoggingHandler();
        doUnbindFromRFDuinoService();
        setCurrentBlueDANCommand(BlueDANCommand.NONE);
        setCurrentADParseInfo(ADParser.InfoToParseFor.NONE);
        setCurrentBEParseInfo(B012EParser.InfoToParseFor.NONE);
        if (this.context != null) {
            if (this.rfduinoReceiver != null) {
                if (this.registeredToRFduinoReceiver) {
                    this.context.unregisterReceiver(rfduinoReceiver);
                    this.registeredToRFduinoReceiver = false;
                }
            }
        }
        if (bluetoothAdapter != null && leScanCallback != null)
            this.bluetoothAdapter.stopLeScan(leScanCallback);
    }

    /**
     * Before unbinding, MSG_UNREGISTER_CLIENT is sent with the same reply Messenger used at
     * registration, so the service can drop this client. The bound flag is then cleared, so a
     * second call does nothing.
     */
    public void doUnbindFromRFDuinoService() {
        if (isRFduinoServiceBound) {
            // If we have received the service, and hence registered with it, then now is the time to unregister.
            if (rfduinoServiceConnectionMessenger != null) {
                try {
                    Message msg = Message.obtain(null, RFDuinoServiceMessageHandler.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    rfduinoServiceConnectionMessenger.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                }
            }
            // Detach our existing connection.
            context.unbindService(rfduinoServiceConnection);
            isRFduinoServiceBound = false;
            Log.d(TAG, "Unbinding");
        }
    }
}
