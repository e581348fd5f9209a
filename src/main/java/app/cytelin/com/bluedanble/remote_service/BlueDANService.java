/*
 * Runs a bound Android service that takes requests from client Messengers, hands them to a BLE
 * workflow processor, a backend model or LogFileGenerator, and sends the results back to every
 * registered client. Clients bind through onBind, register their Messenger, and send Bundles that
 * parseMessageFromClient dispatches on their MESSAGE_TYPE integer. Most results come back as
 * events posted on a static Otto bus, and each @Subscribe method turns one event into a Message
 * for sendMessageToRegisteredClients. ServiceState goes from STARTING to WAIT_FOR_FIRST_CLIENT in
 * onCreate, to IDLE on the first registration, which also starts a one-second ticker that
 * broadcasts a service log, and to SHUTTING_DOWN on a shutdown request. A partial wake lock and
 * the model's database access are held from onCreate until onDestroy.
 */
package app.cytelin.com.bluedanble.remote_service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;
import android.util.Log;

import app.cytelin.com.bluedanble.Utilities.TimeUtils;
import app.cytelin.com.bluedanble.bluetooth.BLEWorkflowProcessor;
import app.cytelin.com.bluedanble.database.DataBaseAdapter;
import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;
import app.cytelin.com.bluedanble.events.AFPacketCountChangedEvent;
import app.cytelin.com.bluedanble.events.AFPacketLastReceivedEvent;
import app.cytelin.com.bluedanble.events.BaseTimedEvent;
import app.cytelin.com.bluedanble.events.ClientRequestToChangeAliasNameDenied;
import app.cytelin.com.bluedanble.events.EventAllOnlineLogFileInfos;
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
import app.cytelin.com.bluedanble.events.EventClientRequestToChangeAliasNameSuccessful;
import app.cytelin.com.bluedanble.events.EventClientRequestToDeleteAlleMessreihenDone;
import app.cytelin.com.bluedanble.events.EventClientRequestToDeleteMessreiheDenied;
import app.cytelin.com.bluedanble.events.EventClientRequestToDeleteMessreiheDone;
import app.cytelin.com.bluedanble.events.EventConnectRequestBlocked;
import app.cytelin.com.bluedanble.events.EventConnectRequestWithInvalidTargetDenied;
import app.cytelin.com.bluedanble.events.EventDataLoggerReadComplete;
import app.cytelin.com.bluedanble.events.EventDataLoggerReadCompleteNoValues;
import app.cytelin.com.bluedanble.events.EventDataLoggerStarted;
import app.cytelin.com.bluedanble.events.EventDisconnectRequestReceived;
import app.cytelin.com.bluedanble.events.EventGetLimitsAccepted;
import app.cytelin.com.bluedanble.events.EventGetLimitsRequestDenied;
import app.cytelin.com.bluedanble.events.EventInvalidLogFileDataForLogFileTasks;
import app.cytelin.com.bluedanble.events.EventLimitsReadout;
import app.cytelin.com.bluedanble.events.EventLogFileCreated;
import app.cytelin.com.bluedanble.events.EventLogFileData;
import app.cytelin.com.bluedanble.events.EventLogFileDataAsText;
import app.cytelin.com.bluedanble.events.EventLogFileForEmailCreated;
import app.cytelin.com.bluedanble.events.EventLogFileTextDone;
import app.cytelin.com.bluedanble.events.EventMessageWillNotBeAnsweredByRFDuino;
import app.cytelin.com.bluedanble.events.EventMessreihenNameRequestAccepted;
import app.cytelin.com.bluedanble.events.EventMessreihenNameRequestDenied;
import app.cytelin.com.bluedanble.events.EventMissingLogfileDataForLogFileTasks;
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
import app.cytelin.com.bluedanble.events.EventStartOnlineRecordingAccepted;
import app.cytelin.com.bluedanble.events.EventStatusInformationAvailable;
import app.cytelin.com.bluedanble.events.EventStatusInformationRequestAccepted;
import app.cytelin.com.bluedanble.events.EventStatusInformationRequestDenied;
import app.cytelin.com.bluedanble.events.EventStopOnlineLoggingRequestAccepted;
import app.cytelin.com.bluedanble.events.EventStopOnlineRecordingAccepted;
import app.cytelin.com.bluedanble.events.EventUpdateEsysBluetoothDevice;
import app.cytelin.com.bluedanble.events.EventUploadOfMeasurementScheduled;
import app.cytelin.com.bluedanble.models.BackendModel;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.otto.ThreadEnforcer;

import java.util.ArrayList;

import org.joda.time.DateTime;

// This service is the root of our application with contains all backend logic to
// connect to RFDuino to collect and manage all data and status infos!
public class BlueDANService extends Service implements ServiceMessageHandlerListener
{
    private static final String TAG = BlueDANService.class.getSimpleName();

    // For backend messaging to activities
    private static final Bus serviceBus = new Bus(ThreadEnforcer.ANY);

    // for communication from/to gui activities
    private static ServiceMessageHandler mIncomingMessageHandler;
    private Messenger mMessenger;
    /**
     * Reply targets for every broadcast. registerClient appends without a duplicate check, so a
     * Messenger registered twice gets each broadcast twice, and unregisterClient removes only one
     * of its entries. A client whose send throws a RemoteException other than
     * TransactionTooLargeException is dropped from the list.
     */
    private ArrayList<Messenger> mClients = new ArrayList<Messenger>();

    // ble processor to communicate via ble protocol to connected RFDuino device
    private BLEWorkflowProcessor bleProcessor;

    // Model that hold all information to do all work
    private BackendModel model;

    // collects service log steps that are sent to the clients
    private ServiceTracker serviceTracker;

    /**
     * Covers the service lifecycle only, separate from whatever BLE state bleProcessor keeps.
     * onDestroy reads it to decide whether the bus registration still has to be undone, and
     * parseMessageFromClient reads it to refuse work once SHUTTING_DOWN is reached. No path in
     * this class leaves SHUTTING_DOWN again.
     */
    public enum ServiceState
    {
        STARTING,
        IDLE,
        WAIT_FOR_FIRST_CLIENT,
        SHUTTING_DOWN,
    }

    /**
     * STARTING is what onDestroy sees if the service is destroyed before onCreate reached its bus
     * registration.
     */
    private ServiceState mServiceState = ServiceState.STARTING;


    /**
     * Null until aquireWakeLock runs in onCreate; releaseWakeLock checks for null, so onDestroy
     * also works when the lock was never created.
     */
    private PowerManager.WakeLock mWakeLock = null;

    //---------------------------------------------------------------------------------------
    public BlueDANService()
    {
        Log.d(TAG, "Constructor");
        // The handler and its Messenger are built in the constructor, so they already exist when
        // the system later calls onCreate and onBind. The service is passed both as the first
        // argument and as the ServiceMessageHandlerListener that implements registerClient,
        // unregisterClient and parseMessageFromClient. The handler field is static, so each new
        // service instance replaces the previous reference.
        mIncomingMessageHandler = new ServiceMessageHandler(this, this);
        mMessenger = new Messenger(mIncomingMessageHandler);
        // A tracker exists from construction on; addLogEvent also recreates it if it is ever null.
        serviceTracker = new ServiceTracker();
    }

    //---------------------------------------------------------------------------------------
    private static final long TICK_LENGTH_IN_MS = 1000L;
    /**
     * Set together by createLiveTicker and cleared together by stopLiveTicker. While they are
     * non-null, a Runnable is pending on mTickerTimer that calls liveTicker, which posts it again,
     * giving one tick per TICK_LENGTH_IN_MS.
     */
    private Handler mTickerTimer;
    private Runnable mTickerRunnable;

    /**
     * Runs every TICK_LENGTH_IN_MS on the handler's thread and posts itself again at the end.
     * The tick continues until stopLiveTicker removes the callbacks. Each tick also pushes the
     * whole service log to all clients through addLogEvent.
     */
    private void liveTicker()
    {
        // bleProcessor is read without a null check. The ticker only starts from registerClient,
        // which can only be reached after onCreate has created the processor.
        Log.v(TAG, "Tick States: " + mServiceState + " bleProcessorIsIdle: " + bleProcessor.isIdle());
        // Each tick adds one step and therefore one log broadcast. At 1000 ms per tick that is
        // about 60 steps and 60 broadcasts per minute, on top of any other traffic.
        addLogEvent("Tick");

        // The switch does no state-specific work: IDLE and every other state just continue to the
        // reschedule below.
        switch (mServiceState)
        {
            case IDLE:
                // nothing to do here
                break;

            default:
                break;
        }

        // Rescheduling at the end makes the period 1000 ms plus the time this method took, not a
        // fixed rate. Without this line the ticker would run once and stop.
        mTickerTimer.postDelayed(mTickerRunnable, TICK_LENGTH_IN_MS);
    }

    public void createLiveTicker()
    {
        // new Handler() binds to the Looper of the calling thread. The ticks therefore run on the
        // thread that calls createLiveTicker, and that thread needs a Looper.
        mTickerTimer = new Handler();
        mTickerRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                liveTicker();
            }
        };

        // The first tick comes one tick length after this call, not immediately.
        mTickerTimer.postDelayed(mTickerRunnable, TICK_LENGTH_IN_MS);

        // Coming from registerClient the state is already IDLE, so this call changes nothing and
        // sends no state message. It broadcasts only if createLiveTicker is reached from another
        // state.
        changeServiceStateTo(ServiceState.IDLE);

        addLogEvent("Start: Service Live Tick");
    }

    private void stopLiveTicker()
    {
        // The stop step is logged on every call. The shutdown path calls this once in shutdown and
        // again in onDestroy, so it records two stop lines.
        addLogEvent("Stopp: Service Live Tick");

        if (mTickerTimer != null)
        {
            // removeCallbacks drops the pending tick; nulling both fields makes a later call skip
            // this block.
            mTickerTimer.removeCallbacks(mTickerRunnable);
            mTickerTimer = null;
            mTickerRunnable = null;
        }
    }

    private void changeServiceStateTo(ServiceState newState)
    {
        // Broadcasts only on a real change, so asking for the current state again sends nothing.
        // registerClient writes mServiceState directly and so bypasses this broadcast.
        if (mServiceState != newState)
        {
            mServiceState = newState;
            // When onCreate makes its call, mClients is still empty, so the WAIT_FOR_FIRST_CLIENT
            // message reaches no one. The SHUTTING_DOWN message from shutdown goes to the clients
            // registered at that moment.
            sendMessageToRegisteredClients(MessageGenerator.buildServiceStateChangeMessage(mServiceState));
        }
    }

    //---------------------------------------------------------------------------------------
    // Methoden for Message Communication
    //---------------------------------------------------------------------------------------
    public void sendMessageToRegisteredClients(Message message)
    {
        // A null message returns early, which lets callers pass a builder result straight in
        // without their own check.
        if (message == null)
        {
            return;
        }

        // Bundle.size() counts key/value pairs, so the logged size is the number of entries, not
        // bytes.
        Log.v(TAG, "Number of clients: " + mClients.size() +
                " messageSize= " + ((message.getData() != null) ? message.getData().size() : 0));

        // Walking from the last index down means mClients.remove(i) never shifts an entry that is
        // still to be visited. Example: with three clients where index 1 throws RemoteException,
        // the loop sends to 2, removes 1, then sends to 0, which is still at index 0.
        for (int i = mClients.size() - 1; i >= 0; i--)
        {
            try
            {
                // Each client gets its own copy from Message.obtain(message); the message passed
                // in is never sent itself.
                mClients.get(i).send(Message.obtain(message));
            } catch (TransactionTooLargeException e)
            {
                // TransactionTooLargeException extends RemoteException, so this catch must stay
                // before the general one. Here only this message is lost and the client stays
                // registered.
                Log.e(TAG, "transaction to large" + e.toString());
                e.printStackTrace();
            } catch (RemoteException e)
            {
                Log.e(TAG, "Remote Exception");
                // if client is not available we should unregister it
                e.printStackTrace();
                // Any other RemoteException removes the client for good; it has to register again
                // to receive broadcasts.
                mClients.remove(i);
            }
        }
    }

    private void sendRegistrationMessageToClient(Messenger client)
    {
        // Goes only to the new client, not to everyone in mClients.
        sendMessageToSpecificMessenger(client, MessageGenerator.buildRegistrationSuccessfulMessage());
    }

    /**
     * Returns true when send completes and false on a RemoteException or a null client, which
     * shows up as a NullPointerException from client.send. Unlike the broadcast path, it sends the
     * given message without copying it and never removes a client from mClients.
     */
    private boolean sendMessageToSpecificMessenger(Messenger client, Message message)
    {
        boolean sentOK = true;

        try
        {
            client.send(message);
        } catch (RemoteException e)
        {
            sentOK = false;
        } catch (NullPointerException npe)
        {
            sentOK = false;
        }

        return sentOK;
    }

    //---------------------------------------------------------------------------------------
    // Service Lifecycle
    //---------------------------------------------------------------------------------------
    @Override
    public IBinder onBind(Intent intent)
    {
        Log.d(TAG, "onBind");
        // Every binding client receives the binder of the same mMessenger. A client is only added
        // to mClients later, through registerClient.
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate()
    {
        Log.d(TAG, "onCreate [Enter]");

        // prevent phone from going to sleep
        aquireWakeLock();

        // The model is created first because the BLEWorkflowProcessor constructor receives it;
        // both also get the package name.
        initializeModel(getPackageName());
        bleProcessor = new BLEWorkflowProcessor(model, this, getPackageName());

        // From here on, events posted on serviceBus reach the @Subscribe methods below. The
        // registration has to be undone exactly once, by shutdown or by onDestroy.
        getBus().register(this);

        changeServiceStateTo(ServiceState.WAIT_FOR_FIRST_CLIENT);
        Log.d(TAG, "onCreate [Leave]");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service after its process is killed, which
        // may call onStartCommand with a null Intent; this method never reads the intent.
        return START_STICKY;
    }

    //---------------------------------------------------------------------------------------
    private void initializeModel(String callerPackageName)
    {
        // setup and open databaseaccess
        DataBaseAdapter dbAdapter = new DataBaseAdapter(this);
        // The adapter gets this service as its context. The model opens database access
        // immediately, and onDestroy closes it again through model.closeDbAccess.
        model = new BackendModel(dbAdapter, callerPackageName);
        model.openDbAccess();
    }

    //---------------------------------------------------------------------------------------
    // Messages from Clients
    //---------------------------------------------------------------------------------------
    @Override
    public void registerClient(Messenger client)
    {
        // The client is added before the confirmation is sent, so any broadcast after this call
        // already includes it.
        mClients.add(client);
        sendRegistrationMessageToClient(client);
        // Only the first registration after onCreate starts the ticker. The state never returns to
        // WAIT_FOR_FIRST_CLIENT, so later clients, or a new client after all others unregistered,
        // do not start a second ticker.
        if (mServiceState == ServiceState.WAIT_FOR_FIRST_CLIENT)
        {
            // Assigned directly rather than through changeServiceStateTo, so this IDLE transition
            // is not broadcast to clients.
            mServiceState = ServiceState.IDLE;
            createLiveTicker();
        }
    }

    //----------------------------------------------------------------------------------------
    @Override
    public void unregisterClient(Messenger client)
    {
        // Removes the first matching entry, or nothing if the Messenger is unknown. The ticker
        // keeps running even when mClients becomes empty.
        mClients.remove(client);
    }

    //---------------------------------------------------------------------------------------
    // Parse Messages from Client and execute ...
    //---------------------------------------------------------------------------------------
    @Override
    public void parseMessageFromClient(Bundle msgBundle)
    {
        // msgBundle is dereferenced here before any check, so callers must pass a non-null Bundle.
        Log.d(TAG, "parseMsgFromClients Data=" + msgBundle.toString());

        // If Shutdown is in Progress ignore messages from clients
        // and stop the service!
        if (mServiceState == ServiceState.SHUTTING_DOWN)
        {
            Log.d(TAG, "Neue Message bekommen, Service aber im ShuttingDown-Vorgang oder bereits zerstört!");
            // stopSelf is repeated for each message that arrives after shutdown. A late client
            // message therefore asks the system to stop the service again and is otherwise
            // dropped.
            stopSelf();
            return;
        } else
        {
            // Bundle.getInt returns 0 when the key is missing, so a bundle without MESSAGE_TYPE is
            // dispatched as whatever MessageType.fromInt returns for 0.
            int messageTypeID = msgBundle.getInt(MessageKey.MESSAGE_TYPE.toString());
            MessageType messageType = MessageType.fromInt(messageTypeID);
            // messageType is dereferenced before the switch, so fromInt has to return a non-null
            // value for every id a client sends.
            Log.d(TAG, "messageType:" + messageType.toString() + "(" + messageType.getID() + ")");

            switch (messageType)
            {
                case SHUTDOWN_SERVICE:
                    // Shutdown of Service requested, close everything out!
                    Log.d(TAG, "Received Shutdown Service Message from:" + msgBundle.getString(MessageKey.REQUESTING_ACTIVITY.toString()));
                    // shutdown runs synchronously inside this call, so by the time the next client
                    // message is parsed the state is already SHUTTING_DOWN.
                    shutdown();
                    break;

                case NONE:
                    break;

                case CLIENT_REQUEST_SCAN_FOR_DEVICES:
                    // Handled here because the answer depends on the processor state and includes
                    // the model's known loggers; see processStartScanForDevicesRequest.
                    processStartScanForDevicesRequest();
                    break;

                case CLIENT_REQUEST_STOP_SCANNING_FOR_DEVICES:
                    bleProcessor.processStopScanningRequest();
                    break;

                case CLIENT_REQUEST_CONNECT_TO_DEVICE:
                    Log.d(TAG, "Received Client Request Connect to Device for device: " +
                            msgBundle.getString(MessageKey.BLE_DEVICE_ADDRESS.toString()));
                    // The address is read here only for logging; the processor receives the whole
                    // bundle.
                    bleProcessor.processConnectRequest(msgBundle);
                    break;

                case CLIENT_REQUEST_BLE_START_ONLINE_LOGGING:
                    // Tell BLE device to start online logging
                    Log.d(TAG, "Received Client Request Get Online Daten for device:" +
                            msgBundle.getString(MessageKey.BLE_DEVICE_ADDRESS.toString()));
                    bleProcessor.processStartOnlineLoggingRequest(msgBundle);
                    break;

                case CLIENT_REQUEST_BLE_STOPP_ONLINE_LOGGING:
                    bleProcessor.processStopOnlineLoggingRequest();
                    break;

                case RFDUINO_INFO_GATT_CLOSED:
                    // nothing to do in the service
                    break;

                case CLIENT_REQUEST_DISCONNECT_FROM_DEVICE:
                    bleProcessor.processDisconnectFromDeviceRequest();
                    break;

                case CLIENT_REQUEST_START_ONLINE_RECORDING:
                    bleProcessor.processStartOnlineRecordingRequest();
                    break;

                case CLIENT_REQUEST_STOP_ONLINE_RECORDING:
                    bleProcessor.processStopOnlineRecordingRequest(msgBundle);
                    break;

                case CLIENT_REQUEST_GET_ALL_LOGFILES:
                    // For this case through CLIENT_REQUEST_LOG_FILE_DATA_AS_FILE, and for the
                    // delete and alias cases further down, the work goes to the model or
                    // LogFileGenerator. This method sends nothing back itself for these cases.
                    model.collectAndSendOnlineLogFileInfos();
                    break;

                case CLIENT_REQUEST_EMAIL_TEMP_FILE_OF_LOG:
                    // LogFileGenerator is called statically with the model and the client's
                    // bundle; no service state is passed.
                    LogFileGenerator.processRequestCreateEmailFileOfLogFile(model, msgBundle);
                    break;

                case CLIENT_REQUEST_UPLOAD_OF_MEASUREMENT:
                    LogFileGenerator.processRequestUploadMeasurement(model, msgBundle);
                    break;

                case CLIENT_REQUEST_LOG_FILE_DATA:
                    LogFileGenerator.processRequestGetLogFileData(model, msgBundle);
                    break;

                case CLIENT_REQUEST_LOG_FILE_DATA_AS_FILE:
                    LogFileGenerator.processRequestCreateTempFileOfLogFile(model, msgBundle);
                    break;

                case CLIENT_REQUEST_STATE_INFORMATION:
                    bleProcessor.processRequestForStateInformation(msgBundle);
                    break;

                case CLIENT_REQUEST_SPECIAL_STATE_INFORMATION:
                    bleProcessor.processRequestForSpecialStateInformation(msgBundle);
                    break;

                case CLIENT_REQUEST_BATTERY_STATE:
                    bleProcessor.processRequestForBatteryState(msgBundle);
                    break;

                case CLIENT_REQUEST_START_DATA_LOGGER:
                    bleProcessor.processRequestStartDataLogger(msgBundle);
                    break;

                case CLIENT_REQUEST_READOUT_LOGGER_COMPLETE:
                    bleProcessor.processRequestReadoutLoggerComplete(msgBundle);
                    break;

                case CLIENT_REQUEST_CHANGE_BETRIEBSMODUS:
                    bleProcessor.processRequestChangeBetriebsmodus(msgBundle);
                    break;

                case CLIENT_REQUEST_CHANGE_MESSREIHEN_NAME:
                    bleProcessor.processRequestChangeMessreihenName(msgBundle);
                    break;

                case CLIENT_REQUEST_GET_LIMITS:
                    bleProcessor.processRequestGetLimits(msgBundle);
                    break;

                case CLIENT_REQUEST_CHANGE_LIMITS:
                    bleProcessor.processRequestSetLimits(msgBundle);
                    break;

                case CLIENT_REQUEST_LIST_OF_LAST_ONLINE_DATA:
                    // Answered synchronously, like the scan request. The model's last online
                    // values are built into a message together with the request bundle and
                    // broadcast to all clients, not only to the one that asked.
                    sendMessageToRegisteredClients(MessageGenerator.buildLastOnlineValuesMessage(model.getLastOnlineValues(msgBundle), msgBundle));
                    break;

                case CLIENT_REQUEST_MESSREIHEN_NAME:
                    bleProcessor.processRequestReadMessreihenName(msgBundle);
                    break;

                case CLIENT_REQUEST_DELETE_MESSREIHE:
                    model.deleteMessreihe(msgBundle);
                    break;

                case CLIENT_REQUEST_DELETE_ALLE_MESSREIHEN:
                    // No bundle is passed, so nothing in the request bundle affects which entries
                    // the model deletes.
                    model.deleteAlleMessreihen();
                    break;

                case CLIENT_REQUEST_CHANGE_ALIAS_NAME:
                    model.changeAliasName(msgBundle);
                    break;

                case CLIENT_REQUEST_FOR_CALIBRATION_DATA:
                    bleProcessor.processRequestReadCalibrationData(msgBundle);
                    break;

                case CLIENT_REQUEST_CHANGE_MAX_BUCKET_HEIGHT:
                    bleProcessor.processRequestChangeMaxBucketHeight(msgBundle);
                    break;

                case CLIENT_REQUEST_READ_MAX_BUCKET_HEIGHT:
                    bleProcessor.processRequestReadMaxBucketHeight(msgBundle);
                    break;

                default:
                    // Any type without a case is only logged at warning level; the client gets no
                    // reply.
                    Log.w(TAG, "Unknown message type:" + messageType.toString());
            }
        }
    }

    //---------------------------------------------------------------------------------------
    private void processStartScanForDevicesRequest()
    {
        // There are three outcomes. An idle processor starts a scan and the client gets an OK. A
        // scan that is already running gets the same OK without a second scan() call, so repeated
        // scan requests do not restart it. Any other processor state gets a denial.
        if (bleProcessor.isIdle())
        {
            bleProcessor.scan();
            sendScanningRequestOKMessage();
        } else if (bleProcessor.isScanning())
        {
            sendScanningRequestOKMessage();
        } else
        {
            // The denial is stamped with the current wall-clock time in epoch milliseconds from
            // Joda's DateTime.
            Message denyMessage = MessageGenerator.buildStartScanningRequestDeniedMessage(DateTime.now().getMillis());
            if (denyMessage != null)
            {
                sendMessageToRegisteredClients(denyMessage);
            }
        }
    }

    //---------------------------------------------------------------------------------------
    private void sendScanningRequestOKMessage()
    {
        // Both OK paths attach the known-logger list that the model returns for this fixed
        // argument. Clients therefore get it with every accepted scan request, even when the scan
        // was already running.
        ArrayList<GUIBLEDevice> knownLoggers = model.getAllKnownLogger(7);
        Message acceptedMessage = MessageGenerator.buildStartScanningRequestOKMessage(DateTime.now().getMillis(), knownLoggers);
        if (acceptedMessage != null)
        {
            sendMessageToRegisteredClients(acceptedMessage);
        }
    }

    //---------------------------------------------------------------------------------------
    @Override
    public void onDestroy()
    {
        Log.d(TAG, "onDestroy()");
        // Logged first, so clients that are still registered can receive this log broadcast.
        addLogEvent("Stopp: Service (Destroy)");

        super.onDestroy();

        // A service stopped without shutdown() leaves the bus here; STARTING means onCreate has
        // not registered it yet, SHUTTING_DOWN that shutdown() has already left.
        if (mServiceState != ServiceState.STARTING && mServiceState != ServiceState.SHUTTING_DOWN)
        {
            getBus().unregister(this);
        }

        // On the shutdown path the ticker is already removed, so this only records another stop
        // step.
        stopLiveTicker();

        // The null checks cover a destroy that happens before onCreate created the processor and
        // the model.
        if (bleProcessor != null)
        {
            bleProcessor.cleanUp();
        }

        if (model != null)
        {
            // Cleanup runs in this order: the processor first, which was constructed with this
            // model, then the model's database access, then the model itself.
            model.closeDbAccess();
            model.cleanUp();
        }

        // Release wake_lock to allow phone to go to sleep
        releaseWakeLock();
    }

    //---------------------------------------------------------------------------------------
    // Close everything down
    private void shutdown()
    {
        Log.i(TAG, "Shutdown Service");

        // Leaving the bus first means no further backend event turns into a client message during
        // teardown. Otto rejects unregistering an object that is not registered, which is why
        // onDestroy skips its own unregister in SHUTTING_DOWN.
        getBus().unregister(this);

        stopLiveTicker();

        Log.d(TAG, "ServiceState=" + mServiceState);

        // Drops the Messenger and the static handler reference. The database, the model and the
        // wake lock are left for onDestroy.
        mMessenger = null;
        mIncomingMessageHandler = null;

        bleProcessor.cleanUp();

        // The state change is broadcast to clients still in mClients before stopSelf. After this,
        // parseMessageFromClient only answers with stopSelf.
        changeServiceStateTo(ServiceState.SHUTTING_DOWN);

        // stopSelf ends the started state. While clients remain bound, the system keeps the
        // service alive until they unbind, and onDestroy then does the rest of the cleanup.
        stopSelf();
    }

    //---------------------------------------------------------------------------------------
    private void addLogEvent(String event)
    {
        // Each step is stored as the TimeUtils timestamp, a space and the event text.
        String eventString = TimeUtils.getTimeStamp() + " " + event;
        if (serviceTracker == null)
        {
            // Recreated on demand, so logging does not depend on the constructor having set the
            // tracker.
            serviceTracker = new ServiceTracker();
        }
        serviceTracker.addStep(eventString);
        // Every added step is followed by a broadcast of the tracker's service log message, so
        // clients see the log as soon as a step is added.
        sendMessageToRegisteredClients(serviceTracker.getServiceLogMessage());
    }

    //---------------------------------------------------------------------------------------
    // Wake Lock Handling
    private void releaseWakeLock()
    {
        // Null and isHeld are checked first: calling release on a reference-counted wake lock that
        // is not held throws, and the lock is null if onCreate never acquired it.
        if (mWakeLock != null)
        {
            if (mWakeLock.isHeld())
            {
                mWakeLock.release();
            }
        }
    }

    //---------------------------------------------------------------------------------------
    private void aquireWakeLock()
    {
        // Returns early while a lock is held, so a second call does not replace mWakeLock with a
        // new lock while the old one is still held.
        if ((mWakeLock != null) && (mWakeLock.isHeld()))
        {
            return;
        }

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // PARTIAL_WAKE_LOCK keeps the CPU running while the screen can switch off. acquire() has
        // no timeout here, so the lock is held until releaseWakeLock runs in onDestroy.
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Esys_BlueDAN-Tag");
        mWakeLock.acquire();
    }

    //===============================================================================================================
    //
    // calls from inside the backend to activities everywhere
    //
    //===============================================================================================================
    public static Bus getBus()
    {
        // Static, so backend classes can post events without a reference to this service. With
        // ThreadEnforcer.ANY, Otto does no thread check and calls each @Subscribe method on the
        // posting thread. The handlers below, and the broadcasts they start, can therefore run on
        // threads other than the one handling client messages.
        return serviceBus;
    }

    //---------------------------------------------------------------------------------------
    @Subscribe
    public void answerEventUpdateEsysBluetoothDevice(EventUpdateEsysBluetoothDevice newBLEDevice)
    {
        // Both the event and its device info must be present; a scan result without device info is
        // dropped without any message to clients.
        if (newBLEDevice != null)
        {
            if (newBLEDevice.getDeviceInfo() != null)
            {
                // The event's own timestamp, not the current time, goes into the message.
                Message newBLEDeviceMessage = MessageGenerator.buildScannedDeviceMessage(newBLEDevice.getDeviceInfo(), newBLEDevice.getTimeStamp());

                if (newBLEDeviceMessage != null)
                {
                    sendMessageToRegisteredClients(newBLEDeviceMessage);
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------
    @Subscribe
    public void answerEventBackendStartConnectingToDevice(EventBackendStartConnectingToDevice startConnectingToDevice)
    {
        if (startConnectingToDevice != null)
        {
            // An event without a target serial number is dropped, so clients are not told about
            // that connection attempt.
            if (startConnectingToDevice.getTargetDeviceSerialNumber() != null)
            {
                Message message = MessageGenerator.buildStartConnectingToDeviceMessage(startConnectingToDevice.getTargetDeviceSerialNumber(),
                        startConnectingToDevice.getTimeStamp());

                if (message != null)
                {
                    sendMessageToRegisteredClients(message);
                }
            }
        }
    }

    /**
     * Most handlers below follow one pattern: skip a null event, build a Message with
     * MessageGenerator, skip a null result, and broadcast to every registered client. Events that
     * carry nothing but their timestamp go through sendSimpleMessage with a fixed MessageType id.
     */
    @Subscribe
    public void answerEventBackendConnectedToDevice(EventBackendConnectedToDevice connectedToDevice)
    {
        if (connectedToDevice != null)
        {
            // A connection event without a serial number is dropped, so clients get no success
            // message for it.
            if (connectedToDevice.getSerialNumber() != null)
            {
                Message message = MessageGenerator.buildConnectedToDeviceSuccessfulMessage(connectedToDevice.getSerialNumber(),
                        connectedToDevice.getTimeStamp());

                if (message != null)
                {
                    sendMessageToRegisteredClients(message);
                }
            }
        }
    }

    @Subscribe
    public void answerEventOnlineLoggingRequestDenied(EventOnlineLoggingRequestDenied onlineLoggingRequestDenied)
    {
        if (onlineLoggingRequestDenied != null)
        {
            // A denial without an error is dropped, so clients get no reply to that online logging
            // request.
            if (onlineLoggingRequestDenied.getError() != null)
            {
                Message onlineLoggingRequestDeniedMessage = MessageGenerator.buildOnlineLoggingRequestDeniedMessage(onlineLoggingRequestDenied.getError(),
                        onlineLoggingRequestDenied.getTimeStamp());

                if (onlineLoggingRequestDeniedMessage != null)
                {
                    sendMessageToRegisteredClients(onlineLoggingRequestDeniedMessage);
                }
            }
        }
    }

    @Subscribe
    public void answerEventOnlineLoggingRequestAccepted(EventOnlineLoggingRequestAccepted onlineLoggingRequestAccepted)
    {
        if (onlineLoggingRequestAccepted != null)
        {
            // Besides the timestamp, the accepted message carries the event's flag for whether
            // online recording is running.
            Message onlineLoggingRequestAcceptedMessage = MessageGenerator.buildOnlineLoggingRequestAcceptedMessage(onlineLoggingRequestAccepted.getTimeStamp(),
                    onlineLoggingRequestAccepted.isOnlineRecordingRunning());

            if (onlineLoggingRequestAcceptedMessage != null)
            {
                sendMessageToRegisteredClients(onlineLoggingRequestAcceptedMessage);
            }
        }
    }

    @Subscribe
    public void answerEventStopOnlineLoggingRequestAccepted(EventStopOnlineLoggingRequestAccepted event)
    {
        // A timestamp-only event, sent with the BLE_ONLINE_LOGGING_STOP_REQUEST_ACCEPTED id.
        sendSimpleMessage(MessageType.BLE_ONLINE_LOGGING_STOP_REQUEST_ACCEPTED.getID(), event);
    }

    @Subscribe
    public void answerEventOnlineLoggingDataAvailable(EventOnlineLoggingDataAvailable onlineLoggingDataAvailable)
    {
        if (onlineLoggingDataAvailable != null)
        {
            // Events without data are dropped; otherwise the data, the recording flag and the
            // timestamp are sent.
            if (onlineLoggingDataAvailable.getData() != null)
            {
                Message onlineLoggingDataAvailableMessage = MessageGenerator.buildOnlineLoggingDataMessage(onlineLoggingDataAvailable.getData(),
                        onlineLoggingDataAvailable.isOnlineRecordingRunning(), onlineLoggingDataAvailable.getTimeStamp());

                if (onlineLoggingDataAvailableMessage != null)
                {
                    sendMessageToRegisteredClients(onlineLoggingDataAvailableMessage);
                }
            }
        }
    }

    @Subscribe
    public void answerEventDisconnectRequestReceived(EventDisconnectRequestReceived event)
    {
        sendSimpleMessage(MessageType.BLE_DISCONNECT_REQUEST_RECEIVED.getID(), event);
    }

    @Subscribe
    public void answerEventBackendDisconnectedFromDevice(EventBackendDisconnectedFromDevice event)
    {
        sendSimpleMessage(MessageType.BLE_DEVICE_DISCONNECTED.getID(), event);
    }

    @Subscribe
    public void answerEventConnectRequestWithInvalidTargetDenied(EventConnectRequestWithInvalidTargetDenied event)
    {
        if (event != null)
        {
            // The message carries the rejected target address from the event.
            Message message = MessageGenerator.buildConnectRequestWithInvalidTargetDeniedMessage(event.getTimeStamp(), event.getTargetDeviceAddress());
            if (message != null)
            {
                sendMessageToRegisteredClients(message);
            }
        }
    }

    @Subscribe
    public void answerEventConnectRequestBlocked(EventConnectRequestBlocked event)
    {
        if (event != null)
        {
            // Same shape as the invalid-target denial, with its own builder for a blocked request.
            Message message = MessageGenerator.buildEventConnectRequestBlockedMessage(event.getTimeStamp(), event.getTargetDeviceAddress());
            if (message != null)
            {
                sendMessageToRegisteredClients(message);
            }
        }
    }

    @Subscribe
    public void answerEventInvalidLogFileDataForLogFileTasks(EventInvalidLogFileDataForLogFileTasks event)
    {
        sendSimpleMessage(MessageType.LOG_FILE_INFO_INVALID.getID(), event);
    }

    @Subscribe
    public void answerEventMissingLogfileDataForLogFileTasks(EventMissingLogfileDataForLogFileTasks event)
    {
        sendSimpleMessage(MessageType.LOG_FILE_INFO_MISSING.getID(), event);
    }

    @Subscribe
    public void answerEventLogFileForEmailCreated(EventLogFileForEmailCreated event)
    {
        if (event != null)
        {
            // Carries the log file object and the absolute path of the created file.
            Message message = MessageGenerator.buildEventLogFileForEmailCreatedMessage(event.getTimeStamp(), event.getOnlineLogFile(), event.getAbsolutePath());
            if (message != null)
            {
                sendMessageToRegisteredClients(message);
            }
        }
    }

    @Subscribe
    public void answerEventLogFileCreated(EventLogFileCreated event)
    {
        if (event != null)
        {
            Message message = MessageGenerator.buildEventLogFileCreatedMessage(event.getTimeStamp(), event.getOnlineLogFile(), event.getAbsolutePath());
            if (message != null)
            {
                sendMessageToRegisteredClients(message);
            }
        }
    }

    @Subscribe
    public void answerEventLogFileTextDone(EventLogFileTextDone event)
    {
        if (event != null)
        {
            // Carries the generated log text together with its log file.
            Message message = MessageGenerator.buildEventLogFileTextMessage(event.getTimeStamp(), event.getOnlineLogFile(), event.getLogFileText());
            if (message != null)
            {
                sendMessageToRegisteredClients(message);
            }
        }
    }

    @Subscribe
    public void answerEventLogFileData(EventLogFileData event)
    {
        if (event != null)
        {
            // The values, their count and the first packet number are passed on unchanged.
            Message message = MessageGenerator.buildEventLogFileDataMessage(event.getTimeStamp(), event.getOnlineLogFile(), event.getValues(),
                    event.getDataCount(), event.getFirstPacketNumber());
            if (message != null)
            {
                sendMessageToRegisteredClients(message);
            }
        }
    }

    @Subscribe
    public void answerEventStatusInformationRequestAccepted(EventStatusInformationRequestAccepted event)
    {
        sendSimpleMessage(MessageType.STATE_INFORMATION_REQUEST_ACCEPTED.getID(), event);
    }

    @Subscribe
    public void answerEventSpecialStatusInformationRequestAccepted(EventSpecialStatusInformationRequestAccepted event)
    {
        sendSimpleMessage(MessageType.SPECIAL_STATE_INFORMATION_REQUEST_ACCEPTED.getID(), event);
    }

    @Subscribe
    public void answerEventStatusInformationRequestDenied(EventStatusInformationRequestDenied event)
    {
        if (event != null)
        {
            // The error object from the event is passed to the builder as is.
            Message message = MessageGenerator.buildStatusInformationRequestDeniedMessage(event.getTimeStamp(), event.getError());
            if (message != null)
            {
                sendMessageToRegisteredClients(message);
            }
        }
    }

    @Subscribe
    public void answerEventSpecialStatusInformationRequestDenied(EventSpecialStatusInformationRequestDenied event)
    {
        if (event != null)
        {
            Message message = MessageGenerator.buildSpecialStatusInformationRequestDeniedMessage(event.getTimeStamp(), event.getError());
            if (message != null)
            {
                sendMessageToRegisteredClients(message);
            }
        }
    }

    @Subscribe
    public void answerEventStatusInformationAvailable(EventStatusInformationAvailable event)
    {
        if (event != null)
        {
            Message message = MessageGenerator.buildStatusInformationMessage(event.getTimeStamp(), event.getStatusInformations());
            if (message != null)
            {
                sendMessageToRegisteredClients(message);
            }
        }
    }

    @Subscribe
    public void answerEventScanningForDevicesStopped(EventScanningForDevicesStopped event)
    {
        sendSimpleMessage(MessageType.INFO_SCANNING_FOR_DEVICES_STOPPED.getID(), event);
    }

    @Subscribe
    public void answerEventSpecialStatusInformationAvailable(EventSpecialStatusInformationAvailable event)
    {
        if (event != null)
        {
            Message message = MessageGenerator.buildSpecialStatusInformationAvailableMessage(event.getTimeStamp(), event.getSpecialStatusInformations());
            if (message != null)
            {
                sendMessageToRegisteredClients(message);
            }
        }
    }

    @Subscribe
    public void answerEventStartLoggerRequestAccepted(EventStartLoggerRequestAccepted event)
    {
        sendSimpleMessage(MessageType.REQUEST_START_DATA_LOGGER_ACCEPTED.getID(), event);
    }

    @Subscribe
    public void answerEventDataLoggerStarted(EventDataLoggerStarted event)
    {
        sendSimpleMessage(MessageType.DATA_LOGGER_STARTED.getID(), event);
    }

    @Subscribe
    public void answerEventReadoutLoggerCompleteRequestAccepted(EventReadoutLoggerCompleteRequestAccepted event)
    {
        sendSimpleMessage(MessageType.REQUEST_READOUT_LOGGER_COMPLETE_ACCEPTED.getID(), event);
    }

    @Subscribe
    public void answerEventReadoutLoggerCompleteRequestDenied(EventReadoutLoggerCompleteRequestDenied event)
    {
        if (event != null)
        {
            Message message = MessageGenerator.buildReadoutLoggerCompleteRequestDeniedMessage(event.getTimeStamp(), event.getError());
            if (message != null)
            {
                sendMessageToRegisteredClients(message);
            }
        }
    }

    /**
     * Passes the complete data-logger readout and the event timestamp to the builder; only the
     * built message is checked for null.
     */
    @Subscribe
    public void answerEventDataLoggerReadComplete(EventDataLoggerReadComplete event)
    {
        // processing good read
        Message message = MessageGenerator.buildReadoutLoggerCompletedMessage(event.getCompleteDataLoggerReadout(), event.getTimeStamp());
        if (message != null)
        {
            sendMessageToRegisteredClients(message);
        }
    }

    @Subscribe
    public void answerEventChangeBetriebsmodusRequestDenied(EventChangeBetriebsmodusRequestDenied event)
    {
        if (event != null)
        {
            Message message = MessageGenerator.buildChangeBetriebsModusDeniedMessage(event.getTimeStamp(), event.getError());
            if (message != null)
            {
                sendMessageToRegisteredClients(message);
            }
        }
    }

    @Subscribe
    public void answerEventRequestChangeBetriebsmodusAccepted(EventRequestChangeBetriebsmodusAccepted event)
    {
        sendSimpleMessage(MessageType.REQUEST_CHANGE_BETRIEBSMODUS_ACCEPTED.getID(), event);
    }

    @Subscribe
    public void answerEventChangedBetriebsmodus(EventChangedBetriebsmodus event)
    {
        sendSimpleMessage(MessageType.CHANGED_BETRIEBSMODUS.getID(), event);
    }

    @Subscribe
    public void answerEventBatteryStateRequestAccepted(EventBatteryStateRequestAccepted event)
    {
        sendSimpleMessage(MessageType.REQUEST_FOR_BATTERY_STATE_ACCEPTED.getID(), event);
    }

    @Subscribe
    public void answerEventBatteryStateRequestDenied(EventBatteryStateRequestDenied event)
    {
        // Only the timestamp is forwarded, so no error detail for the battery denial reaches the
        // client.
        sendSimpleMessage(MessageType.REQUEST_FOR_BATTERY_STATE_DENIED.getID(), event);
    }

    @Subscribe
    public void answerEventBatteryStateComplete(EventBatteryStateComplete event)
    {
        if (event != null)
        {
            // Forwards the battery state carried by the event.
            Message message = MessageGenerator.buildBatteryStateInfoMessage(event.getTimeStamp(), event.getBatteryState());
            if (message != null)
            {
                sendMessageToRegisteredClients(message);
            }
        }
    }

    @Subscribe
    public void answerEventChangeMessreihenNameAccepted(EventChangeMessreihenNameAccepted event)
    {
        sendSimpleMessage(MessageType.REQUEST_CHANGE_OF_MESSREIHEN_NAME_ACCEPTED.getID(), event);
    }

    @Subscribe
    public void answerEventChangeMessreihenNameRequestDenied(EventChangeMessreihenNameRequestDenied event)
    {
        if (event != null)
        {
            // getError() is turned into text with toString before building, so the message carries
            // a string rather than the error object. The same holds for the get-limits and
            // set-limits denials below.
            Message message = MessageGenerator.buildMessreihenNameChangeRequestDeniedMessage(event.getTimeStamp(), event.getError().toString());
            if (message != null)
            {
                sendMessageToRegisteredClients(message);
            }
        }
    }

    @Subscribe
    public void answerEventSetMessreihenNameComplete(EventSetMessreihenNameComplete event)
    {
        sendSimpleMessage(MessageType.REQUEST_CHANGE_MESSREIHEN_NAME_COMPLETED.getID(), event);
    }

    @Subscribe
    public void answerEventGetLimitsAccepted(EventGetLimitsAccepted event)
    {
        sendSimpleMessage(MessageType.REQUEST_GET_LIMITS_ACCEPTED.getID(), event);
    }

    @Subscribe
    public void answerEventGetLimitsRequestDenied(EventGetLimitsRequestDenied event)
    {
        if (event != null)
        {
            Message message = MessageGenerator.buildGetLimitsDenied(event.getTimeStamp(), event.getError().toString());
            if (message != null)
            {
                sendMessageToRegisteredClients(message);
            }
        }
    }

    @Subscribe
    public void answerEventLimitsReadout(EventLimitsReadout event)
    {
        if (event != null)
        {
            // Forwards the limits carried by the event, together with its timestamp.
            Message message = MessageGenerator.buildGetLimitsCompleted(event.getTimeStamp(), event.getLimits());
            if (message != null)
            {
                sendMessageToRegisteredClients(message);
            }
        }
    }

    @Subscribe
    public void answerEventSetLimitsAccepted(EventSetLimitsAccepted event)
    {
        sendSimpleMessage(MessageType.REQUEST_SET_LIMITS_ACCEPTED.getID(), event);
    }

    @Subscribe
    public void answerEventSetLimitsRequestDenied(EventSetLimitsRequestDenied event)
    {
        if (event != null)
        {
            Message message = MessageGenerator.buildSetLimitsDenied(event.getTimeStamp(), event.getError().toString());
            if (message != null)
            {
                sendMessageToRegisteredClients(message);
            }
        }
    }

    @Subscribe
    public void answerEventSetLimitsComplete(EventSetLimitsComplete event)
    {
        sendSimpleMessage(MessageType.REQUEST_SET_LIMITS_COMPLETE.getID(), event);
    }

    @Subscribe
    public void answerEventMessageWillNotBeAnsweredByRFDuino(EventMessageWillNotBeAnsweredByRFDuino event)
    {
        if (event != null)
        {
            // Forwards the request data, the error and the retry count from the event.
            Message message =
                    MessageGenerator.buildUnansweredRequestMessage(event.getTimeStamp(), event.getData(), event.getError(), event.getRetryCount());
            if (message != null)
            {
                sendMessageToRegisteredClients(message);
            }
        }
    }

    @Subscribe
    public void answerEventLogFileDataAsText(EventLogFileDataAsText event)
    {
        if (event != null)
        {
            Message message = MessageGenerator.buildLogFileDataAsTextMessage(event.getTimeStamp(), event.getOnlineLogFile(),
                    event.getValuesAsString(), event.getCount(), event.getFirstPaketNumber());
            if (message != null)
            {
                sendMessageToRegisteredClients(message);
            }
        }
    }

    @Subscribe
    public void answerAFPacketCountChangedEvent(AFPacketCountChangedEvent event)
    {
        if (event != null)
        {
            // Forwards the current AF packet count from the event.
            Message message =
                    MessageGenerator.buildAFCountChangedMessage(event.getTimeStamp(), event.getaFPacketCount());
            if (message != null)
            {
                sendMessageToRegisteredClients(message);
            }
        }
    }

    @Subscribe
    public void answerAFPacketLastReceivedEvent(AFPacketLastReceivedEvent event)
    {
        if (event != null)
        {
            Message message =
                    MessageGenerator.buildLastAFPacketReceivedMessage(event.getTimeStamp(), event.getAFPacketCount());
            if (message != null)
            {
                sendMessageToRegisteredClients(message);
            }
        }
    }

    @Subscribe
    public void answerEventStartOnlineRecordingAccepted(EventStartOnlineRecordingAccepted event)
    {
        sendSimpleMessage(MessageType.CLIENT_REQUEST_START_ONLINE_RECORDING_ACCEPTED.getID(), event);
    }

    @Subscribe
    public void answerEventStopOnlineRecordingAccepted(EventStopOnlineRecordingAccepted event)
    {
        sendSimpleMessage(MessageType.CLIENT_REQUEST_STOP_ONLINE_RECORDING_ACCEPTED.getID(), event);
    }

    @Subscribe
    public void answerEventBleDeviceDisconnectedStartReconnecting(EventBleDeviceDisconnectedStartReconnecting event)
    {
        // No null checks here: the current and maximum reconnect retry counts go straight into the
        // builder, and sendMessageToRegisteredClients then ignores a null Message.
        sendMessageToRegisteredClients(MessageGenerator.buildBleDevicesDisconnectedStartReconnectingMessage(event.getTimeStamp(),
                event.getCurrentRetryCount(), event.getMaxReconnectRetryCount()));
    }

    /**
     * Shared by every timestamp-only event. The id picks the MessageType that clients see, and
     * only the timestamp from BaseTimedEvent is sent. Null events and null built messages are
     * skipped.
     */
    private void sendSimpleMessage(int id, BaseTimedEvent event)
    {
        if (event != null)
        {
            Message message = MessageGenerator.buildSimpleEventMessage(id, event.getTimeStamp());

            if (message != null)
            {
                sendMessageToRegisteredClients(message);
            }
        }
    }

    @Subscribe
    public void answerEventAllOnlineLogFileInfos(EventAllOnlineLogFileInfos event)
    {
        // Forwards the event's list of online log file infos in one message. If the list makes the
        // message too large, the TransactionTooLargeException branch logs it and the clients keep
        // their registration.
        sendMessageToRegisteredClients(MessageGenerator.buildAllOnlineLogFilesMessage(event.getTimeStamp(), event.getOnlineLogFileInfos()));
    }

    @Subscribe
    public void answerEventBackendReconnectedToDevice(EventBackendReconnectedToDevice event)
    {
        Log.e(TAG, "answerEventBackendReconnectedToDevice...");
        // Carries the serial number, MAC address, retry count and maximum retry count from the
        // event.
        sendMessageToRegisteredClients(MessageGenerator.buildReconnectedMessage(event.getTimeStamp(),
                event.getSerialNumber(), event.getMacAddress(), event.getRetryCount(), event.getMaxRetryCount()));
    }

    @Subscribe
    public void answerEventMessreihenNameRequestDenied(EventMessreihenNameRequestDenied event)
    {
        sendSimpleMessage(MessageType.CLIENT_REQUEST_MESSREIHEN_NAME_DENIED.getID(), event);
    }

    @Subscribe
    public void answerEventMessreihenNameRequestAccepted(EventMessreihenNameRequestAccepted event)
    {
        sendSimpleMessage(MessageType.CLIENT_REQUEST_MESSREIHEN_NAME_ACCEPTED.getID(), event);
    }

    @Subscribe
    public void answerEventReadMessreihenname(EventReadMessreihenname event)
    {
        // Forwards the Messreihen name carried by the event.
        Message message = MessageGenerator.buildMessreihennameReadMessage(event.getTimeStamp(), event.getMessreihenName());
        if (message != null)
        {
            sendMessageToRegisteredClients(message);
        }
    }

    @Subscribe
    public void answerEventClientRequestToDeleteMessreiheDone(EventClientRequestToDeleteMessreiheDone event)
    {
        // The success flag and the affected log file travel together, so one message covers both
        // outcomes of a single delete.
        Message message = MessageGenerator.buildRequestToDeleteMessreiheDone(event.getTimeStamp(),
                event.isSuccess(), event.getOnlineLogFile());
        if (message != null)
        {
            sendMessageToRegisteredClients(message);
        }
    }

    @Subscribe
    public void answerEventClientRequestToDeleteMessreiheDenied(EventClientRequestToDeleteMessreiheDenied event)
    {
        // Forwards the event's internal error message text.
        Message message = MessageGenerator.buildRequestToDeleteMessreiheDenied(event.getTimeStamp(), event.getInternalErrorMessage());
        if (message != null)
        {
            sendMessageToRegisteredClients(message);
        }
    }

    @Subscribe
    public void answerEventClientRequestToDeleteAlleMessreihenDone(EventClientRequestToDeleteAlleMessreihenDone event)
    {
        // Only the timestamp is passed, but through its own builder rather than sendSimpleMessage.
        Message message = MessageGenerator.buildRequestToDeleteAlleMessreihenDone(event.getTimeStamp());
        if (message != null)
        {
            sendMessageToRegisteredClients(message);
        }
    }

    @Subscribe
    public void answerEventClientRequestToChangeAliasNameSuccessful(EventClientRequestToChangeAliasNameSuccessful event)
    {
        // Carries the serial number and the new alias name.
        Message message = MessageGenerator.buildRequestToChangeAliasNameSuccessful(event.getTimeStamp(), event.getSerialNumber(), event.getNewAliasName());
        if (message != null)
        {
            sendMessageToRegisteredClients(message);
        }
    }

    @Subscribe
    public void answerClientRequestToChangeAliasNameDenied(ClientRequestToChangeAliasNameDenied event)
    {
        Message message = MessageGenerator.buildRequestToChangeAliasNameDenied(event.getTimeStamp(), event.getInternalErrorMessage());
        if (message != null)
        {
            sendMessageToRegisteredClients(message);
        }
    }

    @Subscribe
    public void answerEventDataLoggerReadCompleteNoValues(EventDataLoggerReadCompleteNoValues event)
    {
        sendSimpleMessage(MessageType.DATA_LOGGER_REDOUT_COMPLETE_WITH_NO_VALUES.getID(), event);
    }

    @Subscribe
    public void answerEventRequestCalibrationDataAccepted(EventRequestCalibrationDataAccepted event)
    {
        sendSimpleMessage(MessageType.CLIENT_REQUEST_FOR_CALIBRATION_DATA_ACCEPTED.getID(), event);
    }

    @Subscribe
    public void answerEventRequestCalibrationDataDenied(EventRequestCalibrationDataDenied event)
    {
        // Passes the event's error object to the builder unchanged.
        Message message = MessageGenerator.buildRequestCalibrationDataDenied(event.getTimeStamp(), event.getError());
        if (message != null)
        {
            sendMessageToRegisteredClients(message);
        }
    }

    @Subscribe
    public void answerEventReadCalibrationDone(EventReadCalibrationDone event)
    {
        if (event != null)
        {
            // Forwards the calibration carried by the event.
            Message message = MessageGenerator.buildReadCalibrationDone(event.getTimeStamp(), event.getCalibration());
            if (message != null)
            {
                sendMessageToRegisteredClients(message);
            }
        }
    }

    @Subscribe
    public void answerEventChangeMaxBucketHeightRequestDenied(EventChangeMaxBucketHeightRequestDenied event)
    {
        // Passes the error object as is, unlike the denials that convert it with toString.
        Message message = MessageGenerator.buildRequestChangeMaxBucketHeightDenied(event.getTimeStamp(), event.getError());
        if (message != null)
        {
            sendMessageToRegisteredClients(message);
        }
    }

    @Subscribe
    public void answerEventChangeMaxBucketHeightRequestAccepted(EventChangeMaxBucketHeightRequestAccepted event)
    {
        sendSimpleMessage(MessageType.CLIENT_REQUEST_CHANGE_MAX_BUCKET_HEIGHT_ACCEPTED.getID(), event);
    }

    @Subscribe
    public void answerEventSetMaxBucketHeightComplete(EventSetMaxBucketHeightComplete event)
    {
        sendSimpleMessage(MessageType.CLIENT_REQUEST_CHANGE_MAX_BUCKET_HEIGHT_COMPLETED.getID(), event);
    }

    @Subscribe
    public void answerEventReadMaxBucketHeightRequestDenied(EventReadMaxBucketHeightRequestDenied event)
    {
        Message message = MessageGenerator.buildRequestReadMaxBucketHeightDenied(event.getTimeStamp(), event.getError());
        if (message != null)
        {
            sendMessageToRegisteredClients(message);
        }
    }

    @Subscribe
    public void answerEventReadMaxBucketHeightRequestAccepted(EventReadMaxBucketHeightRequestAccepted event)
    {
        sendSimpleMessage(MessageType.CLIENT_REQUEST_READ_MAX_BUCKET_HEIGHT_ACCEPTED.getID(), event);
    }

    @Subscribe
    public void answerEventReadMaxBucketHeight(EventReadMaxBucketHeight event)
    {
        // Forwards the height value from the event.
        Message message = MessageGenerator.buildRequestReadMaxBucketHeightDone(event.getTimeStamp(), event.getHeight());
        if (message != null)
        {
            sendMessageToRegisteredClients(message);
        }
    }

    @Subscribe
    public void answerEventUploadOfMeasurementScheduled(EventUploadOfMeasurementScheduled event)
    {
        Log.e(TAG, "answerEventUploadOfMeasurementScheduled");
        // Forwards the log file whose upload was scheduled.
        Message message = MessageGenerator.buildRequestUploadMeasurementScheduled(event.getTimeStamp(), event.getOnlineLogFile());
        if (message != null)
        {
            sendMessageToRegisteredClients(message);
        }
    }
}
