/*
 * Keeps one GATT link to a logger at a time and runs its setup as a chain of callbacks. The chain
 * goes from connect to the connection state, then service discovery, then the notification
 * descriptor write, whose success alone broadcasts ACTION_CONNECTED. Any failure on the way goes
 * through connectFailed. Command requests are checked, turned into a frame, cut into 20-byte
 * pieces and queued, and each onCharacteristicWrite sends the next piece. All GATT work is moved
 * onto the main thread and dropped when its gatt is no longer mBluetoothGatt. closeGatt resets the
 * link, the send characteristic, the queue and the write flag together.
 */
package app.cytelin.com.bluedanble.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import app.cytelin.com.bluedanble.remote_service.MessageGenerator;
import app.cytelin.com.bluedanble.remote_service.MessageKey;
import app.cytelin.com.bluedanble.remote_service.MessageType;
import app.cytelin.com.bluedanble.remote_service.ServiceMessageHandlerListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Holds the GATT link to one RFduino data logger. Clients (the BLEWorkflowProcessor) talk to it
 * through a Messenger: a connect request, command requests whose frames are written to the logger,
 * and the disconnect request. What the logger sends back is broadcast as ACTION_DATA_AVAILABLE;
 * link changes as ACTION_CONNECTED and ACTION_DISCONNECTED.
 */
public class RFduinoService extends Service implements ServiceMessageHandlerListener {
    private static final String TAG = RFduinoService.class.getSimpleName();

    /**
     * The service and the two characteristics that onServicesDiscovered requires; if any of them
     * is missing, the link is dropped through connectFailed.
     */
    public static final UUID UUID_SERVICE = UUID.fromString("00002220-0000-1000-8000-00805F9B34FB");
    private static final UUID UUID_RECEIVE = UUID.fromString("00002221-0000-1000-8000-00805F9B34FB");
    private static final UUID UUID_SEND = UUID.fromString("00002222-0000-1000-8000-00805F9B34FB");
    /**
     * The configuration descriptor of the receive characteristic. Writing
     * ENABLE_NOTIFICATION_VALUE to it is the last setup step, and only the success of that write
     * reports the link as connected.
     */
    private static final UUID UUID_CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /**
     * All three actions are registered by getIntentFilter, so a receiver using it sees connects,
     * disconnects and data alike.
     */
    private static final String ACTION_CONNECTED = "com.rfduino.ACTION_CONNECTED";
    private static final String ACTION_DISCONNECTED = "com.rfduino.ACTION_DISCONNECTED";
    private static final String ACTION_DATA_AVAILABLE = "com.rfduino.ACTION_DATA_AVAILABLE";
    /**
     * The key of the byte array on ACTION_DATA_AVAILABLE, which carries one notification value per
     * broadcast.
     */
    private static final String EXTRA_DATA = "com.rfduino.EXTRA_DATA";

    // The RFduino takes at most 20 bytes per write.
    private static final int MAX_BYTES_PER_WRITE = 20;

    /**
     * onBind hands out this binder, and client messages sent to it reach this service's listener
     * methods.
     */
    private final Messenger mMessenger = new Messenger(new RFDuinoServiceMessageHandler(this, this));
    /**
     * The Messengers of registered clients; a client whose send fails during a disconnect request
     * is removed from the list.
     */
    private final ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    // GATT callbacks arrive on binder threads; their work is moved to the main thread, where the
    // client messages are handled too.
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The current link, or null when there is none. Every GATT callback compares its gatt with
     * this field and ignores a mismatch, so news from a replaced or closed link is dropped.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set only when service discovery finds the send characteristic. While it is null,
     * writeCommand skips commands rather than queueing them.
     */
    private BluetoothGattCharacteristic mSendCharacteristic;
    // Only one GATT write may be outstanding, so the pieces wait here for onCharacteristicWrite.
    private final LinkedList<byte[]> mPendingWrites = new LinkedList<byte[]>();
    /**
     * True while a piece has been handed to writeCharacteristic and its onCharacteristicWrite has
     * not yet come back. writeCommand starts a new chain only while it is false.
     */
    private boolean mWriteInProgress = false;

    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CONNECTED);
        filter.addAction(ACTION_DISCONNECTED);
        filter.addAction(ACTION_DATA_AVAILABLE);
        return filter;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        closeGatt();
        super.onDestroy();
    }

    //---------------------------------------------------------------------------------------
    // Messages from Clients
    //---------------------------------------------------------------------------------------
    @Override
    public void registerClient(Messenger client) {
        mClients.add(client);
        sendMessageToClient(client, MessageGenerator.buildRegistrationSuccessfulMessage());
    }

    @Override
    public void unregisterClient(Messenger client) {
        mClients.remove(client);
    }

    @Override
    public void parseMessageFromClient(Bundle data) {
        // A resent, already delivered Message arrives without data and is then type NONE.
        MessageType messageType = MessageType.fromInt(data.getInt(MessageKey.MESSAGE_TYPE.toString()));
        Log.d(TAG, "parseMessageFromClient: " + messageType);
        switch (messageType) {
            case CLIENT_REQUEST_CONNECT_TO_DEVICE:
                connect(data.getString(MessageKey.BLE_DEVICE_ADDRESS.toString()));
                break;
            case BLUEDAN_SERVICE_REQUEST_DISCONNECT_FROM_DEVICE:
                // Because closeGatt clears mBluetoothGatt first, the disconnect callbacks that
                // follow are ignored, and no ACTION_DISCONNECTED is broadcast for this requested
                // close.
                closeGatt();
                // Each client gets its own message, because a Message can be sent only once.
                for (int i = mClients.size() - 1; i >= 0; i--) {
                    if (!sendMessageToClient(mClients.get(i), MessageGenerator.buildRFduinoInfoMessageGattClosed())) {
                        // Counting down means removing index i does not shift the clients still to
                        // be visited.
                        mClients.remove(i);
                    }
                }
                break;
            case BLE_ONLINE_LOGGING_VALUE:
                writeCommand(BlueDANCommand.B7, data);
                break;
            case BLE_STATUS_INFORMATION_REQUEST:
                writeCommand(BlueDANCommand.A3, data);
                break;
            case BLE_SPECIAL_STATUS_INFORMATION_REQUEST:
                writeCommand(BlueDANCommand.AA55AAA2, data);
                break;
            case BLE_REQUEST_BATTERY_STATE:
                writeCommand(BlueDANCommand.B6, data);
                break;
            case BLE_START_DATA_LOGGER:
                writeCommand(BlueDANCommand.B0, data);
                break;
            case BLE_REQUEST_READOUT_COMPLETE:
                writeCommand(BlueDANCommand.AF, data);
                break;
            case BLE_REQUEST_CHANGE_BETRIEBSMODUS:
                writeCommand(BlueDANCommand.B2, data);
                break;
            case BLE_REQUEST_CHANGE_MESSREIHEN_NAME:
                writeCommand(BlueDANCommand.B1, data);
                break;
            // These three requests differ only in the bundle that is handed on to
            // BlueDANCommandGenerator.generate.
            case BLE_GET_LIMITS:
            case BLE_REQUEST_MESSREIHEN_NAME:
            case BLE_REQUEST_READ_MAX_BUCKET_HEIGHT:
                writeCommand(BlueDANCommand.AD, data);
                break;
            // As with AD above, both requests send BE, and the bundle supplies the rest.
            case BLE_SET_LIMITS:
            case BLE_REQUEST_CHANGE_MAX_BUCKET_HEIGHT:
                writeCommand(BlueDANCommand.BE, data);
                break;
            // This also catches NONE, the type of a resent Message that has no data.
            default:
                Log.w(TAG, "unhandled message type " + messageType);
                break;
        }
    }

    /**
     * Returns false on RemoteException, so a caller can drop a client that is gone.
     */
    private boolean sendMessageToClient(Messenger client, android.os.Message message) {
        try {
            client.send(message);
            return true;
        } catch (RemoteException e) {
            Log.e(TAG, "client not reachable");
            return false;
        }
    }

    //---------------------------------------------------------------------------------------
    // GATT
    //---------------------------------------------------------------------------------------
    private void connect(String address) {
        // Any earlier link is closed first, so at most one GATT is open and only its callbacks
        // count.
        closeGatt();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, or with a null or malformed address, clients hear ACTION_DISCONNECTED
        // just as they would for a failed link.
        if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            Log.w(TAG, "cannot connect to " + address);
            broadcastUpdate(ACTION_DISCONNECTED);
            return;
        }
        // With autoConnect false, the connection is attempted directly now.
        mBluetoothGatt = adapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        if (mBluetoothGatt == null) {
            broadcastUpdate(ACTION_DISCONNECTED);
        }
    }

    /**
     * The field is cleared first, so callbacks of the closed GATT are no longer taken as news of
     * the current link.
     */
    private void closeGatt() {
        BluetoothGatt gatt = mBluetoothGatt;
        mBluetoothGatt = null;
        mSendCharacteristic = null;
        // Pieces of a half-sent frame go with the link, so a new link never starts in the middle
        // of a frame.
        mPendingWrites.clear();
        mWriteInProgress = false;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * The common end of every setup failure. Since closeGatt clears the field first, further
     * callbacks of that GATT are filtered out and cannot broadcast again.
     */
    private void connectFailed() {
        closeGatt();
        broadcastUpdate(ACTION_DISCONNECTED);
    }

    private void writeCommand(BlueDANCommand command, Bundle data) {
        String serialNumber = data.getString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString());
        // Every command except AA55AAA2 needs exactly six hex digits. For example "4A01F3" passes,
        // while "4A01F" or null is skipped with a warning.
        if (command != BlueDANCommand.AA55AAA2 && (serialNumber == null || !serialNumber.matches("[0-9A-Fa-f]{6}"))) {
            Log.w(TAG, "skipping " + command + ": invalid serial number " + serialNumber);
            return;
        }
        if (mBluetoothGatt == null || mSendCharacteristic == null) {
            Log.w(TAG, "skipping " + command + ": not connected");
            return;
        }
        byte[] frame = BlueDANCommandGenerator.generate(command, data);
        if (frame == null) {
            Log.w(TAG, "skipping " + command + ": no frame");
            return;
        }
        Log.v(TAG, "write " + command + ": " + Arrays.toString(frame));
        // A 45-byte frame becomes pieces of 20, 20 and 5 bytes, with from taking the values 0, 20
        // and 40.
        for (int from = 0; from < frame.length; from += MAX_BYTES_PER_WRITE) {
            mPendingWrites.add(Arrays.copyOfRange(frame, from, Math.min(frame.length, from + MAX_BYTES_PER_WRITE)));
        }
        // While a chain is running, the new pieces wait behind the earlier ones, so frames go out
        // whole and in the order they were requested.
        if (!mWriteInProgress) {
            writeNextPiece();
        }
    }

    private void writeNextPiece() {
        // poll returns null on an empty queue, which ends the chain and clears the flag.
        byte[] piece = mPendingWrites.poll();
        if (piece == null || mBluetoothGatt == null) {
            mWriteInProgress = false;
            return;
        }
        // The flag stays true until onCharacteristicWrite calls back here and the queue is found
        // empty.
        mWriteInProgress = true;
        mSendCharacteristic.setValue(piece);
        // If the stack refuses the write, no callback follows. The flag is cleared, and the
        // remaining pieces stay queued until the next writeCommand starts the chain again.
        if (!mBluetoothGatt.writeCharacteristic(mSendCharacteristic)) {
            Log.w(TAG, "write failed: " + Arrays.toString(piece));
            mWriteInProgress = false;
        }
    }

    private void broadcastUpdate(String action) {
        sendBroadcast(new Intent(action));
    }

    /**
     * Each callback moves to mHandler and checks gatt against mBluetoothGatt there, on the thread
     * that also changes the field. The check and the work that follows therefore see the same
     * link.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mBluetoothGatt) {
                        return;
                    }
                    Log.i(TAG, "connection state " + newState + " status " + status);
                    // A successful connect leads on to service discovery. A failing status, or a
                    // disconnect, ends the link in any state.
                    if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                        if (!gatt.discoverServices()) {
                            connectFailed();
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                        connectFailed();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mBluetoothGatt) {
                        return;
                    }
                    // Discovery must yield the service with both characteristics, or the link
                    // fails.
                    BluetoothGattService service = gatt.getService(UUID_SERVICE);
                    if (status != BluetoothGatt.GATT_SUCCESS || service == null
                            || service.getCharacteristic(UUID_RECEIVE) == null || service.getCharacteristic(UUID_SEND) == null) {
                        Log.w(TAG, "RFduino service not found");
                        connectFailed();
                        return;
                    }
                    BluetoothGattCharacteristic receiveCharacteristic = service.getCharacteristic(UUID_RECEIVE);
                    mSendCharacteristic = service.getCharacteristic(UUID_SEND);
                    mSendCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    BluetoothGattDescriptor descriptor = receiveCharacteristic.getDescriptor(UUID_CLIENT_CONFIGURATION);
                    // Notifications need both the local registration and the descriptor write to
                    // the logger; a missing descriptor fails the link as well.
                    if (!gatt.setCharacteristicNotification(receiveCharacteristic, true) || descriptor == null) {
                        connectFailed();
                        return;
                    }
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (!gatt.writeDescriptor(descriptor)) {
                        connectFailed();
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mBluetoothGatt) {
                        return;
                    }
                    // Clients therefore hear of the link only once commands can be written and
                    // notifications can arrive.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        broadcastUpdate(ACTION_CONNECTED);
                    } else {
                        connectFailed();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Each finished write sends the next queued piece.
                    if (gatt == mBluetoothGatt) {
                        writeNextPiece();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Only values of the receive characteristic are forwarded. This check runs on the
            // binder thread, before the move to the main thread.
            if (!UUID_RECEIVE.equals(characteristic.getUuid()) || characteristic.getValue() == null) {
                return;
            }
            // The value is copied here, before the next notification can overwrite it.
            final byte[] value = characteristic.getValue().clone();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mBluetoothGatt) {
                        Intent intent = new Intent(ACTION_DATA_AVAILABLE);
                        intent.putExtra(EXTRA_DATA, value);
                        sendBroadcast(intent);
                    }
                }
            });
        }
    };
}
